/*
 * Draws a QR scanner overlay over the camera preview on every frame: corner brackets around the
 * framing rect, a dark mask outside it, and either the result bitmap or a moving gradient laser
 * line with candidate points. The base class supplies framingRect, previewSize, paint, the colors
 * and the point lists, and onDraw refreshes them first with refreshSizes. Each full draw schedules
 * the next one 16 ms later, so the line keeps moving while a frame exists.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.ArrayList;
import java.util.List;

public class QRViewfinderView extends ViewfinderView {

    /**
     * 四角的边框宽度
     */
    public float cornerThickness;

    /**
     * 四角的边框长度占宽或高的百分比
     */
    public float cornerRatio = 0.1f;

    /**
     * 四角的颜色
     */
    public int cornerColor = Color.GREEN;

    /**
     * 扫描线当前位置
     */
    public int scanLinePos = 0;

    /**
     * 扫描线厚度
     */
    public float laserThickness;

    /**
     * 扫描线速度
     */
    public float scanSpeed;

    /**
     * 扫描线颜色渐变百分点
     */
    public float[] gradientStops = {0.0f, 0.5f, 1.0f};

    /**
     * 扫描线颜色渐变
     */
    public int[] gradientColors = {0x00ffffff, 0xff00ff00, 0x00ffffff};

    /**
     * This is the class's only constructor. Sizes are given in dp and converted to pixels: at
     * density 3.0 the laser and corner bars are 12 px thick and the line moves 9 px per frame.
     */
    public QRViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        laserThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        scanSpeed = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        cornerThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 由于布局大小可能会发生改变，所以需要重新计算参数
        refreshSizes();
        // The frame rect and preview size stay null until the preview is sized. Nothing is drawn
        // and no redraw is scheduled in that case.
        if (framingRect == null || previewSize == null) {
            return;
        }
        // The canvas size bounds the mask strips drawn around the frame.
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // 绘制四角
        paint.setColor(cornerColor);

        // 上
        canvas.drawRect(
                framingRect.left,
                framingRect.top,
                framingRect.left + framingRect.width() * cornerRatio,
                framingRect.top + cornerThickness,
                paint);
        // 左
        canvas.drawRect(
                framingRect.left,
                framingRect.top,
                framingRect.left + cornerThickness,
                framingRect.top + framingRect.height() * cornerRatio,
                paint);
        // 上
        canvas.drawRect(
                framingRect.right - framingRect.width() * cornerRatio,
                framingRect.top,
                framingRect.right,
                framingRect.top + cornerThickness,
                paint);
        // 右
        canvas.drawRect(
                framingRect.right - cornerThickness,
                framingRect.top,
                framingRect.right,
                framingRect.top + framingRect.height() * cornerRatio,
                paint);
        // 下
        canvas.drawRect(
                framingRect.left,
                framingRect.bottom - cornerThickness,
                framingRect.left + framingRect.width() * cornerRatio,
                framingRect.bottom,
                paint);
        // 左
        canvas.drawRect(
                framingRect.left,
                framingRect.bottom - framingRect.height() * cornerRatio,
                framingRect.left + cornerThickness,
                framingRect.bottom,
                paint);
        // 下
        canvas.drawRect(
                framingRect.right - framingRect.width() * cornerRatio,
                framingRect.bottom - cornerThickness,
                framingRect.right,
                framingRect.bottom,
                paint);
        // 右
        canvas.drawRect(
                framingRect.right - cornerThickness,
                framingRect.bottom - framingRect.height() * cornerRatio,
                framingRect.right,
                framingRect.bottom,
                paint);

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // 上
        canvas.drawRect(0, 0, width, framingRect.top, paint);
        // 左
        canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom + 1, paint);
        // 右
        canvas.drawRect(framingRect.right + 1, framingRect.top, width, framingRect.bottom + 1, paint);
        // 下
        canvas.drawRect(0, framingRect.bottom + 1, width, height, paint);

        // If we have a result, draw the result bitmap inside the frame
        if (resultBitmap != null) {
            // Calling setAlpha after setColor draws the bitmap at CURRENT_POINT_OPACITY.
            paint.setAlpha(CURRENT_POINT_OPACITY);
            canvas.drawBitmap(resultBitmap, null, framingRect, paint);
        } else {
            // 绘制扫描线
            scanLinePos += scanSpeed;
            if (scanLinePos > framingRect.height()) {
                scanLinePos = 0;  // 超过扫描区域，重新开始
            }

            // 设置渐变颜色
            LinearGradient linearGradient = new LinearGradient(framingRect.left, framingRect.top + scanLinePos,
                    framingRect.right, framingRect.top + scanLinePos, gradientColors, gradientStops, Shader.TileMode.CLAMP);
            // The gradient runs across the line from left to right, so the default stops fade from
            // clear at both frame edges to green in the middle. The stop and color arrays must
            // have the same length, or LinearGradient throws IllegalArgumentException.
            paint.setShader(linearGradient);
            canvas.drawRect(framingRect.left, framingRect.top + scanLinePos,
                    framingRect.right, framingRect.top + scanLinePos + laserThickness, paint);
            // The paint is shared with the corners and the points, so the shader must be cleared
            // here. If it stayed set, the next frame's corner bars would be filled with the
            // gradient.
            paint.setShader(null);

            // Points arrive in preview coordinates. A 600 px frame over a 1200 px preview gives a
            // scale of 0.5, so x 400 is drawn 200 px right of frameLeft.
            float scaleX = framingRect.width() / (float) previewSize.width;
            float scaleY = framingRect.height() / (float) previewSize.height;

            // The lists swap once per frame: the points gathered since the last draw are drawn
            // fully opaque and kept as the last set, and a fresh list starts. An empty frame
            // clears the last set, so each point shows for at most two frames.
            List<ResultPoint> currentPossible = possibleResultPoints;
            List<ResultPoint> currentLast = lastPossibleResultPoints;
            int frameLeft = framingRect.left;
            int frameTop = framingRect.top;
            if (currentPossible.isEmpty()) {
                lastPossibleResultPoints = null;
            } else {
                possibleResultPoints = new ArrayList<ResultPoint>(5);
                lastPossibleResultPoints = currentPossible;
                paint.setAlpha(CURRENT_POINT_OPACITY);
                paint.setColor(resultPointColor);
                for (ResultPoint point : currentPossible) {
                    canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
                            frameTop + (int) (point.getY() * scaleY),
                            POINT_SIZE, paint);
                }
            }
            // Points from the previous frame are drawn at half opacity with radius 3.
            if (currentLast != null) {
                paint.setAlpha(CURRENT_POINT_OPACITY / 2);
                paint.setColor(resultPointColor);
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
                            frameTop + (int) (point.getY() * scaleY),
                            3.0f, paint);
                }
            }
        }

        // A 16 ms gap gives about 60 frames per second, and the redraw is limited to the frame's
        // area.
        postInvalidateDelayed(16L,
                framingRect.left, framingRect.top,
                framingRect.right, framingRect.bottom);
    }
}
