/*
 * Wraps a list of Headline entries in one object.
 */
package hk.com.torvoria.android.lib.data.pz;

import java.util.List;

public class Headlines {
    public List<Headline> headlines;
}
