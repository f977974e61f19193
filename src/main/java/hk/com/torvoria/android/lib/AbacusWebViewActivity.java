/*
 * Hosts an AbacusActivityView in a full-screen activity, passing lifecycle, back-press and
 * activity-result events on to it and keeping its container sized to the display minus safe
 * insets. onCreate inflates the view and wires it to viewDelegate. It then installs keyboard and
 * orientation listeners, and either asks for the enabled runtime permissions or goes straight to
 * initializeApplication; the permission callback resumes that same path. resizeAllViews writes the
 * container's layout params, and getViewArea reads them back along with keyboardHeight.
 * unzipMessage, mobileLandScapeOnly and the permission flags are read in onCreate, so their
 * setters only take effect if called before it.
 */
package hk.com.torvoria.android.lib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.qmuiteam.qmui.util.QMUINotchHelper;

import hk.com.torvoria.android.lib.data.AgreementInitializer;
import hk.com.torvoria.android.lib.data.Initializer;
import hk.com.torvoria.android.lib.data.ViewArea;
import hk.com.torvoria.android.lib.data.ViewDelegate;
import hk.com.torvoria.android.lib.data.pz.Headline;
import hk.com.torvoria.android.lib.view.AbacusActivityView;

import java.util.ArrayList;
import java.util.List;

