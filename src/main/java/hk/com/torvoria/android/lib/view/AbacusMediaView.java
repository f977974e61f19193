/*
 * Shows media in a WebView with save and close image buttons whose clicks are forwarded to
 * caller-supplied handlers, and sizes the WebView from the host's view area according to mode. The
 * webView and button fields start null and must be assigned before any method that uses them.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.response.AppHost;
import app.webbridge2.AppController;

import hk.com.torvoria.android.lib.data.ViewArea;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AbacusMediaView extends RelativeLayout {

	/**
	 * Single no-argument callback used by both buttons.
	 */
	public interface MediaButtonHandler {
		void onAction();
	}



	public WebView webView = null;
	public ImageButtonEx saveButton = null;
	public ImageButtonEx closeButton = null;
	
	public String viewingFilePath = "";
	
	public AppHost appHost = null;

	public boolean playing = false;
	
	/**
	 * Mode 1 (the default) and any mode other than 2 or 3 use the full available height.
	 */
	public int mode = 1;


	
	public AbacusMediaView(Context context) {
		super(context);
	}
	
	public AbacusMediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AbacusMediaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	
	/**
	 * Without a host, a fresh ViewArea is used. Modes 2 and 3 round 38 or 93 times the density
	 * half-up, and the final height is one pixel less. Example: mode 3 at density 1.5 gives 139.5,
	 * which rounds to 140 and is set as 139.
	 */
	public void updateLayout() {
		ViewArea viewArea = (this.appHost != null) ? ((AppController)appHost).viewDelegate.getViewArea() : new ViewArea();
		
		int webViewHeight = viewArea.availableHeight;

		// modes 2 and 3 use a fixed player height scaled by density
		switch (mode) {
		case 2:
			webViewHeight = new BigDecimal(38.0f * viewArea.density).setScale(0, RoundingMode.HALF_UP).intValue();
			break;
		case 3:
			webViewHeight = new BigDecimal(93.0f * viewArea.density).setScale(0, RoundingMode.HALF_UP).intValue();
			break;
		}
		
		RelativeLayout.LayoutParams webViewLayoutParams = (RelativeLayout.LayoutParams)this.webView.getLayoutParams();
		webViewLayoutParams.width = viewArea.availableWidth;
		webViewLayoutParams.height = webViewHeight - 1;
		this.webView.setLayoutParams(webViewLayoutParams);
	}



	public String getViewingFilePath() { return viewingFilePath; }
	
	public WebView getWebView() { return webView; }
	
	/**
	 * Replaces any earlier listener; a null handler makes clicks do nothing.
	 */
	public void setCloseButtonActionHandler(final MediaButtonHandler handler) {
		closeButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if (handler != null) {
		    		handler.onAction();
		    	}
		    }
		});
	}
	
	public void setCloseButtonVisible(boolean visible) {
		closeButton.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setSaveButtonActionHandler(final MediaButtonHandler handler) {
		saveButton.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if (handler != null) {
		    		handler.onAction();
		    	}
		    }
		});
	}
	
	public void setSaveButtonVisible(boolean visible) {
		saveButton.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Alpha is restored to 255 when opaque, undoing an earlier transparent call on the same
	 * drawable.
	 */
	public void setTransparentView(boolean transparent) {
		webView.setBackgroundColor((transparent) ? Color.TRANSPARENT : Color.WHITE);
		if (webView.getBackground() != null) {
			webView.getBackground().setAlpha((transparent) ? 0 : 255);
		}
	}

	public void setViewingFilePath(String viewingFilePath) {
		this.viewingFilePath = viewingFilePath;
	}
	
	/**
	 * playing only records the request; the path is passed to loadUrl as a URL.
	 */
	public void loadMedia(String filePath, boolean playNow) {
		this.playing = playNow;
		webView.loadUrl(filePath);
	}
}
