/*
 * Checked exception whose getMessage returns the constructor's message field, not the superclass
 * detail.
 */
package app.webbridge;

public class ConnectionFailException extends Exception {

    public final String message;

    public ConnectionFailException( String message ) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

}
