/*
 * Builds plugin file locations under the app's private directories. plugin_install, plugin_temp
 * and plugin_update each hold files named <pluginKey>_<version>.so, while plugin_lib and
 * plugin_dex are single directories shared by all plugins. Context.getDir creates each directory
 * on first use. It also compiles the pattern that recognises the same naming in asset file names.
 */
package com.nearme.plugin.framework;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 插件在应用私有目录中的路径
 */
final public class PathUtils
{
    /**
     * Latest version recorded per plugin key; writes go through the synchronized
     * updateVersionCache.
     */
    private static final Map<String, Integer> sVersionCache = new HashMap<String, Integer>();

    /**
     * 匹配 assets/nearme 下的 &lt;pluginKey&gt;_&lt;version&gt;.so，group(2) 为版本号
     */
    public static Pattern createPluginPattern(String pluginKey)
    {
        // quote makes characters of the key match literally; for sample_plugin_1.so, group(1) is
        // sample_plugin and group(2) is 1.
        return Pattern.compile("(" + Pattern.quote(pluginKey) + ")_(\\d+)\\.so");
    }

    public static String getPluginInstallPath(Context context, String pluginKey, int version)
            throws IOException
    {
        // The canonical form resolves symbolic links and relative parts, which can fail with
        // IOException, unlike the temp and update paths.
        return getPluginFile(context, "plugin_install", pluginKey, version).getCanonicalPath();
    }

    public static String getPluginTempPath(Context context, String pluginKey, int version)
    {
        return getPluginFile(context, "plugin_temp", pluginKey, version).getAbsolutePath();
    }

    public static String getPluginUpdatePath(Context context, String pluginKey, int version)
    {
        return getPluginFile(context, "plugin_update", pluginKey, version).getAbsolutePath();
    }

    public static String getLibPath(Context context)
    {
        return context.getDir("plugin_lib", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static String getOptimizedDexPath(Context context)
    {
        return context.getDir("plugin_dex", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static synchronized void updateVersionCache(String pluginKey, int version)
    {
        sVersionCache.put(pluginKey, version);
    }

    private static File getPluginFile(Context context, String dirName, String pluginKey, int version)
    {
        // Example: key sample_plugin and version 2 in plugin_update give
        // app_plugin_update/sample_plugin_2.so inside the app's data directory.
        return new File(context.getDir(dirName, Context.MODE_PRIVATE), pluginKey + "_" + version + ".so");
    }
}
