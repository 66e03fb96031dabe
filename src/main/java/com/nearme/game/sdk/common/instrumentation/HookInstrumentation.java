/*
 * Wraps an existing Instrumentation so the app's activity lifecycle calls still run unchanged and
 * are then reported to an InstrumentationCallback. Each overridden method calls base first, so the
 * callback sees the activity after its onCreate, onResume, onPause or onDestroy has finished. If
 * base throws, the callback for that step is not reached. The context argument is accepted but not
 * stored.
 */
package com.nearme.game.sdk.common.instrumentation;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;

import com.nearme.game.sdk.common.hook.InstrumentationCallback;

/**
 * Stands in for the app's Instrumentation: each lifecycle call runs on the original, then reaches the callback.
 */
public class HookInstrumentation extends Instrumentation {
  /**
   * The wrapped Instrumentation that does the real work for every overridden call.
   */
  private final Instrumentation base;
  private final InstrumentationCallback callback;

  public HookInstrumentation(Context context, Instrumentation base, InstrumentationCallback callback) {
    this.base = base;
    this.callback = callback;
  }

  @Override
  public void callActivityOnCreate(Activity activity, Bundle icicle) {
    // Base goes first so the callback never sees an activity whose onCreate has not yet run.
    base.callActivityOnCreate(activity, icicle);
    callback.onActivityCreated(activity);
  }

  @Override
  public void callActivityOnResume(Activity activity) {
    base.callActivityOnResume(activity);
    callback.onActivityResumed(activity);
  }

  @Override
  public void callActivityOnPause(Activity activity) {
    base.callActivityOnPause(activity);
    callback.onActivityPaused(activity);
  }

  @Override
  public void callActivityOnDestroy(Activity activity) {
    base.callActivityOnDestroy(activity);
    callback.onActivityDestroyed(activity);
  }

  @Override
  public void finish(int resultCode, Bundle results) {
    base.finish(resultCode, results);
  }
}
