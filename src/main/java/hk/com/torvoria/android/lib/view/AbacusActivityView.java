/*
 * Hosts the library's views in one RelativeLayout: initializeLayout builds an AppController, then
 * inflates the core view, media web view, QR scanner overlay, loading HTML window and main web
 * view, and wires each one to that controller. Most later public methods forward Activity
 * lifecycle events and app requests to the controller, falling back to null, false, true or no
 * action while it does not exist yet. getLanguageIndex, getModuleName, initialize and
 * updateModuleStatus dereference it without a check. The static setters write global AppConfig
 * fields shared by every instance, and saveAppParameters persists login state to lbk.dat.
 */
package hk.com.torvoria.android.lib.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.response.AppConfig;
import app.response.TextCipher;
import app.webbridge2.AppController;
import app.webbridge2.AppState;
import app.webbridge2.SetMainAppActiveTask;
import app.ui.HtmlWebChromeClient;
import app.ui.HtmlWebViewClient;
import app.ui.MediaTouchListener;
import app.ui.MediaWebChromeClient;
import app.ui.MediaWebViewClient;
import app.ui.NativeButtonPressTask;
import app.webbridge.FileUtils;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import hk.com.torvoria.android.lib.ACEng;
import hk.com.torvoria.android.lib.R;
import hk.com.torvoria.android.lib.data.AgreementInitializer;
import hk.com.torvoria.android.lib.data.Initializer;
import hk.com.torvoria.android.lib.data.ModuleConfig;
import hk.com.torvoria.android.lib.data.ViewArea;
import hk.com.torvoria.android.lib.data.ViewDelegate;
import hk.com.torvoria.android.lib.data.pz.Kid;
import hk.com.torvoria.android.lib.data.pz.UserInfo;
import hk.com.torvoria.android.lib.logic.ProjectZeroLogicController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

import net.htmlparser.jericho.Config;
import net.htmlparser.jericho.LoggerProvider;

import biz.source_code.base64Coder.Base64Coder;

@SuppressWarnings({"ALL", "CanBeFinal"})
public class AbacusActivityView extends RelativeLayout {
    // Stays null until initializeLayout creates it, which is why most methods below check it
    // first.
    private AppController viewController=null;
    // Copied into the controller's loadingMessage during initializeLayout, so a change through
    // setStartupUnzipMessage after that no longer reaches the controller.
    public String unzipMessage="檔案解壓縮進行中。。。";
    // Copied once into controller.lockOrientation by initializeLayout, so it must be set before
    // that call.
    public boolean mobileLandScapeOnly=false;
    // Set once AppController.restoreLoginBackup has run; lbk.dat is not written before that
    public boolean loginBackupRestored=false;

    // A non-null token replaces the static AppConfig.defaultKey; null is ignored and the previous
    // value stays.
    public static void setMessageDeviceToken(String token){
        if (token!=null) {
            AppConfig.defaultKey = token;
        }
    }

    // Writes the static AppConfig.mode for every instance; any int is accepted here without a
    // range check.
    public static void setResourceType(int type){
        AppConfig.mode=type;
    }

    // A non-null path replaces the static AppConfig.storageDir; null leaves it unchanged.
    public static void setResourcePath(String path){
        if (path!=null) {
            AppConfig.storageDir = path;
        }
    }

    public AbacusActivityView(Context context) {
        super(context);
    }

    public AbacusActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbacusActivityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Reads AppState.getInstance().canChangeModule and never touches viewController, so it works
    // before initializeLayout too.
    public boolean getCanChangeModule(){
        return AppState.getInstance().canChangeModule;
    }

    // Subtracts one from the settings' language UID, e.g. UID 2 gives index 1; unlike most methods
    // it has no null check, so calling it before initializeLayout throws.
    public int getLanguageIndex(){
        return this.viewController.settings.getLanguageUid()-1;
    }

    // The loading view is the HtmlWindowView that initializeLayout creates visible and adds last
    // to rootLayout.
    public RelativeLayout getLoadingView(){
        if (this.viewController!=null){
            return this.viewController.htmlWindowView;
        }
        return null;
    }

    public ModuleConfig getModuleConfig(){
        if (this.viewController!=null){
            return this.viewController.moduleConfig;
        }
        return null;
    }

    // No null check: calling this before initializeLayout throws a NullPointerException.
    public String getModuleName(){
        return this.viewController.coreView.getModuleName();
    }

    // Returns the main AbacusWebView, which initializeLayout creates invisible but does not add to
    // rootLayout itself.
    public RelativeLayout getPZLoginView(){
        if (this.viewController!=null){
            return this.viewController.mainWebView;
        }

        return null;
    }

