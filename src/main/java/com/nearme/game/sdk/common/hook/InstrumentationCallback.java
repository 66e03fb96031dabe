/*
 * Callback for activity create, resume, pause and destroy, each called right after the original
 * Instrumentation has handled that lifecycle step.
 */
package com.nearme.game.sdk.common.hook;

import android.app.Activity;

/**
 * Implemented by the library's caller and handed to HookUtil.init to hear of the app's activities.
 */
public interface InstrumentationCallback {
  void onActivityCreated(Activity activity);

  void onActivityResumed(Activity activity);

  void onActivityPaused(Activity activity);

  void onActivityDestroyed(Activity activity);
}
