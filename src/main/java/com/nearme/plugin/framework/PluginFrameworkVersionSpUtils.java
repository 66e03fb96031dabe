/*
 * Persists two integers per plugin key, the installed version and the version of a downloaded
 * update, in one private SharedPreferences file. A single process-wide instance, created lazily,
 * serves all callers.
 */
package com.nearme.plugin.framework;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 记录插件已安装的版本与已下载更新的版本，保存在应用的 SharedPreferences 中
 */
final public class PluginFrameworkVersionSpUtils
{
    private static final String SP_NAME = "plugin_framework_version";
    /**
     * Each stored key is a prefix plus the plugin key, for example
     * cur_installed_version_sample_plugin.
     */
    private static final String KEY_CUR_INSTALLED = "cur_installed_version_";
    private static final String KEY_UPDATE = "update_version_";

    /**
     * Created on the first getInstance call and then reused, so the Context given to later calls
     * is ignored.
     */
    private static PluginFrameworkVersionSpUtils sInstance;

    private final SharedPreferences mPreferences;

    private PluginFrameworkVersionSpUtils(Context context)
    {
        // Using the application context keeps the static instance from holding an Activity that
        // was passed in.
        mPreferences = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PluginFrameworkVersionSpUtils getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new PluginFrameworkVersionSpUtils(context);
        }
        return sInstance;
    }

    /**
     * @return 已安装的版本，没有时为 Integer.MIN_VALUE
     */
    public int getCurInstalledVersion(String pluginKey)
    {
        // The MIN_VALUE default is below any real version, so a plugin with no record compares as
        // older than every candidate.
        return mPreferences.getInt(KEY_CUR_INSTALLED + pluginKey, Integer.MIN_VALUE);
    }

    public void saveCurInstalledVersion(String pluginKey, int version)
    {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read straight afterwards already sees the new version.
        mPreferences.edit().putInt(KEY_CUR_INSTALLED + pluginKey, version).apply();
    }

    /**
     * @return 已下载更新的版本，没有时为 Integer.MIN_VALUE
     */
    public int getUpdateVersion(String pluginKey)
    {
        return mPreferences.getInt(KEY_UPDATE + pluginKey, Integer.MIN_VALUE);
    }

    public void saveUpdateVersion(String pluginKey, int version)
    {
        mPreferences.edit().putInt(KEY_UPDATE + pluginKey, version).apply();
    }
}
