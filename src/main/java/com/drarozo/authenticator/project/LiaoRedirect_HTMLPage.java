/*
 * Shows a web page whose title and address come from the launching intent's "title" and "url"
 * extras. onCreate reads the extras, sets up the WebView through WebViewUtils plus built-in zoom,
 * and installs a client that cancels loads on SSL errors and opens every link in the same view. It
 * then appends a timestamp parameter to the address and loads it. The back button, wired in
 * onStart, finishes the activity.
 */
package com.drarozo.authenticator.project;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.utils.WebViewUtils;

public class LiaoRedirect_HTMLPage extends BaseActivity implements View.OnClickListener
{
	private TextView         titleView;	
	private ImageButton      backButton;
	private WebView          webView;
  
	private String           pageTitle;
	/**
	 * Null when the extra is missing. onCreate calls indexOf on it, so the launching intent must
	 * supply "url".
	 */
	private String           pageUrl;
	
	
	/**
	 * 获取intent过来的参数
	 */
	private void readIntentExtras(){
		Intent data   = this.getIntent();
		                
		pageTitle     = data.getStringExtra("title");   
		pageUrl       = data.getStringExtra("url");
	}
	 
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
			case R.id.public_top_ib_back:
				finish();
				break;			 
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		
		// requestWindowFeature has to come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.liaoredirect_htmlpage_activity);
		
		readIntentExtras();
		
		titleView              = this.findViewById(R.id.public_top_tv_title);
		backButton             = this.findViewById(R.id.public_top_ib_back);
	
		//初始化网页控件		
		webView                = this.findViewById(R.id.liaoredirect_html_wv_show); 		 
		WebViewUtils.configureWebView(webView);
		  webView.getSettings().setSupportZoom(true);
	      webView.getSettings().setBuiltInZoomControls(true);
	      webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedError(WebView view,
                    WebResourceRequest request,WebResourceError error){
				super.onReceivedError(view,  request, error);  
			}
			
			// cancel() stops the load instead of going on, so a page with a bad certificate stays
			// blank.
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				   // 证书无效时中止加载
				   handler.cancel();        
				 }
			  
			// Loading the URL here and returning true keeps link navigation inside this WebView
			// rather than handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
            }

        });
		        
		//后台自动补齐
		pageUrl                += (pageUrl.indexOf("?") > -1) ? "&" : "?";
	    pageUrl                = pageUrl + "d=" + System.currentTimeMillis();     
	    
		webView.loadUrl(pageUrl);
		webView.requestFocus();
		
		titleView.setText(pageTitle);
	}
	
	@Override
	protected void onStart() 
	{
		// The listener is set on every onStart; setting it again just replaces the same listener.
		backButton.setOnClickListener(this);				
		super.onStart();
	}	
}
