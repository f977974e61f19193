/*
 * Image button that records the resource id last passed to setImageResource, so it can be read
 * back through getImageResource.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class ImageButtonEx extends AppCompatImageButton {
  /**
   * Stays -1 until setImageResource is called. Images set through other setters, such as a
   * drawable, leave it unchanged.
   */
  public int imageResource = -1;

  public ImageButtonEx(Context context) {
    super(context);
  }

  public ImageButtonEx(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ImageButtonEx(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public Integer getImageResource() {
    return imageResource;
  }

  @Override
  public void setImageResource(int resId) {
    imageResource = resId;

    super.setImageResource(resId);
  }
}
