/*
 * Pixel area available to the content, plus keyboard height and density; isIdentical compares
 * everything except density.
 */
package hk.com.torvoria.android.lib.data;

/* hold app view area */
public class ViewArea {
    public int availableWidth = 0;
    public int availableHeight = 0;

    public int keyboardHeight = 0;

    public float density = 1.0f;

    public boolean isIdentical(ViewArea c) {
        return c.keyboardHeight == keyboardHeight &&
               c.availableWidth == availableWidth &&
               c.availableHeight == availableHeight;
    }
}
