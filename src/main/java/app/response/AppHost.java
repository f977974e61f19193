package app.response;

/**
 * Marker for the object that hosts the web bridge; every use casts it to AppController.
 */
public interface AppHost {
}
