package com.zennora.smartswitch.smartswitchpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The receiver for background processing
public class TimedReceiver extends BroadcastReceiver {

    // Connectivity Manager
    WifiManager wiman;
    WifiInfo winfo;
    // Scan results
    List<ScanResult> scanResults;
    List<WifiConfiguration> savedResults;
    // Init boolean types
    boolean wifiConnected = false;
    boolean mobileConnected = false;
    // Init Strings
    String availableNetworks = "";
    String availableRssi = "";
    String savedNetworks = "";
    String connected = "";
    String connectedBSSID = "";
    String connectedLevel = "";
    String comparedResult = "";
    String toThisNetwork = "";
    String availableNetworkMD5 = "";
    String connectedNetworkMD5 = "";
    String savedNetworkMD5 = "";
    String availableNetworksBSSID = "";
    String rssi;
    String linkSpeed;
    // Strings for useful info from winfo
    String ssid;
    // Ints & booleans
    int connectedRssi;
    int netId;
    int scannedRssi;
    int networkID;
    int maxNetworkID;
    int max;
    int comparedRssi;
    int toThisNetworkID;
    int intIp;
    int wifiState;
    boolean startScan;
    boolean wifiEnabled;
    // Maps for saved SSID to network ID and scanned BSSID to SSID
    Map<String,Integer> savedNetMap;
    Map<String,String> scannedNetMap;
    String maxNetworkSSID = "";

