/*
 * Checked exception that keeps its message in its own field, returned by getMessage.
 */
package app.webbridge;

public class ServiceUnavailableException extends Exception {

	public final String message;

	public ServiceUnavailableException(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return this.message;
	}
	
}
