/*
 * Reacts to each broadcast by reading the current Wi-Fi connection, requesting a scan and, when
 * the device is on Wi-Fi, moving to a stronger access point of a saved network. onReceive builds
 * two maps per call: saved SSID to network id, and scanned BSSID to SSID. It then walks the scan
 * results, keeping a running best signal that starts at the connected RSSI. Static MainActivity
 * flags pick the band filter: 5 GHz, 2.4 GHz, or any band while no call is active.
 * MainActivity.signalLimit sets how much stronger a candidate must be before enableNetwork is
 * called.
 */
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

public class RssiReceiver extends BroadcastReceiver 
{
	/**
	 * These fields are working state of onReceive; each one read there is first assigned earlier
	 * in the same call.
	 */
	boolean wifiConnected = false;
	boolean mobileConnected = false;
	WifiManager wiman;
	WifiInfo winfo;
	int netId;
	int intIp;
	String linkSpeed;
	String rssi;
	String ssid;
	String availableNetworks = "";
	String availableRssi = "";
	int scannedRssi;
	int comparedRssi;
	int networkID;
	String savedNetworks = "";
	String connected = "";
	String connectedBSSID = "";
	String connectedLevel = "";
	String comparedResult = "";
	String toThisNetwork = "";
	int toThisNetworkID;
	String availableNetworkMD5 = "";
	String connectedNetworkMD5 = "";
	String savedNetworkMD5 = "";
	String availableNetworksBSSID = "";
	String band = "";
	int connectedRssi;	
	List<ScanResult> scanResults;
	/**
	 * Keyed by SSID with quotes removed; if two configurations share an SSID, the one later in the
	 * list overwrites the earlier network id.
	 */
	Map<String, Integer> savedNetMap;
	/**
	 * Maps BSSID to SSID for scanned access points that passed the branch's band filter.
	 */
	Map<String, String> scannedNetMap;
	List<WifiConfiguration> savedResults;
	boolean wifiEnabled;
	int wifiState;
    boolean startScan;
    int connectedFrequency;
    /**
     * Running best signal in dBm; it starts at the connected RSSI, so only access points heard
     * louder than the current link qualify.
     */
    int max;
	String maxNetworkSSID = "";
	int maxNetworkID;
	TelephonyManager telMgr;
	int callState;
	
