/*
 * Waits delayMillis on the thread that calls run, then posts action to the handler of the page
 * view's host, which must be an AppController.
 */
package app.ui;

import app.webbridge2.AppController;
import hk.com.torvoria.android.lib.view.EBookPageView;

public class DelayedPostTask implements Runnable {

    public final EBookPageView pageView;
    public final long delayMillis;
    public final Runnable action;

    public DelayedPostTask(EBookPageView pageView, long delayMillis, Runnable action) {
        this.pageView = pageView;
        this.delayMillis = delayMillis;
        this.action = action;
    }

    @Override
    public void run() {
        // 延迟执行任务
        try {
            // An interrupt or any other exception ends the wait early, and the action is still
            // posted.
            Thread.sleep(this.delayMillis);
        }
        catch (Exception someException) {

        }

        // 通过Handler发送操作
        AppController controller = (AppController)this.pageView.host;
        controller.handler.post(this.action);

    }
}
