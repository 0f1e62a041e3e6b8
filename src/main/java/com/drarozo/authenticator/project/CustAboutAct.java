/*
 * About screen with a list of two policy rows and the version of another installed package. Rows
 * are ListItem objects put into an ItemAdapter. Tapping a row that has a path opens
 * LiaoRedirect_LinkPage with its title and url. initRecyclerView must run before loadAboutItems,
 * because items reach the screen only when aboutAdapter already exists.
 */
package com.drarozo.authenticator.project;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.adapter.DividerItemDecoration;
import com.drarozo.authenticator.adapter.ItemAdapter;
import com.drarozo.authenticator.adapter.ItemListener;
import com.drarozo.authenticator.adapter.ListItem;
import com.drarozo.authenticator.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CustAboutAct extends BaseActivity implements android.view.View.OnClickListener {
	private RecyclerView recyclerView;
	private List<ListItem> aboutItems = new ArrayList<ListItem>();
	private ItemAdapter aboutAdapter;
	private Button backButton;
	private TextView versionText;
	private TextView versionFromText;

	private void initViews() {
		initRecyclerView();
		loadAboutItems();
	}

	private void initRecyclerView() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		DividerItemDecoration decor = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, 1);
		// Dividers start 20dp from the leading edge.
		decor.setStartInset(AppUtils.dpToPx(this, 20.0F));
		recyclerView.addItemDecoration(decor);
		recyclerView.setItemAnimator(null);
		// View type 0 matches setType(0) on both rows, allowing up to 20 recycled views of that
		// type.
		recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 20);
		aboutAdapter = new ItemAdapter(this);
		recyclerView.setAdapter(aboutAdapter);
		aboutAdapter.setListener(new ItemListener() {
			@Override public void onItemChecked(int position, CompoundButton buttonView, boolean isChecked) {

			}

			@Override
			public void onItemClick(int position, Object data) {
				ListItem item = (ListItem) data;
				int actionPosition = item.getPosition();
				String title = item.getTitle();
				String path = item.getPath();
				// The about_update row has no action, and it is not among the rows loaded here.
				if (actionPosition == R.id.about_update) {

				} else {
					// Rows without a path do nothing when tapped.
					if (!TextUtils.isEmpty(path)) {
						Intent intent = new Intent();
						intent.putExtra("title", title);
						intent.putExtra("url", path);
						intent.setClass(CustAboutAct.this.getApplicationContext(), LiaoRedirect_LinkPage.class);
						// Required because the activity is started from the application context,
						// not from an activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						CustAboutAct.this.getApplicationContext().startActivity(intent);
					}
				}
			}
		});
	}

	private void loadAboutItems() {
		synchronized (aboutItems) {
			// Clearing first keeps a second load from duplicating the rows.
			aboutItems.clear();
		}
		ListItem item = new ListItem();
		item.setPosition(R.id.about_P_user);
		item.setTitle(getString(R.string.customer_about_Policy_user));
		item.setData(Button.class);
		item.setPath("https://www.vendor.example/protocol.htm");
		item.setType(0);
		ListItem privacyItem = new ListItem();
		privacyItem.setPosition(R.id.about_P_pri);
		privacyItem.setTitle(getString(R.string.customer_about_Policy_pri));
		privacyItem.setData(Button.class);
		privacyItem.setPath("https://www.vendor.example/priprotocol.htm");
		privacyItem.setType(0);
		aboutItems.add(item);
		aboutItems.add(privacyItem);
		if (aboutAdapter != null) {
			aboutAdapter.setItems(aboutItems);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_main_about);
		backButton = findViewById(R.id.user_auth_photo_back);
		recyclerView = findViewById(R.id.system_rv_lllist);
		versionText = findViewById(R.id.customer_about_tv_version);
		versionFromText = findViewById(R.id.customer_about_tv_version_from);
		backButton.setOnClickListener(this);
		initViews();
		showVersion();
	}

	private void showVersion() {
		versionText.setOnClickListener(this);
		try {
			String main_version = "com.drarozo.android";
			// Reads a different package's info. If it is not installed, the exception is printed
			// and the version views keep their layout text.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(main_version, 0);
			versionText.setText(getString(R.string.pop_index_option_tv_version, packageInfo.versionName));
			versionFromText.setText("");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button is handled; other clicks routed here, such as on versionText, do
		// nothing.
		if (v.getId() == R.id.user_auth_photo_back) {
			finish();
		}
	}

}
