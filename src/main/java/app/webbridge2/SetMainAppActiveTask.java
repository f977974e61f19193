package app.webbridge2;

import hk.com.torvoria.android.lib.view.AbacusWebView;

/**
 * Tells the MDM page whether the main app is active.
 */
public class SetMainAppActiveTask implements Runnable
{
    public final AppController target;
    public final boolean active;

    public SetMainAppActiveTask(AppController target, boolean active)
    {
        super();
        this.target = target;
        this.active = active;
    }

    @Override
    public void run()
    {
        // The guard makes this a no-op before MDMEngine exists. The boolean is inserted as a
        // literal true or false.
        String scriptText = "if (window.MDMEngine) { window.MDMEngine.MAIN_APP_ACTIVE = " + this.active + "; }";

        AbacusWebView webView = this.target.coreView.getMDMWebView();
        webView.evaluateScript(scriptText);
    }
}