    // Telephonymanager for call detection
    TelephonyManager telMgr;
    int callState;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Init WifiManager and info
        this.wiman = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.winfo = this.wiman.getConnectionInfo();
        // Start A Scan
        startScan = wiman.startScan();
        // Get all available scan results
        this.scanResults = wiman.getScanResults();
        this.savedResults = wiman.getConfiguredNetworks();
        // Assign maps
        savedNetMap = new HashMap<>();
        scannedNetMap = new HashMap<>();
        // Get current SSID
        this.connected = winfo.getSSID().replaceAll("[\"]","");
        this.connectedBSSID = winfo.getBSSID();
        // Get the MD5 of connected SSID
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(this.connected.getBytes());
            this.connectedNetworkMD5 = new BigInteger(1, messageDigest.digest()).toString(16);
        } catch (Exception exception) {}
        // Get connected level
        this.connectedLevel = Integer.toString(winfo.getRssi());
        this.connectedRssi = winfo.getRssi();
        // Getting wifi state
        this.wifiEnabled = this.wiman.isWifiEnabled();
        this.wifiState = this.wiman.getWifiState();
        // Get the IP address
        this.intIp = winfo.getIpAddress();
        // Link speed
        this.linkSpeed = Integer.toString(winfo.getLinkSpeed());
        // Rssi
        this.rssi = Integer.toString(winfo.getRssi());
        // Get the current SSID
        this.ssid = winfo.getSSID();
        // Get the current NetworkID
        this.netId = winfo.getNetworkId();
        // Get the telephony service
        telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        this.callState = telMgr.getCallState();
        // Check the connectivity manager
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();


        // The settings are checked in order, so the 5GHz mode wins over the 2.4GHz mode, and only
        // the plain mode has the idle-call check.
        if (MainActivity.GHz5SwitchSetting) {

            if (activeNetwork != null && activeNetwork.isConnected()) {

                this.wifiConnected = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
                // Get mobile status
                this.mobileConnected = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;

                if (this.wifiConnected) {

                    // startScan only reports whether a scan was requested. The results read above
                    // come from the previous scan, not from this one.
                    if (startScan) {
                        // Get all the saved networks on the phone and match with scanresults BSS
                        for (int i = 0; i < this.savedResults.size(); i++) {
                            // Get the SSID
                            this.savedNetworks = this.savedResults.get(i).SSID.replaceAll("[\"]", "");
                            // Get the original networkID of SSID
                            this.networkID = this.savedResults.get(i).networkId;
                            // Map saved SSID to its network ID
                            savedNetMap.put(savedNetworks, networkID);
                            // Get the MD5 of saved SSID
                            try {
                                final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                                messageDigest.update(this.savedNetworks.getBytes());
                                this.savedNetworkMD5 = new BigInteger(1, messageDigest.digest()).toString(16);
                            } catch (Exception exception) {}
                        }
                        // Make connected rssi maximum
                        this.max = connectedRssi;
                        // For all available networks check if match with saved networks
                        for (int i=0; i < this.scanResults.size(); i++) {
                            // Get the SSID
                            this.availableNetworks = this.scanResults.get(i).SSID;
                            // Get the bssid
                            this.availableNetworksBSSID = this.scanResults.get(i).BSSID;
                            // Check that it is of 5Ghz frequency and the frequency is known
                            if (this.scanResults.get(i).frequency != -1 && this.scanResults.get(i).frequency > 2500) {
                                // Get the SSID
                                this.availableNetworks = this.scanResults.get(i).SSID;
                                // Get the bssid
                                this.availableNetworksBSSID = this.scanResults.get(i).BSSID;
                                // Map scanned BSSID to its SSID
                                scannedNetMap.put(this.availableNetworksBSSID, this.availableNetworks);

                                // Get the MD5 of available SSID
                                try {
                                    final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                                    messageDigest.update(this.availableNetworks.getBytes());
                                    this.availableNetworkMD5 = new BigInteger(1, messageDigest.digest()).toString(16);
                                } catch (Exception exception) {}

                                // Get the level
                                this.availableRssi = Integer.toString(this.scanResults.get(i).level);
                                // Get the level as number
                                this.scannedRssi = scanResults.get(i).level;
                                // If the scanned rssi is bigger than connected, saved and not the connected network
                                if ((this.scannedRssi > max) && (savedNetMap.containsKey(availableNetworks)) && (!this.availableNetworksBSSID.matches(connectedBSSID))) {
                                    max = this.scanResults.get(i).level;
                                    // Look up the SSID by its BSSID
                                    this.maxNetworkSSID = scannedNetMap.get(this.availableNetworksBSSID);
                                    // Get the max network ID
                                    this.maxNetworkID = savedNetMap.get(this.maxNetworkSSID);
                                    // Will result in a positive value if passed first level bigger, makes the config logic
                                    // for automatic connection easy
                                    this.comparedRssi = WifiManager.compareSignalLevel(this.max, connectedRssi);
                                    // Convert to string
                                    this.comparedResult = Integer.toString(this.comparedRssi);
                                    // Check if signal greater than selected switch value
                                    if (this.comparedRssi > MainActivity.signalLimit) {
                                        // Remember the target network
                                        this.toThisNetwork = this.maxNetworkSSID;
                                        this.toThisNetworkID = this.maxNetworkID;
                                        // Enable the better networkID to initialize network connection
                                        this.wiman.enableNetwork(toThisNetworkID, true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else if (MainActivity.GHz2SwitchSetting) {

            if (activeNetwork != null && activeNetwork.isConnected()) {

                this.wifiConnected = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
                // Get mobile status
                this.mobileConnected = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;

                if (this.wifiConnected) {

                    if (startScan) {
                        // Get all the saved networks on the phone and match with scanresults BSS
                        for (int i = 0; i < this.savedResults.size(); i++) {
                            // Get the SSID
                            this.savedNetworks = this.savedResults.get(i).SSID.replaceAll("[\"]", "");
                            // Get the original networkID of SSID
                            this.networkID = this.savedResults.get(i).networkId;
                            // Map saved SSID to its network ID
                            savedNetMap.put(this.savedNetworks, networkID);
                            // Get the MD5 of saved SSID
                            try {
                                final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                                messageDigest.update(this.savedNetworks.getBytes());
                                this.savedNetworkMD5 = new BigInteger(1, messageDigest.digest()).toString(16);
                            } catch (Exception exception) {}
                        }
                        // Make connected rssi maximum
                        this.max = connectedRssi;
                        // For all available networks check if match with saved networks
                        for (int i=0; i < this.scanResults.size(); i++) {
                            // Get the SSID
                            this.availableNetworks = this.scanResults.get(i).SSID;
                            // Get the bssid
                            this.availableNetworksBSSID = this.scanResults.get(i).BSSID;
                            // Check that it is of 2.4Ghz frequency and the frequency is known
                            if (this.scanResults.get(i).frequency != -1 && this.scanResults.get(i).frequency < 2500) {
                                // Get the SSID
                                this.availableNetworks = this.scanResults.get(i).SSID;
                                // Get the bssid
                                this.availableNetworksBSSID = this.scanResults.get(i).BSSID;
                                // Map scanned BSSID to its SSID
                                scannedNetMap.put(this.availableNetworksBSSID, this.availableNetworks);

                                // Get the MD5 of available SSID
                                try {
                                    final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                                    messageDigest.update(this.availableNetworks.getBytes());
                                    this.availableNetworkMD5 = new BigInteger(1, messageDigest.digest()).toString(16);
                                } catch (Exception exception) {}

                                // Get the level
                                this.availableRssi = Integer.toString(this.scanResults.get(i).level);
                                // Get the level as number
                                this.scannedRssi = scanResults.get(i).level;
                                // If the scanned rssi is bigger than connected, saved and not the connected network
                                if ((this.scannedRssi > max) && (savedNetMap.containsKey(availableNetworks)) && (!this.availableNetworksBSSID.matches(connectedBSSID))) {
                                    max = this.scanResults.get(i).level;
                                    // Look up the SSID by its BSSID
                                    this.maxNetworkSSID = scannedNetMap.get(this.availableNetworksBSSID);
                                    // Get the max network ID
                                    this.maxNetworkID = savedNetMap.get(this.maxNetworkSSID);
                                    // Will result in a positive value if passed first level bigger, makes the config logic
                                    // for automatic connection easy
                                    this.comparedRssi = WifiManager.compareSignalLevel(this.max, connectedRssi);
                                    // Convert to string
                                    this.comparedResult = Integer.toString(this.comparedRssi);
                                    // Check if signal greater than selected switch value
                                    if (this.comparedRssi > MainActivity.signalLimit) {
                                        // Remember the target network
                                        this.toThisNetwork = this.maxNetworkSSID;
                                        this.toThisNetworkID = this.maxNetworkID;
                                        // Enable the better networkID to initialize network connection
                                        this.wiman.enableNetwork(toThisNetworkID, true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else if (activeNetwork != null && activeNetwork.isConnected()) {

            this.wifiConnected = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            // Get mobile status
            this.mobileConnected = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;

            if (this.wifiConnected) {
                // Only switch while no call is active
                if (callState == TelephonyManager.CALL_STATE_IDLE) {
                    if (startScan) {
                        // Get all the saved networks on the phone and match with scanresults BSS
                        for (int i = 0; i < this.savedResults.size(); i++) {
                            // Get the SSID
                            this.savedNetworks = this.savedResults.get(i).SSID.replaceAll("[\"]", "");
                            // Get the original networkID of SSID
                            this.networkID = this.savedResults.get(i).networkId;
                            // Map saved SSID to its network ID
                            savedNetMap.put(this.savedNetworks, networkID);
                            // Get the MD5 of saved SSID
                            try {
                                final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                                messageDigest.update(this.savedNetworks.getBytes());
                                this.savedNetworkMD5 = new BigInteger(1, messageDigest.digest()).toString(16);
                            } catch (Exception exception) {}
                        }
                        // Make connected rssi maximum
                        this.max = connectedRssi;
                        // For all available networks check if match with saved networks
                        for (int i = 0; i < this.scanResults.size(); i++) {
                            // Get the SSID
                            this.availableNetworks = this.scanResults.get(i).SSID;
                            // Get the bssid
                            this.availableNetworksBSSID = this.scanResults.get(i).BSSID;
                            // Map scanned BSSID to its SSID
                            scannedNetMap.put(this.availableNetworksBSSID, this.availableNetworks);

                            // Get the MD5 of available SSID
                            try {
                                final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                                messageDigest.update(this.availableNetworks.getBytes());
                                this.availableNetworkMD5 = new BigInteger(1, messageDigest.digest()).toString(16);
                            } catch (Exception exception) {}

                            // Get the level
                            this.availableRssi = Integer.toString(this.scanResults.get(i).level);
                            // Get the level as number
                            this.scannedRssi = scanResults.get(i).level;
                            // If the scanned rssi is bigger than connected, saved and not the connected network
                            if ((this.scannedRssi > max) && (savedNetMap.containsKey(this.availableNetworks)) && (!this.availableNetworksBSSID.matches(connectedBSSID))) {
                                this.max = this.scanResults.get(i).level;
                                // Look up the SSID by its BSSID
                                this.maxNetworkSSID = scannedNetMap.get(this.availableNetworksBSSID);
                                // Get the max network ID
                                this.maxNetworkID = savedNetMap.get(this.maxNetworkSSID);
                                // Will result in a positive value if passed first level bigger, makes the config logic
                                // for automatic connection easy
                                this.comparedRssi = WifiManager.compareSignalLevel(this.max, connectedRssi);
                                // Convert to string
                                this.comparedResult = Integer.toString(this.comparedRssi);
                                // Check if signal greater than selected switch value
                                if (this.comparedRssi > MainActivity.signalLimit) {
                                    // Remember the target network
                                    this.toThisNetwork = this.maxNetworkSSID;
                                    this.toThisNetworkID = this.maxNetworkID;
                                    // Enable the better networkID to initialize network connection
                                    this.wiman.enableNetwork(toThisNetworkID, true);


                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }


        // The maps are rebuilt on every broadcast, so clearing them only matters because this
        // receiver instance keeps its fields between calls.
        if (!savedNetMap.isEmpty()) {
            // Clear the maps
            savedNetMap.clear();
            scannedNetMap.clear();
        }

    }
    
}
