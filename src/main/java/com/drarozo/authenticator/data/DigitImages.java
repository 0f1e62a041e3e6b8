package com.drarozo.authenticator.data;

import com.drarozo.authenticator.R;

/**
 * 动态密码0到9每个数字对应的图片
 */
public class DigitImages {
    /**
     * Indexed by digit value: IDS[d] is the picture for digit d, so the order 0 to 9 must stay as
     * it is.
     */
    public static final int[] IDS = {R.drawable.digit_0, R.drawable.digit_1, R.drawable.digit_2,
            R.drawable.digit_3, R.drawable.digit_4, R.drawable.digit_5, R.drawable.digit_6,
            R.drawable.digit_7, R.drawable.digit_8, R.drawable.digit_9};
}
