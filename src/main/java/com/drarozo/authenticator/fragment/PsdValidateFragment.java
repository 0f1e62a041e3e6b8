/*
 * Asks the user to re-enter the old password and hands a hash of it, never the plain text, to a
 * ValidateListener. The creating code passes the device IMEI through newInstance, and onCreate
 * copies it into imei. onCreateView inflates the layout and finds the buttons, and
 * onActivityCreated then binds clicks, so binding comes only after the views exist. Tapping help
 * opens Help_View. Tapping OK prefixes the typed text with imei, hashes it with HashUtils.hash,
 * hides the soft keyboard and calls the listener, so setValidateListener must have been called
 * before the user can tap OK.
 */
package com.drarozo.authenticator.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.project.Help_View;
import com.drarozo.authenticator.utils.HashUtils;

/**
 * 校验旧密码的界面
 *
 */
public class PsdValidateFragment extends Fragment implements View.OnClickListener {

    private Button helpButton;
    private EditText oldPsdInput;
    /**
     * Salt placed in front of the typed password before hashing; filled in onCreate from the
     * "moblieIMEI" argument.
     */
    private String imei;
    private Button okButton;
    private Context context;

    private ValidateListener validateListener;
    private InputMethodManager inputMethodManager = null;


    public PsdValidateFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param str Parameter 1.
     * @param imei device IMEI, prepended to the entered password.
     * @return A new instance of fragment PsdValidateFragment.
     */
    public static PsdValidateFragment newInstance(String str, String imei) {
        // The IMEI goes into the arguments Bundle rather than a field, so it is still there when
        // the framework re-creates the fragment, and onCreate reads it back under the same key.
        PsdValidateFragment fragment = new PsdValidateFragment();
        Bundle args = new Bundle();
        args.putString("text", str);
        args.putString("moblieIMEI", imei);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so helpButton and okButton are already found when the click
        // listeners are attached.
        bindListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            getArguments().getString("text");
        }
        // Without arguments imei stays empty, and only the typed text is hashed.
        imei = "";
        if (getArguments() != null) {
            imei = getArguments().getString("moblieIMEI");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept for building the Help_View intent in onClick.
        context=inflater.getContext();
        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = inflater.inflate(R.layout.rootpsd_manage_validate, null);
        helpButton = v.findViewById(R.id.help_psdM_validate);
        oldPsdInput = v.findViewById(R.id.old_psdM_validate);
        okButton = v.findViewById(R.id.ok_psdM_validate);
        return v;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.help_psdM_validate) {
            Intent i = new Intent();
            i.setClass(context, Help_View.class);
            startActivity(i);
        } else if (vId == R.id.ok_psdM_validate) {
            // Example: with imei "123" and typed "abc", the string hashed is "123abc", and only
            // its hash leaves this fragment.
            String password = oldPsdInput.getText().toString();
            password = imei + password;
            password = HashUtils.hash(password);
            // The keyboard is hidden before the listener runs, so it does not stay over whatever
            // the listener shows next.
            if(inputMethodManager.isActive()){
                inputMethodManager.hideSoftInputFromWindow(okButton.getApplicationWindowToken(),0);
            }
            validateListener.onValidated(password);
        }
    }

    public void setValidateListener(ValidateListener validateListener) {
        this.validateListener = validateListener;
    }

    private void bindListeners(){
        helpButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    /**
     * Implemented by the host, which receives only the hash produced in onClick.
     */
    public interface ValidateListener {
        void onValidated(String passwordHash);
    }

}
