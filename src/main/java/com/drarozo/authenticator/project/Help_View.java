/*
 * Shows a help page bundled with the app. onCreate loads index.html from the assets into a WebView
 * with zoom and JavaScript turned on, and the back button finishes the activity.
 */
package com.drarozo.authenticator.project;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.drarozo.authenticator.R;

public class Help_View extends Activity {
	
	private Button backButton ;		//返回按钮
    private WebView webView;  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_view );
		
		backButton = findViewById(R.id.global_app_btn_back);
		webView = findViewById(R.id.help_webview);
		
        webView.getSettings().setSupportZoom(true);
		        webView.getSettings().supportMultipleWindows();    
		        //设置WebView属性能够执行Javascript脚本     
		        webView.getSettings().setJavaScriptEnabled(true);        
		 
		        //加载需要显示的网页     
		       
        webView.requestFocus();
        webView.loadUrl("file:///android_asset/index.html");    
        
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Help_View.this.finish();				
			}
		});
	}

}
