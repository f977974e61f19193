/*
 * Stacks six content panes (main, module, e-book, exercise, MDM and YP) in one RelativeLayout and
 * sends lifecycle scripts and touch or scroll queries to whichever pane currentWebViewMode
 * selects. setup must run first. It inflates each pane, adds it as a child, hides every pane
 * except the main one, configures the WebViews and registers each WebView with the AppController
 * bridge. Later calls switch on the mode (0 main, 1 e-book, 2 exercise, 3 module, 4 MDM, 5 YP).
 * Scripts are posted through the host's handler, so they run when that handler processes them, not
 * during the call.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.response.AppHost;
import app.ui.YPWebChromeClient;
import app.ui.YPWebChromeClientNoAlert;
import app.ui.YPWebViewClient;
import app.ui.YPWebViewClientNoRedirect;
import app.webbridge.CoreViewListener;
import app.webbridge2.AppController;

import hk.com.torvoria.android.lib.R;

import java.util.ArrayList;
import java.util.List;

public class AbacusCoreView extends RelativeLayout {

	/**
	 * The only pane left visible after setup; mode 0 and most unknown modes fall back to it.
	 */
	public AbacusWebView mainView;
	public AbacusWebView moduleWebView;
	public EBookPageView eBookPageView;
	public AbacusWebView exerciseView;
	public AbacusWebView mdmWebView;

	public AbacusYPWebView ypWebView;

	/**
	 * Stored so evaluateInCurrentViews can cast it to AppController and post to its handler; a
	 * host of another type throws ClassCastException there.
	 */
	public AppHost appHost;

	/**
	 * Starts empty rather than null, so getModuleName never returns null unless a caller sets
	 * null.
	 */
	public String moduleName = "";


	/**
	 * Requires the inflated layouts to have roots of the cast types and appBridge to be an
	 * AppController, or a ClassCastException is thrown. Inflating with a null parent ignores each
	 * layout root's own layout params, so addView gives every pane RelativeLayout defaults until
	 * updateLayouts resizes the inner views. Children are added in this order, so later panes draw
	 * above earlier ones and the YP view is topmost.
	 */
	public void setup(LayoutInflater layoutInflater, Context context, AppHost controller, CoreViewListener appBridge) {
		appHost = controller;
        // Each pane is added before init; init looks up its children by id inside the inflated
        // pane itself.
        mainView = (AbacusWebView)layoutInflater.inflate(R.layout.abacuswebview, null);
        addView(mainView);
        // false keeps the main pane's WebView background opaque.
        mainView.init(context, controller, false);
        ((AppController)appBridge).addJsBridge(this.mainView.getWebView());
        
        moduleWebView = (AbacusWebView)layoutInflater.inflate(R.layout.abacuswebview, null);
        addView(moduleWebView);
        moduleWebView.setVisibility(View.INVISIBLE);
        moduleWebView.init(context, controller, false);
        ((AppController)appBridge).addJsBridge(this.moduleWebView.getWebView());
        
        // The e-book view gets no init call, so its host, context, seven WebViews and two split
        // buttons are wired here field by field.
        eBookPageView = (EBookPageView)layoutInflater.inflate(R.layout.ebookpage, null);
        addView(eBookPageView);
        eBookPageView.setVisibility(View.INVISIBLE);
        eBookPageView.host = controller;
        eBookPageView.context = context;
        eBookPageView.setBackgroundColor(Color.LTGRAY);
        eBookPageView.mainWebView = eBookPageView.findViewById(R.id.mainWebView);
        // The main and split-pane page views pass the view's pageZoomable flag and false, the
        // text-search panes pass true and true, and the tools and toolbar panes pass false and
        // true.
        eBookPageView.configureWebView(eBookPageView.mainWebView, eBookPageView.pageZoomable, false);
        eBookPageView.textSearchWebView = eBookPageView.findViewById(R.id.textSearchWebView);
        eBookPageView.textSearchWebView.setVisibility(View.INVISIBLE);
        eBookPageView.configureWebView(eBookPageView.textSearchWebView, true, true);
        eBookPageView.toolsWebView = eBookPageView.findViewById(R.id.toolsWebView);
        eBookPageView.toolsWebView.setVisibility(View.INVISIBLE);
        eBookPageView.configureWebView(eBookPageView.toolsWebView, false, true);
        eBookPageView.splitPaneWebView = eBookPageView.findViewById(R.id.splitPaneWebView);
        eBookPageView.splitPaneWebView.setVisibility(View.INVISIBLE);
        eBookPageView.configureWebView(eBookPageView.splitPaneWebView, eBookPageView.pageZoomable, false);
        eBookPageView.splitPaneTextSearchWebView = eBookPageView.findViewById(R.id.splitPaneTextSearchWebView);
        eBookPageView.splitPaneTextSearchWebView.setVisibility(View.INVISIBLE);
        eBookPageView.configureWebView(eBookPageView.splitPaneTextSearchWebView, true, true);
        eBookPageView.splitPaneToolsWebView = eBookPageView.findViewById(R.id.splitPaneToolsWebView);
        eBookPageView.splitPaneToolsWebView.setVisibility(View.INVISIBLE);
        eBookPageView.configureWebView(eBookPageView.splitPaneToolsWebView, false, true);
        eBookPageView.toolbarWebView = eBookPageView.findViewById(R.id.toolbarWebView);
        eBookPageView.toolbarWebView.setVisibility(View.INVISIBLE);
        eBookPageView.configureWebView(eBookPageView.toolbarWebView, false, true);
        eBookPageView.horizontalSplitButton = eBookPageView.findViewById(R.id.buttonsliderhori);
        eBookPageView.horizontalSplitButton.setVisibility(View.INVISIBLE);
        // Both split buttons share the same splitDragListener instance.
        eBookPageView.horizontalSplitButton.setOnTouchListener(eBookPageView.splitDragListener);
        eBookPageView.verticalSplitButton = eBookPageView.findViewById(R.id.buttonslidervert);
        eBookPageView.verticalSplitButton.setVisibility(View.INVISIBLE);
        eBookPageView.verticalSplitButton.setOnTouchListener(eBookPageView.splitDragListener);
        WebView pageWebView = eBookPageView.mainWebView;
        // Only the two page WebViews get gesture-aware touch listeners; each has its own
        // GestureDetector bound to that WebView.
        pageWebView.setOnTouchListener(eBookPageView.new WebViewTouchListener(pageWebView, new GestureDetector(eBookPageView.context, eBookPageView.new WebViewGestureListener(eBookPageView.mainWebView))));
        WebView splitPaneWebView = eBookPageView.splitPaneWebView;
        splitPaneWebView.setOnTouchListener(eBookPageView.new WebViewTouchListener(splitPaneWebView, new GestureDetector(eBookPageView.context, eBookPageView.new WebViewGestureListener(eBookPageView.splitPaneWebView))));
        ((AppController)appBridge).addJsBridge(this.eBookPageView.getWebView());
        ((AppController)appBridge).addJsBridge(this.eBookPageView.getTextSearchWebView());
        ((AppController)appBridge).addJsBridge(this.eBookPageView.getToolsWebView());
        ((AppController)appBridge).addJsBridge(this.eBookPageView.getSplitPaneWebView());
        ((AppController)appBridge).addJsBridge(this.eBookPageView.getSplitPaneTextSearchWebView());
        ((AppController)appBridge).addJsBridge(this.eBookPageView.getSplitPaneToolsWebView());
        ((AppController)appBridge).addJsBridge(this.eBookPageView.getToolbarWebView());
        
        exerciseView = (AbacusWebView)layoutInflater.inflate(R.layout.abacuswebview, null);
        addView(exerciseView);
        exerciseView.setVisibility(View.INVISIBLE);
        exerciseView.init(context, controller, false);
        ((AppController)appBridge).addJsBridge(this.exerciseView.getWebView());
        
        mdmWebView = (AbacusWebView)layoutInflater.inflate(R.layout.abacuswebview, null);
        addView(mdmWebView);
        mdmWebView.setVisibility(View.INVISIBLE);
        // MDM is the only AbacusWebView pane created with a transparent background.
        mdmWebView.init(context, controller, true);
        ((AppController)appBridge).addJsBridge(this.mdmWebView.getWebView());

        // The YP view also has no init, so its two WebViews are configured inline with different
        // settings and clients.
        this.ypWebView = (AbacusYPWebView)layoutInflater.inflate(R.layout.abacusypwebview, null);
        addView(this.ypWebView);
        this.ypWebView.setVisibility(View.INVISIBLE);
        this.ypWebView.controller = controller;

        this.ypWebView.searchView = this.ypWebView.findViewById(R.id.searchView);
        WebView searchView = this.ypWebView.searchView;
        // Matches AbacusWebView.init: scripts and DOM storage on, file URLs may read files but not
        // other origins, and zoom is off.
        searchView.getSettings().setJavaScriptEnabled(true);
        searchView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        searchView.getSettings().setDomStorageEnabled(true);
        searchView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        searchView.getSettings().setAllowFileAccessFromFileURLs(true);
        searchView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        searchView.getSettings().setSaveFormData(false);
        searchView.getSettings().setSupportZoom(false);
        searchView.getSettings().setDisplayZoomControls(false);
        searchView.getSettings().setBuiltInZoomControls(true);
        searchView.getSettings().setLoadWithOverviewMode(false);
        searchView.setAnimationCacheEnabled(false);
        searchView.setAlwaysDrawnWithCacheEnabled(false);
        searchView.setDrawingCacheEnabled(false);
        searchView.setVerticalScrollBarEnabled(false);
        searchView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        searchView.getSettings().setAllowFileAccess(true);
        searchView.getSettings().setSupportMultipleWindows(false);
        // Gives the view a zero-size frame until a real layout pass runs.
        searchView.layout(0, 0, 0, 0);
        searchView.getSettings().setUseWideViewPort(false);
        searchView.setBackgroundColor(Color.TRANSPARENT);
        // The background drawable may be null, so alpha is set only when one exists.
        if (searchView.getBackground() != null) {
            searchView.getBackground().setAlpha(0);
        }
        searchView.setWebChromeClient(new YPWebChromeClient(this.ypWebView));
        searchView.setWebViewClient(new YPWebViewClient(this.ypWebView));

        this.ypWebView.pageView = this.ypWebView.findViewById(R.id.pageView);
        WebView pageView = this.ypWebView.pageView;
        pageView.getSettings().setJavaScriptEnabled(true);
        pageView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        pageView.getSettings().setDomStorageEnabled(true);
        pageView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        pageView.getSettings().setAllowFileAccessFromFileURLs(true);
        pageView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // Unlike the search view, the page view decodes as UTF-8, allows pinch zoom with on-screen
        // controls hidden, and uses overview mode with a wide viewport so pages open zoomed out to
        // fit the width.
        pageView.getSettings().setDefaultTextEncodingName("utf-8");
        pageView.getSettings().setSaveFormData(false);
        pageView.getSettings().setAllowFileAccess(true);
        pageView.getSettings().setSupportMultipleWindows(false);
        pageView.getSettings().setSupportZoom(true);
        pageView.getSettings().setBuiltInZoomControls(true);
        pageView.getSettings().setDisplayZoomControls(false);
        pageView.getSettings().setLoadWithOverviewMode(true);
        pageView.getSettings().setUseWideViewPort(true);
        // The page view uses the NoAlert and NoRedirect client variants; the search view uses the
        // plain ones.
        pageView.setWebChromeClient(new YPWebChromeClientNoAlert(this.ypWebView));
        pageView.setWebViewClient(new YPWebViewClientNoRedirect(this.ypWebView));

        ((AppController)appBridge).addJsBridge(this.ypWebView.getSearchView());
        ((AppController)appBridge).addJsBridge(this.ypWebView.getPageView());
	}



	/**
	 * Pane fields stay null until setup is called.
	 */
	public AbacusCoreView(Context context) {
		super(context);
	}
	
	public AbacusCoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AbacusCoreView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Each pane is null-checked, so this can run before setup without failing; the e-book pane
	 * uses refresh instead of updateLayout.
	 */
	public void updateLayouts() {
		if (this.mainView != null) {
			this.mainView.updateLayout();
		}

		if (this.moduleWebView != null) {
			this.moduleWebView.updateLayout();
		}
		
		if (this.eBookPageView != null) {
			this.eBookPageView.refresh();
		}

		if (this.exerciseView != null) {
			this.exerciseView.updateLayout();
		}

		if (this.mdmWebView != null) {
			this.mdmWebView.updateLayout();
		}

		if (this.ypWebView != null) {
			this.ypWebView.updateLayout();
		}
	}



	/**
	 * Modes 1 and 5 and any unknown mode return null, so callers must handle null; other modes
	 * dereference panes that exist only after setup.
	 */
	public ScrollView getCurrentScrollView() {
		switch (currentWebViewMode) {
			case 0:
				return mainView.getScrollView();

			case 3:
				return moduleWebView.getScrollView();

			case 2:
				return exerciseView.getScrollView();

			case 4:
				return mdmWebView.getScrollView();

			case 1:
				return null;

			default:
				return null;
		}
	}

	/**
	 * Unlike getCurrentScrollView, mode 1 answers from the e-book view, and mode 5 or an unknown
	 * mode falls back to the main pane; AbacusWebView reports -1 until its first touch.
	 */
	public int getCurrentTouchY() {
		switch (currentWebViewMode) {
			case 0:
				return mainView.getTouchY();
	
			case 3:
				return moduleWebView.getTouchY();
	
			case 2:
				return exerciseView.getTouchY();

			case 4:
				return mdmWebView.getTouchY();
	
			case 1:
				return this.eBookPageView.getTouchY();
	
			default:
				return mainView.getTouchY();
		}
	}

	public void notifyInactive() {
		// The guard calls the page hook only if the page has defined window.oninactive.
		evaluateInCurrentViews("if(window.oninactive) {window.oninactive();}");
	}

	/**
	 * Builds the target list from the mode. In mode 1 the e-book main page is added first and the
	 * split-pane page second, so both receive the script; every other mode adds one WebView.
	 * Example: mode 5 evaluates only in the YP search view.
	 */
	private void evaluateInCurrentViews(final String script) {
		final List<WebView> webViews = new ArrayList<WebView>();
		WebView webView = null;

		switch (currentWebViewMode) {
			case 0:
				webView = mainView.getWebView();
				break;

			case 3:
				webView = moduleWebView.getWebView();
				break;

			case 2:
				webView = exerciseView.getWebView();
				break;

			case 4:
				webView = mdmWebView.getWebView();
				break;

			case 5:
				webView = this.ypWebView.getSearchView();
				break;

			case 1:
				webViews.add(this.eBookPageView.getWebView());
				webView = this.eBookPageView.getSplitPaneWebView();
				break;

			default:
				webView = mainView.getWebView();
				break;
		}

		// Appended after the switch so that in mode 1 the split pane follows the main e-book page.
		webViews.add(webView);
		
		((AppController)appHost).handler.post(new Runnable() {
			@Override
			public void run() {
				for (WebView wv: webViews) {
					// A null callback discards the script's return value.
					wv.evaluateJavascript(script, null);
				}
			}
		});		
	}

	/**
	 * Makes the container visible before posting window.onactive, so the hook runs once the pane
	 * is showing.
	 */
	public void activate() {
		setVisibility(View.VISIBLE);
		evaluateInCurrentViews("if(window.onactive) {window.onactive();}");
	}

	/**
	 * Uses the same mode-to-WebView selection as evaluateInCurrentViews, but with a fixed
	 * module-status script.
	 */
	public void notifyModuleStatusChanged() {
		final List<WebView> webViews = new ArrayList<WebView>();
		WebView webView = null;

		switch (currentWebViewMode) {
			case 0:
				webView = mainView.getWebView();
				break;

			case 3:
				webView = moduleWebView.getWebView();
				break;

			case 2:
				webView = exerciseView.getWebView();
				break;

			case 4:
				webView = mdmWebView.getWebView();
				break;

			case 5:
				webView = this.ypWebView.getSearchView();
				break;

			case 1:
				webViews.add(this.eBookPageView.getWebView());
				webView = this.eBookPageView.getSplitPaneWebView();
				break;

			default:
				webView = mainView.getWebView();
				break;
		}

		webViews.add(webView);
		
		((AppController)appHost).handler.post(new Runnable() {
			@Override
			public void run() {
				for (WebView wv: webViews) {
					wv.evaluateJavascript("if(window.onmodulestatuschanged) {window.onmodulestatuschanged();}", null);
				}
			}
		});		
	}
	


	public int getCurrentWebViewMode() { return this.currentWebViewMode; }
    public int getDeviceOrientation() { return this.deviceOrientation; }
    public EBookPageView getEBookPageView() { return eBookPageView; }
    public AbacusWebView getExerciseView() { return exerciseView; }
    public AbacusWebView getMDMWebView() { return this.mdmWebView; }
	public AbacusWebView getMainView() { return mainView; }
	public String getModuleName() { return moduleName; }
	public AbacusWebView getModuleWebView() { return moduleWebView; }
	public AbacusYPWebView getYPWebView() { return this.ypWebView; }
    
    public void setDeviceOrientation(int orientation) { this.deviceOrientation = orientation; }
    public void setLoaded(boolean loaded) { this.loaded = loaded; }
    
    /**
     * INVISIBLE keeps the MDM pane's layout space, unlike GONE; calling this before setup throws
     * NullPointerException.
     */
    public void setMDMViewVisible(boolean visible) {
    	this.mdmWebView.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);
    }
    
    public void setModuleName(String moduleName) { this.moduleName = moduleName; }

    // 0 main, 1 e-book, 2 exercise, 3 module, 4 MDM, 5 YP
    public int currentWebViewMode = 0;
	public boolean loaded = false;
    public int deviceOrientation = 0;
}
