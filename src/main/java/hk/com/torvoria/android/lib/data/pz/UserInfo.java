/*
 * Account record: user UID, kids, groups and string lists keyed by name.
 */
package hk.com.torvoria.android.lib.data.pz;

import java.util.List;
import java.util.Map;

public class UserInfo {
    public int userUID;
    public List<Kid> kidList;
    public List<Group> groups;
    public Map<String, List<String>> userBoxsets;
}
