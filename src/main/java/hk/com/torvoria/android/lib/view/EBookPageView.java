/*
 * Lays out a stack of WebViews and keeps them in step: a main page, an optional second page shown
 * side by side or stacked, a text-search overlay and a tools overlay for each of the two pages,
 * and one toolbar on top. The shared fields pageMode, activeMode, splitRatio, mainState and
 * splitState drive everything. Touch listeners change the active page or drag splitRatio and then
 * call refresh(). refresh() picks the split orientation from the screen's aspect, calls relayout()
 * to size and show or hide every view, and later schedules scale notices and a toolbar status
 * push. All the WebViews and the drag buttons must be assigned, and host set, before refresh() or
 * relayout() runs, because both use them without null checks.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import app.response.AppConfig;
import app.response.AppHost;
import app.ui.DelayedPostTask;
import app.webbridge.NativeCallbackScript;
import app.webbridge.ToolbarRegistry;
import app.webbridge2.AppController;
import app.webbridge2.MdmManager;

import hk.com.torvoria.android.lib.data.ViewArea;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import biz.source_code.base64Coder.Base64Coder;

/**
 * Custom view to provide sophisticated view controls
 */
public class EBookPageView extends RelativeLayout {

	// UI components
	public WebView mainWebView = null;
	/**
	 * Overlay for text search on the main page; relayout() stretches it to fill the parent and
	 * shows it only while the main page is active.
	 */
	public WebView textSearchWebView = null;
	public WebView toolsWebView = null;
	public WebView splitPaneWebView = null;
	public WebView splitPaneTextSearchWebView = null;
	public WebView splitPaneToolsWebView = null;
	public WebView toolbarWebView = null;
	/**
	 * Drag handle for side-by-side mode; setPageMode() shows it, and relayout() places it at the
	 * boundary between the panes.
	 */
	public ImageButtonEx horizontalSplitButton = null;
	public ImageButtonEx verticalSplitButton = null;

	// Properties
	public PageMode pageMode = PageMode.SINGLE_PAGE_MODE;
	/**
	 * Chooses which PageState, overlays and button map the toolbar, the getters and
	 * updateToolbarStatus() work on.
	 */
	public ActiveMode activeMode = ActiveMode.MAIN_PAGE_ACTIVE;
	public boolean toolbarLoaded = false;
	/**
	 * Each dimension is either a percentage such as "50%" or a plain dp count; relayout() turns it
	 * into pixels.
	 */
	public final SizeSpec toolbarSize = new SizeSpec();
	/**
	 * Set by reset() and cleared by loadButtonStatus(); while it is true, relayout() keeps the
	 * toolbar hidden.
	 */
	public boolean resetPending = false;
	public final PageState mainState = new PageState();
	public final PageState splitState = new PageState();
	/**
	 * Share of the available width (side by side) or height (stacked) given to the main page.
	 * relayout() snaps values below 0.1 to 0 and values above 0.9 to 1, which hides one pane.
	 */
	public double splitRatio = 1.0;
	public AppHost host = null;
	public Context context = null;
	/**
	 * When false, onTouch hands every multi-finger event back unhandled, so neither the gesture
	 * detector nor the scale scripts see it.
	 */
	public boolean pinchZoomEnabled = true;
	public boolean pageZoomable = true;
	/**
	 * Last touch position relative to the touched view, kept by WebViewTouchListener; it stays -1
	 * until the first touch.
	 */
	public int touchX = -1;
	public int touchY = -1;

	/**
	 * Enumeration for page modes
	 * 
	 */
	public enum PageMode {
		SINGLE_PAGE_MODE, HORIZONTIAL_SPLIT_PANE_MODE, VERTICAL_SPLIT_PANE_MODE
	}

	/**
	 * Enumeration for active modes
	 * 
	 */
	public enum ActiveMode {
		MAIN_PAGE_ACTIVE, SPLIT_PANE_ACTIVE
	}

	/**
	 * Enumeration for group button types
	 * 
	 */
	public enum GroupButton {
		DRAWING, ON_PAGE_RESOURCE, SPLIT_PANE
	}

	/**
	 * Per-page state. The button map holds string values keyed by button index ("0", "1", ...) and
	 * by flags such as "selectedButtonIndex". A page is "blocked" when its tools asked for the
	 * toolbar to be hidden.
	 */
	public class PageState {
		public HashMap<String, String> buttonStatus;
		public boolean blocked;
		public boolean textSearchVisible;
		public boolean toolsVisible;
		public LayoutSpec layout;
		public boolean dirty;

		public PageState() {
			buttonStatus = new HashMap<String, String>();
			blocked = false;
			textSearchVisible = false;
			toolsVisible = false;
			// A null layout makes applyLayout() hide this page's tools overlay whatever
			// toolsVisible says.
			layout = null;
		}
	}

	/**
	 * Toolbar size as sent from the page; both dimensions default to "0".
	 */
	public class SizeSpec {
		public String width;
		public String height;

		public SizeSpec() {
			width = "0";
			height = "0";
		}
	}

	/**
	 * Placement of a tools overlay. A bottom or right of -1 means unset, so top or left is used
	 * instead; all four values are in dp.
	 */
	public class LayoutSpec {
		public String widthSpec;
		public String heightSpec;
		public int top;
		public int bottom;
		public int left;
		public int right;

