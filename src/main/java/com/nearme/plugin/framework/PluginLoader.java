/*
 * Installs a versioned plugin file for a key, taking either the copy bundled in the app's assets
 * or a downloaded update, whichever is newer than the version recorded as installed. install finds
 * the asset by name pattern, reads the current and update versions from
 * PluginFrameworkVersionSpUtils, then routes to installFromUpdate or copyFromAssets. Both routes
 * end in commitInstall, which moves the file into place, records the version, extracts native
 * libraries for the device ABI through extractLibs and clears the optimized dex directory.
 * Integer.MIN_VALUE throughout means "no version". Every step that changes files holds the
 * PluginLoader class monitor.
 */
package com.nearme.plugin.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 插件安装
 */
@SuppressLint("NewApi")
final public class PluginLoader
{
    /**
     * Return codes of install; STATUS_FAILED is the default when an install attempt returns false.
     */
    public static int STATUS_FAILED = 0;
    public static int STATUS_ALREADY_INSTALLED = 1;
    public static int STATUS_INSTALLED = 2;
    
    /**
     * The method is static synchronized, so it uses the same monitor as the synchronized blocks in
     * copyFromAssets and commitInstall; being reentrant, those blocks do not deadlock when called
     * from here.
     */
    public static synchronized int install(Context context, String pluginKey, String filePathAtAsset)
    {
        long startTime = System.currentTimeMillis();

        int status = STATUS_FAILED;
        Pattern pluginPattern = PathUtils.createPluginPattern(pluginKey);
        String assetPluginPath = null;
        String assetPluginVersionName = null;
        String[] files = null;
        // When a file name is given, it is opened only to test that it exists; if it does, the
        // search list is just that name, otherwise files stays null and the whole asset folder is
        // listed.
        if (!TextUtils.isEmpty(filePathAtAsset))
        {
            InputStream in = null;
            try {
                in = context.getAssets().open(getAssetPath(filePathAtAsset));
                files = new String[1];
                files[0] = filePathAtAsset;
                in.close();
            } catch (IOException e) {
                // asset missing: fall back to listing the nearme folder
            }
        }

        if (files == null)
        {
            try
            {
                // If listing fails, files stays null, no asset is matched and assetPluginVersion
                // keeps MIN_VALUE.
                files = context.getAssets().list("nearme");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if(files != null){
            // The first name that fully matches the pattern wins; group(0) is the whole name and
            // group(2) is parsed below as the version, so a non-numeric group throws
            // NumberFormatException.
            for (String fileName : files)
            {
                Matcher matcher = pluginPattern.matcher(fileName);
                if (matcher.matches())
                {
                    assetPluginPath = matcher.group(0);
                    assetPluginVersionName = matcher.group(2);
                    break;
                }
            }
        }

        int curPluginVersion = PluginFrameworkVersionSpUtils.getInstance(context)
                .getCurInstalledVersion(pluginKey);
        int assetPluginVersion = Integer.MIN_VALUE;
        if (assetPluginVersionName != null)
        {
            assetPluginVersion = Integer.parseInt(assetPluginVersionName);
        }
        else if (Integer.MIN_VALUE == curPluginVersion)
        {
            throw new RuntimeException("\u8bf7\u68c0\u67e5 apk assets/nearme\u76ee\u5f55\u4e0b\u662f\u5426\u6b63\u786e\u653e\u7f6e\u4e86oppo_game_service_xxx.so\u5305\u3002");
        }
        int updatePluginVersion = PluginFrameworkVersionSpUtils.getInstance(context)
                .getUpdateVersion(pluginKey);
        String updatePluginPath = PathUtils.getPluginUpdatePath(context, pluginKey, 
                updatePluginVersion);
        // A recorded update version whose file is gone is reset to MIN_VALUE, so it cannot win the
        // comparisons below.
        if (!TextUtils.isEmpty(updatePluginPath))
        {
            File file = new File(updatePluginPath);
            if (!file.exists())
            {
                updatePluginVersion = Integer.MIN_VALUE;
            }
        }
        
        // Example: cur=3, asset=5, update=4 takes the asset route because 5 is not less than 4;
        // with update=6 it takes the update route; with asset=3 and update=3 nothing is installed.
        if (updatePluginVersion > curPluginVersion || assetPluginVersion > curPluginVersion)
        {
            boolean result = false;
            // The comparison is strict, so an asset and an update of equal version go to the asset
            // route.
            if (assetPluginVersion < updatePluginVersion)
            {
                LogUtils.log("PluginLoader", "installPlugin from update curVersion = " + curPluginVersion + " updateVersion = " + updatePluginVersion);

                //来自更新
                result = installFromUpdate(context, pluginKey, curPluginVersion,
                        updatePluginVersion);
            }
            else
            {
                LogUtils.log("PluginLoader", "installPlugin from assert curVersion = " + curPluginVersion + " assertVersion = " + assetPluginVersion);

                //来自资源包
                if (!TextUtils.isEmpty(assetPluginPath))
                {
                    result = copyFromAssets(context, assetPluginPath, pluginKey,
                            curPluginVersion, assetPluginVersion);
                }
                else
                {
                    throw new RuntimeException("\u8bf7\u68c0\u67e5 apk assets/nearme\u76ee\u5f55\u4e0b\u662f\u5426\u6b63\u786e\u653e\u7f6e\u4e86oppo_game_service_xxx.so\u5305\u3002");
                }
            }
            if (result)
            {
                status = STATUS_INSTALLED;

                // The old file is deleted only if the recorded installed version actually changed;
                // when a route succeeds because the installed file was already up to date, nothing
                // is recorded and the old file is kept.
                if (Integer.MIN_VALUE != curPluginVersion && curPluginVersion != PluginFrameworkVersionSpUtils.getInstance(context)
                        .getCurInstalledVersion(pluginKey))
                {
                    try
                    {
                        File file = new File(PathUtils.getPluginInstallPath(context, pluginKey,
                                curPluginVersion));
                        file.delete();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        else
        {

            LogUtils.log("PluginLoader", "installPlugin already installed curVersion = "
                    + curPluginVersion);

            status = STATUS_ALREADY_INSTALLED;
        }
        LogUtils.log("PluginLoader", "installPlugin status = " + status + " time cost is = "
                + (System.currentTimeMillis() - startTime));

        return status;
    }
    
    /**
     * Prefixes the asset folder name, e.g. "x.so" becomes "<folder>/x.so" with the platform
     * separator.
     */
    private static String getAssetPath(String assetFileName)
    {
      return "nearme" + File.separator + assetFileName;
    }
    
    /**
     * Returns false when the update file is missing or a path lookup throws IOException. If the
     * update's versionCode is not newer than the installed file's, it reports success without
     * copying, and the recorded versions stay as they were.
     */
    private static boolean installFromUpdate(Context context, String pluginKey,
            int curVersion, int updateVersion)
    {
        boolean result = false;
        String updatePluginPath = PathUtils.getPluginUpdatePath(context, pluginKey, updateVersion);
        File file = new File(updatePluginPath);

        if (file.exists()) {
            try {
                boolean isUpToDate = isVersionUpToDate(context,
                        PathUtils.getPluginInstallPath(context, pluginKey, curVersion),
                        updatePluginPath);
                if (isUpToDate) {
                    result = true;
                } else {
                    result = commitInstall(context,
                            PathUtils.getPluginInstallPath(context, pluginKey, updateVersion),
                            updatePluginPath, pluginKey, updateVersion);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return result;
    }

    /**
     * ApkFileParser returns -1 for a file it cannot read, and then the answer is false so the
     * install goes ahead. Example: installed 12 and update 12 gives true, so the commit is
     * skipped; installed 12 and update 13 gives false.
     */
    private static boolean isVersionUpToDate(Context context, String curInstalledPath,String updatePath){
        int curPluginVersion = ApkFileParser.getVersionCode(context, curInstalledPath);
        int updatePluginVersion = ApkFileParser.getVersionCode(context, updatePath);

        return curPluginVersion != -1
                && updatePluginVersion != -1
                && updatePluginVersion <= curPluginVersion;
    }
    
    /**
     * Stages the asset at a temp path, deleting any stale copy first, and commits only when the
     * staged file's versionCode is newer than the installed file's.
     */
    private static boolean copyFromAssets(Context context, String filePathAtAsset,
            String pluginKey, int curVersion, int assetPluginVersion)
    {
        synchronized (PluginLoader.class)
        {
            boolean result = false;
            InputStream in = null;
            try
            {
                in = context.getAssets().open(getAssetPath(filePathAtAsset));
                String assetTempPath = PathUtils.getPluginTempPath(
                        context, pluginKey, assetPluginVersion);
                FileUtil.safelyDeleteFile(assetTempPath);
                result = FileUtil.copyFile(in, assetTempPath);
                if (result)
                {
                    String curInstalledPath = PathUtils.getPluginInstallPath(context, pluginKey, curVersion);
                    // When nothing is installed (curVersion is MIN_VALUE) the version check is
                    // skipped and the staged file is always committed.
                    boolean isUpToDate = curVersion != Integer.MIN_VALUE
                            && isVersionUpToDate(context, curInstalledPath, assetTempPath);
                    if (isUpToDate) {
                        result = true;
                    } else {
                        result = commitInstall(context,
                                PathUtils.getPluginInstallPath(context, pluginKey,
                                        assetPluginVersion), assetTempPath, pluginKey,
                                assetPluginVersion);
                    }
                }
            } 
            catch (IOException e)
            {
                e.printStackTrace();
            } 
            finally
            {
                if (null != in)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }
    }
    
    /**
     * Moves the staged file to installPath and, on success, records pluginVersion as both the
     * current and the update version, so a later install sees update equal to current and does not
     * repeat the work.
     */
    private static boolean commitInstall(Context context, String installPath, String tempPath,
            String pluginKey, int pluginVersion)
    {
        synchronized (PluginLoader.class)
        {
            boolean result = false;
            try
            {
                File installFile = new File(installPath);
                // The target is deleted first so that renameTo is not blocked by an existing file.
                FileUtil.safelyDeleteFile(installFile);

                File tempFile = new File(tempPath);
                if (tempFile.exists()) {
                    // renameTo can return false, for example across filesystems; the fallback
                    // copies the file and then removes the temp file only if the copy succeeded.
                    result = tempFile.renameTo(installFile);
                    if (!result)
                    {
                        result = FileUtil.copyFile(tempPath, installPath);
                        if (result) {
                            tempFile.delete();
                        }
                    }
                }
                
                if (result)
                {
                    PathUtils.updateVersionCache(pluginKey, pluginVersion);
                    PluginFrameworkVersionSpUtils.getInstance(context)
                            .saveCurInstalledVersion(pluginKey, pluginVersion);
                    PluginFrameworkVersionSpUtils.getInstance(context)
                            .saveUpdateVersion(pluginKey, pluginVersion);
                    try
                    {
                        //安装成功后的逻辑，释放插件中的so等等
                        String libPath = PathUtils.getLibPath(context);
                        // From here result reflects library extraction; the version is already
                        // saved by then, so a false result does not undo that record.
                        result = extractLibs(installPath, libPath);
                        // Every entry in the optimized dex directory is deleted after each
                        // successful install; if listFiles returns null, the loop throws
                        // NullPointerException, which is caught below.
                        File dexPath = new File(PathUtils.getOptimizedDexPath(context));
                        if (dexPath.exists())
                        {
                            File[] fileArray = dexPath.listFiles();
                            for (File file : fileArray)
                            {
                                FileUtil.safelyDeleteFile(file);
                            }
                        }
                    }
                    catch(NullPointerException e){
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = false;
            }
            return result;
        }
    }
    
    /*
     * 解压zip 包，只解压其中的so文件夹
     * <p>archivePath 压缩包路径
     * <p>outputDirectory 解压到的文件夹
     */
    private static boolean extractLibs(String archivePath, String outputDirectory)
    {
        // Makes two passes over the archive: the first picks one ABI directory name, the second
        // copies every file found under a directory of that name, flat, into outputDirectory.
        long startTime = System.currentTimeMillis();
        ZipFile zipfile = null;
        String architecture = null;

        if (!outputDirectory.endsWith(File.separator)) {
            outputDirectory = outputDirectory + File.separator;
        }
        boolean result = false;
        try
        {
            zipfile = new ZipFile(archivePath);
            
            Enumeration<?> e = zipfile.entries();
            while (e.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry) e.nextElement();
                String name = entry.getName();
                // Entries ending in a separator are directories and are skipped; zip names use
                // '/', which is also File.separator on Android.
                if (!(name.endsWith(File.separator)))
                {
                    File temp = new File(outputDirectory + name);
                    // Walks up every path component, including the components of outputDirectory
                    // itself. A match with CPU_ABI always wins, while CPU_ABI2 or the arm fallback
                    // on x86 is taken only if nothing was chosen yet. Example on an x86 device:
                    // entry lib/armeabi/a.so sets "armeabi", then a later lib/x86/b.so sets "x86".
                    while (temp != null)
                    {
                        if (temp.getName().equals(Build.CPU_ABI))
                        {
                            architecture = Build.CPU_ABI;
                            break;
                        }
                        else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 && temp.getName().equals(Build.CPU_ABI2)
                                && architecture == null)
                        {
                            architecture = Build.CPU_ABI2;
                        }
                        else if (Build.CPU_ABI.equals("x86")
                                && (temp.getName().equals("armeabi")
                                || temp.getName().equals("armeabi-v7a"))
                                && architecture == null)
                        {
                            architecture = temp.getName();
                        }

                        temp = temp.getParentFile();
                    }

                }
            }
            // True here only means the archive could be read; if no ABI directory was found, the
            // method returns true without extracting anything.
            result = true;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (null != zipfile)
            {
                try
                {
                    zipfile.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (result && architecture != null)
        {
            int BUFF_SIZE = 4096;
            byte[] buffer = new byte[BUFF_SIZE];
            zipfile = null;
            try
            {
                zipfile = new ZipFile(archivePath);
                Enumeration<?> enumeration = zipfile.entries();
              ZipEntry zipEntry = null;
              while (enumeration.hasMoreElements()) {
                zipEntry = (ZipEntry) enumeration.nextElement();
                String name = zipEntry.getName();
                if (!(name.endsWith(File.separator))) {
                  File file = new File(outputDirectory + name);
                  File temp = file;
                  boolean match = false;
                  while (temp != null) {
                    if (temp.getName().equals(architecture)) {
                      match = true;
                      break;
                    }
                    temp = temp.getParentFile();
                  }

                  if (match) {
                    // Entries are flattened, e.g. lib/x86/libfoo.so becomes outputDirectory +
                    // "libfoo.so", so files with the same name in different subdirectories
                    // overwrite each other.
                    int lastIndex = name.lastIndexOf(File.separator);
                    if (lastIndex != -1) {
                      name = name.substring(lastIndex + 1);
                    }
                    file = new File(outputDirectory + name);
                    file.getParentFile().mkdirs();
                    InputStream inputStream = null;
                    FileOutputStream fileOutputStream = null;
                    try {
                      inputStream = zipfile.getInputStream(zipEntry);
                      fileOutputStream = new FileOutputStream(file);
                      int readLen = 0;
                      // read returns -1 at end of stream, which ends the loop; the single
                      // 4096-byte buffer is reused for every entry.
                      while ((readLen = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, readLen);
                      }
                      result = true;
                    } catch (IOException ex) {
                      result = false;
                      ex.printStackTrace();
                    } finally {
                      if (null != fileOutputStream) {
                        try {
                          fileOutputStream.close();
                        } catch (IOException e) {
                          e.printStackTrace();
                        }
                      }
                      if (null != inputStream) {
                        try {
                          inputStream.close();
                        } catch (IOException e) {
                          e.printStackTrace();
                        }
                      }
                    }
                    // The first file that fails to copy stops extraction; files already written
                    // stay on disk and the method returns false.
                    if (!result) {
                      break;
                    }
                  }
                }
              }

            }
            catch (IOException ex)
            {
                result = false;
                ex.printStackTrace();
            }
            finally
            {
                if (null != zipfile)
                {
                    try
                    {
                        zipfile.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        LogUtils.log("PluginLoader", "PluginLoader extractLibs" +" time cost is : " + (System.currentTimeMillis() - startTime));
        return result;
    }
}
