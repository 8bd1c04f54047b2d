package de.lorvovio.android.mdc;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;

import de.lorvovio.samsung.DeviceAdministrator;
import de.lorvovio.samsung.SAConstants;
import de.lorvovio.samsung.SAUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers for settings, network addresses, packages, signatures and shell commands;
 * keyClassF is shared by all callers.
 */
public class Util {

  private static final String TAG = "Util";

  public static final boolean DEBUG = true;

  public static void log(String tag, String msg) {
    Log.d(tag, msg);
  }

  public static List<String> getListOfBrowser(Context context) {
    List<String> browserList = new ArrayList<>();
    try {
      Intent httpIntent = new Intent(Intent.ACTION_VIEW);
      // Any http URL resolves to the browsers; the address itself is never opened.
      httpIntent.setData(Uri.parse("http://www.google.com"));
      List<ResolveInfo> list = queryIntentActivities(context.getPackageManager(), httpIntent);
      // A package with several matching activities appears once per activity.
      for (ResolveInfo info : list) {
        browserList.add(info.activityInfo.packageName);
      }
    } catch (Exception e) {
      Log.e(TAG, Log.getStackTraceString(e));
    }
    return browserList;
  }

  /**
   * Returns the value of a system setting
   *
   * @param cr           ContentResolver
   * @param setting      Name of setting
   * @param settingsType Type of setting
   * @return Value of the setting
   */
  static int getSettingsInt(ContentResolver cr, String setting, Enums.SettingsType settingsType) {
    // -1 is returned for a missing setting or any error, so it cannot be told apart from a stored
    // -1.
    int result = -1;
    // A null type reads the Global table.
    if(settingsType == null) { settingsType = Enums.SettingsType.GLOBAL;  }
    try {
      if (settingsType.equals(Enums.SettingsType.SECURE)) {
        try {
          result = Settings.Secure.getInt(cr, setting);
        } catch (Settings.SettingNotFoundException ignore) { }
      } else if (settingsType.equals(Enums.SettingsType.SYSTEM)) {
        try {
          result = Settings.System.getInt(cr, setting);
        } catch (Settings.SettingNotFoundException e) {
          log(TAG, Log.getStackTraceString(e));
        }
      } else {
        try {
          result = Settings.Global.getInt(cr, setting);
        } catch (Settings.SettingNotFoundException e) {
          log(TAG, Log.getStackTraceString(e));
        }
      }
    } catch(Exception e) {
      log(TAG, Log.getStackTraceString(e));
    }

    return result;
  }

