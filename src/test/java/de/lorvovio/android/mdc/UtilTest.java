/*
 * Exercises the static helpers of Util and SharedPrefUtil.enc2 under Robolectric. These cover
 * settings writes gated by permission or device ownership, permission checks answered by overlays
 * and app ops, MAC and interface listing, string partitioning, file MD5, signature typing, package
 * queries, a shell call and hashing. Several tests first shape Robolectric's fakes: a replacement
 * DevicePolicyManager shadow that really writes global settings, bytes built to reach a chosen
 * Signature hash code, or a package and resolve entry installed into the fake package manager. A
 * refused settings write shows only as a log line under the Util tag, which refusedWrites counts.
 */
package de.lorvovio.android.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import de.lorvovio.android.mdc.Enums.SettingsType;
import de.lorvovio.samsung.DeviceAdministrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();
    private final PackageManager pm = app.getPackageManager();

    /** Robolectric's setGlobalSetting does nothing; the device policy service writes the setting. */
    @Implements(DevicePolicyManager.class)
    public static class SettingsWritingDevicePolicyManager extends ShadowDevicePolicyManager {
        /**
         * Holds the name passed to the last setGlobalSetting call, so a test can tell that a
         * GLOBAL write went through the policy manager rather than straight to Settings.
         */
        static String lastGlobalSetting;

        @Implementation
        protected void setGlobalSetting(ComponentName admin, String setting, String value) {
            lastGlobalSetting = setting;
            Settings.Global.putString(RuntimeEnvironment.getApplication().getContentResolver(), setting, value);
        }
    }

    /**
     * Counts log entries under the Util tag whose message is exactly the refusal text; the log
     * grows during a test, so the checks below expect running totals of 1, 2 and 2.
     */
    private int refusedWrites() {
        int refused = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Util")) {
            refused += item.msg.equals("No permission to write settings") ? 1 : 0;
        }
        return refused;
    }

    @Test
    @Config(shadows = SettingsWritingDevicePolicyManager.class)
    public void settingsAreWrittenWithPermissionOrAsDeviceOwnerAndUnchangedOnesSkipped() {
        // -1 is what getSettingsInt returns for a name that has never been written.
        assertEquals(-1, Util.getSettingsInt(cr, "mdc_level", SettingsType.SYSTEM));
        Util.putSettingsInt(app, "mdc_level", 5, SettingsType.SYSTEM);
        // Without WRITE_SETTINGS the write is refused, logged once, and the value stays unset.
        assertEquals(-1, Util.getSettingsInt(cr, "mdc_level", SettingsType.SYSTEM));
        assertEquals(1, refusedWrites());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        Util.putSettingsInt(app, "mdc_level", 5, SettingsType.SYSTEM);
        // A SECURE write is refused even with WRITE_SETTINGS, so the SECURE read stays -1 and the
        // refusal total rises to 2.
        Util.putSettingsInt(app, "mdc_level", 5, SettingsType.SECURE);
        assertEquals(5, Util.getSettingsInt(cr, "mdc_level", SettingsType.SYSTEM));
        assertEquals(-1, Util.getSettingsInt(cr, "mdc_level", SettingsType.SECURE));
        assertEquals(2, refusedWrites());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_SETTINGS);
        // The same value 5 again with the permission denied does not raise the count, so an
        // unchanged value is skipped before the permission is checked.
        Util.putSettingsInt(app, "mdc_level", 5, SettingsType.SYSTEM);
        assertEquals(2, refusedWrites());

        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setDeviceOwner(new ComponentName(app, DeviceAdministrator.class));
        // WRITE_SETTINGS doesn't cover GLOBAL settings, so the owner's policy writes it
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // A null type is read and written as a GLOBAL setting; as device owner the write goes
        // through setGlobalSetting, which the shadow above turns into a real Global write.
        Util.putSettingsInt(app, "mdc_level", 7, null);
        assertEquals(7, Util.getSettingsInt(cr, "mdc_level", null));
        assertEquals("mdc_level", SettingsWritingDevicePolicyManager.lastGlobalSetting);

        // Float writes take only a ContentResolver and land in System settings.
        Util.putSettingsFloat(cr, "mdc_scale", 1.5f, SettingsType.SYSTEM);
        assertEquals(1.5f, Settings.System.getFloat(cr, "mdc_scale", 0f), 0f);
    }

    @Test
    public void permissionChecksUseOverlayAndUsageAccessAndTargetSdk() {
        // Overlay permission is answered from Settings.canDrawOverlays, not from granted
        // permissions, so flipping the shadow setting alone changes the result.
        assertFalse(Util.havePermission(app, Manifest.permission.SYSTEM_ALERT_WINDOW));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(Util.havePermission(app, Manifest.permission.SYSTEM_ALERT_WINDOW));

        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access follows the app-op mode for this uid and package: IGNORED gives false and
        // ALLOWED gives true.
        for (int mode : new int[] {AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ALLOWED}) {
            shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
            assertEquals(mode == AppOpsManager.MODE_ALLOWED,
                    Util.havePermission(app, Manifest.permission.PACKAGE_USAGE_STATS));
        }

        // Both results depend on the target SDK that Robolectric reads for the app: it counts as
        // targeting N_MR1, while isAndTargetingApi26 returns false.
        assertTrue(Util.isTargetingApi(app, Build.VERSION_CODES.N_MR1));
        assertFalse(Util.isAndTargetingApi26(app));
    }

    @Test
    public void macAddressesAreDashedUpperCaseHexOfAnInterface() throws Exception {
        // The private helper is called by reflection. Each byte becomes two lowercase hex digits
        // with no separator, so 0x01 gives 01 and the negative byte 0xF0 gives f0, not a
        // sign-extended value.
        assertEquals("0af0017f80ff", ReflectionHelpers.callStaticMethod(Util.class, "getMacFromByteArray",
                ClassParameter.from(byte[].class, new byte[] {0x0A, (byte) 0xF0, 0x01, 0x7F, (byte) 0x80, (byte) 0xFF})));

        // The interfaces depend on the machine: the pick must be one of theirs, or none.
        List<String> names = new ArrayList<>();
        // Seeded with one empty entry, which stands for no usable MAC, so the check also passes on
        // a machine without a six-byte address.
        List<String> macs = new ArrayList<>(Collections.singletonList(""));
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            names.add(nif.getName());
            byte[] b = nif.getHardwareAddress();
            // Only addresses of at least six bytes count; %02X formats a negative byte as its
            // unsigned value, so each part is exactly two uppercase digits.
            if (b != null && b.length >= 6) {
                macs.add(String.format("%02X-%02X-%02X-%02X-%02X-%02X", b[0], b[1], b[2], b[3], b[4], b[5]));
            }
        }
        assertTrue(macs.contains(Util.getFirstUsableMac()));
        // The names must come back in the same order in which the JDK enumerates the interfaces.
        assertEquals(names, Arrays.asList(Util.getAllNetworkInterfaceNames()));
    }

    @Test
    public void stringHelpersPartitionAndMatchPrefixes() {
        // Letters are upper-cased and cut into groups joined by a no-break space: 12 characters
        // give two groups of 6, 8 give two of 4, and 7 give 3, 3 and a last group of 1; empty
        // input stays empty.
        assertEquals("A1B2C3\u00A0D4E5F6", Util.moduloPartition("a1b2c3d4e5f6"));
        assertEquals("ABCD\u00A0EFGH", Util.moduloPartition("abcdefgh"));
        assertEquals("ABC\u00A0DEF\u00A0G", Util.moduloPartition("abcdefg"));
        assertEquals("", Util.moduloPartition(""));

        List<String> prefixes = Arrays.asList("de.lorvovio.", "com.sec.");
        // True when any prefix starts the name; a null name gives false instead of throwing.
        assertTrue(Util.containsStartsWith(prefixes, "de.lorvovio.home"));
        assertFalse(Util.containsStartsWith(prefixes, "com.android.settings"));
        assertFalse(Util.containsStartsWith(prefixes, null));
    }

    @Test
    public void md5OfFileIsZeroPaddedHex() throws Exception {
        File file = new File(app.getCacheDir(), "update.bin");
        Files.write(file.toPath(), "jk8ssl".getBytes("UTF-8"));

        // The digest is written as 32 hex digits with its leading zeros kept; a missing file
        // yields null rather than an exception.
        assertEquals("0000000018e6137ac2caab16074784a6", Util.calculateMD5(file));
        assertNull(Util.calculateMD5(new File(app.getCacheDir(), "missing.bin")));
    }

    /** Bytes whose Signature hash code (Arrays.hashCode) is the given one. */
    private static byte[] hashingTo(int hash) {
        // Arrays.hashCode of n bytes is 31^n plus each byte times 31 raised to the number of bytes
        // after it, all in wrapping int arithmetic; this loop computes 31^7, which wraps to
        // 1742810335.
        int start = 1;
        for (int i = 0; i < 7; i++) {
            start *= 31;
        }
        // Masking turns the wrapped difference into an unsigned value below 2^32, and because 31^7
        // exceeds 2^32, seven base-31 digits always suffice.
        long rest = (hash - start) & 0xffffffffL;
        byte[] bytes = new byte[7];
        // Fills the digits from the last byte backwards; each byte is one base-31 digit from 0 to
        // 30, so the bytes fold back to exactly the requested hash.
        for (int i = 6; i >= 0; i--, rest /= 31) {
            bytes[i] = (byte) (rest % 31);
        }
        return bytes;
    }

    @Test
    public void signatureTypeFollowsTheFirstSigner() {
        PackageInfo own = shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName());
        // Only the first signer decides: the same signature "0102" gives type 6 when it follows
        // the hashed bytes, and 8 when it stands alone.
        own.signatures = new Signature[] {new Signature(hashingTo(1451988478)), new Signature("0102")};
        assertEquals(6, Util.getOwnSignatureType(app, pm));

        own.signatures = new Signature[] {new Signature("0102")};
        assertEquals(8, Util.getOwnSignatureType(app, pm));
    }

    @Test
    public void packagesAndActivitiesComeFromThePackageManager() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.app";
        shadowOf(pm).installPackage(other);
        // A null second argument still lists both the extra installed package and the app itself.
        List<String> names = Arrays.asList(Util.getAllInstalledPackageNames(app, null, pm));
        assertTrue(names.contains("com.example.app") && names.contains(app.getPackageName()));

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // The entry is registered for exactly the ACTION_VIEW intent with this URL, which is what
        // getListOfBrowser resolves; the result holds package names only.
        shadowOf(pm).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")), browser);
        assertEquals(Collections.singletonList("com.example.browser"), Util.getListOfBrowser(app));
    }

    @Test
    public void shellLineIsTheLastOutputLineAfterExitWasSent() throws Exception {
        File script = new File(app.getCacheDir(), "lines.sh");
        // The script prints a line, then blocks on stdin and echoes what it read, so "got exit"
        // shows that exit was written and that only the last line is returned.
        Files.write(script.toPath(), "#!/bin/sh\necho first\nread line\necho \"got $line\"\n".getBytes("UTF-8"));
        assertTrue(script.setExecutable(true));

        assertEquals("got exit", Util.getSingleResultline(script.getPath()));
        // A command that cannot be started gives an empty string rather than throwing.
        assertEquals("", Util.getSingleResultline("/no/such/command"));
        // a command that ends before "exit" is written still gives its line
        for (int i = 0; i < 100; i++) {
            // Repeated to catch the race in which uname ends before exit is written; the expected
            // value assumes a Linux host.
            assertEquals("Linux", Util.getSingleResultline("uname -s"));
        }
    }

    @Test
    public void enc2GivesTheSame22CharactersForTheSameText() throws Exception {
        SharedPrefUtil prefs = new SharedPrefUtil(app);
        // enc2 is deterministic: the same input must give the same 22 characters from the Base64
        // alphabet, and a different input a different result.
        String hash = prefs.enc2("4711");

        assertTrue(hash, hash.matches("[A-Za-z0-9+/]{22}"));
        assertEquals(hash, prefs.enc2("4711"));
        assertNotEquals(hash, prefs.enc2("4712"));
    }
}
