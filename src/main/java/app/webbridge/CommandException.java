package app.webbridge;

public class CommandException extends Exception {

    public final String message;

    public CommandException( String message ) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

}
