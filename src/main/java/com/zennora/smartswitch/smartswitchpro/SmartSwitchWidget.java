/*
 * Builds the home-screen widget's four text lines from the current connection each time the system
 * asks for an update. onUpdate first reads Wi-Fi details: the SSID, the band, the IPv4 address,
 * and whether the network is open or secure, taken from the scan result whose SSID matches the
 * connected one. It then asks ConnectivityManager which network is active and picks Wi-Fi, mobile
 * or offline text. Those strings are kept in fields and written into a RemoteViews for every
 * widget id passed in, and tapping any line opens MainActivity. onEnabled and onDisabled switch
 * the WidgetRefresh component on with the first widget and off with the last.
 */
package com.zennora.smartswitch.smartswitchpro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of App Widget functionality.
 */
public class SmartSwitchWidget extends AppWidgetProvider {

    /**
     * Holds only the id handled in the current pass of the per-widget loop in onUpdate.
     */
    int widgetId;
    int intIp;
    int networkType;
    int dataState;
    int connectedFrequency;

    WifiInfo winfo;
    WifiManager wiman;
    List<ScanResult> scanResults;
    TelephonyManager telMgr;
    ComponentName widgetRefreshComponent;

    PackageManager pm;

    String ssid;
    String linkSpeed;
    String ipAddress;
    String networkDataType = "Unknown";
    /**
     * The four widget* strings are what the loop writes into showSSID, showIP, showAuth and
     * showNetwork, so they must be set before that loop runs.
     */
    String widgetSSID = "";
    String widgetIP = "";
    String widgetAuth = "";
    String widgetNetwork = "";
    String ipCelladdress = "";
    String networkOperatorName = "";
    String networkOperator = "";
    String connected = "";
    String connectedSSID = "";
    String connectedLevel = "";
    String returnedScannedResultMD5 = "";
    String returnedConnectedResultMD5 = "";
    String returnedScannedResult = "";
    String returnedConnectedResult = "";
    String capabilities = "";
    /**
     * Starts as "" and changes only when a scan result's SSID matches the connected SSID; on Wi-Fi
     * the auth line shows whatever it last held.
     */
    String authKey = "";
    String authKeyInfo = "";
    String notificationNetworkID = "";
    String band = "";

    boolean isRoaming;
    boolean wifiConnected = false;
    boolean mobileConnected = false;


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i("Test", "SmartSwitchWidget");

        wiman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The connection snapshot and the results of the most recent scan are read once here, and
        // everything below works from these copies.
        winfo = wiman.getConnectionInfo();
        scanResults = wiman.getScanResults();


        connected = winfo.getSSID();
        connectedLevel = Integer.toString(winfo.getRssi());
        notificationNetworkID = Integer.toString(winfo.getNetworkId());
        linkSpeed = Integer.toString(winfo.getLinkSpeed());

        //Get BandFrequency
        connectedFrequency = winfo.getFrequency();
        // getFrequency reports MHz. -1 means the frequency is unknown, so no band is shown.
        // Anything under 2500 MHz, such as 2412, is labelled 2.4GHz, under 5925 MHz 5GHz, and
        // everything else 6GHz.
        if (connectedFrequency == -1) {
            band = "";
        } else if (connectedFrequency < 2500){
            band = "2.4GHz";
        } else if (connectedFrequency < 5925) {
            band = "5GHz";
        } else {
            band = "6GHz";
        }

