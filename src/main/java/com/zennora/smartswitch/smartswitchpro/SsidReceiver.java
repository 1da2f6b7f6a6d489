/*
 * Posts an ongoing, high-priority notification describing the current connection each time a
 * broadcast arrives. onReceive gathers the same Wi-Fi details the widget uses: SSID, BSSID, band,
 * link speed, RSSI, IPv4 address, and open/secure status from the matching scan result. It then
 * uses ConnectivityManager to choose a Wi-Fi, mobile-data or offline notification. Every variant
 * uses notification id 1 and the "smartwifiswitch" channel, so each post replaces the one before
 * it, and tapping any of them opens MainActivity.
 */
package com.zennora.smartswitch.smartswitchpro;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class SsidReceiver extends BroadcastReceiver {

    int networkType;
    int dataState;
    int intIp;
    int connectedFrequency;

    WifiInfo winfo;
    WifiManager wiman;
    TelephonyManager telMgr;
    List<ScanResult> scanResults;

    String ssid;
    String linkSpeed;
    String ipAddress;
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
    String authKey = "";
    String authKeyInfo = "";
    String notificationNetworkID = "";
    String networkDataType = "Unknown";
    /**
     * Stored already wrapped in parentheses so the expanded Wi-Fi line can append it after the
     * SSID.
     */
    String bssid = "";
    String rssi = "";
    /**
     * Left "" when the frequency is unknown; otherwise one of 2.4GHz, 5GHz or 6GHz.
     */
    String band = "";

    boolean wifiConnected = false;
    boolean mobileConnected = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        wiman = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Connection info and the results of the last scan are read once per broadcast, and the
        // notification text is built from this snapshot.
        winfo = wiman.getConnectionInfo();
        scanResults = wiman.getScanResults();

        connected = winfo.getSSID();
        connectedLevel = Integer.toString(winfo.getRssi());
        notificationNetworkID = Integer.toString(winfo.getNetworkId());
        linkSpeed = Integer.toString(winfo.getLinkSpeed());

        //Get BandFrequency
        connectedFrequency = winfo.getFrequency();
        // getFrequency gives MHz, e.g. 2412 gives 2.4GHz, 5180 gives 5GHz and 5955 gives 6GHz; for
        // -1 the band is "", so the expanded line then starts with a space.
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
            // Removes every double quote the platform puts around the SSID, e.g. "\"Home\""
            // becomes Home; if this throws, ssid keeps its earlier value and becomes the title.
            ssid = winfo.getSSID().replaceAll("[\"]", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // String concatenation turns a null BSSID into the text "(null)" rather than throwing.
        bssid = "("+winfo.getBSSID()+")";
        // Shown with a "dBm" suffix, e.g. -55 becomes "-55dBm" in the content info and the
        // expanded line.
        rssi = Integer.toString(winfo.getRssi());

        intIp = winfo.getIpAddress();
        ipAddress = String.format(Locale.getDefault(),"%d.%d.%d.%d"
                , (intIp & 0xff)
                , (intIp >> 8 & 0xff)
                , (intIp >> 16 & 0xff)
                , (intIp >> 24 & 0xff));

        // Every scan result whose SSID hashes the same as the connected SSID overwrites authKey,
        // so the last match in the list wins; with no match authKey keeps its previous value.
        for (ScanResult result: scanResults) {
            capabilities = result.capabilities;
            returnedScannedResult = result.SSID.replaceAll("[\"]", "");

            //Parse scan results to MD5 hex for comparison
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(returnedScannedResult.getBytes());
                // Unsigned hex with leading zeros dropped; because both names are hashed the same
                // way, equal names still produce equal strings.
                returnedScannedResultMD5 = new BigInteger(1, md.digest()).toString(16);
            } catch (Exception e) { }

            returnedConnectedResult = connected.replaceAll("[\"]", "");
            //Parse connected SSID to MD5 hex for comparison
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(returnedConnectedResult.getBytes());
                returnedConnectedResultMD5 = new BigInteger(1, md.digest()).toString(16);
            } catch (Exception e) { }

            // The hex digest contains no regex metacharacters, so matches here is an exact
            // equality test between the two hashes.
            if(returnedConnectedResultMD5.matches(returnedScannedResultMD5)){
                if (capabilities.matches("\\[ESS\\]")) {
                    authKey = "Open";
                    authKeyInfo = capabilities;
                    // Skips only to the next scan result, so later matching entries can still
                    // change authKey.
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
        // A null result, or a network that is not connected, leads to the offline notification in
        // the final else.
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            // If the active network is neither Wi-Fi nor mobile, neither branch runs, nothing is
            // posted and the previous notification stays.
            wifiConnected = ( networkInfo.getType() == ConnectivityManager.TYPE_WIFI );
            mobileConnected = ( networkInfo.getType() == ConnectivityManager.TYPE_MOBILE );

            if (wifiConnected) {
                // Create an explicit intent for an Activity in your app
                Intent intent1 = new Intent(context, MainActivity.class);
                // With SINGLE_TOP, an existing MainActivity already on top is reused rather than
                // stacked again.
                intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // All three branches use request code 0 with FLAG_UPDATE_CURRENT, so they share
                // one PendingIntent, which is updated in place rather than duplicated.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

                // The collapsed view shows SSID, IP and RSSI, and the expanded inbox lines read
                // e.g. "Home (bssid)", the IP, "5GHz 433Mbps -55dBm" and "Secure"; setOngoing
                // keeps it from being swiped away.
                Notification notification = new NotificationCompat.Builder(context, "smartwifiswitch")
                                .setOngoing(true)
                                .setContentTitle(ssid)
                                .setContentText(ipAddress)
                                .setContentInfo(rssi+"dBm")
                                .setContentIntent(pendingIntent)
                                .setSmallIcon(R.drawable.sw_logo)
                                .setAutoCancel(false)
                                .setStyle(new NotificationCompat.InboxStyle()
                                        .addLine(ssid+" "+bssid)
                                        .addLine(ipAddress)
                                        .addLine(band+" "+linkSpeed+"Mbps "+rssi+"dBm")
                                        .addLine(authKey))
                                .setPriority(Notification.PRIORITY_HIGH)
                                .setCategory(Notification.CATEGORY_MESSAGE)
                                .build();

                // notificationId is a unique int for each notification that you must define
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // The fixed id 1 makes this replace whatever connection notification is currently
                // shown, instead of adding a second one.
                notificationManager.notify(1, notification);

            } else if (mobileConnected) {
                telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                networkOperatorName = telMgr.getNetworkOperatorName();
                networkOperator = telMgr.getNetworkOperator();
                networkType = telMgr.getNetworkType();
                // The data state is read so that a disconnected data link keeps the previous label
                // instead of running the switch.
                dataState = telMgr.getDataState();
                // If data is disconnected, networkDataType keeps its prior value, which is
                // "Unknown" on a fresh receiver.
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

                // Create an explicit intent for an Activity in your app
                Intent intent1 = new Intent(context, MainActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

                // Shows the operator name as the title, with e.g. "LTE Mobile Network" as the text
                // and "LTE" as the content info.
                Notification notification = new NotificationCompat.Builder(context, "smartwifiswitch")
                        .setOngoing(true)
                        .setContentTitle(networkOperatorName)
                        .setContentText(networkDataType+" Mobile Network")
                        .setContentInfo(networkDataType)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.sw_logo)
                        .setAutoCancel(false)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_MESSAGE)
                        .build();

                // notificationId is a unique int for each notification that you must define
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // Same id 1, so switching from Wi-Fi to mobile replaces the Wi-Fi notification in
                // place.
                notificationManager.notify(1, notification);
            }
        } else {
            // Create an explicit intent for an Activity in your app
            Intent intent1 = new Intent(context, MainActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

            // The offline notification is also ongoing and has no style or content info, just the
            // two fixed strings.
            Notification notification = new NotificationCompat.Builder(context, "smartwifiswitch")
                    .setOngoing(true)
                    .setContentTitle("Wifi Not Connected")
                    .setContentText("No Wifi or Data Connection")
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.sw_logo)
                    .setAutoCancel(false)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .build();

            // notificationId is a unique int for each notification that you must define
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Posting with id 1 again means that going offline replaces the last connected
            // notification.
            notificationManager.notify(1, notification);
        }
    }

    /**
     * Returns the text form of the first non-loopback address found across all interfaces, in the
     * order the system lists them, which may be IPv4 or IPv6.
     */
    public String GetDeviceipMobileData(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // It returns at the first match, so the result depends on interface order
                        // and ignores every later address.
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("Current IP", ex.toString());
        }
        // Null signals either no usable address or a failure while listing interfaces, which has
        // already been logged under "Current IP".
        return null;
    }
}
