/*
 * Touch listener for a media view that never consumes an event. Because onTouch always returns
 * false, the view's own touch handling still runs after it.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import hk.com.torvoria.android.lib.view.AbacusMediaView;

public class MediaTouchListener implements View.OnTouchListener {
    public final AbacusMediaView mediaView;


    public MediaTouchListener(AbacusMediaView mediaView) {
        this.mediaView = mediaView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // 获取触摸坐标（虽然当前没有使用）
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        return false; // 返回false，进行默认处理
    }
}
