/*
 * Places two web views in a relative layout: a search view sized from a Dimension spec, and a page
 * view that takes the height left below it. setDimension copies a string map into the spec and
 * posts updateLayout to the controller's handler. updateLayout turns the spec into pixel layout
 * params, applies them, and then posts notifyScale for both views. searchView, pageView and
 * controller start null and are assigned from outside.
 */
package hk.com.torvoria.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.response.AppHost;
import app.webbridge2.AppController;

import hk.com.torvoria.android.lib.data.ViewArea;

import java.util.Map;

public class AbacusYPWebView extends RelativeLayout {
  /**
   * Sizes are in density-independent units. Width and height are either a plain integer or an
   * integer followed by a percent sign, taken as a share of the container. A non-negative bottom
   * or right replaces top or left, and -1 keeps the top or left offset.
   */
  public class Dimension {
    public String width;
    public String height;

    public int top;
    public int bottom;
    public int left;
    public int right;

    public Dimension() {
      width = "100%";
      height = "69";

      top = 0;
      bottom = -1;
      left = 0;
      right = -1;
    }
  }

  public WebView searchView;
  public WebView pageView;
  public AppHost controller;
  public Dimension dimension;

  public AbacusYPWebView(Context context) {
    super(context);

    init();
  }

  public AbacusYPWebView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init();
  }

  public AbacusYPWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    init();
  }

  private void init() {
    searchView = null;
    pageView = null;
    controller = null;
    dimension = new Dimension();
  }

  public WebView getPageView() {
    return pageView;
  }

  public WebView getSearchView() {
    return searchView;
  }

  public void updateLayout() {
    ViewArea area;
    if (controller != null) {
      area = ((AppController) controller).viewDelegate.getViewArea();
    } else {
      area = new ViewArea();
    }

    // Dividing the pixels by the density gives the container size in dp, and the results are
    // scaled back to pixels below; availableWidth 1080 at density 3.0 gives a containerWidth of
    // 360.
    int containerWidth = (int) (area.availableWidth / area.density);
    int containerHeight = (int) (area.availableHeight / area.density);

    int width;
    int height;

    if (dimension.width.endsWith("%")) {
      // The integer math multiplies before it divides, so 50% of a 361 container is 18050 / 100 =
      // 180. A value that is not an integer, with or without %, throws NumberFormatException.
      width = Integer.valueOf(dimension.width.substring(0, dimension.width.length() - 1)) * containerWidth / 100;
    } else {
      width = Integer.valueOf(dimension.width);
    }
    if (dimension.height.endsWith("%")) {
      height = Integer.valueOf(dimension.height.substring(0, dimension.height.length() - 1)) * containerHeight / 100;
    } else {
      height = Integer.valueOf(dimension.height);
    }

    int actualWidth = (int) (width * area.density);
    int actualHeight = (int) (height * area.density);

    int gap = area.availableHeight - actualHeight;

    // The page view is only resized when enough room is left below the search view
    boolean requireScale = false;
    if (gap > 10) {
      requireScale = true;
    }

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(actualWidth, actualHeight);
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

    // With bottom set, the view's lower edge sits bottom dp above the area's bottom. For example,
    // availableHeight 1920, actualHeight 207 and bottom 10 at density 3 give a top margin of 1920
    // - 207 - 30 = 1683.
    params.topMargin = (int) (dimension.bottom >= 0 ? area.availableHeight - actualHeight - dimension.bottom * area.density : dimension.top * area.density);

    if (dimension.right >= 0) {
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.rightMargin = (int) (dimension.right * area.density);
    } else {
      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      params.leftMargin = (int) (dimension.left * area.density);
    }

    searchView.setLayoutParams(params);

    if (requireScale) {
      // pageView must already hold RelativeLayout params, because they are cast and edited in
      // place. Only its width and height change, here to actualWidth and the gap.
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pageView.getLayoutParams();
      lp.width = actualWidth;
      lp.height = area.availableHeight - actualHeight;
      pageView.setLayoutParams(lp);
    }

    if (controller != null) {
      ((AppController) controller).handler.post(new Runnable() {
        @Override
        public void run() {
          ((AppController) controller).notifyScale(searchView);
          ((AppController) controller).notifyScale(pageView);
        }
      });
    }
  }

  public void setDimension(Map<String, Object> map) {
    // All six keys must be present, because a missing key makes toString throw. The controller
    // must also be set for the post.
    dimension.width = map.get("width").toString();
    dimension.height = map.get("height").toString();
    dimension.top = Integer.valueOf(map.get("top").toString());
    dimension.bottom = Integer.valueOf(map.get("bottom").toString());
    dimension.left = Integer.valueOf(map.get("left").toString());
    dimension.right = Integer.valueOf(map.get("right").toString());

    ((AppController) controller).handler.post(new Runnable() {
      @Override
      public void run() {
        updateLayout();
      }
    });
  }
}
