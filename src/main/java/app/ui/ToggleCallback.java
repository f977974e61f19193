/*
 * Single-method callback that is told whether something is now toggled on.
 */
package app.ui;

// 切换回调接口
public interface ToggleCallback {
    void onToggle(boolean toggled);
}
