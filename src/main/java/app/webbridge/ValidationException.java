/*
 * Checked exception with no message or cause, known only by its type.
 */
package app.webbridge;

public class ValidationException extends Exception{    
    public ValidationException(){
        
    }
}
