/*
 * Base page that turns on the options menu when created and keeps weak references to the host
 * Activity and Context. These references are set through attachContext, which also builds a
 * ToastHelper from that context. The remaining lifecycle overrides only call super.
 */
package com.drarozo.authenticator.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.drarozo.authenticator.utils.ToastHelper;

import java.lang.ref.WeakReference;

/**
 * 各页面的基类，用于保存共有的属性，对页面中的一些事件作相应的处理。
 * 如：
 * 1、用于统一处理Context.
 */
public class BaseFragment extends Fragment {
	protected WeakReference<Activity> activityRef = null;
	protected WeakReference<Context> contextRef = null;

    protected ToastHelper utils;
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (getArguments() != null) {
			// The "text" argument is read, but the value is not stored.
			getArguments().getString("text");
		}
	}
    @Override
    public void onStart() {
		super.onStart();
	}
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    }
    
    /**
     * 将活动绑定到Fragment中，为方便使用Activity和Context，使用弱引用方式存放
     */
    protected void attachContext(Activity activity, Context context){
		// Weak references let the Activity and Context be collected even while this fragment still
		// holds them.
		this.activityRef = new WeakReference<Activity>(activity);
		this.contextRef = new WeakReference<Context>(context);
		// The helper is built from the context just stored, so utils stays null until
		// attachContext has been called.
		this.utils = new ToastHelper(contextRef.get());
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    }
}
