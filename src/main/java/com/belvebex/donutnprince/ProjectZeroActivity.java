/*
 * Hosts the abacus view and four menu WebViews (top, bottom, user picker, message banner) in one
 * full-screen activity, sizing them around the display's safe insets and the on-screen keyboard.
 * Startup runs from onCreate through the permission check to initializeApplication, which loads
 * the menu pages, initializes the abacus view and, once the agreement is answered, shows the menus
 * and the first page. The abacus view reports changes through viewDelegate, and the menu pages
 * call back through MenuCommand; both hand view work to uiHandler, and some changes are debounced
 * on scheduledExecutorService. Menu data goes back to the pages as Base64-encoded JSON passed to
 * MenuController functions, with cached command strings used to skip repeated loads.
 */
package com.belvebex.donutnprince;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.baidu.android.pushservice.PushManager;
import com.google.gson.Gson;
import com.qmuiteam.qmui.util.QMUINotchHelper;

import hk.com.torvoria.android.lib.data.AgreementInitializer;
import biz.source_code.base64Coder.Base64Coder;
import hk.com.torvoria.android.lib.data.ModuleConfig;
import hk.com.torvoria.android.lib.data.ModuleData;
import hk.com.torvoria.android.lib.data.ViewArea;
import hk.com.torvoria.android.lib.data.ViewDelegate;
import hk.com.torvoria.android.lib.data.pz.Headline;
import hk.com.torvoria.android.lib.data.pz.Kid;
import hk.com.torvoria.android.lib.data.pz.UserInfo;
import hk.com.torvoria.android.lib.logic.ProjectZeroLogicController;
import hk.com.torvoria.android.lib.view.AbacusActivityView;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ProjectZeroActivity extends Activity {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to this
     * activity's own permission prompt.
     */
    private static final int REQUEST_EXTRA_PERMISSIONS = 100;
    /**
     * Bottom menu height in dp; resizeAllViews multiplies it by the display density and reserves
     * it only while isDisplayMenu is true.
     */
    private static int MENU_HEIGHT = 55;
    /**
     * Top menu height in dp, reserved above the main view on the same terms; at density 2 the two
     * menus take (55 + 84) * 2 = 278 pixels from the main view.
     */
    private static int TOP_MENU_HEIGHT = 84;
    private OrientationEventListener orientationListener;
    /**
     * Keyboard height in pixels as measured by the global layout listener, 0 while hidden;
     * getViewArea reports it and resizeAllViews lifts the bottom menu by it.
     */
    private int keyboardHeight = 0;

    public String downloadMessage = "檔案下載中。。。";
    /**
     * Passed to the abacus view in onCreate as its startup unzip message.
     */
    public String unzipMessage = "檔案解壓縮進行中。。。";
    /**
     * Label of the only button in the error dialog.
     */
    public String btnText = "是";
    /**
     * Shown by showSystemError when any requested permission is refused.
     */
    public String failMessage = "初始化失敗";
    /**
     * Read once in onCreate and handed to setForceMobileLandScapeOnly, so setting it afterwards
     * does not reach the view.
     */
    public boolean mobileLandScapeOnly = false;
    /**
     * When false, resizeAllViews pads every view by the notch safe insets; when true, the full
     * display is used with no padding.
     */
    public boolean useNotchArea = false;

    /**
     * Title of the error dialog.
     */
    private String displayTitle = "D&P";

    private AbacusActivityView activityView = null;

    private RelativeLayout container = null;
    private RelativeLayout mainView = null;

    private RelativeLayout topMenuBar = null;
    private WebView topMenuWebView = null;
    /**
     * The four loaded flags are set by validateMenuAdded once the page defines
     * MenuController.loadMenu; the top and bottom flags also decide whether a sent command is
     * cached.
     */
    private boolean topLoaded = false;

    private RelativeLayout bottomMenuBar = null;
    private WebView bottomMenuWebView = null;
    private boolean bottomLoaded = false;

    private RelativeLayout userViewContainer = null;
    private WebView userWebView = null;
    private boolean userLoaded = false;

    private RelativeLayout messageMenuBar = null;
    private WebView messageMenuWebView = null;
    private boolean messageLoaded = false;

    /**
     * Answer from the agreement dialog; while false, validateMenuHeight keeps the menus hidden.
     */
    private boolean acceptAgreement = false;

    /**
     * Built while the activity is constructed on the main thread, so posted work runs there; the
     * JavaScript bridge and executor tasks use it to reach views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Used only for delayed work: the debounce timers, the five-second banner close and the 200 ms
     * menu readiness retry.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(5);
    /**
     * Debounce window in milliseconds for language and login changes.
     */
    private final int fixDelayMS = 500;
    private final ProjectZeroActivity currentActivity = this;
    /**
     * Recomputed by validateMenuHeight; resizeAllViews reads it for both the reserved menu heights
     * and the menu bars' visibility.
     */
    private boolean isDisplayMenu = false;

    /**
     * Last command sent to the top menu, compared in loadSelectedUser so an identical one is not
     * sent again.
     */
    private String topMenuCommand = "";
    private String bottomMenuCommand = "";

    /**
     * Token of the newest language change; a scheduled reload runs only if its token is still
     * current. Requests at t=0 and t=200 ms: the first task fires at 500, sees 200 ≠ 0 and does
     * nothing; the second fires at 700 and reloads once.
     */
    private long nextLanguageExecute = -1;
    /**
     * Same debounce token for login changes, kept apart so a login change does not cancel a
     * pending language reload.
     */
    private long nextLoginExecute = -1;

    /**
     * Bridge object each menu page sees as window.menuCommand; pages send commands of the form
     * "name" or "name:argument".
     */
    private class MenuCommand {

        private final WebView caller;

        public MenuCommand(WebView caller) {
            this.caller = caller;
        }

        @JavascriptInterface
        public void execute(String command) throws Exception {
            // Commands that arrive while the abacus view is loading are dropped, not queued.
            if (!activityView.isLoading()) {
                // "changeModule:Kids" splits to params[1] = "Kids"; changeModule and selectUser
                // both read params[1], so they expect an argument after the colon.
                String[] params = command.split(":");
                switch (params[0]) {
                    case "changeUser": {
                        // 學生選單
                        changeUser();
                        break;
                    }
                    case "changeModule": {
                        // 功能選單
                        changeModule(params[1]);
                        break;
                    }
                    case "closeUserMenu": {
                        closeUserMenu();
                        break;
                    }
                    case "closeMessageMenu": {
                        closeMessageMenu();
                        break;
                    }
                    case "selectUser": {
                        // The argument is parsed as an integer UID; non-numeric text makes
                        // Integer.valueOf throw NumberFormatException out of execute.
                        selectUser(Integer.valueOf(params[1]));
                        break;
                    }
                    default: {
                        // Unrecognised commands are only printed to standard output.
                        System.out.println(command);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Gives every menu WebView the same settings and attaches a MenuCommand bridge named
     * menuCommand. JavaScript must stay enabled, since both the bridge and every
     * evaluateJavascript call in this activity depend on it.
     */
    private void setupWebViewParameter(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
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
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.layout(0, 0, 0, 0);
        webView.getSettings().setUseWideViewPort(false);
        webView.addJavascriptInterface(new MenuCommand(webView), "menuCommand");

    }

    /**
     * Returns the first module with its selected flag set, in the iteration order of the config's
     * module map; null when there is no config or no module is selected.
     */
    private ModuleData getSelectedModule() {

        ModuleConfig moduleConfig = activityView.getModuleConfig();
        if (moduleConfig != null) {
            for (String key : moduleConfig.modules.keySet()) {
                ModuleData moduleData = moduleConfig.modules.get(key);
                if (moduleData.selected) {
                    return moduleData;
                }
            }
        }
        return null;
    }

    /**
     * Opens the user picker only when module changes are allowed and the user has at least two
     * kids; with one kid or none, nothing happens. The kid list goes to the user page's
     * MenuController.loadUser as Base64 JSON together with the language index.
     */
    private void changeUser() {
        if (!activityView.getCanChangeModule()) {
            return;
        }

        final UserInfo info = ProjectZeroLogicController.getInstance().getUserInfo();
        if (info != null && info.kidList != null && !info.kidList.isEmpty()) {
            if (info.kidList.size() > 1) {
                // Posted because bridge calls run off the main thread, and views may only be
                // touched on the UI thread.
                uiHandler.post(() -> {
                    try {
                        userViewContainer.setVisibility(View.VISIBLE);
                        Gson gson = new Gson();
                        String command = "MenuController.loadUser('" + Base64Coder.encodeString(gson.toJson(info.kidList)) + "', " + activityView.getLanguageIndex() + ");";
                        userWebView.evaluateJavascript(command, null);

                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                });
            }
        }
    }

    /**
     * Switches the abacus view's module and then rebuilds the bottom menu, so its selected flag
     * follows the new module name; the permission check also covers calls from selectUser and the
     * agreement callback.
     */
    private void changeModule(String moduleName) {
        if (!activityView.getCanChangeModule()) {
            return;
        }
        activityView.changeModule(moduleName);
        // Posted so that loadMenu runs on the UI thread even when the call comes from the
        // JavaScript bridge.
        uiHandler.post(this::loadMenu);
    }

    private void closeUserMenu() {
        uiHandler.post(() -> userViewContainer.setVisibility(View.INVISIBLE));
    }

    /**
     * Hides the picker and selects the kid whose UID matches; a kid with readingPen set leads to
     * the "Parents" module, any other kid to "Kids". When no UID matches, the selection is left as
     * it was.
     */
    private void selectUser(int userUID) {
        uiHandler.post(() -> {
            userViewContainer.setVisibility(View.INVISIBLE);
            final UserInfo info = ProjectZeroLogicController.getInstance().getUserInfo();
            if (info != null && info.kidList != null) {
                for (Kid kid : info.kidList) {
                    if (kid.userUID == userUID) {
                        ProjectZeroLogicController.getInstance().setSelectedKid(kid);
                        String moduleName = kid.readingPen ? "Parents" : "Kids";
                        // Reposted rather than called directly, so loadSelectedUser runs
                        // first within this runnable and the module switch follows afterwards.
                        uiHandler.post(() -> changeModule(moduleName));
                        break;
                    }
                }
            }
            // Runs even when no kid matched, so the top menu always shows the current selection.
            loadSelectedUser();
        });
    }

    private void closeMessageMenu() {
        uiHandler.post(() -> messageMenuBar.setVisibility(View.INVISIBLE));
    }

    /**
     * Menus are shown only when the agreement is accepted, a module config exists and the abacus
     * content view is not visible. The resize runs in every case, so the main view regains the
     * menu space when the menus hide.
     */
    private void validateMenuHeight() {
        isDisplayMenu = acceptAgreement && activityView.getModuleConfig() != null && !activityView.isContentViewVisible();
        if (isDisplayMenu) {
            validateMenuAdded();
        }
        resizeAllViews(true);
    }

    /**
     * Callbacks handed to the abacus view in initializeLayout; it queries the available screen
     * area and reports language, login, headline and reload events, which are moved to the UI
     * thread before views change.
     */
    final ViewDelegate viewDelegate = new ViewDelegate() {

        @Override
        public ViewArea getViewArea() {

            final ViewArea viewArea = new ViewArea();
            final DisplayMetrics metrics = new DisplayMetrics();
            currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
            viewArea.availableWidth = layoutParams.width;
            viewArea.availableHeight = layoutParams.height;
            viewArea.keyboardHeight = keyboardHeight;
            viewArea.density = metrics.density;
            return viewArea;
        }

        @Override
        public void languageChanged() {
            final long currentRequest = new Date().getTime();
            nextLanguageExecute = currentRequest;
            // Each change schedules a task; only the one holding the newest token reloads the
            // bottom menu and the selected user.
            scheduledExecutorService.schedule(() -> {
                if (currentRequest == nextLanguageExecute) {
                    uiHandler.post(() -> {
                        loadMenu();
                        loadSelectedUser();
                    });
                }
            }, fixDelayMS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void viewChanged() {
            validateMenuHeight();
        }

        @Override
        public void loginStatusChanged() {
            // Same debounce as languageChanged, tracked with its own token.
            final long currentRequest = new Date().getTime();
            nextLoginExecute = currentRequest;
            scheduledExecutorService.schedule(() -> {
                if (currentRequest == nextLoginExecute) {
                    uiHandler.post(() -> {
                        boolean needReload = true;
                        loadMenu();
                        UserInfo info = ProjectZeroLogicController.getInstance().getUserInfo();
                        // With kids present, the selection is reconciled with the fresh list: kept
                        // when its UID still exists, swapped for the refreshed copy when any
                        // serialized field differs, or set to the first kid when absent.
                        if (info != null && info.kidList != null && !info.kidList.isEmpty()) {
                            Kid currentSelectedKid = ProjectZeroLogicController.getInstance().getSelectedKid();
                            boolean found = false;
                            if (currentSelectedKid != null) {
                                for (Kid kid : info.kidList) {
                                    if (currentSelectedKid.userUID == kid.userUID) {
                                        found = true;
                                        // Serializing both objects with Gson compares every
                                        // serialized field at once, not only the UID.
                                        boolean changed = !(new Gson().toJson(currentSelectedKid).equals(new Gson().toJson(kid)));
                                        if (changed) {
                                            ProjectZeroLogicController.getInstance().setSelectedKid(kid);
                                        }
                                        // needReload ends up false only when the selected kid is
                                        // still in the list and unchanged. It stays true when the
                                        // kid is missing or replaced by the first kid, and
                                        // when there are no kids and the selection is cleared.
                                        needReload = changed;
                                        break;
                                    }
                                }
                            }
                            if (!found) {
                                ProjectZeroLogicController.getInstance().setSelectedKid(info.kidList.get(0));
                            }
                        } else {
                            ProjectZeroLogicController.getInstance().setSelectedKid(null);
                        }
                        if (needReload) {
                            loadSelectedUser();
                        }
                    });
                }
            }, fixDelayMS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void showHeadlines(List<Headline> headlines) {
            // An empty list returns at once, so the banner does not open.
            if (headlines.isEmpty()) {
                return;
            }
            uiHandler.post(() -> {
                try {
                    Gson gson = new Gson();
                    String command = "MenuController.showMessages('" + Base64Coder.encodeString(gson.toJson(headlines)) + "');";
                    // The bar is made visible only after the script has run, and a close is
                    // scheduled five seconds later through the executor and back onto the UI
                    // thread.
                    messageMenuWebView.evaluateJavascript(command, result -> {
                        messageMenuBar.setVisibility(View.VISIBLE);
                        scheduledExecutorService.schedule(() -> uiHandler.post(() -> closeMessageMenu()),5, TimeUnit.SECONDS);
                    });
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            });
        }

        @Override
        public void applicationReloaded() {
            // When the project-zero login is in use and no user info has been loaded, the login
            // view is shown.
            uiHandler.post(() -> {
                if (ProjectZeroLogicController.getInstance().isUsePZLogin() && ProjectZeroLogicController.getInstance().getUserInfo() == null) {
                    activityView.showPZLoginView();
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {

            // Points the abacus resource folder at app-specific external storage before any abacus
            // view is inflated.
            AbacusActivityView.setResourcePath(new File(this.getExternalFilesDir(null),".ABA_DMind").getPath());


            super.onCreate(savedInstanceState);
            // Android requires window features to be requested before content is set, so this must
            // stay ahead of setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            setContentView(R.layout.main);

            container = findViewById(R.id.container);
            mainView = findViewById(R.id.mainView);

            topMenuBar = findViewById(R.id.topMenuBar);
            topMenuWebView = findViewById(R.id.topMenuWebView);

            bottomMenuBar = findViewById(R.id.bottomMenuBar);
            bottomMenuWebView = findViewById(R.id.bottomMenuWebView);

            userViewContainer = findViewById(R.id.userMenuBar);
            userWebView = findViewById(R.id.userMenuWebView);
            userWebView.setBackgroundColor(Color.TRANSPARENT);
            if (userWebView.getBackground() != null) {
                userWebView.getBackground().setAlpha(0);
            }

            messageMenuBar = findViewById(R.id.messageMenuBar);
            messageMenuWebView = findViewById(R.id.messageMenuWebView);

            // Inflated with no parent and then added to mainView, so its size comes from
            // mainView's layout params.
            activityView = (AbacusActivityView) getLayoutInflater().inflate(R.layout.abacus_activity_view, null);

            mainView.addView(activityView);
            activityView.setStartupUnzipMessage(unzipMessage);
            activityView.setForceMobileLandScapeOnly(mobileLandScapeOnly);
            // Passing viewDelegate here is how all abacus view callbacks reach this activity.
            activityView.initializeLayout(this, savedInstanceState, viewDelegate);

            addKeyboardVisibilityListener(this);

            // Every sensor reading triggers a resize with layoutChanged false; real configuration
            // changes resize with true. Devices without the sensor drop the listener, and
            // onDestroy checks for that null.
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int i) {
                    resizeAllViews(false);
                }
            };

            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            } else {
                orientationListener = null;
            }

            setupWebViewParameter(topMenuWebView);
            setupWebViewParameter(bottomMenuWebView);
            setupWebViewParameter(userWebView);

            // The user picker and message banner start hidden; only changeUser and showHeadlines
            // make them visible.
            userViewContainer.setVisibility(View.INVISIBLE);
            
            setupWebViewParameter(messageMenuWebView);

            messageMenuBar.setVisibility(View.INVISIBLE);

            PushManager.startWork(getApplicationContext(), 0, "YOUR_BAIDU_PUSH_API_KEY");
            ProjectZeroLogicController.getInstance().setAnalyticsInterface(new AnalyticsHandler(this));

            int permissionStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionAudio = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            int permissionCamera = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int permissionWifiState = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE);
            // Setup continues at once only when all four checked permissions are already held;
            // otherwise the prompt asks for the wider list below and initialisation waits for
            // onRequestPermissionsResult.
            if (permissionStorage == PackageManager.PERMISSION_GRANTED &&
                    permissionAudio == PackageManager.PERMISSION_GRANTED &&
                    permissionCamera == PackageManager.PERMISSION_GRANTED &&
                    permissionWifiState == PackageManager.PERMISSION_GRANTED) {
                initializeApplication();

            } else {
                ActivityCompat.requestPermissions(currentActivity, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_EXTRA_PERMISSIONS);
            }
        } catch (Throwable ex) {
            // Any exception during setup ends in a blocking dialog whose button closes the
            // activity.
            showSystemError(ex.toString());
        }

    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode == REQUEST_EXTRA_PERMISSIONS) {
            // An interrupted request gives empty results, which count as a denial.
            boolean granted = grantResults.length > 0;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                initializeApplication();
            } else {
                // A refusal shows failMessage, and acknowledging the dialog closes the activity.
                showSystemError(failMessage);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes true so the abacus view knows the layout itself changed, unlike the sensor-driven
        // calls.
        resizeAllViews(true);
    }


    /**
     * Computes the usable area from the display size minus safe insets, gives the main view that
     * area less the menu heights, and sizes the user picker, loading view and login view to the
     * full area.
     */
    public void resizeAllViews(boolean layoutChanged) {

        int leftPadding = 0;
        int topPadding = 0;
        int rightPadding = 0;
        int bottomPadding = 0;

        if (!useNotchArea) {
            leftPadding = QMUINotchHelper.getSafeInsetLeft(currentActivity);
            topPadding = QMUINotchHelper.getSafeInsetTop(currentActivity);
            rightPadding = QMUINotchHelper.getSafeInsetRight(currentActivity);
            bottomPadding = QMUINotchHelper.getSafeInsetBottom(currentActivity);

            // Without any reported cutout insets, 30 px are reserved at the bottom instead.
            // Example: a 1080 × 2340 display at density 3 with menus shown gives fitHeight 2310,
            // main height 2310 − 417 = 1893 and top margin 252.
            if (leftPadding + topPadding + rightPadding + bottomPadding <= 0) {
                bottomPadding = 30;
                topPadding = 0;
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int fitWidth = metrics.widthPixels - leftPadding - rightPadding;
        int fitHeight = metrics.heightPixels - topPadding - bottomPadding;

        int menuH = isDisplayMenu ? MENU_HEIGHT : 0;
        int topMenuH = isDisplayMenu ? TOP_MENU_HEIGHT : 0;

        RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
        mainParams.width = fitWidth;
        // Menu heights are converted from dp to pixels and truncated by the int cast.
        mainParams.height = fitHeight - (int) ((menuH + topMenuH) * metrics.density);
        mainParams.topMargin = (int) (topMenuH * metrics.density) + topPadding;
        mainParams.leftMargin = leftPadding;
        mainView.setLayoutParams(mainParams);

        activityView.setCustomLoadingViewArea(fitWidth, fitHeight);
        activityView.resizeAllViews(layoutChanged);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userViewContainer.getLayoutParams();
        params.width = fitWidth;
        params.height = fitHeight;
        params.topMargin = topPadding;
        params.leftMargin = leftPadding;
        userViewContainer.setLayoutParams(params);

        // The loading and login views are resized only when they already have layout params; the
        // null checks skip them otherwise.
        params = (RelativeLayout.LayoutParams) activityView.getLoadingView().getLayoutParams();
        if (params != null) {
            params.width = fitWidth;
            params.height = fitHeight;
            params.topMargin = topPadding;
            params.leftMargin = leftPadding;
            activityView.getLoadingView().setLayoutParams(params);
        }

        params = (RelativeLayout.LayoutParams) activityView.getPZLoginView().getLayoutParams();
        if (params != null) {
            params.width = fitWidth;
            params.height = fitHeight;
            params.topMargin = topPadding;
            params.leftMargin = leftPadding;
            activityView.getPZLoginView().setLayoutParams(params);
        }

        // the bottom menu sits directly below the main view
        params = (RelativeLayout.LayoutParams) bottomMenuBar.getLayoutParams();
        // With the numbers above and no keyboard, 252 + 1893 − 0 − 1 puts the menu top at 2144,
        // overlapping the main view by one pixel; an open keyboard lifts it by keyboardHeight.
        params.topMargin = mainParams.topMargin + mainParams.height - keyboardHeight - 1;
        bottomMenuBar.setLayoutParams(params);
        bottomMenuBar.setVisibility(isDisplayMenu ? View.VISIBLE : View.INVISIBLE);

        topMenuBar.setVisibility(isDisplayMenu ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Starts loading all four menu pages while the abacus view initializes. The initialize
     * callback moves the login and loading views into the root container so they cover the menus;
     * only on success does it resize and wait for the agreement.
     */
    public void initializeApplication() {
        resizeAllViews(false);

        topMenuWebView.loadUrl("file:///android_asset/menu/top-menu.html");
        bottomMenuWebView.loadUrl("file:///android_asset/menu/bottom-menu.html");
        userWebView.loadUrl("file:///android_asset/menu/user-menu.html");
        messageMenuWebView.loadUrl("file:///android_asset/menu/message-menu.html");

        activityView.initialize(success -> {
            container.addView(activityView.getPZLoginView());
            RelativeLayout loadingView = activityView.getLoadingView();
            ((RelativeLayout) loadingView.getParent()).removeView(loadingView);
            container.addView(loadingView);
            mainView.setVisibility(View.VISIBLE);
            if (success) {
                resizeAllViews(true);
                activityView.loadAgreement(new AgreementInitializer() {
                    @Override
                    public void acceptAgreement(boolean accept) {
                        acceptAgreement = accept;
                        activityView.getModuleConfig();

                        validateMenuHeight();
                        Kid kid = ProjectZeroLogicController.getInstance().getSelectedKid();
                        // A selected kid with readingPen opens the "Parents" module; no kid, or
                        // any other kid, loads the default page.
                        boolean loadDefaultPage = kid == null || !kid.readingPen;
                        if (loadDefaultPage) {
                            activityView.loadPage();
                        } else {
                            changeModule("Parents");
                        }
                        // Runs the reload callback directly so that the login view appears when it
                        // is needed.
                        viewDelegate.applicationReloaded();
                    }
                });
            }
        });
    }

    /**
     * Polls the four pages one after another for MenuController.loadMenu and retries every 200 ms
     * while any page lacks it, then loads the menu. Once all four flags are true, later calls go
     * straight to loadMenu.
     */
    public void validateMenuAdded() {
        if (topLoaded && bottomLoaded && userLoaded && messageLoaded) {
            this.loadMenu();
        } else {
            topMenuWebView.evaluateJavascript("if (window.MenuController && window.MenuController.loadMenu) { 1; } else { 0; };", result -> {
                // evaluateJavascript hands the script's value back as JSON text, so a ready page
                // yields the string "1".
                topLoaded = result.equals("1");
                bottomMenuWebView.evaluateJavascript("if (window.MenuController && window.MenuController.loadMenu) { 1; } else { 0; };", result2 -> {
                    bottomLoaded = result2.equals("1");
                    userWebView.evaluateJavascript("if (window.MenuController && window.MenuController.loadMenu) { 1; } else { 0; };", result3 -> {
                        userLoaded = result3.equals("1");
                        messageMenuWebView.evaluateJavascript("if (window.MenuController && window.MenuController.loadMenu) { 1; } else { 0; };", result4 -> {
                            messageLoaded = result4.equals("1");
                            if (topLoaded && bottomLoaded && userLoaded && messageLoaded) {
                                loadMenu();
                            } else {
                                scheduledExecutorService.schedule(() -> uiHandler.post(() -> validateMenuAdded()), 200, TimeUnit.MILLISECONDS);
                            }
                        });
                    });
                });
            });
        }
    }

    /**
     * Marks the module whose name equals the current module name as selected and every other
     * module as not selected, then sends the whole config and the language index to the bottom
     * page.
     */
    public void loadMenu() {
        final ModuleConfig config = activityView.getModuleConfig();
        if (config != null) {
            for (String key : config.modules.keySet()) {
                ModuleData moduleData = config.modules.get(key);
                if (moduleData.name.equals(activityView.getModuleName())) {
                    moduleData.selected = true;
                } else {
                    moduleData.selected = false;
                }
            }
        }
        // The menu command is cached once the bottom page is known ready. An identical command,
        // with the same config, selection and language, is not sent to the bottom menu again.
        String command = "MenuController.loadMenu('" + Base64Coder.encodeString(ModuleConfig.convertToJSON(config)) + "', " + activityView.getLanguageIndex() + ");";
        if (!command.equals(bottomMenuCommand)) {
            // While the bottom page is not yet ready, the cache is cleared, so the same command is
            // sent again on the next call instead of being skipped.
            bottomMenuCommand = bottomLoaded ? command : "";
            uiHandler.post(() -> {
                try {
                    bottomMenuWebView.evaluateJavascript(command, null);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    showSystemError(ex.toString());
                }
            });
        }
    }

    /**
     * Sends the selected kid, or an empty object, to the top page's MenuController.loadUser and
     * skips duplicates the same way loadMenu does; updateModuleStatus runs on every call, even
     * when the command is skipped.
     */
    public void loadSelectedUser() {
        Kid currentSelectedKid = ProjectZeroLogicController.getInstance().getSelectedKid();
        String command = "MenuController.loadUser('" + Base64Coder.encodeString( currentSelectedKid != null ? new Gson().toJson(currentSelectedKid) : "{}") + "', " + activityView.getLanguageIndex() + ");";
        if (!command.equals(topMenuCommand)) {
            topMenuCommand = topLoaded ? command : "";
            uiHandler.post(() -> {
                try {
                    topMenuWebView.evaluateJavascript(command, null);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            });
        }

        activityView.updateModuleStatus();
    }

    /**
     * The dialog cannot be cancelled and its one button finishes the activity, so an error
     * reported here always ends the screen once acknowledged.
     */
    public void showSystemError(String error) {
        new AlertDialog.Builder(this)
                .setTitle(displayTitle)
                .setMessage(error)
                .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    /**
     * On each layout pass, compares the display height with the bottom of the visible frame. Gaps
     * up to 15% count as no keyboard: with a 2340 px display, a bottom at 1500 gives 840 (above
     * 351), while 2250 gives 90, treated as 0. Resizing only on change stops the layout pass
     * caused by resizeAllViews itself from resizing again.
     */
    private void addKeyboardVisibilityListener(Activity activity) {
        View contentView = container;
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int heightDiff = metrics.heightPixels;
                Rect rect = new Rect();
                contentView.getWindowVisibleDisplayFrame(rect);
                heightDiff -= rect.bottom;
                if (heightDiff <= metrics.heightPixels * 0.15) {
                    heightDiff = 0;
                }
                boolean changed = heightDiff != keyboardHeight;
                keyboardHeight = heightDiff;
                if (changed) resizeAllViews(false);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The null checks in the lifecycle methods cover an onCreate that failed before the abacus
        // view was inflated.
        if (activityView != null) {
            activityView.onActivityPostCreate(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activityView != null) {
            activityView.onActivityResume();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (activityView != null) {
            activityView.onActivityRestart();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (activityView != null) {
            activityView.onActivityStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (activityView != null) {
            // App parameters are saved on every stop, before the abacus view's own stop handling
            // runs.
            activityView.saveAppParameters();
            activityView.onActivityStop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (activityView != null) {
            activityView.onActivityPause();
        }
    }

    @Override
    public void onDestroy() {
        if (activityView != null) {
            activityView.onActivityDestroy();
        }
        if (orientationListener != null) {
            // Stops sensor updates.
            orientationListener.disable();
        }
        System.out.println("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (activityView != null) {
            activityView.onActivityBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // super is not called, so the bundle holds only what the abacus view writes into it.
        if (activityView != null) {
            activityView.onActivitySaveInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityView != null) {
            // Results from started activities go straight to the abacus view.
            activityView.onActivityResult(requestCode, resultCode, data);
        }
    }
}
