/*
 * Plain holder that pairs a page key and title with the fragment showing that page.
 */
package com.drarozo.authenticator.fragment;

import androidx.fragment.app.Fragment;

/**
 * 页面信息类，用以记录页面的键值、标题与实现类的对应关系
 * 
 */
public class PageInfo {
	public String key = "";
	public String title = "";
	public Fragment fragment;
	public PageInfo(String key, String title, Fragment fragment) {
		this.key = key;
		this.title = title;
		this.fragment = fragment;
	}
}
