/*
 * Exercises PluginLoader.install against the bundled asset nearme/sample_plugin_1.so and the test
 * resource sample_plugin_2.so. It checks the returned status, the install file, the stored version
 * and which native library lands in plugin_lib. Update tests first write a file to the update path
 * and record its version, then install again. Each test runs in a new Robolectric application, but
 * the version singleton is static, so it is cleared before every test.
 */
package com.nearme.plugin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
  private static final String KEY = "sample_plugin";
  /**
   * The name follows the <key>_<version>.so pattern, so this asset carries version 1.
   */
  private static final String ASSET = "sample_plugin_1.so";

  private final Context context = RuntimeEnvironment.getApplication();

  /** One instance per process: each test starts from a new app, so it must not see the last test's. */
  @Before
  public void forgetVersionsOfEarlierTests() throws Exception {
    Field instance = PluginFrameworkVersionSpUtils.class.getDeclaredField("sInstance");
    instance.setAccessible(true);
    // Clearing the static field makes the next getInstance read this test's new SharedPreferences
    // and not the previous test's instance.
    instance.set(null, null);
  }

  @Test
  public void firstInstallCopiesPluginAndExtractsOnlyTheDeviceAbiLibrary() throws Exception {
    assertEquals(PluginLoader.STATUS_INSTALLED, PluginLoader.install(context, KEY, ASSET));

    assertTrue(new File(PathUtils.getPluginInstallPath(context, KEY, 1)).isFile());
    assertEquals(1, PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(KEY));
    // The test plugin's libraries hold their ABI name plus a newline as text, so the content shows
    // which ABI was chosen.
    assertEquals(Build.CPU_ABI + "\n", onlyExtractedLibrary());
  }

  @Test
  public void deviceWhoseAbiThePluginLacksGetsItsSecondAbiOrElseArmOnX86() throws Exception {
    // arm64-v8a with second ABI armeabi-v7a should get armeabi-v7a, and x86 with second ABI
    // armeabi should still get armeabi-v7a.
    assertEquals("armeabi-v7a\n", extractedLibraryOnDevice("arm64-v8a", "armeabi-v7a"));
    assertEquals("armeabi-v7a\n", extractedLibraryOnDevice("x86", "armeabi"));
  }

  private String extractedLibraryOnDevice(String abi, String abi2) throws Exception {
    String deviceAbi = Build.CPU_ABI;
    String deviceAbi2 = Build.CPU_ABI2;
    // Build.CPU_ABI and CPU_ABI2 are static fields, so they are overwritten here and restored in
    // finally to keep later tests on the real device values.
    ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
    ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", abi2);
    try {
      // Resetting the installed version to MIN_VALUE makes the next install treat the plugin as
      // absent, so it extracts again.
      PluginFrameworkVersionSpUtils.getInstance(context).saveCurInstalledVersion(KEY, Integer.MIN_VALUE);
      // The lib directory is emptied so the single-file check counts only this install's output.
      for (File lib : new File(PathUtils.getLibPath(context)).listFiles()) {
        lib.delete();
      }
      assertEquals(PluginLoader.STATUS_INSTALLED, PluginLoader.install(context, KEY, ASSET));
      return onlyExtractedLibrary();
    } finally {
      ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", deviceAbi);
      ReflectionHelpers.setStaticField(Build.class, "CPU_ABI2", deviceAbi2);
    }
  }

  private String onlyExtractedLibrary() throws Exception {
    File[] libs = new File(PathUtils.getLibPath(context)).listFiles();
    // Exactly one library must be extracted, meaning the other ABIs were skipped.
    assertEquals(1, libs.length);
    return new String(Files.readAllBytes(libs[0].toPath()), "UTF-8");
  }

  @Test
  public void secondInstallOfTheSameVersionIsAlreadyInstalled() {
    PluginLoader.install(context, KEY, ASSET);

    assertEquals(PluginLoader.STATUS_ALREADY_INSTALLED, PluginLoader.install(context, KEY, ASSET));
  }

  @Test
  public void announcedUpdateOfHigherVersionReplacesTheInstalledOne() throws Exception {
    PluginLoader.install(context, KEY, ASSET);
    // An update file of version 2 is placed in the update path and recorded before installing
    // again.
    announceUpdate(getClass().getResourceAsStream("/sample_plugin_2.so"), 2);

    assertEquals(PluginLoader.STATUS_INSTALLED, PluginLoader.install(context, KEY, ASSET));

    assertTrue(new File(PathUtils.getPluginInstallPath(context, KEY, 2)).isFile());
    // The version 1 install file must be gone once version 2 replaces it.
    assertFalse(new File(PathUtils.getPluginInstallPath(context, KEY, 1)).exists());
    assertEquals(2, PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(KEY));
  }

  @Test
  public void announcedUpdateWhoseApkIsNotNewerKeepsTheInstalledPlugin() throws Exception {
    PluginLoader.install(context, KEY, ASSET);
    // The update is announced as version 2, but its file is the bundled version 1 apk, so install
    // must keep the existing plugin.
    announceUpdate(context.getAssets().open("nearme/" + ASSET), 2);

    PluginLoader.install(context, KEY, ASSET);

    assertTrue(new File(PathUtils.getPluginInstallPath(context, KEY, 1)).isFile());
    assertEquals(1, PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(KEY));
  }

  private void announceUpdate(InputStream apk, int version) throws Exception {
    FileUtil.copyFile(apk, PathUtils.getPluginUpdatePath(context, KEY, version));
    // copyFile leaves closing the input to its caller, so the stream is closed here.
    apk.close();
    // The version is saved only after the file is written, matching the order a real download
    // would leave.
    PluginFrameworkVersionSpUtils.getInstance(context).saveUpdateVersion(KEY, version);
  }

  @Test
  public void announcedUpdateWithoutItsFileIsIgnored() {
    PluginLoader.install(context, KEY, ASSET);
    // Only the version is recorded; with no file at the update path, install must report the
    // already-installed status.
    PluginFrameworkVersionSpUtils.getInstance(context).saveUpdateVersion(KEY, 2);

    assertEquals(PluginLoader.STATUS_ALREADY_INSTALLED, PluginLoader.install(context, KEY, ASSET));
  }

  @Test
  public void assetPathThatNamesNoAssetFallsBackToListingTheNearmeFolder() {
    // missing_1.so is not an asset, yet install still succeeds by finding sample_plugin's own
    // asset in the nearme folder.
    assertEquals(PluginLoader.STATUS_INSTALLED, PluginLoader.install(context, KEY, "missing_1.so"));
  }

  @Test(expected = RuntimeException.class)
  public void keyWithNoAssetAndNothingInstalledIsRefused() {
    // No asset matches absent_plugin and nothing is installed for it, so install must throw.
    PluginLoader.install(context, "absent_plugin", null);
  }
}
