package app.ui;

/**
 * Marker of the option dialog's answer callback.
 */
public interface ResultCallback {
}
