package app.webbridge2;

import app.webbridge.DownloadTask;

/**
 * Holds the EPN/EPN2 download that is running, so the HTML window's cancel can flag it.
 */
public class LoadManager {

    private static LoadManager instance = null;

    public volatile DownloadTask currentTask = null;

    public static synchronized LoadManager getInstance() {
        if (instance == null)
            instance = new LoadManager();
        return instance;
    }
}
