/*
 * Callbacks from the activity view to its host; getViewArea alone returns data, the rest are
 * notifications.
 */
package hk.com.torvoria.android.lib.data;

import hk.com.torvoria.android.lib.data.pz.Headline;

import java.util.List;

public interface ViewDelegate {
    public void applicationReloaded();
    public ViewArea getViewArea();
    public void languageChanged();
    public void loginStatusChanged();
    public void showHeadlines(List<Headline> headlines);
    public void viewChanged();
}
