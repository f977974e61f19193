package app.webbridge;

/**
 * Listener of a continuous QR scan.
 */
public interface CallbackHandler {
    void onScanned(String scanningId, String text);

    void onFailure(String scanningId, String message);
}