        try {
            // Wi-Fi SSIDs usually come back wrapped in double quotes, and this strips every quote
            // character, e.g. "\"Home\"" becomes Home; if this step throws, ssid keeps its earlier
            // value.
            ssid = winfo.getSSID().replaceAll("[\"]", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        intIp = winfo.getIpAddress();
        // The & 0xff after each shift also clears the sign bits that >> copies in, so a top byte
        // of 0xC0 still prints as 192 rather than a negative number.
        ipAddress = String.format(Locale.getDefault(), "%d.%d.%d.%d", (intIp & 0xff)
                , (intIp >> 8 & 0xff) , (intIp >> 16 & 0xff) , (intIp >> 24 & 0xff));

        // Each scan result is compared with the connected SSID by hashing both names; every match
        // overwrites authKey, so the last matching entry in list order decides the auth text.
        for (ScanResult result: scanResults) {
            capabilities = result.capabilities;
            returnedScannedResult = result.SSID.replaceAll("[\"]", "");

            //Parse scan results to MD5 hex for comparison
            try {
                // The digest is printed as unsigned hex with leading zeros dropped; both names go
                // through the same steps, so equal SSIDs always give equal strings.
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(returnedScannedResult.getBytes());
                returnedScannedResultMD5 = new BigInteger(1, md.digest()).toString(16);
            } catch (Exception e) {
            }

            // Gives the same value on every pass, because connected does not change inside the
            // loop.
            returnedConnectedResult = connected.replaceAll("[\"]", "");

            //Parse connected SSID to MD5 hex for comparison
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(returnedConnectedResult.getBytes());
                returnedConnectedResultMD5 = new BigInteger(1, md.digest()).toString(16);
            } catch (Exception e) {
            }

            // The scanned hash is used as a regex here, but hex contains only digits and a-f, so
            // this acts as a plain string equality test.
            if (returnedConnectedResultMD5.matches(returnedScannedResultMD5)) {
                // matches needs the whole string to fit, so only capabilities exactly "[ESS]" or
                // "[ESS][SEC80]" count as Open; anything else, e.g. "[WPA2-PSK-CCMP][ESS]", is
                // Secure.
                if (capabilities.matches("\\[ESS\\]")) {
                    authKey = "Open";
                    authKeyInfo = capabilities;
                    // This continue only moves on to the next scan result, so the loop still runs
                    // to the end of the list.
                    continue;
                } else if (capabilities.matches("\\[ESS\\]\\[SEC80\\]")) {
                    authKey = "Open";
                    authKeyInfo = capabilities;
                    continue;
                } else {
                    authKey = "Secure";
                    authKeyInfo = capabilities;
                }
            }
        }

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no default network, which the check below treats the same as
        // not connected.
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            // Only Wi-Fi and mobile types set the lines; any other connected type, such as
            // Ethernet, matches neither branch and the widget* fields keep their previous values.
            wifiConnected = ( networkInfo.getType() == ConnectivityManager.TYPE_WIFI );
            mobileConnected = ( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE );

            if (wifiConnected) {
                widgetNetwork = "WiFi Network";
                // Gives e.g. "Home 5GHz"; when the band is unknown the text is "Home " with a
                // trailing space.
                widgetSSID = ssid + " " + band;
                widgetIP = ipAddress;
                widgetAuth = authKey;
            } else if (mobileConnected) {
                // The telephony manager is looked up only on the mobile path, since Wi-Fi and
                // offline never need it.
                telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                networkOperatorName = telMgr.getNetworkOperatorName();
                networkOperator = telMgr.getNetworkOperator();
                networkType = telMgr.getNetworkType();
                dataState = telMgr.getDataState();
                isRoaming = telMgr.isNetworkRoaming();

                // If mobile data is disconnected, networkDataType is not set and stays "Unknown".
                // The IP line then receives "Unknown".
                if (dataState != TelephonyManager.DATA_DISCONNECTED) {
                    // Any type not listed, including NETWORK_TYPE_UNKNOWN, becomes "Unknown".
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            networkDataType = "GPRS";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            networkDataType = "EDGE";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            networkDataType = "UMTS";
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            networkDataType = "CDMA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            networkDataType = "EVDO 0";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            networkDataType = "EVDO A";
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            networkDataType = "1xRTT";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            networkDataType = "HSDPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            networkDataType = "HSUPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            networkDataType = "HSPA";
                            break;
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            networkDataType = "iDen";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            networkDataType = "EVDO B";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            networkDataType = "LTE";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            networkDataType = "EHRPD";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            networkDataType = "HSPA+";
                            break;
                        default:
                            networkDataType = "Unknown";
                            break;
                    }
                }
                // On mobile the SSID line carries the operator name and the IP line carries the
                // data technology label rather than an address.
                widgetNetwork = "Mobile Network";
                widgetSSID = networkOperatorName;
                widgetIP = networkDataType;
                widgetAuth = "";
            }
        } else {
            // Covers both a null network and one that exists but is not connected.
            widgetNetwork = "";
            widgetSSID = "Offline";
            widgetIP = "";
            widgetAuth = "";
        }

        // Connection state is worked out once above and then applied the same way to every widget
        // instance.
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < appWidgetIds.length; i++) {
            // Every widget gets the same four strings, because they were settled before the loop.
            widgetId = appWidgetIds[i];

            // Create an Intent to launch Main Activity
            Intent intent = new Intent(context, MainActivity.class);
            // Request code 0 and flags 0 give the same PendingIntent on every pass, so all widgets
            // and all four lines share one launch target.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            // Get the layout for the App Widget and attach an on-click listener
            //  to each text view
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.smart_switch_widget);
            // A fresh RemoteViews is built for each id and holds the complete state, so nothing
            // from an earlier update carries over.
            views.setTextViewText(R.id.showNetwork, widgetNetwork);
            views.setTextViewText(R.id.showSSID, widgetSSID);
            views.setTextViewText(R.id.showIP, widgetIP);
            views.setTextViewText(R.id.showAuth, widgetAuth);
            views.setOnClickPendingIntent(R.id.showNetwork, pendingIntent);
            views.setOnClickPendingIntent(R.id.showSSID, pendingIntent);
            views.setOnClickPendingIntent(R.id.showIP, pendingIntent);
            views.setOnClickPendingIntent(R.id.showAuth, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enable the refresh component when the first widget is created
        pm = context.getPackageManager();
        widgetRefreshComponent = new ComponentName(context.getApplicationContext(), WidgetRefresh.class);
        // The enabled state is kept by PackageManager across restarts, and DONT_KILL_APP stops the
        // change from killing the running process.
        pm.setComponentEnabledSetting(widgetRefreshComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onDisabled(Context context) {
        // Disable the refresh component when the last widget is removed
        pm = context.getPackageManager();
        widgetRefreshComponent = new ComponentName(context.getApplicationContext(), WidgetRefresh.class);
        // This mirrors onEnabled, and the component stays disabled until a widget is added again.
        pm.setComponentEnabledSetting(widgetRefreshComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Walks all network interfaces in enumeration order and returns the text form of the first
     * address that is not loopback, which may be IPv4 or IPv6.
     */
    public String GetDeviceipMobileData(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // The method returns as soon as it finds a match, so later interfaces are
                    // never looked at, and the result depends on the order the system lists them.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("Current IP", ex.toString());
        }
        // Reached when there is no non-loopback address at all, or after an exception has been
        // logged.
        return null;
    }
}
