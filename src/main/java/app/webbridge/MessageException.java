package app.webbridge;

public class MessageException extends Exception{
    
    public final String message;
    
    public MessageException(String message){
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
    
    
}
