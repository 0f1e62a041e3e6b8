/*
 * Lists bound users through BindedUserAdapter and chains two screens to add one. The add button
 * opens CaptureActivity with request 100. Result code 101 carries the scanned "code", which is
 * passed to Auth_Loading under action "RegistPsd4BindedUser" with request 300. Result code 301
 * with an inner resultCode of 1002 reloads the list. The database helper opened in onCreate is
 * closed in onDestroy.
 */
package com.drarozo.authenticator.project;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.database.DatabaseHelper;

public class BindedUser_Manage extends BaseActivity {
	private DatabaseHelper dbHelper = null;
	private SQLiteDatabase database = null;
	private DataManager accountManager = null;
	private String accountName = "";
	private String accountId = "";
	private ListView listView;
	private RelativeLayout addButtonLayout;
	private BindedUserAdapter adapter = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on the result code set by the child screen, not on the request code.
		if (resultCode == 101) {
			String code = data.getStringExtra("code");
			Intent intent = new Intent();
			intent.setAction("RegistPsd4BindedUser");
			intent.putExtra("code", code);
			intent.setClass(this, Auth_Loading.class);
			startActivityForResult(intent, 300);
		} else if (resultCode == 301) {
			// -1 when the extra is missing. Only 1002 reloads, so for example 1001 leaves the list
			// as it is.
			int loadingResult = data.getIntExtra("resultCode", -1);
			if (loadingResult == 1002) {
				adapter.reload();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binded_user);

		listView = findViewById(R.id.has_registpsd);
		addButtonLayout = findViewById(R.id.add_binded_btn);
		dbHelper = new DatabaseHelper(this);
		// The same helper and writable database are handed to the adapter; dbHelper.close in
		// onDestroy ends them for both.
		database = dbHelper.getWritableDatabase();

		accountManager = DataManager.getInstance();
		accountName = accountManager.getStatusInfo().getUserId();
		accountId = accountManager.getStatusInfo().getToken();

		// The adapter receives getUserId as accountName and getToken as accountId.
		adapter = new BindedUserAdapter(this, listView, dbHelper, database, accountName, accountId);
		listView.setAdapter(adapter);
		listView.setSelection(0);
		addButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("RegistPsd");
				intent.setClass(BindedUser_Manage.this, CaptureActivity.class);
				startActivityForResult(intent, 100);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}
}
