package app.webbridge2;

/**
 * Hides the media view. viewingFilePath is kept: showMedia sets it right after posting this.
 */
public class ClearViewingFileTask implements Runnable {

    public final AppController owner;

    public ClearViewingFileTask(AppController owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.setMediaVisibility(false, false, false);
    }
}
