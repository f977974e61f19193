package com.belvebex.donutnprince;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): starts the app under Robolectric, then runs the lines of the
 * file named by -Dscript. -Ddeny=true denies the permissions the app asks for; -Dactivity names
 * another activity class to start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  @SuppressWarnings("unchecked")
  public void run() throws Exception {
    AppDriver driver = new AppDriver();
    String activity = System.getProperty("activity", "");
    if (activity.isEmpty()) activity = ProjectZeroActivity.class.getName();
    driver.start((Class<? extends Activity>) Class.forName(activity), Boolean.getBoolean("deny"));
    String script = System.getProperty("script", "");
    if (!script.isEmpty()) {
      driver.runScript(new File(script));
    }
  }
}
