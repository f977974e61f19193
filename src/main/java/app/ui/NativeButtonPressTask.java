/*
 * Calls button2ActionPerformed on the page's BY_NativeButtonsController by evaluating script in
 * the e-book page view's active WebView, and discards the result.
 */
package app.ui;

import hk.com.torvoria.android.lib.view.AbacusCoreView;

public class NativeButtonPressTask implements Runnable {
    public final AbacusCoreView view;

    @Override
    public void run() {
        try {
            // The literal 2 makes this script always call button2ActionPerformed.
            String script = "BY_NativeButtonsController.button"+ 2 +"ActionPerformed();";
            this.view.getEBookPageView().getActiveView().evaluateJavascript(script,null);
        } catch (Exception e) {
            // 忽略异常
        }
    }

    public NativeButtonPressTask(AbacusCoreView coreView) {
        this.view = coreView;
    }
}
