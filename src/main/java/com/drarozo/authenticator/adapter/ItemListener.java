/*
 * ItemAdapter passes the adapter position to onItemClick but each item's stored position to
 * onItemChecked.
 */
package com.drarozo.authenticator.adapter;

import android.widget.CompoundButton;

/**
 * ItemAdapter列表项事件监听接口
 */
public interface ItemListener {
    void onItemClick(int position, Object data);

    void onItemChecked(int position, CompoundButton compoundButton, boolean isChecked);
}
