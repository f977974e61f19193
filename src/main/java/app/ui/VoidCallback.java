package app.ui;

/**
 * Marker of the prompt dialog's answer callback.
 */
public interface VoidCallback {
}
