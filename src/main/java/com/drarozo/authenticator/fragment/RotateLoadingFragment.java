/*
 * Shows a loading dialog with no title, by inflating rotate_loading_fragment under the dialogE
 * style. newInstance stores an int under "num" in the arguments, onCreate reads that value back,
 * and the remaining overrides only call the superclass.
 */
package com.drarozo.authenticator.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.drarozo.authenticator.R;

/**
 * 加载中的对话框
 *
 */
public class RotateLoadingFragment extends DialogFragment {
    public static RotateLoadingFragment newInstance(int num) {
        RotateLoadingFragment f = new RotateLoadingFragment();
        Bundle args = new Bundle();
        args.putInt("num",num);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog itself is created, or the style is
        // not applied.
        setStyle(STYLE_NO_TITLE, R.style.dialogE);
        if (getArguments() != null) {
            getArguments().getInt("num");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rotate_loading_fragment, null);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
}
