/*
 * Deletes and copies plugin files, reporting failure through printed stack traces and boolean
 * results instead of exceptions. The path-based copy opens the source, hands it to the
 * stream-based copy and closes it afterwards.
 */
package com.nearme.plugin.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 插件文件的删除与复制
 */
final public class FileUtil
{
    public static void safelyDeleteFile(String path)
    {
        if (path != null)
        {
            safelyDeleteFile(new File(path));
        }
    }

    public static void safelyDeleteFile(File file)
    {
        try
        {
            // A null or absent file is skipped, so deleting something already gone is a no-op.
            if (file != null && file.exists())
            {
                file.delete();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 复制到 targetPath，按需创建其目录；in 由调用者关闭
     */
    public static boolean copyFile(InputStream in, String targetPath)
    {
        File target = new File(targetPath);
        // Creates missing parent directories so the first copy into a new directory can open its
        // target.
        target.getParentFile().mkdirs();
        // try-with-resources closes the output even when a read or write fails, though a partly
        // written target can remain.
        try (OutputStream out = new FileOutputStream(target))
        {
            byte[] buffer = new byte[4096];
            int readLen;
            // Copies in 4096-byte chunks until read reports end of stream.
            while ((readLen = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, readLen);
            }
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyFile(String sourcePath, String targetPath)
    {
        // A missing source file throws FileNotFoundException here and ends as false, like any
        // other IOException.
        try (InputStream in = new FileInputStream(sourcePath))
        {
            return copyFile(in, targetPath);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
