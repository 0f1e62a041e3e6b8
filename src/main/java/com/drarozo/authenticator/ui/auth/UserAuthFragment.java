/*
 * Guide screen shown when the user is not logged in. newInstance stores a user ID and a state in
 * the fragment's arguments, and onCreate reads the state back, using -1 when there are no
 * arguments. onCreateView inflates the guide layout only for state 0 and wires its button to the
 * OnAuthClickListener. For any other state, or when there is no container, the fragment has no
 * view.
 */
package com.drarozo.authenticator.ui.auth;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.drarozo.authenticator.R;

/**
 * 用户未登录时候引导界面
 */
public class UserAuthFragment extends Fragment {
    private int state;

    private OnAuthClickListener listener;

    public static UserAuthFragment newInstance(String userId, int state) {
        UserAuthFragment fragment = new UserAuthFragment();
        Bundle args = new Bundle();
        args.putString("userid", userId);
        args.putInt("state", state);
        fragment.setArguments(args);
        return fragment;
    }

    private void init() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A fragment built without newInstance has no arguments and gets state -1, so it shows
        // nothing.
        state = args != null ? args.getInt("state") : -1;
    }

    @SuppressLint("ResourceType")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        View view = null;

        if (0 == state) {
            // state为0时显示获取安全码的引导界面
            view = inflater.inflate(R.layout.user_auth_liaoacc_example, null);
            final Button bn_liaoacc_go = view.findViewById(R.id.user_auth_liaoacc_go);

            bn_liaoacc_go.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // setListener must have been called before a tap. The listener is a plain
                    // field, so a fragment recreated by the system starts without one.
                    listener.onAuthClick();
                }
            });
        }

        return view;
    }

    public void setListener(OnAuthClickListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for the guide button, delivered on the thread that handles view clicks.
     */
    public interface OnAuthClickListener {
        void onAuthClick();
    }
}