	public void onReceive(Context context, Intent intent) 
	{
		wiman = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		winfo = wiman.getConnectionInfo();
		// startScan only requests a scan, and getScanResults returns the latest results already
		// available, so decisions use earlier scan data; if the request is refused, the switching
		// logic below is skipped.
		startScan = wiman.startScan();
		scanResults = wiman.getScanResults();
		savedResults = wiman.getConfiguredNetworks();		
		savedNetMap = new HashMap<String, Integer>();
		scannedNetMap = new HashMap<String, String>();
		connectedFrequency = winfo.getFrequency();
		// getSSID wraps UTF-8 names in double quotes while ScanResult.SSID does not, so the quotes
		// are stripped to let the name match saved and scanned SSIDs.
		connected = winfo.getSSID().replaceAll("[\"]","");
		connectedBSSID = winfo.getBSSID();
		
		try {
			MessageDigest connectedMD5 = MessageDigest.getInstance("MD5");
			connectedMD5.update(connected.getBytes());
			connectedNetworkMD5 = new BigInteger(1, connectedMD5.digest()).toString(16);
       	} catch (Exception e) {
       		}
		
		connectedLevel = Integer.toString(winfo.getRssi());		
		connectedRssi = winfo.getRssi();		
		wifiEnabled = wiman.isWifiEnabled();
		wifiState = wiman.getWifiState();
		intIp = winfo.getIpAddress();
		linkSpeed = Integer.toString(winfo.getLinkSpeed());
		rssi = Integer.toString(winfo.getRssi());
		ssid = winfo.getSSID();
		netId = winfo.getNetworkId();
		telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The call state is only consulted by the any-band branch at the end.
		callState = telMgr.getCallState();
		
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, hence the null
		// checks in every branch.
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		
		// The 5 GHz setting is tested first, so if both band flags are set, the 2.4 GHz branch
		// never runs.
		if ( MainActivity.GHz5SwitchSetting )
		{
			if(networkInfo != null && networkInfo.isConnected() ) 
			{
				// Only a Wi-Fi default network leads to switching; on mobile data the receiver
				// does nothing beyond reading state.
				wifiConnected = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
				mobileConnected = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;

				if (wifiConnected) 
				{
					if (startScan) 
					{
						for(int nets = 0; nets<savedResults.size(); nets++) 
						{
							// Configured SSIDs carry quotes too, so they are stripped here to
							// match the unquoted ScanResult.SSID values used as lookup keys below.
							savedNetworks = savedResults.get(nets).SSID.replaceAll("[\"]","");
							networkID = savedResults.get(nets).networkId;
							savedNetMap.put(savedNetworks, networkID);
							try {
								MessageDigest savedMD5 = MessageDigest.getInstance("MD5");
								savedMD5.update(savedNetworks.getBytes());
								savedNetworkMD5 = new BigInteger(1, savedMD5.digest()).toString(16);
					       	} catch (Exception e) {
					       		}
						}
			        			
						// Example: connected at -70 dBm, so an access point must report more than
						// -70 (say -62) to be considered.
						max = connectedRssi;
						
						for(int scanres = 0; scanres<scanResults.size(); scanres++) 
						{		
							availableNetworks = scanResults.get(scanres).SSID;
							availableNetworksBSSID = scanResults.get(scanres).BSSID;
							
							// Only access points in the 5 GHz band are candidates
							if (scanResults.get(scanres).frequency != -1 && scanResults.get(scanres).frequency > 2500) 
							{
								availableNetworks = scanResults.get(scanres).SSID;
								availableNetworksBSSID = scanResults.get(scanres).BSSID;
								scannedNetMap.put(availableNetworksBSSID, availableNetworks);
								
								try {
									MessageDigest availableMD5 = MessageDigest.getInstance("MD5");
									availableMD5.update(availableNetworks.getBytes());
									availableNetworkMD5 = new BigInteger(1, availableMD5.digest()).toString(16);
						       	} catch (Exception e) {
						       		}
								
								availableRssi = Integer.toString(scanResults.get(scanres).level);
								scannedRssi = scanResults.get(scanres).level;

								// A candidate must beat the running best, belong to a saved SSID
								// and have a different BSSID. matches compares the whole BSSID
								// against the connected one as a pattern, which for
								// colon-separated hex acts as equality.
								if ( scannedRssi > max && savedNetMap.containsKey(availableNetworks) && !availableNetworksBSSID.matches(connectedBSSID) ) 
								{
									// The best is raised even when the threshold below fails.
									// Example: connected -70, candidate A at -65 raises max to
									// -65, so a later B at -67 is no longer considered.
									max = scanResults.get(scanres).level;
									maxNetworkSSID = scannedNetMap.get(availableNetworksBSSID);
									// containsKey in the condition guarantees a mapping, so this
									// lookup yields the saved network id.
									maxNetworkID = savedNetMap.get(maxNetworkSSID);
									// compareSignalLevel is positive when max is the stronger
									// level, negative when weaker and zero when equal; the switch
									// needs the result to exceed MainActivity.signalLimit.
									comparedRssi = WifiManager.compareSignalLevel( max, connectedRssi);
									comparedResult = Integer.toString( comparedRssi );															
										
									if ( comparedRssi > MainActivity.signalLimit)
									{
										toThisNetwork = maxNetworkSSID;
										toThisNetworkID = maxNetworkID;
										// Passing true disables the other configured networks so
										// the system connects to this one; break ends the scan
										// walk after the first switch.
										wiman.enableNetwork(toThisNetworkID, true);
										break;
									}
								}
							}
						}
					}
				}
			}		
			
		}
		
		else if ( MainActivity.GHz2SwitchSetting )
		{
			if(networkInfo != null && networkInfo.isConnected() ) 
			{
				wifiConnected = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
				mobileConnected = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;

				// Same steps as the 5 GHz branch; only the frequency test below differs, keeping
				// channels under 2500 MHz.
				if (wifiConnected) 
				{						
					if (startScan) 
					{
						for(int nets = 0; nets<savedResults.size(); nets++) 
						{
							savedNetworks = savedResults.get(nets).SSID.replaceAll("[\"]","");
							networkID = savedResults.get(nets).networkId;
							savedNetMap.put(savedNetworks, networkID);
							try {
								MessageDigest savedMD5 = MessageDigest.getInstance("MD5");
								savedMD5.update(savedNetworks.getBytes());
								savedNetworkMD5 = new BigInteger(1, savedMD5.digest()).toString(16);
					       	} catch (Exception e) {
					       		}
						}
			        			
						max = connectedRssi;
						
						for(int scanres = 0; scanres<scanResults.size(); scanres++) 
						{		
							availableNetworks = scanResults.get(scanres).SSID;
							availableNetworksBSSID = scanResults.get(scanres).BSSID;
							
							// Only access points in the 2.4 GHz band are candidates
							if (scanResults.get(scanres).frequency != -1 && scanResults.get(scanres).frequency < 2500) 
							{
								availableNetworks = scanResults.get(scanres).SSID;
								availableNetworksBSSID = scanResults.get(scanres).BSSID;
								scannedNetMap.put(availableNetworksBSSID, availableNetworks);
								
								try {
									MessageDigest availableMD5 = MessageDigest.getInstance("MD5");
									availableMD5.update(availableNetworks.getBytes());
									availableNetworkMD5 = new BigInteger(1, availableMD5.digest()).toString(16);
						       	} catch (Exception e) {
						       		}
								
								availableRssi = Integer.toString(scanResults.get(scanres).level);
								scannedRssi = scanResults.get(scanres).level;

								if ( scannedRssi > max && savedNetMap.containsKey(availableNetworks) && !availableNetworksBSSID.matches(connectedBSSID) ) 
								{
									max = scanResults.get(scanres).level;
									maxNetworkSSID = scannedNetMap.get(availableNetworksBSSID);
									maxNetworkID = savedNetMap.get(maxNetworkSSID);
									comparedRssi = WifiManager.compareSignalLevel( max, connectedRssi);
									comparedResult = Integer.toString( comparedRssi );															
									
									if ( comparedRssi > MainActivity.signalLimit)
									{
										toThisNetwork = maxNetworkSSID;
										toThisNetworkID = maxNetworkID;
										wiman.enableNetwork(toThisNetworkID, true);
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		
		else
		{
			// No band filter in this branch: every scanned access point is a candidate, whatever
			// its frequency.
			if(networkInfo != null && networkInfo.isConnected() ) 
			{
				wifiConnected = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
				mobileConnected = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;

				// Switch only while no phone call is active
				if (wifiConnected && callState == TelephonyManager.CALL_STATE_IDLE) 
				{
					if (startScan) 
					{
						for(int nets = 0; nets<savedResults.size(); nets++) 
						{
							savedNetworks = savedResults.get(nets).SSID.replaceAll("[\"]","");
							networkID = savedResults.get(nets).networkId;
							savedNetMap.put(savedNetworks, networkID);
							try {
								MessageDigest savedMD5 = MessageDigest.getInstance("MD5");
								savedMD5.update(savedNetworks.getBytes());
								savedNetworkMD5 = new BigInteger(1, savedMD5.digest()).toString(16);
					       	} catch (Exception e) {
					       		}
						}
			        			
						max = connectedRssi;
						
						for(int scanres = 0; scanres<scanResults.size(); scanres++) 
						{		
							availableNetworks = scanResults.get(scanres).SSID;
							availableNetworksBSSID = scanResults.get(scanres).BSSID;
							// Unlike the band branches, every scan result is recorded here,
							// including networks that are not saved.
							scannedNetMap.put(availableNetworksBSSID, availableNetworks);
								
							try {
								MessageDigest availableMD5 = MessageDigest.getInstance("MD5");
								availableMD5.update(availableNetworks.getBytes());
								availableNetworkMD5 = new BigInteger(1, availableMD5.digest()).toString(16);
						     	} catch (Exception e) {
						     		}
								
							availableRssi = Integer.toString(scanResults.get(scanres).level);
							scannedRssi = scanResults.get(scanres).level;

							// Same candidate rule as the band branches: stronger than the running
							// best, saved SSID, and a BSSID other than the connected one.
							if ( scannedRssi > max && savedNetMap.containsKey(availableNetworks) && !availableNetworksBSSID.matches(connectedBSSID) ) 
							{
								max = scanResults.get(scanres).level;
								maxNetworkSSID = scannedNetMap.get(availableNetworksBSSID);
								maxNetworkID = savedNetMap.get(maxNetworkSSID);
								comparedRssi = WifiManager.compareSignalLevel( max, connectedRssi);
								comparedResult = Integer.toString( comparedRssi );															
									
								if ( comparedRssi > MainActivity.signalLimit)
								{
									toThisNetwork = maxNetworkSSID;
									toThisNetworkID = maxNetworkID;
									wiman.enableNetwork(toThisNetworkID, true);
									break;
								}
							}
						}
					}
				}
			}
			
		}
		
		// scannedNetMap is cleared together with the saved map, and only when at least one
		// configured network was recorded in this call.
		if(!savedNetMap.isEmpty()){
			savedNetMap.clear();
			scannedNetMap.clear();
		}
	}
}
