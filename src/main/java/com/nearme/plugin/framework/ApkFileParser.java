/*
 * Reads an apk file's versionCode through PackageManager's archive parsing without installing it,
 * giving -1 when the file cannot be parsed.
 */
package com.nearme.plugin.framework;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 读取插件 apk 的版本号
 */
final public class ApkFileParser
{
    /**
     * @return apk 的 versionCode，读取失败时为 -1
     */
    public static int getVersionCode(Context context, String path)
    {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        return info == null ? -1 : info.versionCode;
    }
}
