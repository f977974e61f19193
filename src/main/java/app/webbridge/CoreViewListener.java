package app.webbridge;

/**
 * Marker for the core view's owner; the core view casts it to AppController.
 */
public interface CoreViewListener {
}
