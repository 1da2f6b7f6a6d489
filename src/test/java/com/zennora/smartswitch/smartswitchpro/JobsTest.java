/*
 * Runs the services and receivers the way the app joins them: a service is started through
 * Robolectric and then sent the system broadcasts that its registered receivers handle, or
 * MainActivity's smart switch is turned on and the alarm it scheduled is fired. Each test first
 * sets Wi-Fi and scan state through NetworkTestBase, because the code reads that state when it
 * runs. idleMainLooper follows each broadcast or alarm so the queued receiver calls run before the
 * assertions.
 */
package com.zennora.smartswitch.smartswitchpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

// The notification and switching jobs, joined as the app joins them
public class JobsTest extends NetworkTestBase {

    @Test
    public void ssidServiceShowsWifiInfoAndItsReceiverRepostsOnBroadcast() throws Exception {
        connectWifi(-50, 5180);
        scan(ap("Home", CONNECTED_BSSID, -50, 5180, "[WPA2-PSK-CCMP][ESS]"));
        // Starting the service posts its foreground notification; id 1 is the id
        // postedNotification() later reads for receiver reposts.
        SsidService service = Robolectric.buildService(SsidService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Home", title(notification));
        assertEquals("192.168.1.20", text(notification));
        assertEquals("-50dBm", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT)));
        assertEquals(Arrays.asList("Home (" + CONNECTED_BSSID + ")", "192.168.1.20", "5GHz 300Mbps -50dBm", "Secure"),
                lines(notification));

        // On mobile data the title becomes the operator name, so a repost shows as "Carrier".
        connectMobile();
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("Carrier", title(postedNotification()));
    }

    @Test
    public void rssiServiceSwitchesOnStartAndItsReceiverOnBroadcast() throws Exception {
        int home = save("Home");
        int office = save("Office");
        connectWifi(-70, 2412);
        scan(ap("Home", "00:11:22:33:44:01", -50, 2412, "[ESS]"));
        RssiService service = Robolectric.buildService(RssiService.class, new Intent()).create().startCommand(0, 1).get();
        // Home at -50 is 20 dB stronger than the -70 link and signalLimit is 0 after reset, so the
        // start command alone switches.
        assertEquals(Integer.valueOf(home), shadowOf(wifiManager).getLastEnabledNetwork().first);
        assertEquals("Home", title(shadowOf(service).getLastForegroundNotification()));

        // The scan now lists only Office, so a switch to its id must come from the RSSI broadcast.
        scan(ap("Office", "00:11:22:33:44:02", -50, 2412, "[ESS]"));
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(office), shadowOf(wifiManager).getLastEnabledNetwork().first);
    }

    @Test
    public void timedCheckSwitchesWhenTheAlarmFires() throws Exception {
        int office = save("Office");
        connectWifi(-70, 2412);
        // Office on 5180 MHz is 20 dB above the -70 dBm link, more than the 0 dB limit, so the
        // timed check should switch to it.
        scan(ap("Office", "00:11:22:33:44:02", -50, 5180, "[ESS]"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Switch) activity.findViewById(R.id.smartSwitch)).setChecked(true);

        // Turning the switch on scheduled the TimedReceiver alarm; firing it queues the broadcast,
        // which the looper idle then delivers.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals(Integer.valueOf(office), shadowOf(wifiManager).getLastEnabledNetwork().first);
    }
}