  /**
   * Writes system settings. Tries to use DPM first and resorts to use setting as a fallback
   *
   * @param ctx          Context
   * @param setting      Name of setting
   * @param newValue     new value of setting
   * @param settingsType Type of setting
   */
  static void putSettingsInt(Context ctx, String setting, int newValue, Enums.SettingsType settingsType) {
    DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
    // Only SYSTEM settings are written with WRITE_SETTINGS; SECURE and GLOBAL ones (a null type
    // is GLOBAL below) need WRITE_SECURE_SETTINGS.
    boolean havePermission = havePermission(ctx, settingsType == Enums.SettingsType.SYSTEM ? Manifest.permission.WRITE_SETTINGS
        : Manifest.permission.WRITE_SECURE_SETTINGS);

    boolean isDeviceOwner = dpm.isDeviceOwnerApp(ctx.getPackageName());
    Log.d(TAG, "putSettingsInt called for " + setting + " with value " + newValue + " owner?: " + isDeviceOwner);
    ComponentName cn = null;
    if (isDeviceOwner) {
      cn = new ComponentName(ctx, DeviceAdministrator.class);
    }
    ContentResolver cr = ctx.getContentResolver();
    if(settingsType == null) {
      settingsType = Enums.SettingsType.GLOBAL;
    }

    try {
      if (settingsType.equals(Enums.SettingsType.SECURE)) {
        try {
          // An unchanged value returns early, so no write and no permission path is tried.
          int v = Settings.Secure.getInt(cr, setting);
          if (v == newValue) {
            return;
          }
        } catch (Settings.SettingNotFoundException ignore) { }
        // Direct write is tried first; device-owner DPM is used only without the permission, and
        // if DPM throws, the direct write is still attempted and any error it raises ends in the
        // outer catch.
        if (havePermission) {
          Settings.Secure.putInt(cr, setting, newValue);
        } else if (isDeviceOwner) {
          try {
            dpm.setSecureSetting(cn, setting, "" + newValue);
          } catch (Exception e) {
            log(TAG, Log.getStackTraceString(e));
            Settings.Secure.putInt(cr, setting, newValue);
          }
        } else {
          Log.w(TAG, "No permission to write settings");
        }
      } else if (settingsType.equals(Enums.SettingsType.SYSTEM)) {
        try {
          int v = Settings.System.getInt(cr, setting);
          if (v == newValue) {
            return;
          }
        } catch (Settings.SettingNotFoundException e) {
          log(TAG, Log.getStackTraceString(e));
        }
        if (havePermission) {
          Settings.System.putInt(cr, setting, newValue);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && isDeviceOwner) {
          try {
            dpm.setSystemSetting(cn, setting, "" + newValue);
          } catch (Exception e) {
            log(TAG, Log.getStackTraceString(e));
            Settings.System.putInt(cr, setting, newValue);
          }
        }  else {
          Log.w(TAG, "No permission to write settings");
        }
      } else {
        try {
          int v = Settings.Global.getInt(cr, setting);
          if (v == newValue) {
            return;
          }
        } catch (Settings.SettingNotFoundException e) {
          log(TAG, Log.getStackTraceString(e));
        }
        if (havePermission) {
          Settings.Global.putInt(cr, setting, newValue);
        } else if (isDeviceOwner) {
          try {
            dpm.setGlobalSetting(cn, setting, "" + newValue);
          } catch (Exception e) {
            log(TAG, Log.getStackTraceString(e));
            Settings.Global.putInt(cr, setting, newValue);
          }
        } else {
          Log.w(TAG, "No permission to write settings");
        }
      }
    } catch (Exception e) {
      log(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Writes system settings
   *
   * @param cr           ContentResolver
   * @param setting      Name of setting
   * @param newValue     new value of setting
   * @param settingsType Type of setting
   */
  static void putSettingsFloat(ContentResolver cr, String setting, float newValue, Enums.SettingsType settingsType) {
    // No permission check here; a failed write is only logged.
    if(settingsType == null) { settingsType = Enums.SettingsType.GLOBAL;  }
    try {
      if (settingsType.equals(Enums.SettingsType.SECURE)) {
        try {
          float v = Settings.Secure.getFloat(cr, setting);
          // Exact float comparison: only an identical stored value skips the write.
          if (v == newValue) {
            return;
          }
        } catch (Settings.SettingNotFoundException ignore) {
        }
        Settings.Secure.putFloat(cr, setting, newValue);
      } else if (settingsType.equals(Enums.SettingsType.SYSTEM)) {
        try {
          float v = Settings.System.getFloat(cr, setting);
          if (v == newValue) {
            return;
          }
        } catch (Settings.SettingNotFoundException e) {
          log(TAG, Log.getStackTraceString(e));
        }
        Settings.System.putFloat(cr, setting, newValue);
      } else {
        try {
          float v = Settings.Global.getFloat(cr, setting);
          if (v == newValue) {
            return;
          }
        } catch (Settings.SettingNotFoundException e) {
          log(TAG, Log.getStackTraceString(e));
        }
        Settings.Global.putFloat(cr, setting, newValue);
      }
    } catch(Exception e) {
      log(TAG, Log.getStackTraceString(e));
    }
  }

  /**
   * Returns an array of all network interfaces
   *
   * @return String array
   */
  static String[] getAllNetworkInterfaceNames() {
    try {

      List<String> list = new ArrayList<>();
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
        NetworkInterface intf = en.nextElement();
        if(intf != null) {
          list.add(intf.getName());
        }
      }
      return list.toArray(new String[list.size()]);

    } catch (SocketException ex) {
      log(TAG, Log.getStackTraceString(ex));
      return new String[0];
    }
  }

  /**
   * Returns the first usable mac address. Priority is: eth, wlan or the first interface with a mac.
   *
   * @return MAC address. Empty string on error/no mac
   */
  static String getFirstUsableMac() {
    String result = "";
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
        NetworkInterface networkInterface = en.nextElement();
        if (networkInterface == null) {
          continue;
        }
        byte[] byteArrayMacAddress = networkInterface.getHardwareAddress();
        // An eth address ends the search at once; a wlan address replaces any earlier pick, so the
        // last wlan seen wins; any other interface is taken only while nothing has been found yet.
        if ((byteArrayMacAddress != null) && (networkInterface.getName().startsWith("wlan"))) {
          result = getMacFromByteArray(byteArrayMacAddress);
        } else if ((byteArrayMacAddress != null) && (networkInterface.getName().startsWith("eth"))) {
          result = getMacFromByteArray(byteArrayMacAddress);
          break;
        } else if ((byteArrayMacAddress != null) && (result.isEmpty())) {
          result = getMacFromByteArray(byteArrayMacAddress);
        }
      }
    } catch (SocketException ex) {
      log(TAG, Log.getStackTraceString(ex));
    }
    if(!result.isEmpty()) {
      // The grouping reads the first twelve hex digits, i.e. a six-byte address: "a1b2c3d4e5f6"
      // becomes "A1-B2-C3-D4-E5-F6".
      char[] temp = result.toUpperCase().toCharArray();
      //insert dashes
      char[] temp2 = {
          temp[0], temp[1], '-',
          temp[2], temp[3], '-',
          temp[4], temp[5], '-',
          temp[6], temp[7], '-',
          temp[8], temp[9], '-',
          temp[10], temp[11]
      };
      result = new String(temp2);
    }
    return result;
  }

