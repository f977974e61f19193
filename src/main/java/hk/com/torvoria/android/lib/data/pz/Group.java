/*
 * Plain data holder for a group: name, app ID and group UID.
 */
package hk.com.torvoria.android.lib.data.pz;

public class Group {
    public String groupName;
    public int appID;
    public int groupUID;
}