public class AbacusWebViewActivity extends Activity {
    public String downloadMessage = "檔案下載中。。。";
    /**
     * Passed to the activity view in onCreate as its startup unzip message.
     */
    public String unzipMessage = "檔案解壓縮進行中。。。";
    /**
     * Label of the only button in the error dialog from showSystemError.
     */
    public String btnText = "是";
    /**
     * Shown in the error dialog when any requested permission is refused.
     */
    public String failMessage = "初始化失敗";
    public boolean mobileLandScapeOnly = false;
    public boolean useNotchArea = false;
    /**
     * Last keyboard height in pixels from the layout listener; 0 when hidden or under the 15%
     * threshold, and reported to the view through getViewArea.
     */
    private int keyboardHeight = 0;
    private String displayTitle = "AbacusActivity";
    private AbacusActivityView activityView = null;
    private RelativeLayout mainContainer = null;
    private RelativeLayout mainLayout = null;
    private OrientationEventListener orientationListener;
    private final AbacusWebViewActivity currentActivity = this;
    /**
     * Each flag decides whether onCreate checks and requests that permission; all default to on.
     */
    private boolean filePermission = true;
    private boolean audioPermission = true;
    private boolean cameraPermission = true;
    /**
     * Request code that onRequestPermissionsResult matches to resume initialization.
     */
    private static final int REQUEST_EXTRA_PERMISSIONS = 100;
    // handle view resize when keyboard is popup
    private void addKeyboardVisibilityListener(final Activity activity) {
        // The listener is attached to the outer container, so it fires on every layout pass of the
        // whole screen and must stay cheap.
        final View layout = mainContainer;
        layout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            try {
                DisplayMetrics dm = new DisplayMetrics();
                currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenHeight = dm.heightPixels;
                Rect visibleRect = new Rect();
                layout.getWindowVisibleDisplayFrame(visibleRect);

                // Keyboard height is the part of the screen below the visible frame: on a 2000 px
                // screen with visible bottom 1200 it is 800; with bottom 1950 it is 50, which is
                // under the 300 px threshold and becomes 0.
                int calcKeyboardHeight = screenHeight - visibleRect.bottom;

                // heights up to 15% of the screen are treated as no keyboard
                if (calcKeyboardHeight <= screenHeight * 0.15)
                    calcKeyboardHeight = 0;

                // resize if any changed
                boolean changed = calcKeyboardHeight != keyboardHeight;
                // Resizing only on change matters because resizeAllViews sets layout params, which
                // causes another layout pass; the second pass sees no change and stops.
                keyboardHeight = calcKeyboardHeight;
                if (changed) {
                    resizeAllViews(false);
                }
            } catch (Throwable ie) {
                // Failures are only logged, and keyboardHeight keeps its old value if the error
                // comes before it is assigned.
                ie.printStackTrace();
            }
        });
    }

    // initialize the activity view, then load the agreement and the page
    public void initializeApplication() {
        // Sizes the container before the view initializes, without recalculating the theme, so the
        // view starts with the right dimensions.
        resizeAllViews(false);
        // On a failed initialization nothing further happens here: no agreement, no page, no error
        // dialog.
        Initializer im = success -> {
            if (success) {
                // On success the order is a themed resize, then the agreement, then the page; the
                // page loads whatever value the agreement callback passes.
                resizeAllViews(true);
                activityView.loadAgreement(accepted -> {
                    activityView.loadPage();
                });
            }
        };
        activityView.initialize(im);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // activityView stays null if onCreate failed before inflating it, so every forwarder
        // checks for null.
        if (activityView != null)
            activityView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back press never closes the activity by itself; the view decides
        // what happens.
        if (activityView != null)
            activityView.onActivityBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes such as rotation get a full resize that also recalculates the
        // theme.
        resizeAllViews(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // The title feature must be requested before setContentView; the flags then make the
            // window full-screen and hide the navigation bar.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            final int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setFlags(flags, flags);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            setContentView(R.layout.main);

            mainContainer = findViewById(R.id.mainContainer);
            mainLayout = findViewById(R.id.mainLayout);

            // setup abacuswebview
            LayoutInflater inflater = getLayoutInflater();
            // Inflated without a parent and then added to mainLayout, whose size resizeAllViews
            // controls.
            activityView = (AbacusActivityView) inflater.inflate(R.layout.abacus_activity_view, null);
            mainLayout.addView(activityView);

            activityView.setStartupUnzipMessage(unzipMessage);
            activityView.setForceMobileLandScapeOnly(mobileLandScapeOnly);
            // The view gets viewDelegate here, which is how it later queries the available area.
            activityView.initializeLayout(this, savedInstanceState, viewDelegate);

            // handle view resize when keyboard is popup
            addKeyboardVisibilityListener(this);

            // resize views when the device orientation changes
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Sensor updates can arrive often; each one resizes without recalculating the
                    // theme.
                    resizeAllViews(false);
                }
            };

            // Check if the Orientation Sensor can be used
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
            else {
                // Set to null so onDestroy skips disabling a listener that was never enabled.
                orientationListener = null;
            }

            // Starting from granted means a disabled permission can never trigger the request.
            int fileResult = PackageManager.PERMISSION_GRANTED;
            int audioResult = PackageManager.PERMISSION_GRANTED;
            int cameraResult = PackageManager.PERMISSION_GRANTED;
            if (filePermission)
                fileResult = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (audioPermission)
                audioResult = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (cameraPermission)
                cameraResult = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

            if (fileResult != PackageManager.PERMISSION_GRANTED ||
                audioResult != PackageManager.PERMISSION_GRANTED ||
                cameraResult != PackageManager.PERMISSION_GRANTED) {
                ArrayList<String> permissions = new ArrayList<>();
                if (filePermission) {
                    // File access requests both write and read storage, though only write was
                    // checked above.
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                if (audioPermission)
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                if (cameraPermission)
                    permissions.add(Manifest.permission.CAMERA);
                // Initialization now waits for onRequestPermissionsResult instead of running here.
                ActivityCompat.requestPermissions(currentActivity,
                    permissions.toArray(new String[0]), REQUEST_EXTRA_PERMISSIONS);
            }
            else {
                initializeApplication();
            }
        } catch (Throwable e) {
            // Any setup failure is shown in the error dialog, which finishes the activity when
            // dismissed.
            showSystemError(e.toString());
        }
    }

    @Override
    public void onDestroy() {
        // The view is torn down first, then the orientation listener is stopped before super.
        if (activityView != null)
            activityView.onActivityDestroy();

        if (orientationListener != null)
            orientationListener.disable();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (activityView != null)
            activityView.onActivityPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (activityView != null)
            activityView.onActivityPostCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTRA_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty: that counts as a denial.
                boolean granted = grantResults.length > 0;
                // A single refusal fails the whole request: results [granted, denied] show
                // failMessage and finish the activity.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if (granted) {
                    initializeApplication();
                }
                else {
                    showSystemError(failMessage);
                }
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        if (activityView != null)
            activityView.onActivityRestart();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activityView != null)
            activityView.onActivityResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (activityView != null)
            activityView.onActivitySaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (activityView != null)
            activityView.onActivityStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (activityView != null)
            activityView.onActivityStop();
    }

    // resize all view for phone/tablet use
    public void resizeAllViews(boolean recalculateTheme) {
        // handle notch & safe area
        int leftSafeInset = 0;
        int topSafeInset = 0;
        int rightSafeInset = 0;
        int bottomSafeInset = 0;

        // With useNotchArea off, the notch insets shrink and shift the content; with it on, all
        // insets stay 0 and the content covers the full display.
        if (!useNotchArea) {
            leftSafeInset = QMUINotchHelper.getSafeInsetLeft(currentActivity);
            topSafeInset = QMUINotchHelper.getSafeInsetTop(currentActivity);
            rightSafeInset = QMUINotchHelper.getSafeInsetRight(currentActivity);
            bottomSafeInset = QMUINotchHelper.getSafeInsetBottom(currentActivity);
        }

        DisplayMetrics dm = new DisplayMetrics(); // get device dimensions
        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: a 1080x2340 display with a top inset of 80 gives width 1080, height 2260 and
        // topMargin 80; keyboard height is not subtracted here but reported separately.
        int deviceWidth = dm.widthPixels - leftSafeInset - rightSafeInset;
        int deviceHeight = dm.heightPixels - topSafeInset - bottomSafeInset;

        RelativeLayout.LayoutParams mainLayoutParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
        mainLayoutParams.width = deviceWidth;
        mainLayoutParams.height = deviceHeight;
        mainLayoutParams.topMargin = topSafeInset;
        mainLayoutParams.leftMargin = leftSafeInset;
        mainLayout.setLayoutParams(mainLayoutParams);

        // The container params are written first, so getViewArea already returns the new size
        // while the view resizes.
        activityView.resizeAllViews(recalculateTheme);
    }
    public void setDisplayTitle(String displayTitle) {
        this.displayTitle = displayTitle;
    }
    public void setForceMobileLandScapeOnly(boolean landScapeOnly) {
        this.mobileLandScapeOnly = landScapeOnly;
    }
    public void setRequirePremission(boolean filePermission,
                                     boolean audioPermission,
                                     boolean cameraPermission) {
        this.filePermission = filePermission;
        this.audioPermission = audioPermission;
        this.cameraPermission = cameraPermission;
    }
    public void setStartupConfirmBtnText(String btnText) {
        this.btnText = btnText;
    }
    public void setStartupDownloadMessage(String downloadMessage) {
        this.downloadMessage = downloadMessage;
    }
    public void setStartupFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }
    public void setStartupUnzipMessage(String unzipMessage) {
        this.unzipMessage = unzipMessage;
    }
    public void setUseNotchArea(boolean useNotchArea) {
        this.useNotchArea = useNotchArea;
    }
    // show error dialog & quit app
    public void showSystemError(String error) {
        // The dialog cannot be cancelled, so its button is the only way out, and that button
        // always finishes the activity.
        new AlertDialog.Builder(this).setTitle(displayTitle).setMessage(error)
            .setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AbacusWebViewActivity.this.finish();
                }
            })
            .setCancelable(false)
            .create().show();
    }
    // callbacks for the activity view
    public final ViewDelegate viewDelegate = new ViewDelegate() {
        // Except for getViewArea, every callback is left empty, so those notifications are
        // ignored.
        @Override
        public void applicationReloaded() {
        }
        @Override
        public ViewArea getViewArea() {
            // Width and height are the values last written by resizeAllViews; before any resize
            // they are whatever the layout file set, which may be the negative match or wrap
            // constants.
            ViewArea viewArea = new ViewArea();

            // Of the display metrics, only the density is used.
            DisplayMetrics dm = new DisplayMetrics(); // get device dimensions
            currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            RelativeLayout.LayoutParams mainLayoutParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
            viewArea.availableWidth = mainLayoutParams.width;
            viewArea.availableHeight = mainLayoutParams.height;
            viewArea.keyboardHeight = keyboardHeight;
            viewArea.density = dm.density;

            return viewArea;
        }
        @Override
        public void languageChanged() {
        }
        @Override
        public void loginStatusChanged() {
        }
        @Override
        public void showHeadlines(List<Headline> headlines) {
        }
        @Override
        public void viewChanged() {
        }
    };
}
