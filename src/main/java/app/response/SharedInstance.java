/*
 * Lazily creates a single shared instance on the first getInstance call.
 */
package app.response;

public final class SharedInstance
{
  public static SharedInstance instance = null;
  
  public static SharedInstance getInstance() {
	    if (instance == null) {
	    	instance = new SharedInstance();
	    }
	    return instance;
	  }
}
