/*
 * Single-method callback that a caller invokes to signal that some work has finished.
 */
package app.ui;

// 完成回调接口
public interface CompletionCallback {
    void notifyComplete();
}
