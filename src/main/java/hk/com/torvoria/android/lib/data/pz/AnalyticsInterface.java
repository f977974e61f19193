/*
 * Contract for reporting named events with a Bundle and setting user IDs.
 */
package hk.com.torvoria.android.lib.data.pz;

import android.os.Bundle;

public interface AnalyticsInterface {
    public void logEvent(String event_name, Bundle bundle);
    public void setUserId(String user_id);
}
