/*
 * On the handler thread, loads the delayed url into the media view and shows it without close or
 * save buttons.
 */
package app.webbridge2;

public class MediaShowRunnable implements Runnable {
    public final DelayedMediaShow delayed;
    public MediaShowRunnable(DelayedMediaShow delayed) {
        this.delayed = delayed;
    }

    @Override
    public void run() {
        this.delayed.owner.mediaView.loadMedia(this.delayed.url, this.delayed.autoPlay);
        this.delayed.owner.setMediaVisibility(true, false, false);
    }
}
