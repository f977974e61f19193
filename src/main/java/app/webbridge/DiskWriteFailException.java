/*
 * Checked exception, serial warning suppressed, whose getMessage returns the message field set at
 * construction.
 */
package app.webbridge;

@SuppressWarnings("serial")
public class DiskWriteFailException extends Exception {
  public final String message;

  public DiskWriteFailException(String message) {
    this.message = message;
  }

  @Override
  public String getMessage() {
    return message;
  }

}
