/*
 * Adapts ZXing's ResultPointCallback, through which a decoder reports possible result points, for
 * use with a ViewfinderView.
 */
package com.drarozo.authenticator.scan.view;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class ViewfinderResultListener implements ResultPointCallback {

    public ViewfinderResultListener(ViewfinderView viewfinderView) {

    }

    @Override
    public void foundPossibleResultPoint(ResultPoint result) {

    }

}
