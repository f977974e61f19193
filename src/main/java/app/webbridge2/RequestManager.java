package app.webbridge2;

import app.webbridge.WebFileRequestRunnable;

/**
 * Holds the PN job that is running, so the HTML window's cancel can flag it.
 */
public class RequestManager {

    private static RequestManager instance = null;

    public volatile WebFileRequestRunnable currentRequest = null;

    public static synchronized RequestManager getInstance() {
        if (instance == null)
            instance = new RequestManager();
        return instance;
    }
}