    // Hands the name to switchModuleDeferred; does nothing before initializeLayout.
    public void changeModule(String moduleName){
        if (this.viewController!=null){
            this.viewController.switchModuleDeferred(moduleName);
        }
    }

    // Requires initializeLayout to have run; otherwise viewController is null and this throws.
    public void initialize(Initializer init){
        this.viewController.setInitializer(init);
    }

    // Must run once before any controller-backed method: it creates the controller, fills its
    // fields, resets the temp folder and builds the views in a fixed order. Core view, media view
    // and QR overlay are added to rootLayout in that order, so later children draw on top; the
    // loading window is added last and starts visible.
    public void initializeLayout(Activity activity,Bundle savedInstanceState,ViewDelegate delegate){
        AppController controller=new AppController(this);
        this.viewController=controller;
        controller.loadingMessage=this.unzipMessage;
        controller.lockOrientation=this.mobileLandScapeOnly;
        controller.activity=activity;
        controller.viewDelegate=delegate;
        // Looks up mainViewLayout through controller.activityView; if that id is absent rootLayout
        // is null and every addView call below throws.
        controller.rootLayout=controller.activityView.findViewById(R.id.mainViewLayout);
        // ANDROID_ID and Build.MODEL are stored in the controller's AppConfig settings as device
        // ID and model.
        String androidId=Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID);
        AppConfig config=controller.settings;
        config.deviceId=androidId;
        config.deviceModel=Build.MODEL;
        // Start with an empty temporary folder
        try {
            // Deletes %TEMP% as resolved by FileUtils and recreates it; any exception is
            // swallowed, so startup continues with whatever folder state is left.
            File tempDir=FileUtils.resolvePath(config,"%TEMP%");
            if (tempDir.exists()){
                FileUtils.deleteRecursively(tempDir);
            }
            tempDir.mkdirs();
        } catch (Exception e){
        }
        // Turns off Jericho HTML parser logging process-wide through its static Config.
        Config.LoggerProvider=LoggerProvider.DISABLED;
        LayoutInflater inflater=activity.getLayoutInflater();

        // Inflated with a null parent, so addView supplies default layout params instead of the
        // XML root's attributes; setup receives the controller in two parameter positions.
        controller.coreView=(AbacusCoreView)inflater.inflate(R.layout.abacus_core_view,null);
        controller.rootLayout.addView(controller.coreView);
        controller.coreView.setup(inflater,activity,controller,controller);

        controller.mediaView=(AbacusMediaView)inflater.inflate(R.layout.abacusmediaview,null);
        controller.rootLayout.addView(controller.mediaView);
        controller.mediaView.setVisibility(View.INVISIBLE);
        AbacusMediaView mediaView=controller.mediaView;
        mediaView.appHost=controller;
        mediaView.webView=mediaView.findViewById(R.id.webView);
        // The media web view allows JavaScript, DOM storage, autoplay without a user gesture and
        // file access between file URLs, but not universal access from file URLs; pinch zoom works
        // with no on-screen controls.
        mediaView.webView.getSettings().setJavaScriptEnabled(true);
        mediaView.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mediaView.webView.getSettings().setDomStorageEnabled(true);
        mediaView.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mediaView.webView.getSettings().setAllowFileAccessFromFileURLs(true);
        mediaView.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mediaView.webView.getSettings().setSaveFormData(false);
        mediaView.webView.getSettings().setSupportZoom(true);
        mediaView.webView.getSettings().setDisplayZoomControls(false);
        mediaView.webView.getSettings().setBuiltInZoomControls(true);
        mediaView.webView.getSettings().setLoadWithOverviewMode(false);
        mediaView.webView.setAnimationCacheEnabled(false);
        mediaView.webView.setAlwaysDrawnWithCacheEnabled(false);
        mediaView.webView.setDrawingCacheEnabled(false);
        mediaView.webView.setVerticalScrollBarEnabled(false);
        mediaView.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mediaView.webView.getSettings().setAllowFileAccess(true);
        mediaView.webView.getSettings().setSupportMultipleWindows(false);
        // Gives the web view a zero-size frame until its parent lays it out.
        mediaView.webView.layout(0,0,0,0);
        mediaView.webView.getSettings().setUseWideViewPort(false);
        mediaView.setTransparentView(false);
        // Chrome client, view client and touch listener each hold the media view so their
        // callbacks can reach it.
        mediaView.webView.setWebChromeClient(new MediaWebChromeClient(mediaView));
        mediaView.webView.setWebViewClient(new MediaWebViewClient(mediaView));
        mediaView.webView.setOnTouchListener(new MediaTouchListener(mediaView));
        mediaView.saveButton=mediaView.findViewById(R.id.buttonsave);
        mediaView.closeButton=mediaView.findViewById(R.id.buttonclose);
        // Close and save buttons start hidden and route presses to the controller's listeners.
        controller.mediaView.setCloseButtonVisible(false);
        controller.mediaView.setCloseButtonActionHandler(controller.mediaCloseListener);
        controller.mediaView.setSaveButtonVisible(false);
        controller.mediaView.setSaveButtonActionHandler(controller.mediaSaveListener);
        // Exposes a CommandBridge to page JavaScript in the media view as the global
        // abacusCommand; the loading window registers its own JsBridge under the same name.
        controller.mediaView.getWebView().addJavascriptInterface(controller.new CommandBridge(controller.mediaView.getWebView()),"abacusCommand");

