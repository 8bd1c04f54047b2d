/*
 * Checks the text ShowMac writes into textView5. The text holds a header, one line per network
 * interface with a hardware address, the config MAC from the MobileDeviceController broadcast
 * answer, and the DHCP data added after OMConfigServ handles GET_WIFI_DATA. The controller service
 * is created first so a running controller answers the MAC request. The DHCP values are set on the
 * shadow WifiManager before the screen opens.
 */
package de.lorvovio.android.mdc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import de.lorvovio.android.mdc.MobileDeviceController;
import de.lorvovio.android.mdc.OMConfigServ;
import de.lorvovio.android.mdc.R;

import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowMacTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsDeviceMacsConfigMacAndWifiData() throws Exception {
        Robolectric.buildService(MobileDeviceController.class).create();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x1401A8C0;
        dhcp.netmask = 0x00FFFFFF;
        dhcp.gateway = 0x0101A8C0;
        dhcp.dns1 = 0x0202A8C0;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        ShowMac mac = Robolectric.buildActivity(ShowMac.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView view = mac.findViewById(R.id.textView5);
        String text = view.getText().toString();
        assertTrue(text.startsWith(app.getString(R.string.mac_device) + "\n"));
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] b = intf.getHardwareAddress();
            // Only interfaces with a hardware address and no rmnet or dummy in their name are
            // checked to appear. Other interfaces are not asserted either way.
            if (b != null && !intf.getName().contains("rmnet") && !intf.getName().contains("dummy")) {
                // Each line is the interface name in upper case, a colon, and six bytes as
                // two-digit hex joined by dashes.
                String expected = String.format("%s: %02X-%02X-%02X-%02X-%02X-%02X\n",
                        intf.getName().toUpperCase(), b[0], b[1], b[2], b[3], b[4], b[5]);
                assertTrue(expected, text.contains(expected));
            }
        }
        // the config MAC is what the running MobileDeviceController answered
        Intent answer = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "net.InnoDigital.WEBTUBE_MACADDR".equals(i.getAction())).findFirst().get();
        // The config MAC line comes last in the first text, taken from the MACADDR extra of the
        // WEBTUBE_MACADDR answer.
        assertTrue(text.endsWith("\n" + app.getString(R.string.config) + " " + answer.getStringExtra("MACADDR") + "\n"));

        // ShowMac asks for wifi data by starting a service with GET_WIFI_DATA. The test runs
        // OMConfigServ's handling itself and then idles so its answer reaches the screen.
        Intent wifi = shadowOf(app).getNextStartedService();
        assertEquals("de.lorvovio.GET_WIFI_DATA", wifi.getAction());
        Robolectric.buildIntentService(OMConfigServ.class, wifi).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The DHCP lines are added after the existing text, following one extra newline, in the
        // order IP, Netmask, Gateway, DNS.
        assertEquals(text + "\nIP 192.168.1.20\nNetmask 255.255.255.0\nGateway 192.168.1.1\nDNS 192.168.2.2\n",
                view.getText().toString());
    }
}