		public LayoutSpec() {
			widthSpec = "";
			heightSpec = "";
			top = 0;
			bottom = -1;
			left = 0;
			right = -1;
		}
	}

	/**
	 * Handles gestures on one page WebView: a touch makes that pane active, and a quick horizontal
	 * swipe fires page button 0 or 1.
	 */
	public final class WebViewGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		public int lastScrollX = 0;

		public final WebView webView;

		public WebViewGestureListener(WebView webView) {
			super();

			this.webView = webView;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Already inside UI main thread
			try {
				// Kept so that a right swipe can tell whether the page is scrolled fully to its
				// left edge.
				lastScrollX = webView.getScrollX();

				// Touching the pane that is not active switches focus to it and relays out the
				// views. Returning false leaves the touch for the WebView's own scrolling and
				// zooming.
				if (webView == mainWebView
						&& activeMode != ActiveMode.MAIN_PAGE_ACTIVE) {
					setActiveMode(ActiveMode.MAIN_PAGE_ACTIVE, true);
				} else if (webView == splitPaneWebView
						&& activeMode != ActiveMode.SPLIT_PANE_ACTIVE) {
					setActiveMode(ActiveMode.SPLIT_PANE_ACTIVE, true);
				} else {
					// Remain unchanged
					return false;
				}

				relayout();
			} catch (Throwable t) {
				// Ignore
			}

			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}

		/**
		 * Swipe navigation runs only when the selected button is not a native tool. A missing or
		 * blank selectedButtonIndex counts as -1; a non-numeric one throws, is caught below, and
		 * the fling is ignored.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

			try {
				HashMap<String, String> buttonStatusMap = (webView == mainWebView) ? mainState.buttonStatus
						: splitState.buttonStatus;
				String selectedButtonIndexStr = buttonStatusMap
						.get("selectedButtonIndex");
				int selectedButtonIndex = selectedButtonIndexStr != null ? (selectedButtonIndexStr
						.trim().equals("") ? -1 : Integer
						.valueOf(selectedButtonIndexStr.trim()))
						: -1;

				if (!ToolbarRegistry.isNativeToolButton(selectedButtonIndex)) {
					lastScrollX = webView.getScrollX();

					// The swipe must drift less than 50 px vertically and travel more than 120 px
					// horizontally at over 200 px/s. Example: x going from 400 to 250 is a 150 px
					// left swipe, which fires button 0 if map entry "0" is "true".
					if (Math.abs(e2.getY() - e1.getY()) < 50) {
						if (e1.getX() - e2.getX() > 120
								&& Math.abs(velocityX) > 200) {
							if ("true".equals(buttonStatusMap
									.get(0 + ""))) {
								webView.evaluateJavascript(
										"BY_NativeButtonsController.button"
												+ 0
												+ "ActionPerformed();",
										null);
								return true;
							}
						} else if (e2.getX() - e1.getX() > 120
								&& Math.abs(velocityX) > 200) {
							// A right swipe fires button 1 only when the page sits at scroll x 0,
							// so on a page scrolled away from its left edge the gesture stays an
							// ordinary scroll.
							if (lastScrollX == 0
									&& "true".equals(buttonStatusMap
											.get(1 + ""))) {
								webView.evaluateJavascript(
										"BY_NativeButtonsController.button"
												+ 1
												+ "ActionPerformed();",
										null);
								return true;
							}
						}
					}
				}
			} catch (Throwable t) {
				// Ignore
			}

			return false;
		}
	}

	/**
	 * Sends each page's touches on to its gesture detector, except for the start and end of a
	 * two-finger gesture, which it handles here.
	 */
	public final class WebViewTouchListener implements View.OnTouchListener {
		public final GestureDetector gestureDetector;
		public final WebView webView;

		public WebViewTouchListener(WebView webView,
				GestureDetector gestureDetector) {
			super();

			this.webView = webView;
			this.gestureDetector = gestureDetector;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				// Recorded before any early return, so getTouchX/getTouchY always reflect the
				// latest touch on a page.
				touchX = (int) event.getX();
				touchY = (int) event.getY();

				if (event.getPointerCount() >= 2 && !pinchZoomEnabled) {
					return false;
				} else if (event.getPointerCount() == 2
						&& (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || event
								.getActionMasked() == MotionEvent.ACTION_POINTER_UP)) {

					HashMap<String, String> buttonStatusMap = (webView == mainWebView) ? mainState.buttonStatus
							: splitState.buttonStatus;
					String selectedButtonIndexStr = buttonStatusMap
							.get("selectedButtonIndex");
					int selectedButtonIndex = selectedButtonIndexStr != null ? (selectedButtonIndexStr
							.trim().equals("") ? -1 : Integer
							.valueOf(selectedButtonIndexStr.trim()))
							: -1;

					if (!ToolbarRegistry.isNativeToolButton(selectedButtonIndex)) {
						if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
							// Trigger window.onscale() manually; both panes when no pane is known
							if (webView == null) {
								mainWebView.evaluateJavascript(
										"if (window.onscale) { setTimeout(function(){ window.onscale();}, 500); }",
										null);

								if (splitPaneWebView != null) {
									splitPaneWebView.evaluateJavascript(
											"if (window.onscale) { setTimeout(function(){ window.onscale();}, 500); }",
											null);
								}
							} else {
								webView.evaluateJavascript(
										"if (window.onscale) { setTimeout(function(){ window.onscale();}, 500); }",
										null);
							}
						} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
							// Ask BY_ToolsController to pause its scroll action
							webView.evaluateJavascript(
									"if (window.BY_ToolsController) { BY_ToolsController.PAUSE_ON_SCROLL_ACTION = true; }",
									null);
						}
					}