  /**
   * Returns the wfi mac address.
   *
   * @return MAC address. Empty string on error/no mac
   */
  static String getWFMAC() {
    String result = "";
    try {
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
        NetworkInterface networkInterface = en.nextElement();
        if (networkInterface == null) {
          continue;
        }
        // Only the interface named exactly wlan0 is used; the loop stops at the first match.
        if(networkInterface.getName().equals("wlan0")) {
          byte[] byteArrayMacAddress = networkInterface.getHardwareAddress();
          if (byteArrayMacAddress != null) {
            result = getMacFromByteArray(byteArrayMacAddress);
          }
          break;
        }
      }
    } catch (SocketException ex) {
      log(TAG, Log.getStackTraceString(ex));
    }
    if(!result.isEmpty()) {
      char[] temp = result.toUpperCase().toCharArray();
      //insert dashes
      char[] temp2 = {
          temp[0], temp[1], '-',
          temp[2], temp[3], '-',
          temp[4], temp[5], '-',
          temp[6], temp[7], '-',
          temp[8], temp[9], '-',
          temp[10], temp[11]
      };
      result = new String(temp2);
    }
    return result;
  }

  /**
   * Creates a string representation of a MAC address.
   *
   * @param byteArrayMacAddress byte[] of mac address
   * @return string representation of mac address
   */
  private static String getMacFromByteArray(byte[] byteArrayMacAddress) {
    StringBuffer res = new StringBuffer();
    // Masking with 0xff turns the signed byte into 0..255; values below 0x10 get a leading zero,
    // so {0x0A, (byte) 0xF0} gives "0af0".
    for (int k = 0; k < byteArrayMacAddress.length; k++) {
      if ((byteArrayMacAddress[k] & 0xff) < 0x10) {
        res.append("0" + Integer.toHexString(byteArrayMacAddress[k] & 0xff));
      } else {
        res.append(Integer.toHexString(byteArrayMacAddress[k] & 0xff));
      }
    }
    return res.toString();
  }

  /**
   * Checks if we have a type of permission granted
   *
   * @param context    context
   * @param permission permission identifier
   * @return true or false
   */
  public static boolean havePermission(Context context, String permission) {
    if (permission.equals(Manifest.permission.PACKAGE_USAGE_STATS)) {
      AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
      // Usage access is an app-op, not a runtime permission, so it is checked through
      // AppOpsManager.
      return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
      // From API 23 overlay permission is granted through settings and must be read with
      // canDrawOverlays.
      if (permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
        return Settings.canDrawOverlays(context);
      }
    }
    return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Returns the uptime
   *
   * @return uptime in milliseconds
   */
  public static long getStartUpTime() {
    return SystemClock.uptimeMillis();
  }

  /**
   * Returns the current wall-clock time minus the uptime
   *
   * @return time in milliseconds
   */
  public static long getRunnigTime() {
    // uptimeMillis does not count deep sleep, so after the device has slept this lies later than
    // the boot instant.
    return System.currentTimeMillis() - getStartUpTime();
  }

  /**
   * Executes a shell command.
   *
   * @param command shell command
   * @return last line of the command's output
   */
  public static String getSingleResultline(String command) {
    BufferedReader is = null;
    DataOutputStream os = null;
    String result = "";
    try {
      Process process = Runtime.getRuntime().exec(command);
      is = new BufferedReader(new InputStreamReader(process.getInputStream()));
      os = new DataOutputStream(process.getOutputStream());
      // Writing "exit" to stdin lets a shell that reads its input terminate; the output is drained
      // before waitFor. A command that has already ended refuses the write; its output is still read.
      try {
        os.writeBytes("exit\n");
        os.flush();
      } catch (Exception e) { }
      String temp = is.readLine();
      // Only the last non-null output line is kept; no output or any failure yields an empty
      // string.
      while(temp != null) {
        result = temp;
        temp = is.readLine();
      }
      process.waitFor();
    } catch (Exception e) {
      Log.e(TAG, Log.getStackTraceString(e));
    } finally {
      try {
        if (is != null) { is.close(); }
        if (os != null) { os.close(); }
      } catch (Exception e) { }
    }
    return result;
  }

  /**
   * Splits long strings in a nice way
   *
   * @param input string to split
   * @return splitted string
   */
  public static String moduloPartition(String input) {
    int n = 3;

    // Larger group sizes win: length 12 gives groups of 6, length 20 gives 5, length 8 gives 4,
    // length 7 falls back to 3 ("ABC DEF G").
    if (input.length() % 6 == 0) {
      n = 6;
    } else if (input.length() % 5 == 0) {
      n = 5;
    } else if (input.length() % 4 == 0) {
      n = 4;
    }

    String resultString = "";
    for (int i = 0; i < input.length(); i += n) {
      resultString = resultString + input.substring(i, Math.min(input.length(), i + n)).toUpperCase();
      // The separator is a non-breaking space and is only placed between groups, never after the
      // last one; empty input returns an empty string.
      if (i < input.length() - n) { resultString = resultString + "\u00A0"; }
    }
    return resultString;
  }




  private static KeyClassF keyClassF = new KeyClassF();

  public static KeyClassF getKeyClassF() {
    return keyClassF;
  }

  public void setKeyClassF(KeyClassF keyClassF) {
    this.keyClassF = keyClassF;
  }

  /**
   * Returns a list of the package names of all installed apps on the device
   * @param ctx           context
   * @param mEnterpriseDeviceManager  {@link EnterpriseDeviceManager} instance
   * @param mPackageManager           {@link PackageManager} instance
   * @return String[] containing package names
   */
  static String[] getAllInstalledPackageNames(Context ctx, @Nullable EnterpriseDeviceManager mEnterpriseDeviceManager, PackageManager mPackageManager) {
    String[] names = null;
    // EDM is queried only when SAUtils reports MDM API 2.0 support.
    if(SAUtils.isMDMAPISupported(ctx, mEnterpriseDeviceManager, SAConstants.MDMVersion.VER_2_0)) {
      names = mEnterpriseDeviceManager.getApplicationPolicy().getInstalledApplicationsIDList();
      Log.d(TAG, "Obtained getAllInstalledPackageNames result from edm");
    }
    // A null or empty EDM list falls back to the package manager, so the result is never null.
    if(names == null || names.length == 0) {
      Log.d(TAG, "getAllInstalledPackageNames fallback");
      List<ApplicationInfo> temp = getAllInstalledPackages(mPackageManager);
      names = new String[temp.size()];
      for(int i = 0; i < temp.size(); i++) {
        names[i] = temp.get(i).packageName;
      }
    }
    return names;
  }

  /**
   * Returns a list of all installed apps on the device
   * This methods uses several fallbacks.
   * First method: {@link PackageManager#getInstalledApplications(int)}
   * Second: {@link Runtime#exec(String) pm list packages}
   *
   * @param mPackageManager  {@link PackageManager} instance
   * @return List of {@link ApplicationInfo objects} or empty List on error
   */
  public static List<ApplicationInfo> getAllInstalledPackages(PackageManager mPackageManager) {
    List<ApplicationInfo> packages;
    // Any failure is treated like an empty result, so the shell listing is used instead.
    try {
      packages = mPackageManager.getInstalledApplications(0);
    } catch(Exception e) {
      packages = new ArrayList<>();
    }
    log(TAG, "Size of installedPackages " + packages.size());
    BufferedReader reader = null;
    if(packages.isEmpty()) {
      try {
        Process process = Runtime.getRuntime().exec("pm list packages");
        reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while((line = reader.readLine()) != null) {
          // Lines look like "package:name"; a line without a colon is used whole, since indexOf
          // gives -1.
          String packageName = line.substring(line.indexOf(':') + 1);
          // A name the package manager does not know is skipped.
          try {
            ApplicationInfo inf = mPackageManager.getApplicationInfo(packageName, 0);
            packages.add(inf);
          } catch (PackageManager.NameNotFoundException e) {
            log(TAG, Log.getStackTraceString(e));
          }
        }
        process.waitFor();
      } catch (Exception e) {
        log(TAG, Log.getStackTraceString(e));
      } finally {
        if(reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      log(TAG, "Size of installedPackages using fallback" + packages.size());
    }
    return packages;
  }

  /**
   * Returns the lowercase hex MD5 of the file, null when MD5 is unavailable or the file cannot be
   * opened; a read error is rethrown unchecked.
   */
  static String calculateMD5(File updateFile) {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
    InputStream is;
    try {
      is = new FileInputStream(updateFile);
    } catch (FileNotFoundException e) {
      return null;
    }
    byte[] buffer = new byte[8192];
    int read;
    try {
      while ((read = is.read(buffer)) > 0) {
        digest.update(buffer, 0, read);
      }
      byte[] md5sum = digest.digest();
      // Signum 1 keeps the digest positive; BigInteger drops leading zeros, so the hex is
      // left-padded to 32 digits.
      BigInteger bigInt = new BigInteger(1, md5sum);
      String output = bigInt.toString(16);
      // Fill to 32 chars
      return String.format("%32s", output).replace(' ', '0');
    } catch (IOException e) {
      throw new RuntimeException("Unable to process file for MD5", e);
    } finally {
      try {
        is.close();
      } catch (IOException ignored) {

      }
    }
  }

  public static AppIdentity getAppIdentity(String packageName, PackageManager packageManager) {
    // The signature is null when the package is not found.
    String signature = getSignature(packageName, packageManager);
    return new AppIdentity(packageName, signature);
  }

  /**
   * Returns the type code for this app's own signing certificate.
   */
  public static int getOwnSignatureType(Context context, PackageManager pkgManager){
    return getSignatureType(getSignatureHash(context, pkgManager));
  }

  @Nullable
  private static String getSignature(String packageName, PackageManager packageManager){
    PackageInfo packageInfo;
    try {
      packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      // Only the first signer is used; a missing package or any other error gives null.
      return packageInfo.signatures[0].toCharsString();
    } catch (PackageManager.NameNotFoundException e) {
      //Just leave as null
    } catch (Exception e) {
      log("SIGNATURE", Log.getStackTraceString(e));
    }

    return null;
  }

  private static int getSignatureHash(Context context, PackageManager pkgManager){
    Signature[] signatures;
    try {
      signatures = pkgManager
              .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
              .signatures;
    } catch (PackageManager.NameNotFoundException e) {
      log("SIGNATURE", "Error for signature hash: "+ Log.getStackTraceString(e));
      return 0;
    }

    // Zero signatures and a missing package both give 0; with several signers only the first is
    // hashed.
    switch(signatures.length) {
      case 0: {
        return 0;
      }
      case 1: {
        return signatures[0].hashCode();
      }
      default: {
        log("SIGNATURE", "More than one signature: " + signatures.length);
        return signatures[0].hashCode();
      }
    }
  }

  private static int getSignatureType(int hash){
    // Maps known signature hashes to type codes; any other hash, including 0, gives 8.
    switch (hash){
      case -522843688: {
        log("SIGNATURE", "SignatureType: Unsigned");
        return 0;
      }
      case 1884346309:{
        log("SIGNATURE", "SignatureType: Robin");
        return 2;
      }
      case -1263674583: {
        log("SIGNATURE", "SignatureType: GoogleDefault");
        return 3;
      }
      case 862375681: {
        log("SIGNATURE", "SignatureType: Rockchip(4.4)");
        return 4;
      }
      case -1314815697: {
        log("SIGNATURE", "SignatureType: Rockchip(5.1)");
        return 5;
      }
      case 1451988478: {
        log("SIGNATURE", "SignatureType: LORVOVIO PLAYSTORE");
        return 6;
      }
      case 1803498632: {
        log("SIGNATURE", "SignatureType: Intel(4.4)");
        return 7;
      }
      default: {
        log("SIGNATURE", "SignatureType: Unknown, is: " + hash);
        return 8;
      }
    }
  }

  static boolean isbr0active() {
    return false;
  }


  /**
   * Checks if there was a recent manual firmware upgrade with
   * negative effect to the new policy
   * @return true if there was a recent manual firmware upgrade (< 24h)
   */
  public static boolean manualFirmwareUpgradePending(Context ctx) {
    boolean pending = false;

    SharedPrefUtil prefUtil = new SharedPrefUtil(ctx);
    SharedPreferences mobileDevicePrefs = ctx.getSharedPreferences(MobileDeviceController.PREFS_NAME, Context.MODE_PRIVATE);

    // 0 means no request stored.
    long lastManualSystemUpdateTime = prefUtil.readLong(mobileDevicePrefs, "manualsystemupdate", 0L);
    // Stored at time t: at t+23h this is pending; at t+25h the entry is removed; a stored time
    // later than now also counts as pending.
    if(lastManualSystemUpdateTime > 0 && (System.currentTimeMillis() - lastManualSystemUpdateTime) <
        (TimeUnit.HOURS.toMillis(24))) {
      pending = true;
      Log.d("DeviceAdministrator", "Recent manual SystemUpdate request, do not set new policy yet");
    } else if(lastManualSystemUpdateTime > 0) {
      // cleanup work for a outdated request
      Log.d("DeviceAdministrator", "Outdated manual SystemUpdate request, cleanup and set new policy");
      SharedPreferences.Editor editor = mobileDevicePrefs.edit();
      prefUtil.remove(editor, "manualsystemupdate");
      editor.apply();
    }

    return pending;
  }

  /**
   * Checks if the string starts with any entry of the list (str.startsWith(elem) = true)
   * @param list the list of prefixes to search
   * @param str the string to check
   * @return true if a matching prefix is present, false otherwise
   */
  public static boolean containsStartsWith(List<String> list, String str) {
    if(str == null) {
      return false;
    }
    boolean contains = false;
    // An empty prefix in the list matches every non-null string.
    for(String elem : list) {
      if(str.startsWith(elem)) {
        contains = true;
        break;
      }
    }
    return contains;
  }

  /**
   * Returns true if app's targetSdkVersion is equal to or above the given api level
   * @return true if the app targets at least the given api level
   */
  public static boolean isTargetingApi(Context context, int apiLevel) {
    boolean targetsApiLevel = false;
    try {
      PackageManager packageManager = context.getPackageManager();
      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
      int targetSdk = applicationInfo.targetSdkVersion;
      targetsApiLevel = (targetSdk >= apiLevel);
    } catch (PackageManager.NameNotFoundException ignored) {
    }

    return targetsApiLevel;
  }

  /**
   * Returns true if android version is equal to or above oreo and app's targetSdkVersion is equal to or above oreo
   * @return true if both conditions are met
   */
  public static boolean isAndTargetingApi26(Context context) {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isTargetingApi(context, Build.VERSION_CODES.O));
  }

  /**
   * Query for all activities in API-independent manner
   *
   * @param pm - {@link PackageManager}
   * @param queryIntent - Optional filtering
   * @return {@link List<ResolveInfo>}
   */
  public static List<ResolveInfo> queryIntentActivities(@NonNull PackageManager pm,
                                                        @NonNull Intent queryIntent) {
    // MATCH_ALL exists from API 23; from API 33 the flags are passed through ResolveInfoFlags.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
        return pm.queryIntentActivities(queryIntent,
            PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL));
      } else {
        return pm.queryIntentActivities(queryIntent, PackageManager.MATCH_ALL);
      }
    } else {
      return pm.queryIntentActivities(queryIntent, 0);
    }
  }

}
