/*
 * Applies one set of switching scenarios to RssiService.checkConnection, RssiReceiver and
 * TimedReceiver, chosen by name in switchedTo(). Before each test, two networks are saved, the
 * device is linked to Home at -70 dBm on 2.4 GHz, and the margin is set to 5 dB. Each test then
 * lays out a scan list and, optionally, a band setting or call state. switchedTo runs the check
 * and reports the network id it enabled through WifiManager, or null when none was enabled.
 */
package com.zennora.smartswitch.smartswitchpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collection;

// The switching rules, as each of the three switch checks applies them
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SwitchingTest extends NetworkTestBase {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> checks() {
        return Arrays.asList(new Object[][]{{"RssiService"}, {"RssiReceiver"}, {"TimedReceiver"}});
    }

    final String check;
    /**
     * Ids from addNetwork, compared with the id the check enables.
     */
    int home;
    int office;

    public SwitchingTest(String check) {
        this.check = check;
    }

    @Before
    public void connectToHome() throws Exception {
        home = save("Home");
        office = save("Office");
        connectWifi(-70, 2412);
        // With a 5 dB margin from -70, an entry must be stronger than -65 dBm; exactly -65 does
        // not qualify.
        MainActivity.signalLimit = 5;
    }

    // The network id that the check enabled, or null
    Integer switchedTo() {
        switch (check) {
            case "RssiService":
                Robolectric.buildService(RssiService.class).create().get().checkConnection();
                break;
            case "RssiReceiver":
                new RssiReceiver().onReceive(app, new Intent(WifiManager.RSSI_CHANGED_ACTION));
                break;
            default:
                // An empty intent matches the alarm's intent, which names TimedReceiver and
                // carries no action.
                new TimedReceiver().onReceive(app, new Intent());
        }
        Pair<Integer, Boolean> enabled = shadowOf(wifiManager).getLastEnabledNetwork();
        if (enabled == null) {
            return null;
        }
        // The boolean passed to enableNetwork must be true for every switch.
        assertEquals(true, enabled.second);
        return enabled.first;
    }

    @Test
    public void movesToFirstSavedAccessPointStrongerByMoreThanLimit() {
        // Office at -60 beats -70 by 10 dB and comes first; Home at -40 is stronger but listed
        // later, so the earliest qualifying saved entry wins.
        scan(ap("Office", "00:11:22:33:44:01", -60, 5180, "[ESS]"),
                ap("Home", "00:11:22:33:44:02", -40, 5180, "[ESS]"));
        assertEquals(Integer.valueOf(office), switchedTo());
    }

    @Test
    public void staysForUnsavedConnectedWeakerOrWithinLimit() {
        // Cafe is not saved, Home's entry is the linked access point itself, Office at -80 is
        // weaker, and Office at -65 is exactly 5 dB stronger, which is not more than the margin.
        scan(ap("Cafe", "00:11:22:33:44:03", -30, 2412, "[ESS]"),
                ap("Home", CONNECTED_BSSID, -30, 2412, "[ESS]"),
                ap("Office", "00:11:22:33:44:04", -80, 2412, "[ESS]"),
                ap("Office", "00:11:22:33:44:05", -65, 2412, "[ESS]"));
        assertNull(switchedTo());
    }

    @Test
    public void fiveGhzModePassesOverOtherBandsEvenDuringCall() {
        MainActivity.GHz5SwitchSetting = true;
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // In 5 GHz mode, the stronger Home entries at -1 MHz and 2437 MHz are passed over, and the
        // switch happens even though a call is off hook.
        scan(ap("Home", "00:11:22:33:44:06", -30, -1, "[ESS]"),
                ap("Home", "00:11:22:33:44:07", -35, 2437, "[ESS]"),
                ap("Office", "00:11:22:33:44:08", -50, 5500, "[ESS]"));
        assertEquals(Integer.valueOf(office), switchedTo());
    }

    @Test
    public void twoGhzModePassesOverOtherBands() {
        MainActivity.GHz2SwitchSetting = true;
        // Mirror of the 5 GHz case: the entries at -1 MHz and 5500 MHz are passed over for Office
        // on 2437 MHz.
        scan(ap("Home", "00:11:22:33:44:06", -30, -1, "[ESS]"),
                ap("Home", "00:11:22:33:44:07", -35, 5500, "[ESS]"),
                ap("Office", "00:11:22:33:44:08", -50, 2437, "[ESS]"));
        assertEquals(Integer.valueOf(office), switchedTo());
    }

    @Test
    public void anyBandModeWaitsWhileCallIsActive() {
        // In any-band mode the same scan is held off while a call is off hook and switches once
        // the call is idle.
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        scan(ap("Office", "00:11:22:33:44:01", -40, 5180, "[ESS]"));
        assertNull(switchedTo());
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(Integer.valueOf(office), switchedTo());
    }
}
