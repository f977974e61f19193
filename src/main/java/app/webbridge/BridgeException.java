package app.webbridge;

@SuppressWarnings("serial")
public class BridgeException extends Exception {
  public final String message;

  public BridgeException(String message) {
    this.message = message;
  }

  @Override
  public String getMessage() {
    return message;
  }

}
