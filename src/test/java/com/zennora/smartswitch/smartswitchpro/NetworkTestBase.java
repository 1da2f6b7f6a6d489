/*
 * Base for the Robolectric tests: it holds the application and its WifiManager, builds Wi-Fi,
 * mobile, offline and call states through shadows, saves networks, fills the scan list, and reads
 * fields from a posted notification. Tests call these helpers before running the code under test,
 * because that code reads the system services when it runs. Each test starts with an empty scan
 * list. Each test ends with MainActivity's static settings cleared, so values one test sets do not
 * carry into the next.
 */
package com.zennora.smartswitch.smartswitchpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Sets the Wi-Fi, mobile and call state that the app reads, through Robolectric's shadows
@RunWith(RobolectricTestRunner.class)
public abstract class NetworkTestBase {

    /**
     * The BSSID connectWifi reports; tests pass it to ap() to mark the scan entry of the access
     * point the device is linked to.
     */
    static final String CONNECTED_BSSID = "00:11:22:33:44:00";

    final Application app = RuntimeEnvironment.getApplication();
    final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    // A phone always gives a scan list
    @Before
    public void emptyScan() {
        scan();
    }

    @After
    public void resetSettings() {
        MainActivity.GHz5SwitchSetting = false;
        MainActivity.GHz2SwitchSetting = false;
        MainActivity.signalLimit = 0;
        MainActivity.smartSwitchSetting = false;
    }

    // Connected to "Home" at CONNECTED_BSSID, 192.168.1.20
    void connectWifi(int rssi, int frequency) throws Exception {
        // Sets every field the notification and widget read; the frequency picks the band label,
        // e.g. 2412 gives 2.4GHz, 5180 or 5745 gives 5GHz, and -1 gives none.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID(CONNECTED_BSSID);
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setFrequency(frequency);
        shadowOf(info).setLinkSpeed(300);
        // getByName on a literal address only parses it, with no DNS lookup.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(wifiManager).setConnectionInfo(info);
        // Wi-Fi becomes the active network type only after the connection info is in place.
        setActive(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Sets the operator name and LTE type that the mobile notification and widget show; any Wi-Fi
     * connection info set earlier is left in place.
     */
    void connectMobile() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("Carrier");
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setDataState(TelephonyManager.DATA_CONNECTED);
        setActive(ConnectivityManager.TYPE_MOBILE);
    }

    void goOffline() {
        // A null active network is the offline state that the notification and widget report.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    void setActive(int type) {
        // Subtype 0 and available true; only the type differs between Wi-Fi and mobile.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    void setCallState(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    /**
     * WifiConfiguration.SSID is stored in double quotes, e.g. Home becomes "Home" with quotes; the
     * id addNetwork returns is what tests compare with getLastEnabledNetwork.
     */
    int save(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        return wifiManager.addNetwork(config);
    }

    /**
     * Builds a ScanResult by setting its public fields directly; level is in dBm and frequency in
     * MHz.
     */
    static ScanResult ap(String ssid, String bssid, int level, int frequency, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        result.frequency = frequency;
        result.capabilities = capabilities;
        return result;
    }

    void scan(ScanResult... results) {
        // Copies into an ArrayList, because Arrays.asList is fixed-size; with no arguments this
        // sets an empty scan.
        shadowOf(wifiManager).setScanResults(new ArrayList<>(Arrays.asList(results)));
    }

    // The ongoing notification that the receivers post
    Notification postedNotification() {
        // Id 1 is also the services' foreground id, so this reads whichever notification was
        // posted last under that id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    static String title(Notification notification) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static List<String> lines(Notification notification) {
        List<String> lines = new ArrayList<>();
        // A notification without inbox lines gives a null array here, and the loop then throws
        // NullPointerException.
        for (CharSequence line : notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
            lines.add(line.toString());
        }
        return lines;
    }
}
