/*
 * Tests the home-screen widget and the WidgetRefresh receiver: placing a widget through
 * Robolectric's app widget shadow, reading its four text views, clicking through to MainActivity,
 * and refreshing it after connection changes. The nested shadow passes the provider-wide
 * updateAppWidget overload to the per-id one, so updates sent by component name reach the widget a
 * test placed. shown() reads the network type, name, address and security label, in that order.
 * The last test accepts a null or non-loopback IP from both lookup helpers.
 */
package com.zennora.smartswitch.smartswitchpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Installs the nested subclass in place of the default AppWidgetManager shadow for every test in
 * this class.
 */
@Config(shadows = WidgetTest.ProviderUpdatingAppWidgetManager.class)
public class WidgetTest extends NetworkTestBase {

    // Robolectric does not shadow updateAppWidget(ComponentName, RemoteViews): hand it on to
    // every widget placed for that provider
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdatingAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Looks up the ids placed for the provider so that each one receives the same views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * The component whose enabled state shows whether the widget turned WidgetRefresh on or off.
     */
    final ComponentName refresh = new ComponentName(app, WidgetRefresh.class);

    List<String> shown(int widgetId) {
        // Inflates the view from the widget's latest RemoteViews, so it reflects the most recent
        // update.
        View view = widgets.getViewFor(widgetId);
        return Arrays.asList(text(view, R.id.showNetwork), text(view, R.id.showSSID), text(view, R.id.showIP),
                text(view, R.id.showAuth));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void placedWidgetShowsWifiOpensMainActivityAndRunsRefreshWhileItExists() throws Exception {
        connectWifi(-50, 5180);
        scan(ap("Home", CONNECTED_BSSID, -50, 5180, "[ESS]"));
        // createWidget runs the provider's update path, so the views are filled without a separate
        // onUpdate call.
        int widgetId = widgets.createWidget(SmartSwitchWidget.class, R.layout.smart_switch_widget);

        assertEquals(Arrays.asList("WiFi Network", "Home 5GHz", "192.168.1.20", "Open"), shown(widgetId));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(refresh));
        // The click fires the view's pending intent, and Robolectric records the activity it would
        // start.
        widgets.getViewFor(widgetId).findViewById(R.id.showSSID).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // Called directly, as happens when the last widget is removed.
        new SmartSwitchWidget().onDisabled(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(refresh));
    }

    @Test
    public void widgetShowsMobileOperatorOrOffline() {
        connectMobile();
        int widgetId = widgets.createWidget(SmartSwitchWidget.class, R.layout.smart_switch_widget);
        // On mobile data the address field shows the network type and the security field is empty.
        assertEquals(Arrays.asList("Mobile Network", "Carrier", "LTE", ""), shown(widgetId));

        goOffline();
        // Redraws by calling onUpdate by hand, since the widget was drawn only once, at creation.
        new SmartSwitchWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{widgetId});
        assertEquals(Arrays.asList("", "Offline", "", ""), shown(widgetId));
    }

    @Test
    public void refreshUpdatesPlacedWidgetOnWifiBroadcast() throws Exception {
        goOffline();
        int widgetId = widgets.createWidget(SmartSwitchWidget.class, R.layout.smart_switch_widget);
        // Creating SsidService registers WidgetRefresh, so the RSSI broadcast below reaches it.
        Robolectric.buildService(SsidService.class).create();

        connectWifi(-50, 2412);
        scan(ap("Home", CONNECTED_BSSID, -50, 2412, "[WPA2][ESS]"));
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("WiFi Network", "Home 2.4GHz", "192.168.1.20", "Secure"), shown(widgetId));

        connectMobile();
        // The later states call WidgetRefresh directly instead of going through a broadcast.
        new WidgetRefresh().onReceive(app, new Intent(WifiManager.RSSI_CHANGED_ACTION));
        assertEquals(Arrays.asList("Mobile Network", "Carrier", "LTE", ""), shown(widgetId));
        goOffline();
        new WidgetRefresh().onReceive(app, new Intent(WifiManager.RSSI_CHANGED_ACTION));
        assertEquals(Arrays.asList("", "Offline", "", ""), shown(widgetId));
    }

    @Test
    public void deviceIpLookupGivesNullOrNonLoopbackAddress() throws Exception {
        for (String ip : new String[]{new SmartSwitchWidget().GetDeviceipMobileData(),
                new SsidReceiver().GetDeviceipMobileData()}) {
            if (ip != null) {
                // A null result passes; any returned string must parse to an address that is not
                // loopback.
                assertFalse(ip, InetAddress.getByName(ip).isLoopbackAddress());
            }
        }
    }
}
