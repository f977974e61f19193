/*
 * Checked exception holding a public message field; getMessage returns that field, leaving the
 * superclass detail unset.
 */
package app.webbridge;

public class InvalidUserTokenException extends Exception{
    
    public final String message;
    
    public InvalidUserTokenException(String message){
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
    
    
}
