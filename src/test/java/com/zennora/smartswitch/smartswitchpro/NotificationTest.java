/*
 * Runs the same notification checks against SsidService, SsidReceiver and RssiService, chosen by
 * name in show(). The services are created and told to showNotification, and the result is read
 * back as their foreground notification. The receiver is given an RSSI broadcast, and its
 * notification is read from NotificationManager. Tests change the connection state between calls
 * to show(), so each call reflects the state at that moment.
 */
package com.zennora.smartswitch.smartswitchpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collection;

// The connection-info notification, as each of its three builders makes it
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NotificationTest extends NetworkTestBase {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> notifiers() {
        // Each name serves both as the test label through {0} and as the key show() switches on.
        return Arrays.asList(new Object[][]{{"SsidService"}, {"SsidReceiver"}, {"RssiService"}});
    }

    final String notifier;

    public NotificationTest(String notifier) {
        this.notifier = notifier;
    }

    Notification show() {
        switch (notifier) {
            case "SsidService":
                SsidService ssidService = Robolectric.buildService(SsidService.class).create().get();
                ssidService.showNotification();
                return shadowOf(ssidService).getLastForegroundNotification();
            case "SsidReceiver":
                new SsidReceiver().onReceive(app, new Intent(WifiManager.RSSI_CHANGED_ACTION));
                return postedNotification();
            // Any name other than the first two falls through to RssiService.
            default:
                RssiService rssiService = Robolectric.buildService(RssiService.class).create().get();
                rssiService.showNotification();
                return shadowOf(rssiService).getLastForegroundNotification();
        }
    }

    @Test
    public void wifiShowsSsidIpAndBandFromFrequency() throws Exception {
        connectWifi(-60, 2412);
        Notification notification = show();
        assertEquals("Home", title(notification));
        assertEquals("192.168.1.20", text(notification));
        assertEquals("2.4GHz 300Mbps -60dBm", lines(notification).get(2));
        connectWifi(-60, 5745);
        assertEquals("5GHz 300Mbps -60dBm", lines(show()).get(2));
        // Frequency -1 fits neither band, so the band label is empty and the line begins with a
        // space.
        connectWifi(-60, -1);
        assertEquals(" 300Mbps -60dBm", lines(show()).get(2));
    }

    @Test
    public void openOnlyForExactlyEssOrEssSec80() throws Exception {
        connectWifi(-60, 2412);
        // Each pair holds a capabilities string and its expected label; the string is also the
        // assertion message, naming the failing case.
        String[][] cases = {{"[ESS]", "Open"}, {"[ESS][SEC80]", "Open"}, {"[ESS][WPS]", "Secure"}};
        for (String[] c : cases) {
            // Only the connected SSID's entry counts, wherever it stands in the list
            scan(ap("Home", CONNECTED_BSSID, -60, 2412, c[0]), ap("Cafe", "00:11:22:33:44:99", -40, 2412, "[WPA2][ESS]"));
            assertEquals(c[0], c[1], lines(show()).get(3));
        }
    }

    @Test
    public void mobileDataShowsOperatorAndDataType() {
        connectMobile();
        Notification notification = show();
        assertEquals("Carrier", title(notification));
        // The data type comes from the LTE network type, followed by a fixed suffix.
        assertEquals("LTE Mobile Network", text(notification));
    }

    @Test
    public void offlineShowsWifiNotConnected() {
        goOffline();
        Notification notification = show();
        assertEquals("Wifi Not Connected", title(notification));
        assertEquals("No Wifi or Data Connection", text(notification));
    }
}
