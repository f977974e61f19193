/*
 * Single-method callback that a caller invokes to signal that something is ready.
 */
package app.ui;

// 就绪回调接口
public interface ReadyCallback {
    void notifyReady();
}
