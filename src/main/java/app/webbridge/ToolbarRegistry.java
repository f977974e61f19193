package app.webbridge;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Toolbar button indices that open native tools (filled by EN:LNTUIV3). While empty, swipe paging
 * stays on.
 */
public class ToolbarRegistry {

    private static ToolbarRegistry instance = null;

    public final Set<Integer> nativeToolButtons = Collections.synchronizedSet(new HashSet<Integer>());

    public static synchronized ToolbarRegistry getInstance() {
        if (instance == null)
            instance = new ToolbarRegistry();
        return instance;
    }

    public static boolean isNativeToolButton(int index) {
        return getInstance().nativeToolButtons.contains(index);
    }
}
