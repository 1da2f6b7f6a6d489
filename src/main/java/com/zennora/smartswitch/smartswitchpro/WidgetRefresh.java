/*
 * Builds a four-line status summary for a home-screen widget whenever a broadcast arrives, then
 * pushes it to every instance of the SmartSwitchWidget provider. It first reads the Wi-Fi details
 * (SSID, frequency band and IPv4 address), then scans nearby access points to find the security of
 * the connected one. Next it asks ConnectivityManager which transport is active. Wi-Fi shows the
 * network name, band, IP and Open/Secure; mobile shows the operator name and radio technology; no
 * connection shows "Offline". Results pass between steps through instance fields rather than
 * locals, so each step relies on the earlier ones having run in the same call.
 */
package com.zennora.smartswitch.smartswitchpro;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

/**
 * Most fields are scratch state written and read within onReceive; some, such as authKey, ssid and
 * networkDataType, are assigned only on some paths, so on the other paths they keep whatever this
 * instance held before.
 */
public class WidgetRefresh
        extends BroadcastReceiver
{
    String networkOperatorName = "";
    String networkOperator = "";
    String networkDataType = "Unknown";
    String ipAddress;
    String connected = "";
    String connectedLevel = "";
    String returnedScannedResultMD5 = "";
    String returnedConnectedResultMD5 = "";
    String ssid;
    String returnedScannedResult = "";
    String returnedConnectedResult = "";
    String capabilities = "";
    String authKey = "";
    String authKeyInfo = "";
    String linkSpeed;
    String notificationNetworkID = "";

    int dataState;
    int connectedFrequency;
    int networkType;
    int intIp;

    String band = "";
    String widgetSSID = "";
    String widgetIP = "";
    String widgetAuth = "";
    String widgetNetwork = "";

    boolean isRoaming;
    boolean wifiConnected = false;
    boolean mobileConnected = false;

    WifiManager wiman;
    WifiInfo winfo;
    List<ScanResult> scanResults;

    TelephonyManager telMgr;

    /**
     * Runs the whole refresh synchronously and in order: Wi-Fi snapshot, band and address
     * derivation, scan matching for security, transport selection, then the RemoteViews update.
     */
    @Override
    public void onReceive (Context context, Intent intent)
    {
        wiman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        winfo = wiman.getConnectionInfo();
        scanResults = wiman.getScanResults();
        connected = winfo.getSSID();
        connectedLevel = Integer.toString(winfo.getRssi());
        notificationNetworkID = Integer.toString(winfo.getNetworkId());
        linkSpeed = Integer.toString(winfo.getLinkSpeed());

        // Frequencies are in MHz: 2437 is below 2500 and gives 2.4GHz, 5180 falls in 2500–5924 and
        // gives 5GHz, and 5955 or higher gives 6GHz.
        connectedFrequency = winfo.getFrequency();
        // -1 means the frequency is unknown
        if (connectedFrequency == -1)
        {
            band = "";
        }
        else if (connectedFrequency < 2500)
        {
            band = "2.4GHz";
        }
        else if (connectedFrequency < 5925)
        {
            band = "5GHz";
        }
        else
        {
            band = "6GHz";
        }

        try
        {
            // Strips the double quotes wrapped around a readable SSID, so "HomeNet" in quotes
            // becomes HomeNet; if this throws, ssid keeps its previous value.
            ssid = winfo.getSSID().replaceAll("[\"]", "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        intIp = winfo.getIpAddress();

        // The address int holds the first octet in its lowest byte, so each shift picks the next
        // octet: 0x0101A8C0 yields 192.168.1.1.
        ipAddress = String.format(Locale.getDefault(),
                "%d.%d.%d.%d",
                (intIp & 0xff),
                (intIp >> 8 & 0xff),
                (intIp >> 16 & 0xff),
                (intIp >> 24 & 0xff));

        // Every scan result is compared with the connected SSID; when several match, the last one
        // decides authKey, and when none match authKey keeps its earlier value.
        for (ScanResult result : scanResults)
        {
            capabilities = result.capabilities;

            returnedScannedResult = result.SSID.replaceAll("[\"]", "");

            try
            {
                // BigInteger with signum 1 reads the digest as a positive number, and toString(16)
                // writes it in lowercase hex without leading zeros; any exception is swallowed and
                // the previous hash stays.
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(returnedScannedResult.getBytes());
                returnedScannedResultMD5 = new BigInteger(1, md.digest()).toString(16);
            }
            catch (Exception e)
            {
            }

            returnedConnectedResult = connected.replaceAll("[\"]", "");

            try
            {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(returnedConnectedResult.getBytes());
                returnedConnectedResultMD5 = new BigInteger(1, md.digest()).toString(16);
            }
            catch (Exception e)
            {
            }

            // A hex hash has no regex metacharacters, so matches acts here as an exact equality
            // test: the branch runs only when the quote-stripped scanned and connected SSIDs hash
            // alike.
            if (returnedConnectedResultMD5.matches(returnedScannedResultMD5))
            {
                // matches needs the whole capabilities string to equal "[ESS]", or "[ESS][SEC80]"
                // below; any other flags, such as "[WPA2-PSK-CCMP][ESS]", lead to Secure.
                if (capabilities.matches("\\[ESS\\]"))
                {
                    authKey = "Open";
                    authKeyInfo = capabilities;
                }
                else
                {
                    if (capabilities.matches("\\[ESS\\]\\[SEC80\\]"))
                    {
                        authKey = "Open";
                        authKeyInfo = capabilities;
                    }
                    else
                    {
                        authKey = "Secure";
                        authKeyInfo = capabilities;
                    }
                }
            }

        }

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // A null NetworkInfo means no active network, and it falls to the Offline branch, as does
        // an active network that is not connected.
        if (networkInfo != null && networkInfo.isConnected())
        {
            wifiConnected = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            mobileConnected = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            // Transports other than Wi-Fi or mobile take neither branch, so the widget text fields
            // are not assigned in that case.
            if (wifiConnected)
            {
                widgetNetwork = "WiFi Network";
                // Joins the name and band with a space, e.g. "HomeNet 5GHz"; with an unknown
                // frequency the band is empty and the text ends in a space.
                widgetSSID = ssid + " " + band;
                widgetIP = ipAddress;
                widgetAuth = authKey;
            }
            else if (mobileConnected)
            {
                telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                networkOperatorName = telMgr.getNetworkOperatorName();
                networkOperator = telMgr.getNetworkOperator();
                networkType = telMgr.getNetworkType();
                dataState = telMgr.getDataState();
                isRoaming = telMgr.isNetworkRoaming();

                // When data is disconnected, networkDataType is not set, so the widget shows the
                // previous value or "Unknown".
                if (dataState != TelephonyManager.DATA_DISCONNECTED)
                {
                    // Any type not listed falls to "Unknown".
                    switch (networkType)
                    {
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            networkDataType = "Unknown";
                            break;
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
                // On mobile the SSID row shows the operator name and the IP row shows the radio
                // technology label instead of an address; the security row is cleared.
                widgetNetwork = "Mobile Network";
                widgetSSID = networkOperatorName;
                widgetIP = networkDataType;
                widgetAuth = "";
            }
        }
        else
        {
            widgetNetwork = "";
            widgetSSID = "Offline";
            widgetIP = "";
            widgetAuth = "";
        }

        // Builds a fresh RemoteViews filling all four text rows; updateAppWidget with a
        // ComponentName applies it to every placed instance of SmartSwitchWidget at once.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.smart_switch_widget);
        remoteViews.setTextViewText(R.id.showNetwork, widgetNetwork);
        remoteViews.setTextViewText(R.id.showSSID, widgetSSID);
        remoteViews.setTextViewText(R.id.showIP, widgetIP);
        remoteViews.setTextViewText(R.id.showAuth, widgetAuth);

        ComponentName componentName = new ComponentName(context, SmartSwitchWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(componentName, remoteViews);
    }
}
