/*
 * Drives the plugin loader and the lifecycle hook from a host app's side under Robolectric,
 * printing results instead of asserting. It installs the same plugin twice, lists the libraries
 * extracted into plugin_lib, then hooks an activity that is already resumed and drives it through
 * more lifecycle steps. The printed lines show which events the callback receives.
 */
package com.nearme.example;

import android.app.Activity;

import com.nearme.game.sdk.common.hook.InstrumentationCallback;
import com.nearme.game.sdk.common.instrumentation.HookUtil;
import com.nearme.plugin.framework.PathUtils;
import com.nearme.plugin.framework.PluginLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

/** The host app's part: run with mvn -B test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() {
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().resume();
    Activity activity = controller.get();

    // A null asset path leaves PluginLoader to find the sample_plugin asset under nearme by
    // itself.
    System.out.println("first install: status " + PluginLoader.install(activity, "sample_plugin", null));
    // As PluginLoaderTest expects, installing the same version again should report the
    // already-installed status.
    System.out.println("second install: status " + PluginLoader.install(activity, "sample_plugin", null));
    System.out.println("libraries: " + Arrays.toString(new File(PathUtils.getLibPath(activity)).list()));

    HookUtil.init(activity, new InstrumentationCallback() {
      public void onActivityCreated(Activity a) { System.out.println("created " + a); }
      public void onActivityResumed(Activity a) { System.out.println("resumed " + a); }
      public void onActivityPaused(Activity a) { System.out.println("paused " + a); }
      public void onActivityDestroyed(Activity a) { System.out.println("destroyed " + a); }
    });
    // The hook is installed after create and resume, so only these later pause, resume, pause and
    // destroy steps are expected to print.
    controller.pause().resume().pause().destroy();
  }
}
