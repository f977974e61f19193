package app.ui;

/**
 * Marker: a non-null listener lets the HTML window's cancel flag the running job.
 */
public interface DialogListener {
}
