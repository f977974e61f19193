/*
 * Waits 200 ms on the calling pool thread, ignoring interruption, then posts a MediaShowRunnable
 * with its url and autoPlay flag to the controller's handler.
 */
package app.webbridge2;

public class DelayedMediaShow implements Runnable {
    public final AppController owner;
    public final String url;
    public final boolean autoPlay;
    public DelayedMediaShow(AppController owner, String url, boolean autoPlay) {
        this.owner = owner;
        this.url = url;
        this.autoPlay = autoPlay;
    }
    @Override
    public void run() {
        try {
            Thread.sleep(200);
        } catch (Throwable e) {

        }
        this.owner.handler.post(new MediaShowRunnable(this));
    }
}
