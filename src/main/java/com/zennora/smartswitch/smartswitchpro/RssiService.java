/*
 * A started Android service that keeps a foreground notification describing the current connection
 * and, on each start command, may ask the platform to move to a stronger saved Wi-Fi network.
 * onCreate registers three broadcast receivers for Wi-Fi RSSI, network-state and Wi-Fi-state
 * actions, two of them also for scan results, and onDestroy unregisters the same three.
 * onStartCommand runs checkConnection and then showNotification. Both read the Wi-Fi, connectivity
 * and telephony managers into shared instance fields, so the later call overwrites values such as
 * ssid and rssi set by the earlier one. checkConnection picks its band filter from static settings
 * on MainActivity, and showNotification posts one of three notifications under id 1.
 */
package com.zennora.smartswitch.smartswitchpro;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RssiService extends Service {

    /**
     * Re-fetched at the start of both checkConnection and showNotification, so neither method
     * depends on the other having run first to set these two fields.
     */
    WifiManager wiman;
    WifiInfo winfo;
    /**
     * The three receivers are created with the service and must stay the same instances, because
     * onDestroy unregisters exactly these objects; unregistering a receiver that was never
     * registered throws IllegalArgumentException.
     */
    RssiReceiver rssiReceiver = new RssiReceiver();
    SsidReceiver ssidReceiver = new SsidReceiver();
    WidgetRefresh widgetRefresh = new WidgetRefresh();
    /**
     * Filled from getScanResults in both methods; the list holds whatever the platform last
     * cached, not necessarily the outcome of the scan just requested in checkConnection.
     */
    List<ScanResult> scanResults;
    List<WifiConfiguration> savedResults;
    /**
     * Saved SSID (quotes stripped) to network id, and scanned BSSID to SSID; both are rebuilt on
     * every checkConnection call and read only inside it.
     */
    Map<String,Integer> savedNetMap;
    Map<String,String> scannedNetMap;

    String networkOperatorName = "";
    String networkOperator = "";
    String connected = "";
    String connectedSSID = "";
    String connectedLevel = "";
    /**
     * Hex MD5 strings of the scanned and connected SSIDs, used by showNotification to find the
     * scan entries for the connected network; BigInteger.toString(16) drops leading zeros, but
     * both sides are formatted the same way so equal names still give equal strings.
     */
    String returnedScannedResultMD5 = "";
    String returnedConnectedResultMD5 = "";
    String returnedScannedResult = "";
    String returnedConnectedResult = "";
    String capabilities = "";
    String authKey = "";
    String authKeyInfo = "";
    String notificationNetworkID = "";
    boolean wifiEnabled;
    boolean wifiConnected = false;
    boolean mobileConnected = false;
    String ipCelladdress = "";
    String bssid = "";
    String rssi = "";
    String band = "";
    String availableNetworks = "";
    String availableRssi = "";
    String savedNetworks = "";

    //Checked Connection variables
    int wifiState;
    int connectedFrequency;
    int intIp;
    int netId;
    int connectedRssi;
    TelephonyManager telMgr;
    int callState;
    int networkType;
    int dataState;
    String networkDataType = "Unknown";
    String linkSpeed;
    String ipAddress;
    String ssid;
    String connectedBSSID = "";
    String availableNetworksBSSID = "";
    String maxNetworkSSID = "";
    int maxNetworkID;
    boolean startScan;

    String savedNetworkMD5 = "";
    String availableNetworkMD5 = "";
    String connectedNetworkMD5 = "";
    int networkID;
    /**
     * Running strongest level seen in checkConnection; it starts at the connected RSSI, so only
     * scan entries stronger than the current link can be chosen.
     */
    int max;
    int scannedRssi;
    /**
     * Result of WifiManager.compareSignalLevel(max, connectedRssi), positive when the candidate is
     * stronger; compared against MainActivity.signalLimit before any switch.
     */
    int comparedRssi;
    String comparedResult = "";
    String toThisNetwork = "";
    /**
     * Set only when a switch is requested, to the chosen SSID and saved network id; otherwise they
     * keep values from an earlier call.
     */
    int toThisNetworkID;

    @Override
    public void onCreate() {
        super.onCreate();

        // filter covers RSSI, network-state and Wi-Fi-state changes; filter2 adds
        // SCAN_RESULTS_AVAILABLE_ACTION, so only ssidReceiver and widgetRefresh are registered for
        // finished scans.
        IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        IntentFilter filter2 = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        filter2.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter2.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter2.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        registerReceiver(rssiReceiver, filter);
        registerReceiver(ssidReceiver, filter2);
        registerReceiver(widgetRefresh, filter2);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents and
        // onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // checkConnection runs first so any switch request is issued before the notification is
        // built; showNotification then re-reads the connection and overwrites shared fields such
        // as ssid, which checkConnection leaves quoted.
        checkConnection();
        showNotification();

        // After the process is killed, the last intent is delivered again on restart, so the check
        // and the notification run again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Each unregisterReceiver call matches one registerReceiver call in onCreate.
        unregisterReceiver(rssiReceiver);
        unregisterReceiver(ssidReceiver);
        unregisterReceiver(widgetRefresh);
    }

    public void showNotification() {
        // Every displayed value below comes from this one WifiInfo snapshot; connected keeps the
        // SSID in its quoted form until the hash loop strips it.
        wiman = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        winfo = wiman.getConnectionInfo();
        scanResults = wiman.getScanResults();
        connected = winfo.getSSID();
        connectedLevel = Integer.toString(winfo.getRssi());
        notificationNetworkID = Integer.toString(winfo.getNetworkId());
        linkSpeed = Integer.toString(winfo.getLinkSpeed());
        // Example: a link at 2437 MHz shows 2.4GHz, one at 5180 MHz shows 5GHz.
        connectedFrequency = winfo.getFrequency();
        // getFrequency returns -1 when no frequency is known, so the band is left blank. Values
        // under 2500 MHz are 2.4 GHz, under 5925 MHz 5 GHz, and anything higher is shown as
        // 6 GHz.
        if (connectedFrequency == -1) {
            band = "";
        } else if (connectedFrequency < 2500) {
            band = "2.4GHz";
        } else if (connectedFrequency < 5925) {
            band = "5GHz";
        } else {
            band = "6GHz";
        }

        try {
            // getSSID wraps UTF-8 names in double quotes, so they are removed for display; if the
            // call throws, ssid keeps its previous value.
            ssid = winfo.getSSID().replaceAll("[\"]", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        bssid = "("+winfo.getBSSID()+")";
        rssi = Integer.toString(winfo.getRssi());
        //Formats the IP address
        intIp = winfo.getIpAddress();
        // getIpAddress packs the IPv4 address with the first octet in the lowest byte, so octets
        // are read from the low byte upward; 0x0101A8C0 gives 192, 168, 1, 1 and prints as
        // 192.168.1.1. Shift binds tighter than &, so each term is (intIp >> n) & 0xff.
        ipAddress = String.format(Locale.getDefault(), "%d.%d.%d.%d", (intIp &0xff), (intIp >> 8 &0xff), (intIp >> 16 &0xff), (intIp >> 24 &0xff));

        //Secuity Protocol
        // Get the detected capabilities from the scanResults
        for (ScanResult scanResult : scanResults) {
            // Save capabilities
            capabilities = scanResult.capabilities;
            // Each scan entry's SSID is hashed and compared with the hash of the connected SSID,
            // which finds the entries for the connected network. When several access points share
            // that name the last one in the list sets authKey; when none match, authKey keeps its
            // value from an earlier call.
            returnedScannedResult = scanResult.SSID.replaceAll("[\"]", "");
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(returnedScannedResult.getBytes());
                returnedScannedResultMD5 = new BigInteger(1, md5.digest()).toString(16);
            } catch (Exception ex) {
            }
            // The connected SSID is unquoted the same way as the scanned one so identical names
            // hash to identical strings.
            returnedConnectedResult = connected.replaceAll("[\"]", "");
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(returnedConnectedResult.getBytes());
                returnedConnectedResultMD5 = new BigInteger(1, md5.digest()).toString(16);
            } catch (Exception ex) {
            }

            // matches treats the scanned hash as a regular expression, but it holds only hex
            // digits, so the test works as an exact string comparison.
            if (returnedConnectedResultMD5.matches(returnedScannedResultMD5)) {
                // saves the string capabilities to a
                // shortened string used to display a
                // an easier to read authentication method
                if (capabilities.matches("\\[ESS\\]")) {
                    // Only capabilities that are exactly [ESS] or [ESS][SEC80] count as open; any
                    // other flag string, such as one listing WPA2, is labelled Secure, and
                    // authKeyInfo keeps the raw string in every case.
                    authKey = "Open";
                    authKeyInfo = capabilities;
                } else if (capabilities.matches("\\[ESS\\]\\[SEC80\\]")) {
                    authKey = "Open";
                    authKeyInfo = capabilities;
                } else {
                    authKey = "Secure";
                    authKeyInfo = capabilities;
                }
            }
        }

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which sends control
        // to the No Wifi or Data Connection notification.
        NetworkInfo networkinfo = connManager.getActiveNetworkInfo();

        // If an Internet connection exists begin making checks for wifi connection and data connection
        if (networkinfo != null && networkinfo.isConnected()) {
            // Only the Wi-Fi and mobile types post a notification here; an active connection of
            // any other type leaves the current foreground notification unchanged.
            wifiConnected = (networkinfo.getType() == ConnectivityManager.TYPE_WIFI);
            mobileConnected = (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE);

            // Wifi connection is used over Data
            if (wifiConnected) {

                // All three notifications use request code 0 with FLAG_UPDATE_CURRENT, so they
                // share one PendingIntent, and SINGLE_TOP reuses MainActivity if it is already on
                // top instead of stacking another copy.
                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this,
                        0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Posted on channel smartwifiswitch, which must exist on Android 8 and later for
                // the notification to show; the expanded inbox style lists SSID with BSSID, IP,
                // band with link speed and RSSI, and the security label.
                Notification notification = new NotificationCompat.Builder(this, "smartwifiswitch")
                        .setOngoing(true)
                        .setContentTitle(ssid)
                        .setContentText(ipAddress)
                        .setContentInfo(rssi+"dBm")
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.sw_logo)
                        .setAutoCancel(false)
                        .setStyle(new NotificationCompat.InboxStyle()
                                .setBigContentTitle("Connection Info")
                                .addLine(ssid+" "+bssid)
                                .addLine(ipAddress)
                                .addLine(band+" "+linkSpeed+"Mbps "+rssi+"dBm")
                                .addLine(authKey)
                        )
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_MESSAGE)
                        .build();
                // Every branch uses notification id 1, so each call replaces the single foreground
                // notification rather than adding another.
                startForeground(1, notification);
            }

            // Data connection is used
            else if (mobileConnected) {
                //Early checks for notification
                telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Operator details are read only on the mobile branch; networkOperator is stored
                // but not shown.
                networkOperatorName = telMgr.getNetworkOperatorName();
                networkOperator = telMgr.getNetworkOperator();
                networkType = telMgr.getNetworkType();
                dataState = telMgr.getDataState();
                //Changes the networkType int into a String to display
                if (dataState != TelephonyManager.DATA_DISCONNECTED) {
                    // The label is updated only while mobile data is not disconnected; otherwise
                    // networkDataType keeps its last value, starting as Unknown. Types not listed
                    // fall to the default and show Unknown.
                    switch (networkType) {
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

                Intent notificationIntent = new Intent(this, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this,
                        0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The mobile notification has no expanded style; the title is the operator name
                // and the data type appears both in the text and as content info.
                Notification notification = new NotificationCompat.Builder(this, "smartwifiswitch")
                        .setOngoing(true)
                        .setContentTitle(networkOperatorName)
                        .setContentText(networkDataType+" Mobile Network")
                        .setContentInfo(networkDataType)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.sw_logo)
                        .setAutoCancel(false)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_MESSAGE)
                        .build();
                startForeground(1, notification);
            }
        }

        // Couldn't find an Internet Connection
        else {
            // Reached when there is no active network or it is not connected; the same id 1 keeps
            // a foreground notification in place even with no connection.
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(this, "smartwifiswitch")
                    .setOngoing(true)
                    .setContentTitle("Wifi Not Connected")
                    .setContentText("No Wifi or Data Connection")
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.sw_logo)
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .build();
            startForeground(1, notification);
        }
    }

    public void checkConnection() {

        // Every later decision in this call uses this one snapshot, so a connection change
        // mid-call is not seen until the next start command.
        wiman = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        winfo = wiman.getConnectionInfo();
        //Starts a scan
        startScan = wiman.startScan();
        //Gets the available networks
        scanResults = wiman.getScanResults();
        // startScan only requests a scan and returns at once, so the getScanResults call above
        // still sees the previously cached list; the boolean only gates whether that list is
        // examined. getConfiguredNetworks supplies the saved networks whose ids enableNetwork
        // accepts.
        savedResults = wiman.getConfiguredNetworks();

        //Maps saved SSIDs to network ids and scanned BSSIDs to SSIDs
        savedNetMap = new HashMap<>();
        // Both maps are recreated on each call, so entries never carry over between calls.
        scannedNetMap = new HashMap<>();

        //Get the connected Frequency by its int value
        connectedFrequency = winfo.getFrequency();

        //Checked Connection
        connected = winfo.getSSID().replaceAll("[\"]", "");
        // connectedBSSID is used to skip scan entries for the access point already in use;
        // connected is stored unquoted here, unlike ssid below.
        connectedBSSID = winfo.getBSSID();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(connected.getBytes());
            connectedNetworkMD5 = new BigInteger(1, md5.digest()).toString(16);
        } catch (Exception ex) {
        }
        // connectedRssi is the starting value of max in every branch below.
        connectedLevel = Integer.toString(winfo.getRssi());
        connectedRssi = winfo.getRssi();
        wifiEnabled = wiman.isWifiEnabled();
        wifiState = wiman.getWifiState();
        intIp = winfo.getIpAddress();
        linkSpeed = Integer.toString(winfo.getLinkSpeed());
        rssi = Integer.toString(winfo.getRssi());
        // ssid keeps the quoted form here; showNotification overwrites it with the unquoted name
        // afterwards.
        ssid = winfo.getSSID();
        netId = winfo.getNetworkId();
        telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Call state is read for every branch but only the any-band branch uses it, to avoid
        // switching during a call.
        callState = telMgr.getCallState();


        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Settings are tested in order: GHz5SwitchSetting wins over GHz2SwitchSetting, and only
        // when both are false does the any-band branch run.
        NetworkInfo networkinfo = connManager.getActiveNetworkInfo();

        //Tells the service to switch wifi networks at a specific frequency
        if (MainActivity.GHz5SwitchSetting) {
            // If an Internet connection exists begin making checks for wifi connection and data connection
            if (networkinfo != null && networkinfo.isConnected()) {
                // Each branch acts only for an active Wi-Fi connection with a successful scan
                // request; mobile or absent connections do nothing.
                wifiConnected = (networkinfo.getType() == ConnectivityManager.TYPE_WIFI);
                mobileConnected = (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE);

                // Wifi connection is used over Data
                if (wifiConnected) {
                    //If the scan was started look through the available networks
                    if (startScan) {

                        // Saved SSIDs are unquoted so they can match scan SSIDs, which carry no
                        // quotes; if two saved entries share an SSID, the later network id
                        // overwrites the earlier one in the map.
                        for (int c = 0; c < savedResults.size(); c++) {
                            //Use these saved networks
                            savedNetworks = savedResults.get(c).SSID.replaceAll("[\"]", "");
                            networkID = savedResults.get(c).networkId;
                            savedNetMap.put(savedNetworks, networkID);

                            try {
                                MessageDigest md5 = MessageDigest.getInstance("MD5");
                                md5.update(savedNetworks.getBytes());
                                savedNetworkMD5 = new BigInteger(1, md5.digest()).toString(16);
                            } catch (Exception ex) {
                            }
                        }

                        // Example: connected at -70 dBm, a saved candidate at -62 passes and
                        // raises max to -62, so a later one at -66 is skipped even if the first
                        // was not switched to.
                        max = connectedRssi;

                        // The loop stops at the first candidate whose comparison exceeds
                        // signalLimit; later, possibly stronger, entries are not examined.
                        for (int x = 0; x < scanResults.size(); x++) {
                            availableNetworks = scanResults.get(x).SSID;
                            availableNetworksBSSID = scanResults.get(x).BSSID;
                            // The 5 GHz branch keeps only entries above 2500 MHz, which also
                            // admits 6 GHz; entries reporting -1 or exactly 2500 are skipped.
                            if (scanResults.get(x).frequency == -1) {

                            } else if (scanResults.get(x).frequency > 2500) {
                                availableNetworks = scanResults.get(x).SSID;
                                availableNetworksBSSID = scanResults.get(x).BSSID;
                                scannedNetMap.put(availableNetworksBSSID, availableNetworks);

                                try {
                                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                                    md5.update(availableNetworks.getBytes());
                                    availableNetworkMD5 = new BigInteger(1, md5.digest()).toString(16);
                                } catch (Exception ex) {
                                }
                                availableRssi = Integer.toString(scanResults.get(x).level);
                                scannedRssi = scanResults.get(x).level;
                                // A candidate must beat max, be a saved SSID and have a BSSID
                                // different from the connected one, so another access point of the
                                // current network can be chosen but the current one cannot.
                                if (scannedRssi > max) {
                                    if (savedNetMap.containsKey(availableNetworks) && !availableNetworksBSSID.matches(connectedBSSID)) {
                                        max = scanResults.get(x).level;//Stores the new greatest value
                                        maxNetworkSSID = scannedNetMap.get(availableNetworksBSSID);//Stores the SSID that is associated with the greatest value
                                        // maxNetworkSSID is read back from scannedNetMap by BSSID,
                                        // giving the SSID just stored, and the saved map then
                                        // supplies the id enableNetwork needs.
                                        maxNetworkID = savedNetMap.get(maxNetworkSSID);
                                        comparedRssi = WifiManager.compareSignalLevel(max, connectedRssi);
                                        comparedResult = Integer.toString(comparedRssi);
                                        // signalLimit sets how far the comparison must exceed
                                        // before switching; since the candidate is always stronger
                                        // than the connection here, a limit of 0 switches on any
                                        // gain.
                                        if (comparedRssi > MainActivity.signalLimit){
                                            toThisNetwork = maxNetworkSSID;
                                            toThisNetworkID = maxNetworkID;
                                            // With true as the second argument the platform is
                                            // asked to connect to this saved network now; break
                                            // then ends the loop so at most one switch is
                                            // requested per call.
                                            wiman.enableNetwork(toThisNetworkID,true);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Data connection is used
                else if (mobileConnected) {
                    //Do Nothing
                }
            }

        }
        else if (MainActivity.GHz2SwitchSetting){
            // If an Internet connection exists begin making checks for wifi connection and data connection
            if (networkinfo != null && networkinfo.isConnected()) {
                wifiConnected = (networkinfo.getType() == ConnectivityManager.TYPE_WIFI);
                mobileConnected = (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE);

                // Wifi connection is used over Data
                if (wifiConnected) {
                    //If the scan was started look through the available networks
                    if (startScan) {

                        for (int c = 0; c < savedResults.size(); c++) {
                            //Use these saved networks
                            savedNetworks = savedResults.get(c).SSID.replaceAll("[\"]", "");
                            networkID = savedResults.get(c).networkId;
                            savedNetMap.put(savedNetworks, networkID);

                            try {
                                MessageDigest md5 = MessageDigest.getInstance("MD5");
                                md5.update(savedNetworks.getBytes());
                                savedNetworkMD5 = new BigInteger(1, md5.digest()).toString(16);
                            } catch (Exception ex) {
                            }
                        }

                        max = connectedRssi;

                        for (int x = 0; x < scanResults.size(); x++) {
                            availableNetworks = scanResults.get(x).SSID;
                            availableNetworksBSSID = scanResults.get(x).BSSID;
                            // The 2.4 GHz branch keeps only entries below 2500 MHz; otherwise it
                            // matches the 5 GHz branch step for step.
                            if (scanResults.get(x).frequency == -1) {

                            } else if (scanResults.get(x).frequency < 2500) {
                                availableNetworks = scanResults.get(x).SSID;
                                availableNetworksBSSID = scanResults.get(x).BSSID;
                                scannedNetMap.put(availableNetworksBSSID, availableNetworks);

                                try {
                                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                                    md5.update(availableNetworks.getBytes());
                                    availableNetworkMD5 = new BigInteger(1, md5.digest()).toString(16);
                                } catch (Exception ex) {
                                }
                                availableRssi = Integer.toString(scanResults.get(x).level);
                                scannedRssi = scanResults.get(x).level;
                                if (scannedRssi > max) {
                                    if (savedNetMap.containsKey(availableNetworks) && !availableNetworksBSSID.matches(connectedBSSID)) {
                                        max = scanResults.get(x).level;//Stores the new greatest value
                                        maxNetworkSSID = scannedNetMap.get(availableNetworksBSSID);//Stores the SSID that is associated with the greatest value
                                        maxNetworkID = savedNetMap.get(maxNetworkSSID);
                                        comparedRssi = WifiManager.compareSignalLevel(max, connectedRssi);
                                        comparedResult = Integer.toString(comparedRssi);
                                        if (comparedRssi > MainActivity.signalLimit){
                                            toThisNetwork = maxNetworkSSID;
                                            toThisNetworkID = maxNetworkID;
                                            // Enabling the network sends a command to the
                                            // OS to switch the connection
                                            wiman.enableNetwork(toThisNetworkID,true);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Data connection is used
                else if (mobileConnected) {
                    //Do Nothing
                }
            }

        }
        //Currently switching networks on any frequency
        else {
            // If an Internet connection exists begin making checks for wifi connection and data connection
            if (networkinfo != null && networkinfo.isConnected()) {
                // Unlike the band branches, this one also requires the phone to be idle, so
                // nothing switches during a call.
                wifiConnected = (networkinfo.getType() == ConnectivityManager.TYPE_WIFI);
                mobileConnected = (networkinfo.getType() == ConnectivityManager.TYPE_MOBILE);

                // Wifi connection is used over Data and a phone call isn't in progress
                if (wifiConnected && callState == TelephonyManager.CALL_STATE_IDLE) {
                    //If the scan was started look through the available networks
                    if (startScan) {

                        for (int c = 0; c < savedResults.size(); c++) {
                            //Use these saved networks
                            savedNetworks = savedResults.get(c).SSID.replaceAll("[\"]", "");
                            networkID = savedResults.get(c).networkId;
                            savedNetMap.put(savedNetworks, networkID);

                            try {
                                MessageDigest md5 = MessageDigest.getInstance("MD5");
                                md5.update(savedNetworks.getBytes());
                                savedNetworkMD5 = new BigInteger(1, md5.digest()).toString(16);
                            } catch (Exception ex) {
                            }
                        }

                        max = connectedRssi;

                        // No frequency filter here: every scan entry is mapped and compared, in
                        // list order.
                        for (int x = 0; x < scanResults.size(); x++) {
                            availableNetworks = scanResults.get(x).SSID;
                            availableNetworksBSSID = scanResults.get(x).BSSID;
                            scannedNetMap.put(availableNetworksBSSID, availableNetworks);

                            try {
                                MessageDigest md5 = MessageDigest.getInstance("MD5");
                                md5.update(availableNetworks.getBytes());
                                availableNetworkMD5 = new BigInteger(1, md5.digest()).toString(16);
                            } catch (Exception ex) {
                            }
                            availableRssi = Integer.toString(scanResults.get(x).level);
                            scannedRssi = scanResults.get(x).level;
                            if (scannedRssi > max) {
                                if (savedNetMap.containsKey(availableNetworks) && !availableNetworksBSSID.matches(connectedBSSID)) {
                                    max = scanResults.get(x).level;//Stores the new greatest value
                                    maxNetworkSSID = scannedNetMap.get(availableNetworksBSSID);//Stores the SSID that is associated with the greatest value
                                    maxNetworkID = savedNetMap.get(maxNetworkSSID);
                                    comparedRssi = WifiManager.compareSignalLevel(max, connectedRssi);
                                    comparedResult = Integer.toString(comparedRssi);
                                    // Same threshold rule as the band branches: the first
                                    // candidate whose comparison with the connection exceeds
                                    // signalLimit is chosen.
                                    if (comparedRssi > MainActivity.signalLimit){
                                        toThisNetwork = maxNetworkSSID;
                                        toThisNetworkID = maxNetworkID;
                                        wiman.enableNetwork(toThisNetworkID,true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Data connection is used or the phone call is ongoing
                else if (mobileConnected) {
                    //Do Nothing
                }
            }
        }
        // The maps are emptied before the call returns and recreated on the next call, so this
        // only releases entries early; because the test looks at savedNetMap alone, scannedNetMap
        // is cleared only when saved networks were mapped.
        if (!savedNetMap.isEmpty()) {
            savedNetMap.clear();
            scannedNetMap.clear();
        }
    }
}
