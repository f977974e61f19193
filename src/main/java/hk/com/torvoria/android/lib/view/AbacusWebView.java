/*
 * Wraps one WebView and one ScrollView taken from an inflated layout, configures the WebView for
 * script-driven local content, records the last touch position, and sizes both children from the
 * host's view area. init must run before updateLayout or evaluateScript, because both child fields
 * start null.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.response.AppHost;
import app.webbridge2.AppController;

import hk.com.torvoria.android.lib.R;
import hk.com.torvoria.android.lib.data.ViewArea;

public class AbacusWebView extends RelativeLayout {

	/**
	 * Both stay -1 until the first touch and are then overwritten on every touch event.
	 */
	public int touchX = -1;
	public int touchY = -1;

	public WebView webView = null;
	public ScrollView scrollView = null;
	
	public AppHost appHost = null;
	
	
	
	public AbacusWebView(Context context) {
		super(context);
	}
	
	public AbacusWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AbacusWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	
	/**
	 * Looks up children by id within this view, so it must follow inflation; transparence gives a
	 * transparent background and otherwise leaves the WebView's default.
	 */
	public void init(Context context, AppHost controller, boolean transparence) {
		appHost = controller;
		
		scrollView = this.findViewById(R.id.scrollView);
		
		webView = this.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLoadWithOverviewMode(false);
		webView.setAnimationCacheEnabled(false);
		webView.setAlwaysDrawnWithCacheEnabled(false);
		webView.setDrawingCacheEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setSupportMultipleWindows(false);
		// Gives the WebView a zero-size frame until a real layout pass runs.
		webView.layout(0, 0, 0, 0);
		webView.getSettings().setUseWideViewPort(false);
		if (transparence) {
			webView.setBackgroundColor(Color.TRANSPARENT);
			if (webView.getBackground() != null) {
				webView.getBackground().setAlpha(0);
			}
		}
		// Returning false from onJsAlert lets the WebView show its default alert dialog.
		webView.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		        return false;
		    }
		});
		// Returning false lets the WebView load every navigation itself instead of passing it to
		// another app.
		webView.setWebViewClient(new WebViewClient() {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url)
	        {
	            return false;
	        }
	    });
		// Returns false so the WebView still handles the touch after the coordinates are stored.
		webView.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View view, MotionEvent motionEvent) {
		        touchX = (int)motionEvent.getX();
		        touchY = (int)motionEvent.getY();
		        return false;
		    }
		});
	}
	
	/**
	 * The WebView gets the full available height minus one pixel, and the ScrollView shrinks by
	 * any keyboard height. Example: with 1000 available and a 400 keyboard, the WebView is 999 and
	 * the ScrollView 600; with no keyboard the ScrollView is 1000.
	 */
	public void updateLayout() {
		ViewArea viewArea = (this.appHost != null) ? ((AppController)appHost).viewDelegate.getViewArea() : new ViewArea();
		
		RelativeLayout.LayoutParams webViewLayoutParams = (RelativeLayout.LayoutParams)this.webView.getLayoutParams();
		webViewLayoutParams.width = viewArea.availableWidth;
		webViewLayoutParams.height = viewArea.availableHeight - 1;
		this.webView.setLayoutParams(webViewLayoutParams);
		
		RelativeLayout.LayoutParams scrollViewLayoutParams = (RelativeLayout.LayoutParams)this.scrollView.getLayoutParams();
		scrollViewLayoutParams.width = viewArea.availableWidth;
		scrollViewLayoutParams.height = 	(viewArea.keyboardHeight > 0) ? 
											(viewArea.availableHeight - viewArea.keyboardHeight) : 
											viewArea.availableHeight;
		this.scrollView.setLayoutParams(scrollViewLayoutParams);
	}



	public void evaluateScript(String script) {
		// The result is discarded; WebView calls must be made on the thread the WebView was
		// created on.
		webView.evaluateJavascript(script, null);
	}

	public ScrollView getScrollView() { return scrollView; }
	public int getTouchX() { return touchX; }
	public int getTouchY() { return touchY; }

	public WebView getWebView() { return webView; }
}
