/*
 * Writes debug-level messages to Android's logcat under the given tag.
 */
package com.nearme.plugin.framework;

import android.util.Log;

/**
 * 插件框架日志
 */
final public class LogUtils
{
    public static void log(String tag, String message)
    {
        Log.d(tag, message);
    }
}
