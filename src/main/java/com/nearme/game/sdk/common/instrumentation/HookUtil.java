/*
 * Swaps the Instrumentation object used by the main thread and, when the given context is an
 * Activity, the one held by that Activity, for a HookInstrumentation that wraps the original
 * together with the callback. The swap works by reflection on private framework fields. Each swap
 * runs in its own try block, so if the first fails the second still runs. Failures are only logged
 * and printed.
 */
package com.nearme.game.sdk.common.instrumentation;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.util.Log;

import com.nearme.game.sdk.common.hook.InstrumentationCallback;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class HookUtil {
  public static void init(Context context, InstrumentationCallback callback) {
    Log.d("GameCenterSDK", "HookUtil::init start.");
    //获取主线程对象
    try {
      Class<?> activity_thread_class = Class.forName("android.app.ActivityThread");
      Method activity_thread_method = activity_thread_class.getDeclaredMethod("currentActivityThread");
      activity_thread_method.setAccessible(true);
      // currentActivityThread is static, so it is invoked with a null receiver and returns the
      // object for the whole process whose field is swapped below.
      Object activity_thread_object = activity_thread_method.invoke(null);

      //hook属性的mInstrumentation
      Field mInstrumentation_field = activity_thread_class.getDeclaredField("mInstrumentation");
      mInstrumentation_field.setAccessible(true);
      Instrumentation raw_instrumentation_object = (Instrumentation) mInstrumentation_field.get(activity_thread_object);
      HookInstrumentation hook_instrumentation = new HookInstrumentation(context, raw_instrumentation_object, callback);
      // Each call wraps whatever the field holds now, so calling init twice nests one
      // HookInstrumentation inside another.
      mInstrumentation_field.set(activity_thread_object, hook_instrumentation);
    } catch (Exception e) {
      Log.d("GameCenterSDK", "HookUtil::init failed ex = " + e.getMessage());
      e.printStackTrace();
    }

    try {
      // An Activity keeps its own mInstrumentation field apart from the thread's, so it needs a
      // separate swap; any other kind of context skips this step.
      if (context instanceof Activity) {
        //hook属性的mInstrumentation
        Class<?> clazz = Class.forName("android.app.Activity");
        Field mInstrumentation_field = clazz.getDeclaredField("mInstrumentation");
        mInstrumentation_field.setAccessible(true);

        Instrumentation raw_instrumentation_object = (Instrumentation) mInstrumentation_field.get(context);
        HookInstrumentation hook_instrumentation = new HookInstrumentation(context, raw_instrumentation_object, callback);
        mInstrumentation_field.set(context, hook_instrumentation);
      }
    } catch (Exception e) {
      Log.d("GameCenterSDK", "HookUtil::init failed ex = " + e.getMessage());
      e.printStackTrace();
    }
    Log.d("GameCenterSDK", "HookUtil::init end.");
  }
}
