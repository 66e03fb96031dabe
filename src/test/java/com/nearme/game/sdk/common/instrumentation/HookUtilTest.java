/*
 * Checks that HookUtil.init makes the callback hear activity lifecycle events in order. One test
 * initialises with the Application before any activity exists. The other initialises with an
 * activity that is already resumed. record appends to two parallel lists, so events.get(i) always
 * belongs to activities.get(i).
 */
package com.nearme.game.sdk.common.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nearme.game.sdk.common.hook.InstrumentationCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HookUtilTest {
  /**
   * JUnit creates a new test instance for each test, so both lists start empty.
   */
  private final List<String> events = new ArrayList<String>();
  private final List<Activity> activities = new ArrayList<Activity>();

  private final InstrumentationCallback callback = new InstrumentationCallback() {
    public void onActivityCreated(Activity activity) { record("created", activity); }
    public void onActivityResumed(Activity activity) { record("resumed", activity); }
    public void onActivityPaused(Activity activity) { record("paused", activity); }
    public void onActivityDestroyed(Activity activity) { record("destroyed", activity); }
  };

  private void record(String event, Activity activity) {
    events.add(event);
    activities.add(activity);
  }

  @Test
  public void hookedApplicationReportsEachEventOfALaterActivity() {
    HookUtil.init(RuntimeEnvironment.getApplication(), callback);

    // The activity is built only after init, so all four of its steps are expected to be reported.
    Activity activity = Robolectric.buildActivity(Activity.class).create().resume().pause().destroy().get();

    assertEquals(Arrays.asList("created", "resumed", "paused", "destroyed"), events);
    // Every event must name this activity, not another one created along the way.
    for (Activity each : activities) {
      assertSame(activity, each);
    }
    // Confirms the real onDestroy still ran, so the original lifecycle work was not replaced by
    // the callback.
    assertTrue(activity.isDestroyed());
  }

  @Test
  public void hookedActivityReportsItsLaterPauseAndResume() {
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().resume();

    // Init comes after create and resume, so those two steps must not appear in events.
    HookUtil.init(controller.get(), callback);
    controller.pause().resume();

    assertEquals(Arrays.asList("paused", "resumed"), events);
    // The first recorded event must belong to the activity the hook was installed from.
    assertSame(controller.get(), activities.get(0));
  }
}
