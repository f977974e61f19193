package audio;

/**
 * Marker type of the recorder's callback field.
 */
public interface RecordCallback {
}
