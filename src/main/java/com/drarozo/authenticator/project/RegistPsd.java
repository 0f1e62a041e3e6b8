/*
 * Asks for an account name and hands it to Auth_Loading. If the field is empty, tapping send shows
 * a red toast. Otherwise it starts Auth_Loading with action "RegistPsd" and the entered text in
 * the "userid" extra. This activity is not finished, so it stays on the back stack.
 */
package com.drarozo.authenticator.project;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.drarozo.authenticator.R;

/**
 * 
 * 输入账户，并跳转到auth loading
 *
 */
public class RegistPsd extends BaseActivity{
	
	
	private EditText accountEdit;

	private Button sendButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registpsd);
		accountEdit = this.findViewById(R.id.account_edit);
			sendButton = this.findViewById(R.id.send_message_btn);
			sendButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (accountEdit.getText().length() == 0) {
						// Html.fromHtml renders the font tag, so the toast text appears in red
						// with non-breaking spaces around it.
						Toast.makeText(RegistPsd.this,
								Html.fromHtml("<font color='red'>&nbsp;账户不能为空&nbsp;</font>"), Toast.LENGTH_SHORT).show();
					} else { 
						Intent intent = new Intent();
						intent.setAction("RegistPsd");
						intent.putExtra("userid",accountEdit.getText().toString());
						// setClass makes the intent explicit, so it goes straight to Auth_Loading
						// whatever the action string is.
						intent.setClass(RegistPsd.this, Auth_Loading.class);			
						startActivity(intent);
						
					}

				}

			});
	}
	
}
