/*
 * Single PageManager, kept in InstanceHolder, that builds page fragments when first asked and
 * caches most of them by key. It also passes auth events on to the dynamic password page.
 * getInstance stores the given activity in a static field, and the listeners built by PageFactory
 * call back into that activity. For this reason getInstance must run before those listeners fire.
 * Register pages are built fresh on each request and carry a pending flag, which is set when an
 * auth event changed the token.
 */
package com.drarozo.authenticator.fragment;

import com.drarozo.authenticator.account.DataManager;
import com.drarozo.authenticator.data.ResultInfo;
import com.drarozo.authenticator.project.Auth_Portal_FragmentActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 负责管理应用的各个页面及业务交互
 */
public class PageManager implements AuthEventListener {
	private Map<String, PageInfo> pages = new HashMap<String, PageInfo>();
	private static Auth_Portal_FragmentActivity activity;
	private DataManager authService = null;
	/**
	 * Becomes 1 after a changed-status event; getRegisterPage passes it on once and then resets it
	 * to 0.
	 */
	private int pendingState = 0;
	
	private PageManager() {
		authService = DataManager.getInstance();
	}
	
	@Override
	public void onAuthEvent(String event) {
		// The event string is not used; status always comes from DataManager, and the changed flag
		// is cleared after every event so a change is handled only once.
		ResultInfo info = authService.getStatusInfo();
		if(info.getChanged() == 1){//刷新Token信息
			// Needs getDynamicPasswordPage to have run first; otherwise pages has no
			// "DYNAMIC_PASSWORD" entry and the cast call throws a NullPointerException.
			updatePasswordFragment(info);
			pendingState = 1;
		}
		info.setChanged(0);
	}
	
	/**
	 * 通知动态口令界面更新数据
	 */
	public void updatePasswordFragment(ResultInfo info){
		((DynamicPasswordFragment)pages.get("DYNAMIC_PASSWORD").fragment).updatePassword(info);
	}
	
	/**
	 * 返回具体的页面
	 * 
	 * @return 目标页面信息
	 */
	public PageInfo getDynamicPasswordPage(String imei){
		PageInfo pageInfo = pages.get("DYNAMIC_PASSWORD");
		if(pageInfo == null) {
			// The page is built only on the first call. If the first call passes imei "A" and a
			// later call passes "B", the later call still gets the page made with "A".
			pageInfo = PageFactory.createDynamicPasswordPage(imei);			
			pages.put("DYNAMIC_PASSWORD", pageInfo);
		}
		return pageInfo;
	}

	public PageInfo getRegisterPage(long flag){
		// Not cached: each call makes a new fragment, and only the first register page after an
		// event receives pendingState 1.
		PageInfo pageInfo = PageFactory.createRegisterPage(flag, pendingState);
		pendingState = 0;
		return pageInfo;
}
	
	public PageInfo getSecretPage(String imei){
		PageInfo pageInfo = pages.get("SECRET");
		if(pageInfo == null) {
			pageInfo = PageFactory.createSecretPage(imei);			
			pages.put("SECRET", pageInfo);
		}
		return pageInfo;
	}
	
	public PageInfo getSettingPage(String versionName){
		PageInfo pageInfo = pages.get("SETTING_MANAGE");
		if(pageInfo == null) {
			// versionName takes effect only on the first call, because later calls return the
			// cached page.
			pageInfo = PageFactory.createSettingPage(versionName);
			pages.put("SETTING_MANAGE", pageInfo);
		}
		return pageInfo;
	}

	public PageInfo getUserManagePage(){
		PageInfo pageInfo = pages.get("USER_MANAGE");
		if(pageInfo == null) {
			pageInfo = PageFactory.createUserManagePage();			
			pages.put("USER_MANAGE", pageInfo);
		}
		return pageInfo;
	}
	
	/**
	 * 返回具体页面的实例
	 */
	public static class PageFactory {
		public static PageInfo createDynamicPasswordPage(String imei) {
			DynamicPasswordFragment fragment = DynamicPasswordFragment.newInstance("身份验证",imei);
			return new PageInfo("DYNAMIC_PASSWORD", "身份验证", fragment);
		}

		public static PageInfo createRegisterPage(long flag, int pendingState) {
			RegistPsdFragment fragment = RegistPsdFragment.newInstance("账号安全", flag, pendingState);
			// The singleton manager itself is the result listener.
			fragment.setResultListener(InstanceHolder.INSTANCE);
			return new PageInfo("REGISTPSD", "账号安全", fragment);
		}
		
		public static PageInfo createSecretPage(String imei) {
			PsdValidateFragment fragment = PsdValidateFragment.newInstance("启动密码",imei);
			fragment.setValidateListener(new PsdValidateFragment.ValidateListener() {
				@Override
				public void onValidated(String passwordHash) {
					// Sends the hash to whichever activity getInstance stored last.
					activity.verifyStartPassword(passwordHash);
				}
			});
			return new PageInfo("SECRET", "启动密码", fragment);
		}
		
		public static PageInfo createSettingPage(String versionName) {
			SettingFragment fragment = SettingFragment.newInstance("更多",versionName);
			fragment.setTokenListener(InstanceHolder.INSTANCE);
			fragment.setUserManageListener(new SettingFragment.OnUserManageListener() {
				
				@Override
				public void onUserManage() {
					// Opening user management is handed to the activity through showSettingPage.
					activity.showSettingPage();
				}
			});
			return new PageInfo("SETTING_MANAGE", "更多", fragment);
		}

		public static PageInfo createUserManagePage() {
			BindedUserFragment fragment = BindedUserFragment.newInstance("账号管理");
			fragment.setTokenListener(InstanceHolder.INSTANCE);
			return new PageInfo("USER_MANAGE", "账号管理", fragment);
		}
	}

	public static final PageManager getInstance(Auth_Portal_FragmentActivity activity) {
		// Each call overwrites the static activity, so the callbacks in PageFactory reach the most
		// recently given activity.
		PageManager.activity = activity;
		return InstanceHolder.INSTANCE;
	}

	/**
	 * The holder is initialized the first time INSTANCE is accessed, and JVM class initialization
	 * makes that single creation thread-safe.
	 */
	private static class InstanceHolder {
		private static final PageManager INSTANCE = new PageManager();
	}
}