        controller.qrControlView=(AbacusQRControlView)inflater.inflate(R.layout.qrcode_zxing_layout,null);
        controller.rootLayout.addView(controller.qrControlView);
        controller.qrControlView.setVisibility(View.INVISIBLE);
        AbacusQRControlView qrControlView=controller.qrControlView;
        qrControlView.closeButton=qrControlView.findViewById(R.id.buttonclose);
        controller.barcodeView=controller.activityView.findViewById(R.id.zxing_barcode_scanner);
        // Restricts decoding to QR codes read as UTF-8; the same formats and hints feed the
        // DefaultDecoderFactory set below.
        List<BarcodeFormat> formats=Arrays.asList(new BarcodeFormat[]{BarcodeFormat.QR_CODE});
        Hashtable<DecodeHintType,Object> hints=new Hashtable<>(2);
        hints.put(DecodeHintType.POSSIBLE_FORMATS,formats);
        hints.put(DecodeHintType.CHARACTER_SET,"UTF-8");
        // Modifies the activity's own launch Intent, adding the orientation extra and the scan
        // action that barcodeView and CaptureManager then read.
        Intent intent=controller.activity.getIntent();
        intent.putExtra(Intents.Scan.ORIENTATION_LOCKED,false);
        intent.setAction(Intents.Scan.ACTION);
        controller.barcodeView.initializeFromIntent(intent);
        // Continuous mode hands each decoded result to controller.barcodeCallback instead of
        // stopping after the first.
        controller.barcodeView.decodeContinuous(controller.barcodeCallback);
        controller.captureManager=new CaptureManager(controller.activity,controller.barcodeView);
        controller.captureManager.initializeFromIntent(intent,savedInstanceState);
        // Set after initializeFromIntent so this factory replaces the decoder that the intent
        // configured.
        controller.barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats,hints,"UTF-8",Intents.Scan.NORMAL_SCAN));
        // Pausing straight after setup leaves the camera off; setReading(false) keeps the
        // overlay's state in line with that.
        controller.captureManager.onPause();
        controller.qrControlView.setReading(false);
        controller.beepManager=new BeepManager(controller.activity);
        controller.qrControlView.setCloseButtonActionHandler(controller.qrListener);

        HtmlWindowView loadingView=(HtmlWindowView)inflater.inflate(R.layout.htmlwindowview,null);
        controller.htmlWindowView=loadingView;
        loadingView.controller=controller;
        WebView htmlWebView=loadingView.findViewById(R.id.webView);
        loadingView.webView=htmlWebView;
        // Unlike the media view, this loading window web view has zoom fully off, a UTF-8 default
        // text encoding and a transparent background.
        htmlWebView.getSettings().setJavaScriptEnabled(true);
        htmlWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        htmlWebView.getSettings().setDomStorageEnabled(true);
        htmlWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        htmlWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        htmlWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        htmlWebView.getSettings().setDefaultTextEncodingName("utf-8");
        htmlWebView.getSettings().setSaveFormData(false);
        htmlWebView.getSettings().setAllowFileAccess(true);
        htmlWebView.getSettings().setSupportMultipleWindows(false);
        htmlWebView.getSettings().setSupportZoom(false);
        htmlWebView.getSettings().setBuiltInZoomControls(false);
        htmlWebView.getSettings().setDisplayZoomControls(false);
        htmlWebView.getSettings().setLoadWithOverviewMode(false);
        htmlWebView.getSettings().setUseWideViewPort(false);
        htmlWebView.setBackgroundColor(Color.TRANSPARENT);
        // Guarded because getBackground can return null; alpha 0 makes any background drawable
        // fully clear.
        if (htmlWebView.getBackground()!=null){
            htmlWebView.getBackground().setAlpha(0);
        }
        htmlWebView.setWebChromeClient(new HtmlWebChromeClient(loadingView));
        htmlWebView.setWebViewClient(new HtmlWebViewClient(loadingView));
        WebView windowWebView=loadingView.webView;
        // Registers JsBridge as abacusCommand, the same name the media view uses, so scripts in
        // either window call one global name.
        windowWebView.addJavascriptInterface(loadingView.new JsBridge(windowWebView),"abacusCommand");
        // Starts visible, which makes isLoading return true until something hides this view.
        controller.htmlWindowView.setVisibility(View.VISIBLE);
        controller.rootLayout.addView(controller.htmlWindowView);

        // Initialised and kept invisible but not added to rootLayout here; getPZLoginView hands it
        // to the caller.
        controller.mainWebView=(AbacusWebView)inflater.inflate(R.layout.abacuswebview,null);
        controller.mainWebView.init(activity,controller,true);
        controller.mainWebView.setVisibility(View.INVISIBLE);
        // Runs onViewAreaChanged(true) last, after every view exists; start, restart and
        // configuration changes repeat the same call.
        controller.onViewAreaChanged(true);
    }

    // Web view mode 0 counts as no content shown; any other mode counts as visible.
    public boolean isContentViewVisible(){
        if (this.viewController!=null){
            return this.viewController.coreView.getCurrentWebViewMode()!=0;
        }

        return false;
    }

    // A visible loading window means loading; with no controller it reports true.
    public boolean isLoading(){
        if (this.viewController!=null){
            return this.viewController.htmlWindowView.getVisibility()==View.VISIBLE;
        }

        return true;
    }

    public void loadAgreement(AgreementInitializer agreementInitializer){
        if (this.viewController!=null){
            this.viewController.setAgreementInitializer(agreementInitializer);
        }
    }

    public void loadPage(){
        if (this.viewController!=null){
            this.viewController.loadMainPage();
        }
    }

    public void onActivityBackPressed(){
        if (this.viewController!=null){
            AbacusCoreView coreView=this.viewController.coreView;
            // Back presses are forwarded only in web view mode 1, as a NativeButtonPressTask
            // posted on the controller's handler so it runs after this key callback returns; other
            // modes ignore the press.
            if (coreView.appHost!=null && coreView.currentWebViewMode==1){
                ((AppController)coreView.appHost).handler.post(new NativeButtonPressTask(coreView));
            }
        }
    }

    // Clears and recreates %TEMP% the same way initializeLayout does, swallowing any exception.
    public void onActivityDestroy(){
        if (this.viewController!=null){
            try {
                File tempDir=FileUtils.resolvePath(this.viewController.settings,"%TEMP%");
                if (tempDir.exists()){
                    FileUtils.deleteRecursively(tempDir);
                }
                tempDir.mkdirs();
            } catch (Exception e){
            }
        }
    }

    public void onActivityPause(){
        if (this.viewController!=null){
            this.viewController.onPause();
        }
    }

    public void onActivityPostCreate(Bundle savedInstanceState){
        // Nothing to do after creation.
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (this.viewController!=null){
            // Only the two file picking requests are handled here
            if (requestCode!=1 && requestCode!=2){
                return;
            }
            // Starts empty so a cancelled pick still answers the waiting callback, only with no
            // path.
            String path="";
            if (resultCode==Activity.RESULT_OK){
                Uri uri=data.getData();
                path=FileUtils.getPathFromUri(this.viewController.activity,uri);
            }
            // The path is Base64-encoded before buildCallbackTask wraps it for fileCallback on
            // fileWebView, and the task is posted to run later.
            String encodedPath=Base64Coder.encodeString(path);
            this.viewController.postRunnable(this.viewController.buildCallbackTask(this.viewController.fileWebView,this.viewController.fileCallback,encodedPath));
        }
    }

    public void onActivityResume(){
        if (this.viewController!=null){
            this.viewController.onResume();
        }
    }

    // Lets CaptureManager store its state; the same Bundle reaches
    // captureManager.initializeFromIntent in initializeLayout when the activity is recreated.
    public void onActivitySaveInstanceState(Bundle savedInstanceState){
        if (this.viewController!=null){
            this.viewController.captureManager.onSaveInstanceState(savedInstanceState);
        }
    }

    // Start, restart and configuration change all rerun onViewAreaChanged(true) and swallow any
    // Throwable, so a sizing failure cannot crash the lifecycle callback.
    public void onActivityStart(){
        if (this.viewController!=null){
            try {
                this.viewController.onViewAreaChanged(true);
            } catch (Throwable e){
            }
        }
    }

    public void onActivityStop(){
        // Nothing to do when the activity stops.
    }

    public void onActivityRestart(){
        if (this.viewController!=null){
            // Marks the controller as restarted, then posts SetMainAppActiveTask with true to run
            // later on the controller's handler.
            this.viewController.restarted=true;
            this.viewController.handler.post(new SetMainAppActiveTask(this.viewController,true));
            try {
                this.viewController.onViewAreaChanged(true);
            } catch (Throwable e){
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // The superclass runs first so the view's own configuration is current before the resize.
        super.onConfigurationChanged(newConfig);
        if (this.viewController!=null){
            try {
                this.viewController.onViewAreaChanged(true);
            } catch (Throwable e){
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        if (this.viewController!=null){
            // The scanner view gets the key first; the default RelativeLayout handling runs only
            // if it returns false.
            return this.viewController.barcodeView.onKeyDown(keyCode,event) || super.onKeyDown(keyCode,event);
        }else{
            return super.onKeyDown(keyCode,event);
        }
    }

    public void resizeAllViews(boolean canvasOnly){
        if (this.viewController!=null){
            // Passes canvasOnly straight to onViewAreaChanged; the lifecycle paths above always
            // pass true.
            this.viewController.onViewAreaChanged(canvasOnly);
        }
    }

    public void restoreAppParameters(){
        if (this.viewController!=null){
            // Delegates to restoreLoginBackup; saveAppParameters writes nothing until
            // loginBackupRestored is true.
            this.viewController.restoreLoginBackup();
        }
    }

    public void saveAppParameters(){
        // Builds a map of storage and userToken, adding kid and userInfo only when set, so a
        // reader cannot assume those two keys exist. The map becomes JSON, then Base64, then
        // passes through ACEng.EAMS2 and ACEng.EABM as UTF-8 bytes, and is written to
        // %APPDATA%/lbk.dat; any Throwable is only printed.
        if (this.viewController!=null && this.loginBackupRestored){
            try {
                // LinkedHashMap keeps insertion order, so keys come out as storage, userToken,
                // kid, userInfo. Each value except userToken is itself JSON text, so the outer
                // JSON holds escaped JSON strings, e.g. {"storage":"{...}"}.
                LinkedHashMap<String,Object> params=new LinkedHashMap<>();
                params.put("storage",new Gson().toJson(AppState.getInstance().storage));
                params.put("userToken",this.viewController.settings.buildToken());
                Kid selectedKid=ProjectZeroLogicController.getInstance().getSelectedKid();
                if (selectedKid!=null){
                    params.put("kid",new Gson().toJson(selectedKid));
                }
                UserInfo userInfo=ProjectZeroLogicController.getInstance().getUserInfo();
                if (userInfo!=null){
                    params.put("userInfo",new Gson().toJson(userInfo));
                }
                String encoded=Base64Coder.encodeString(new Gson().toJson(params));
                String key=TextCipher.cachedKey;
                byte[] encrypted=ACEng.EABM(ACEng.EAMS2(encoded).getBytes(StandardCharsets.UTF_8));
                FileUtils.writeBytes(FileUtils.resolvePath(this.viewController.settings,"%APPDATA%/lbk.dat"),encrypted,false);
            } catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    public void setCustomLoadingViewArea(int width,int height){
        if (this.viewController!=null){
            HtmlWindowView loadingView=this.viewController.htmlWindowView;
            ViewArea area=new ViewArea();
            // Replaces the loading window's viewArea with a new one holding only the given width
            // and height; every other ViewArea field keeps its default.
            loadingView.viewArea=area;
            area.availableHeight=height;
            area.availableWidth=width;
        }
    }

    public void setForceMobileLandScapeOnly(boolean value){
        // Takes effect only if called before initializeLayout, which copies the value once into
        // the controller.
        this.mobileLandScapeOnly=value;
    }

    public void setStartupUnzipMessage(String message){
        // Must be set before initializeLayout, which reads it once for the controller's loading
        // message.
        this.unzipMessage=message;
    }

    public void showPZLoginView(){
        if (this.viewController!=null){
            // Asks the controller to show its index page; does nothing before initializeLayout.
            this.viewController.showIndexPage();
        }
    }

    public void updateModuleStatus(){
        // No null check: requires initializeLayout to have run first.
        this.viewController.coreView.notifyModuleStatusChanged();
    }
}
