/*
 * Shows a web page from the intent's "title" and "url" extras, set up like the HTML page activity:
 * a WebViewUtils setup, zoom, SSL errors cancelled, links kept in the view, and a timestamp
 * parameter added. Unlike that activity, the back key and the back button step back through the
 * WebView history. They finish the activity only when there is no earlier page. The title bar
 * feature is not removed here.
 */
package com.drarozo.authenticator.project;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drarozo.authenticator.R;
import com.drarozo.authenticator.utils.WebViewUtils;

public class LiaoRedirect_LinkPage extends BaseActivity implements View.OnClickListener
{
	private TextView         titleView;	
	private ImageButton      backButton;
	private WebView          webView;
  
	private String           pageTitle;
	private String           pageUrl;
	
	
    /**
     * Handles only the first key-down of Back (repeat count 0), so holding the key goes back one
     * page. Returning true consumes that event, so the default back handling does not also close
     * the activity.
     */
    @Override  
    public boolean dispatchKeyEvent(KeyEvent event) {  
        // Check if the key event was the Back button and if there's history  
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN  
                && event.getRepeatCount() == 0) {  
          webView.copyBackForwardList().getCurrentIndex();  
          if (webView.canGoBack()) {  
            webView.goBack();  
          } else {  
            finish();  
          }  
          return true;  
        }  
        return super.dispatchKeyEvent(event);  
      }  
	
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
		
		// Works the same way as the back key. For example, after following two links, two presses
		// go back and the third finishes.
		switch(v.getId()){
			case R.id.public_top_ib_back:
				webView.copyBackForwardList().getCurrentIndex();  
			    if (webView.canGoBack()) {  
			      webView.goBack();  
			    } else {  
			      finish();  
			    }				
				break;			 
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		 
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
			
			// Cancelling leaves the page unloaded when its certificate fails.
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				   // 证书无效时中止加载
				   handler.cancel();        
				 }
			  
			// Returning true after loadUrl keeps every clicked link inside this WebView.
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
		// The listener is set on every onStart, which replaces the earlier one.
		backButton.setOnClickListener(this);				
		super.onStart();
	}	
	
}
