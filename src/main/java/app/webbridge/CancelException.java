/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package app.webbridge;

public class CancelException extends Exception {
    public CancelException() {
        
    }
}
