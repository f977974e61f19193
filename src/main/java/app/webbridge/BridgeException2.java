package app.webbridge;

/**
 * getMessage returns this field; the superclass detail is never set.
 */
public class BridgeException2 extends Exception {

	public final String message;

	public BridgeException2(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return this.message;
	}
	
}
