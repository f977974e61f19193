/*
 * Reports whether initialization succeeded; initializeApplication continues only on true.
 */
package hk.com.torvoria.android.lib.data;

public interface Initializer {
    public void initializeCallBack(boolean success);
}