					// Returns false so the WebView still performs its built-in pinch zoom.
					return false;
				} else {
					// Every other event, including single-finger ones, goes to the detector, which
					// calls onDown and onFling above.
					return gestureDetector.onTouchEvent(event);
				}
			} catch (Throwable t) {
				// Ignore
			}

			return false;
		}
	}

	/**
	 * Touch handler for the split drag buttons. It turns a one-finger drag into a new splitRatio
	 * and refreshes the layout.
	 */
	public final View.OnTouchListener splitDragListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Already inside UI main thread
			if (event.getPointerCount() == 1) {
				// Lifting the finger only breaks out of the switch, so refresh() still runs once
				// with the last ratio. Other actions, such as the first press, return early
				// without refreshing.
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					// Do nothing

					break;

				// The raw screen coordinate is divided by the available size and rounded half-up
				// to two decimals. Example: rawX 412 over availableWidth 1024 gives 0.4023, stored
				// as 0.40.
				case MotionEvent.ACTION_MOVE:
					// Update split ratio here
					ViewArea viewArea = (host != null) ? ((AppController) host).viewDelegate
							.getViewArea() : new ViewArea();

					if (pageMode == PageMode.HORIZONTIAL_SPLIT_PANE_MODE) {
						// New ratio
						splitRatio = BigDecimal
								.valueOf((int) event.getRawX())
								.divide(BigDecimal
										.valueOf(viewArea.availableWidth), 2,
										RoundingMode.HALF_UP)
								.doubleValue();
					} else if (pageMode == PageMode.VERTICAL_SPLIT_PANE_MODE) {
						// New ratio
						splitRatio = BigDecimal
								.valueOf((int) event.getRawY())
								.divide(BigDecimal
										.valueOf(viewArea.availableHeight), 2,
										RoundingMode.HALF_UP)
								.doubleValue();
					} else {
						// Do nothing
						return true;
					}

					break;

				default:
					return true;
				}

				refresh();

				return true;
			}

			// Returns false for multi-finger touches, so those drags do nothing here.
			return false;
		}
	};
	
	public EBookPageView(Context context) {
		super(context);
	}

	public EBookPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EBookPageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Applies the shared settings for a WebView. The zoomable flag turns zoom support, built-in
	 * zoom, overview mode and wide viewport on or off together, and the on-screen zoom controls
	 * stay off either way.
	 */
	public final void configureWebView(WebView webView, boolean zoomable,
			boolean hiddenBehind) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setSaveFormData(false);
		settings.setAllowFileAccess(true);
		settings.setSupportMultipleWindows(false);
		settings.setSupportZoom(zoomable);
		settings.setBuiltInZoomControls(zoomable);
		settings.setDisplayZoomControls(false);
		settings.setLoadWithOverviewMode(zoomable);
		settings.setUseWideViewPort(zoomable);

		// Overlays drawn over a page get a transparent background so the page beneath shows
		// through.
		if (hiddenBehind) {
			webView.setBackgroundColor(Color.TRANSPARENT);

			if (webView.getBackground() != null) {
				webView.getBackground().setAlpha(0); // 0 - 255
			}
		}

		// Returning false from onJsAlert leaves alerts to WebView's default handling.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Do nothing
				return false;
			}
		});

		// Returning false lets links load inside the same WebView instead of being handed to
		// another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Let the WebView load the URL itself
				return false;
			}
		});
	}

	/**
	 * Clears only the split page's overlay and block flags; its button map and tools layout are
	 * kept.
	 */
	public void clearSplitState() {
		splitState.textSearchVisible = false;
		splitState.toolsVisible = false;
		splitState.blocked = false;
	}

	/**
	 * Hides all overlays on both pages and marks a reset as pending, so relayout() keeps the
	 * toolbar hidden until loadButtonStatus() delivers fresh button state.
	 */
	public void reset() {
		resetPending = true;

		mainState.textSearchVisible = false;
		mainState.toolsVisible = false;
		mainState.blocked = false;

		clearSplitState();

		refresh();
	}

	/**
	 * Shows a tools overlay only if it belongs to the active page; the other page's tools overlay
	 * is always hidden. Sizes ending in "%" are shares of the available area, and plain numbers
	 * are dp scaled by density.
	 */
	public final void applyLayout(WebView webView, LayoutSpec toolsLayout,
			boolean visible) {

		WebView toolsWebView = (activeMode == ActiveMode.MAIN_PAGE_ACTIVE) ? this.toolsWebView
				: this.splitPaneToolsWebView;
		ViewArea viewArea = (host != null) ? ((AppController) host).viewDelegate
				.getViewArea() : new ViewArea();

		if (visible && toolsLayout != null && toolsWebView == webView) {

			webView.setVisibility(View.VISIBLE);

			int width = LayoutParams.MATCH_PARENT;
			int height = LayoutParams.MATCH_PARENT;

			if (toolsLayout.widthSpec.endsWith("%")) {
				int value = Integer.valueOf(toolsLayout.widthSpec.substring(0,
						toolsLayout.widthSpec.length() - 1));

				if (value < 100) {
					// Example: "40%" with availableWidth 1000 px gives 400 px. "100%" or more
					// leaves MATCH_PARENT, and a spec that is not a number throws to the caller.
					width = viewArea.availableWidth * value / 100;
				}
			} else {
				width = (int) (Integer.valueOf(toolsLayout.widthSpec) * viewArea.density);
			}

			if (toolsLayout.heightSpec.endsWith("%")) {
				int value = Integer.valueOf(toolsLayout.heightSpec.substring(0,
						toolsLayout.heightSpec.length() - 1));

				if (value < 100) {
					height = viewArea.availableHeight * value / 100;
				}
			} else {
				height = (int) (Integer.valueOf(toolsLayout.heightSpec) * viewArea.density);
			}

			// -- Horizontally align to top layout

			RelativeLayout.LayoutParams toolsLp = new RelativeLayout.LayoutParams(width, height);

			toolsLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			// An overlay anchored to the bottom still uses a top margin, computed from the full
			// height. Example: height 1600 px, overlay 400 px, bottom 20 dp at density 2 gives
			// 1600 - 400 - 40 = 1160 px.
			if (toolsLayout.bottom >= 0) {
				toolsLp.topMargin = (int) (viewArea.availableHeight - height
						- (toolsLayout.bottom * viewArea.density));
			} else {
				toolsLp.topMargin = (int) (toolsLayout.top * viewArea.density);
			}

			if (toolsLayout.right >= 0) {
				toolsLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				toolsLp.rightMargin = (int) (toolsLayout.right * viewArea.density);
			} else {
				toolsLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				toolsLp.leftMargin = (int) (toolsLayout.left * viewArea.density);
			}

			// --

			webView.setLayoutParams(toolsLp);

		} else {
			webView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Does the arithmetic in dp: it divides the pixel area by density, takes 36 dp off the height,
	 * then multiplies back by density for the layout params. Example: 2048 px at density 2 is 1024
	 * dp.
	 */
	public void relayout() {

		ViewArea viewArea = (host != null) ? ((AppController) host).viewDelegate
				.getViewArea() : new ViewArea();
		int availableWidth = (int) (viewArea.availableWidth / viewArea.density);
		int availableHeight = (int) (viewArea.availableHeight / viewArea.density)
				- 36;
		// Computed before the clamp below, so a ratio of exactly 0.1 or 0.9 still leaves the 1-2
		// dp gap between panes.
		boolean bothPanesShown = (splitRatio >= 0.1 && splitRatio <= 0.9);

		// Update horizontal split pane and vertical split pane
		if (pageMode != PageMode.SINGLE_PAGE_MODE) {
			// Snaps the ratio so that a pane dragged almost shut disappears. Example: 0.05 becomes
			// 0 and hides the main page; 0.95 becomes 1 and hides the split page.
			if (splitRatio >= 0.1) {
				mainWebView.setVisibility(View.VISIBLE);
			} else {
				splitRatio = 0;
				mainWebView.setVisibility(View.INVISIBLE);
			}

			if (splitRatio <= 0.9) {
				splitPaneWebView.setVisibility(View.VISIBLE);
			} else {
				splitRatio = 1;
				splitPaneWebView.setVisibility(View.INVISIBLE);
			}
		}

		// Refresh rendered views (e.g. change view size)
		switch (pageMode) {
		case HORIZONTIAL_SPLIT_PANE_MODE:
			// --

			int mainPaneWidth = (int) (splitRatio * availableWidth);

			RelativeLayout.LayoutParams mainVerticalLp = (RelativeLayout.LayoutParams) mainWebView
					.getLayoutParams();
			mainVerticalLp.width = (int) ((mainPaneWidth - (bothPanesShown ? 1
					: 0)) * viewArea.density);
			int mainVerticalHeight = mainVerticalLp.height = (int) (availableHeight * viewArea.density);

			mainWebView.setLayoutParams(mainVerticalLp);

			// --

			RelativeLayout.LayoutParams splitVerticalLp = (RelativeLayout.LayoutParams) splitPaneWebView
					.getLayoutParams();
			int splitVerticalWidth = splitVerticalLp.width = (int) ((availableWidth
					- mainPaneWidth - (bothPanesShown ? 1 : 0) * 2) * viewArea.density);
			splitVerticalLp.height = mainVerticalHeight;
			splitVerticalLp.topMargin = 0;
			splitVerticalLp.leftMargin = (int) (availableWidth * viewArea.density)
					- splitVerticalWidth;

			splitPaneWebView.setLayoutParams(splitVerticalLp);

			// --

			RelativeLayout.LayoutParams buttonPane = (RelativeLayout.LayoutParams) horizontalSplitButton
					.getLayoutParams();

			// Move button to suitable position
			buttonPane.topMargin = (int) (((availableHeight - 32) / 2) * viewArea.density);

			if (splitRatio <= 0.1) {
				buttonPane.leftMargin = 0;
			} else if (splitRatio >= 0.9) {
				buttonPane.leftMargin = (int) ((availableWidth - 52) * viewArea.density);
			} else {
				buttonPane.leftMargin = (int) ((mainPaneWidth - 26) * viewArea.density);
			}

			horizontalSplitButton.setLayoutParams(buttonPane);

			// --

			break;

		case VERTICAL_SPLIT_PANE_MODE:
			// --

			int mainPaneHeight = (int) (splitRatio * availableHeight);

			RelativeLayout.LayoutParams mainHorizontalLp = (RelativeLayout.LayoutParams) mainWebView
					.getLayoutParams();
			int mainHorizontalWidth = mainHorizontalLp.width = (int) (availableWidth * viewArea.density);
			mainHorizontalLp.height = (int) ((mainPaneHeight - (bothPanesShown ? 1
					: 0)) * viewArea.density);

			mainWebView.setLayoutParams(mainHorizontalLp);

			// --

			RelativeLayout.LayoutParams splitHorizontalLp = (RelativeLayout.LayoutParams) splitPaneWebView
					.getLayoutParams();
			splitHorizontalLp.width = mainHorizontalWidth;
			int splitHorizontalHeight = splitHorizontalLp.height = (int) ((availableHeight
					- mainPaneHeight - (bothPanesShown ? 1 : 0) * 2) * viewArea.density);
			splitHorizontalLp.topMargin = (int) (availableHeight * viewArea.density)
					- splitHorizontalHeight;
			splitHorizontalLp.leftMargin = 0;

			splitPaneWebView.setLayoutParams(splitHorizontalLp);

			// --

			RelativeLayout.LayoutParams buttonPaneV = (RelativeLayout.LayoutParams) verticalSplitButton
					.getLayoutParams();

			// Move button to suitable position
			buttonPaneV.leftMargin = (int) (((availableWidth - 32) / 2) * viewArea.density);

			if (splitRatio <= 0.1) {
				buttonPaneV.topMargin = 0;
			} else if (splitRatio >= 0.9) {
				buttonPaneV.topMargin = (int) ((availableHeight - 52) * viewArea.density);
			} else {
				buttonPaneV.topMargin = (int) ((mainPaneHeight - 26) * viewArea.density);
			}

			verticalSplitButton.setLayoutParams(buttonPaneV);

			// --

			break;

		// Single-page mode gives the main page the full width and the reduced height, and hides
		// the split page. The drag buttons are left as setPageMode() set them.
		default:
			RelativeLayout.LayoutParams defaultLp = (RelativeLayout.LayoutParams) mainWebView
					.getLayoutParams();
			defaultLp.width = LayoutParams.MATCH_PARENT;
			defaultLp.height = (int) (availableHeight * viewArea.density);

			mainWebView.setLayoutParams(defaultLp);
			mainWebView.setVisibility(View.VISIBLE);

			splitPaneWebView.setVisibility(View.INVISIBLE);

			break;
		}

		// -- Text search for both panes
		
		RelativeLayout.LayoutParams mainSearchLp = (RelativeLayout.LayoutParams) textSearchWebView
				.getLayoutParams();
		mainSearchLp.width = LayoutParams.MATCH_PARENT;
		mainSearchLp.height = LayoutParams.MATCH_PARENT;

		textSearchWebView.setLayoutParams(mainSearchLp);

		RelativeLayout.LayoutParams splitSearchLp = (RelativeLayout.LayoutParams) splitPaneTextSearchWebView
				.getLayoutParams();
		splitSearchLp.width = LayoutParams.MATCH_PARENT;
		splitSearchLp.height = LayoutParams.MATCH_PARENT;

		splitPaneTextSearchWebView.setLayoutParams(splitSearchLp);

		// setViewVisible() shows an overlay only when it belongs to the active page, so at most
		// one text-search overlay is visible.
		setViewVisible(textSearchWebView, mainState.textSearchVisible);
		setViewVisible(splitPaneTextSearchWebView, splitState.textSearchVisible);

		// --

		// -- Tools panes

		applyLayout(toolsWebView, mainState.layout, mainState.toolsVisible);

		applyLayout(splitPaneToolsWebView, splitState.layout,
				splitState.toolsVisible);

		// --

		viewArea = (host != null) ? ((AppController) host).viewDelegate
				.getViewArea() : new ViewArea();

		final PageState targetState = (activeMode == ActiveMode.MAIN_PAGE_ACTIVE) ? mainState
				: splitState;

		// A blocked active page or a pending reset hides the toolbar and gives the view a white
		// background.
		if (targetState.blocked || resetPending) {
			// Disable toolbar
			setBackgroundColor(Color.WHITE);
			toolbarWebView.setVisibility(View.INVISIBLE);
		} else {
			// Enable toolbar
			int toolbarWidth = LayoutParams.MATCH_PARENT;
			int toolbarHeight = LayoutParams.MATCH_PARENT;

			if (toolbarSize.width.endsWith("%")) {
				// Percentages go through BigDecimal, so a fraction such as "50.5%" is cut to 50;
				// plain sizes must be whole numbers.
				int value = new BigDecimal(toolbarSize.width.substring(0,
						toolbarSize.width.length() - 1)).intValue();

				if (value < 100) {
					toolbarWidth = viewArea.availableWidth * value / 100;
				}
			} else {
				toolbarWidth = (int) (Integer.valueOf(toolbarSize.width) * viewArea.density);
			}

			if (toolbarSize.height.endsWith("%")) {
				int value = new BigDecimal(toolbarSize.height.substring(0,
						toolbarSize.height.length() - 1)).intValue();

				if (value < 100) {
					toolbarHeight = viewArea.availableHeight * value / 100;
				}
			} else {
				toolbarHeight = (int) (Integer.valueOf(toolbarSize.height) * viewArea.density);
			}

			RelativeLayout.LayoutParams toolbarLp = (RelativeLayout.LayoutParams) toolbarWebView
					.getLayoutParams();
			toolbarLp.width = toolbarWidth;
			toolbarLp.height = toolbarHeight;

			toolbarWebView.setLayoutParams(toolbarLp);

			switch (pageMode) {
			case HORIZONTIAL_SPLIT_PANE_MODE:
			case VERTICAL_SPLIT_PANE_MODE:
				// In split modes the light grey background shows through the dp gaps left between
				// the panes.
				setBackgroundColor(Color.LTGRAY);
				break;
			default:
				setBackgroundColor(Color.WHITE);
				break;
			}

			toolbarWebView.setVisibility(View.VISIBLE);
		}

		// --

		updateToolbarStatus();
	}

	/**
	 * Re-applies the layout now, then after a delay of 100 ms tells each visible view about its
	 * scale and pushes the toolbar status again. In split mode the orientation follows the screen:
	 * wider than tall gives side by side, otherwise stacked.
	 */
	public void refresh() {

		final ViewArea viewArea = (host != null) ? ((AppController) host).viewDelegate
				.getViewArea() : new ViewArea();
		int availableWidth = (int) (viewArea.availableWidth / viewArea.density);
		int availableHeight = (int) (viewArea.availableHeight / viewArea.density);

		if (pageMode != PageMode.SINGLE_PAGE_MODE) {
			setPageMode(availableWidth >= availableHeight ? PageMode.HORIZONTIAL_SPLIT_PANE_MODE
					: PageMode.VERTICAL_SPLIT_PANE_MODE);
		}

		relayout();

		final Runnable refreshTask = new Runnable() {

			@Override
			public void run() {

				// Visibility is checked when the delayed task runs, not when it is scheduled, so
				// views hidden in the meantime are skipped.
				if (textSearchWebView.getVisibility() == View.VISIBLE) {
					((AppController) host).notifyScale(textSearchWebView);
				}

				if (splitPaneTextSearchWebView.getVisibility() == View.VISIBLE) {
					((AppController) host).notifyScale(splitPaneTextSearchWebView);
				}

				if (mainWebView.getVisibility() == View.VISIBLE && (pageMode == PageMode.SINGLE_PAGE_MODE || splitRatio >= 0.1)) {
					((AppController) host).notifyScale(mainWebView);
				}

				if (splitPaneWebView.getVisibility() == View.VISIBLE && (splitRatio <= 0.9)) {
					((AppController) host).notifyScale(splitPaneWebView);
				}
				
				updateToolbarStatus();
			}
		};

		((AppController) host).settings.cachedPool.submit(new DelayedPostTask(this, 100L, refreshTask));
	}

	/**
	 * Writes the page-mode, focus and MDM login flags into the active page's map, so they stay
	 * there, then sends the whole map to the toolbar page. The map is serialised to JSON,
	 * Base64-encoded and wrapped by NativeCallbackScript. The toolbar's setNativeButtonStatus runs
	 * only if the page defines it.
	 */
	public void updateToolbarStatus() {
		HashMap<String, String> buttonStatusMap;
		
		if (activeMode == ActiveMode.MAIN_PAGE_ACTIVE) {
			buttonStatusMap = mainState.buttonStatus;
		} else {
			buttonStatusMap = splitState.buttonStatus;
		}
		buttonStatusMap.put("isSinglePage",
				String.valueOf(pageMode == PageMode.SINGLE_PAGE_MODE));
		buttonStatusMap.put("isHoriMode",
				String.valueOf(pageMode == PageMode.HORIZONTIAL_SPLIT_PANE_MODE));
		buttonStatusMap.put("isMainActive",
				String.valueOf(activeMode == ActiveMode.MAIN_PAGE_ACTIVE));

		// MDM status
		buttonStatusMap.put("isMDMLocked",
				String.valueOf(MdmManager.getInstance().loggedIn));

		buttonStatusMap.put("isDefaultSizeScreen",
				"true");

		String jsonButtonJSONEncoded = NativeCallbackScript.respondScript(Base64Coder.encodeString(new Gson().toJson(buttonStatusMap)));
		String buttonStatusSetter = "if (window.ToolbarController && window.ToolbarController.setNativeButtonStatus) { ToolbarController.setNativeButtonStatus(); } ";

		final String scriptCode = jsonButtonJSONEncoded
				+ buttonStatusSetter;

		toolbarWebView.evaluateJavascript(scriptCode, null);
	}

	/**
	 * Moving focus between panes carries an open native tool along. The tool selected in the pane
	 * losing focus is closed there. If the other pane's map marks the same index "true", that
	 * button is pressed in the other pane 100 ms later. activeMode is updated last, so the maps
	 * read here belong to the pane losing focus.
	 */
	public void setActiveMode(ActiveMode activeMode, boolean showTool) {
		if (this.activeMode != activeMode) {
			HashMap<String, String> currentBtnStatusMap;
			HashMap<String, String> otherBtnStatusMap;
			WebView currentWebView;
			WebView otherWebView;

			if (this.activeMode == ActiveMode.MAIN_PAGE_ACTIVE) {
				currentBtnStatusMap = mainState.buttonStatus;
				currentWebView = mainWebView;
				otherBtnStatusMap = splitState.buttonStatus;
				otherWebView = splitPaneWebView;
			} else {
				currentBtnStatusMap = splitState.buttonStatus;
				currentWebView = splitPaneWebView;
				otherBtnStatusMap = mainState.buttonStatus;
				otherWebView = mainWebView;
			}

			final String index = currentBtnStatusMap
					.get("selectedButtonIndex");
			int buttonIndex = index != null ? (index.trim().equals("") ? -1
					: Integer.valueOf(index.trim())) : -1;

			if (showTool && ToolbarRegistry.getInstance().nativeToolButtons.contains(buttonIndex)) {
				currentWebView.evaluateJavascript(
						"BY_ToolsController.closeAllNativeTools();", null);

				// The lookup uses the untrimmed index string, so a value with spaces matches no
				// key and nothing reopens.
				boolean needReopenTool = otherBtnStatusMap.get(index) != null
						&& otherBtnStatusMap.get(index).equals("true");

				if (needReopenTool) {
					final WebView webView = otherWebView;

					final Runnable reopenTask = new Runnable() {
						@Override
						public void run() {
							webView.evaluateJavascript("BY_NativeButtonsController.button" + index + "ActionPerformed();", null);
						}
					};

					((AppController) host).settings.cachedPool.submit(new DelayedPostTask(this, 100L, reopenTask));
				}
			}

			this.activeMode = activeMode;
		}
	}

	/**
	 * Any view other than the active page's text-search overlay is hidden, whatever the visible
	 * flag says.
	 */
	public final void setViewVisible(WebView view, boolean visible) {
		WebView currentView = (activeMode == ActiveMode.MAIN_PAGE_ACTIVE) ? textSearchWebView
				: splitPaneTextSearchWebView;

		view.setVisibility(currentView == view && visible ? View.VISIBLE
				: View.INVISIBLE);
	}

	// Getters

	public ActiveMode getActiveMode() {
		return activeMode;
	}

	public WebView getActiveView() {

		if (activeMode == ActiveMode.SPLIT_PANE_ACTIVE) {
			return splitPaneWebView;
		} else {
			return mainWebView;
		}
	}

	public WebView getActiveToolsView() {

		if (activeMode == ActiveMode.SPLIT_PANE_ACTIVE) {
			return splitPaneToolsWebView;
		} else {
			return toolsWebView;
		}
	}

	public WebView getActiveTextSearchView() {

		if (activeMode == ActiveMode.SPLIT_PANE_ACTIVE) {
			return splitPaneTextSearchWebView;
		} else {
			return textSearchWebView;
		}
	}

	/**
	 * Map of the pane with focus, the same map that updateToolbarStatus() writes its flags into.
	 */
	public HashMap<String, String> getActiveButtonStatusMap() {

		if (activeMode == ActiveMode.SPLIT_PANE_ACTIVE) {
			return splitState.buttonStatus;
		} else {
			return mainState.buttonStatus;
		}
	}

	/**
	 * Map of the pane without focus, the opposite of getActiveButtonStatusMap().
	 */
	public HashMap<String, String> getInactiveButtonStatusMap() {

		if (activeMode == ActiveMode.SPLIT_PANE_ACTIVE) {
			return mainState.buttonStatus;
		} else {
			return splitState.buttonStatus;
		}
	}

	public PageMode getPageMode() {
		return pageMode;
	}

	public WebView getSplitPaneTextSearchWebView() {
		return splitPaneTextSearchWebView;
	}

	public WebView getSplitPaneToolsWebView() {
		return splitPaneToolsWebView;
	}

	public WebView getSplitPaneWebView() {
		return splitPaneWebView;
	}

	public double getSplitRatio() {
		return splitRatio;
	}

	public WebView getTextSearchWebView() {
		return textSearchWebView;
	}

	public WebView getToolbarWebView() {
		return toolbarWebView;
	}

	public WebView getToolsWebView() {
		return toolsWebView;
	}

	public int getTouchX() {
		return touchX;
	}

	public int getTouchY() {
		return touchY;
	}

	public WebView getWebView() {
		return mainWebView;
	}

	// Setters

	public void setPageMode(PageMode pageMode) {
		// Acts only on a real change and does not lay out the views; refresh() calls it and then
		// relayout(). A drag button is shown only for its own orientation and never when
		// deviceTypeCode is 6. host must be set, since its settings are read without a null check.
		if (this.pageMode != pageMode) {
			this.pageMode = pageMode;

            if (pageMode != PageMode.SINGLE_PAGE_MODE) {
				splitPaneWebView.setVisibility(View.VISIBLE);
			} else {
				splitPaneWebView.setVisibility(View.INVISIBLE);
			}

			// Enable to drag to adjust representation ratio of both split
			// panes
            AppConfig settings = ((AppController)host).settings;
			if (settings.deviceTypeCode != 6
					&& pageMode == PageMode.HORIZONTIAL_SPLIT_PANE_MODE) {
				horizontalSplitButton.setVisibility(View.VISIBLE);
			} else {
				horizontalSplitButton.setVisibility(View.INVISIBLE);
			}

			// Enable to drag to adjust representation ratio of both split
			// panes
			if (settings.deviceTypeCode != 6
					&& pageMode == PageMode.VERTICAL_SPLIT_PANE_MODE) {
				verticalSplitButton.setVisibility(View.VISIBLE);
			} else {
				verticalSplitButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Reconfigures both pages, which also installs new chrome and web clients on them.
	 */
	public void setPageZoomable(boolean zoomable) {
		pageZoomable = zoomable;

		configureWebView(mainWebView, pageZoomable, false);
		configureWebView(splitPaneWebView, pageZoomable, false);
	}

	/**
	 * Tells the toolbar page which button group to highlight. The split-pane group picks a
	 * separate id for side-by-side and stacked modes. The id is Base64-encoded and delivered the
	 * same way as in updateToolbarStatus().
	 */
	public void setSelectedGroupButtonType(GroupButton buttonType) {
		String selectedGroupType;

		switch (buttonType) {
		case DRAWING:
			selectedGroupType = "grp-drawing";

			break;
		case SPLIT_PANE:
			if (pageMode == PageMode.HORIZONTIAL_SPLIT_PANE_MODE) {
				selectedGroupType = "grp-split";
			} else {
				selectedGroupType = "grp-v-split";
			}

			break;
		case ON_PAGE_RESOURCE:
			selectedGroupType = "grp-page";

			break;
		default:
			selectedGroupType = "";
		}

		final String putDataSetter = NativeCallbackScript
				.respondScript(Base64Coder.encodeString(selectedGroupType));

		final String scriptCode = putDataSetter
				+ " if (window.ToolbarController && window.ToolbarController.setSelectedGrpButton) { ToolbarController.setSelectedGrpButton(); } ";

		toolbarWebView.evaluateJavascript(scriptCode, null);
	}

	/**
	 * @param splitRatio the splitRatio to set
	 */
	public void setSplitRatio(double splitRatio) {
		this.splitRatio = splitRatio;
	}

	/**
	 * Only records the flag; nothing in this view reads it to change the layout.
	 */
	public void setToolbarLoaded(boolean toolbarLoaded) {
		this.toolbarLoaded = toolbarLoaded;
	}

	// Other methods

	public void loadButtonStatus(WebView webView, String initStatus) {
		// initStatus is Base64-encoded JSON that replaces the page's whole button map. Any webView
		// other than the main page, null included, updates the split page. Clearing resetPending
		// lets relayout() show the toolbar again. Only the active page, or a null view, triggers a
		// refresh.
		resetPending = false;

		if (webView == mainWebView) {
			mainState.buttonStatus = new Gson().fromJson(
					Base64Coder.decodeString(initStatus),
					NativeCallbackScript.mapType);
		} else {
			splitState.buttonStatus = new Gson().fromJson(
					Base64Coder.decodeString(initStatus),
					NativeCallbackScript.mapType);
		}

		if (webView == null || webView == getActiveView()) {
			refresh();
		}
	}

	/**
	 * 
	 * @param webView
	 * @param width
	 * @param height
	 * @param top
	 * @param bottom
	 * @param left
	 * @param right
	 */
	public void setLayoutSpec(WebView webView, String width, String height,
			int top, int bottom, int left, int right) {
		// The split page and its tools overlay update the split state, and any other view updates
		// the main state. The new spec applies at once through relayout().
		final PageState targetState = ((webView == splitPaneWebView || webView == splitPaneToolsWebView)) ? splitState
				: mainState;

		targetState.layout = new LayoutSpec();
		targetState.layout.widthSpec = width;
		targetState.layout.heightSpec = height;
		targetState.layout.top = top;
		targetState.layout.bottom = bottom;
		targetState.layout.left = left;
		targetState.layout.right = right;

		relayout();
	}

	/**
	 * Opening or closing search closes both tools overlays and unblocks both pages. Only the
	 * target page's search flag changes, so the other page keeps its own.
	 */
	public void setTextSearchShown(WebView webView, boolean show) {
		final PageState targetState = ((webView == splitPaneWebView || webView == splitPaneTextSearchWebView)) ? splitState
				: mainState;

		mainState.toolsVisible = false;
		mainState.blocked = false;
		splitState.toolsVisible = false;
		splitState.blocked = false;
		targetState.textSearchVisible = show;

		relayout();
	}

	/**
	 * Both search overlays are closed first, so search and tools are never shown together.
	 * blockToolbar hides the toolbar while this page is active.
	 */
	public void setToolsVisible(WebView webView, boolean visible,
			boolean blockToolbar) {
		mainState.textSearchVisible = splitState.textSearchVisible = false;

		final PageState targetState = ((webView == splitPaneWebView || webView == splitPaneToolsWebView)) ? splitState
				: mainState;

		targetState.toolsVisible = visible;
		targetState.blocked = blockToolbar;

		relayout();
	}
}
