/*
 * One module's settings; ModuleConfig sets show when loading and selected when matching by name.
 */
package hk.com.torvoria.android.lib.data;

import java.util.List;

// module settings
public class ModuleData {
    public String id;
    public String name;
    public int order;
    public boolean show;
    public boolean selected;
    public String on;
    public String off;
    public List<String> desc;
}
