/*
 * Keeps an ongoing foreground notification that describes the current connection. onCreate
 * registers two receivers on the same four Wi-Fi broadcast actions, and onDestroy unregisters
 * them. Each start request calls showNotification, which reads the Wi-Fi connection info and the
 * cached scan results into fields. From these it derives the band, a dotted IP address and an Open
 * or Secure label. It then chooses a Wi-Fi, mobile or no-connection notification from the active
 * network type and posts it under id 1. Fields such as authKey and networkDataType persist between
 * calls, so a call that cannot refresh them shows the earlier value.
 */
package com.zennora.smartswitch.smartswitchpro;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

// Service that shows the connection info notification and registers the widget receivers
public class SsidService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service only runs through start requests.
		return null;
	}
	
	// Connectivity Manager
	WifiManager wiman;
	WifiInfo winfo;
	TelephonyManager telMgr;
	// SSID & IP
	String ssid;
	int intIp;
	String ipAddress;
	List<ScanResult> scanResults;
	// Some Strings
	String networkOperatorName = "";
	String networkOperator = "";
	String connected = "";
	String connectedSSID = "";
	String connectedLevel = "";
	/**
	 * The digest strings are hex renderings of MD5 over the quote-free SSIDs, and they are
	 * compared to decide whether a scan result is the connected network.
	 */
	String returnedScannedResultMD5 = "";
	String returnedConnectedResultMD5 = "";
	String returnedScannedResult = "";
	String returnedConnectedResult = "";
	String capabilities = "";
	String authKey = "";
	String authKeyInfo = "";
	String notificationNetworkID = "";
	/**
	 * Starts as "Unknown" and is only overwritten while mobile data is not disconnected.
	 */
	String networkDataType = "Unknown";
	// Set boolean & int types
	boolean wifiConnected = false;
	boolean mobileConnected = false;
	String ipCelladdress = "";
	int networkType;
	int dataState;
	String bssid = "";
	String rssi = "";
	String linkSpeed;
	String band = "";
	/**
	 * Holds the frequency in MHz, or -1 when it is unknown, and it drives the band label below.
	 */
	int connectedFrequency;
	
	// Register receivers on service create
	@Override
	public void onCreate() {
		super.onCreate();

		// Both receivers share this one filter, so they react to the same RSSI, network state,
		// Wi-Fi state and scan result broadcasts.
		final IntentFilter theFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
		theFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		theFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		theFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		this.registerReceiver(ssidReceiver, theFilter);
		// Every receiver registered here must be unregistered in onDestroy; unregistering a
		// receiver that was never registered throws IllegalArgumentException.
		this.registerReceiver(widgetRefresh, theFilter);
	}
	
	// Refresh the notification and ask to be restarted with the last intent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		showNotification();
		return(START_REDELIVER_INTENT);
	}

	// Unregister receivers on service destroy
	@Override
	public void onDestroy() {
		super.onDestroy();

		this.unregisterReceiver(ssidReceiver);
		this.unregisterReceiver(widgetRefresh);
	}

	// Receivers registered by this service
	SsidReceiver ssidReceiver = new SsidReceiver();
	/**
	 * These objects are created once per service instance, so onDestroy unregisters the very
	 * objects that onCreate registered.
	 */
	WidgetRefresh widgetRefresh = new WidgetRefresh();

	// Show the connection info as a foreground service notification
	public void showNotification(){
	
		// Init WifiManager and info
		this.wiman = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		this.winfo = this.wiman.getConnectionInfo();
		// No scan is started here; these are whatever results the system last cached, possibly
		// from an earlier scan.
		this.scanResults = this.wiman.getScanResults();

		// Get the level, network id and link speed
		this.connectedLevel = Integer.toString(this.winfo.getRssi());
		this.notificationNetworkID = Integer.toString(this.winfo.getNetworkId());
		this.linkSpeed = Integer.toString(this.winfo.getLinkSpeed());
		// For example, 2437 gives 2.4GHz, 5180 gives 5GHz and 5955 gives 6GHz.
		connectedFrequency = this.winfo.getFrequency();
		// A frequency of -1 means the frequency is unknown, so the band is left blank; otherwise
		// anything below 2500 MHz counts as 2.4GHz, below 5925 MHz as 5GHz and the rest as 6GHz.
		if (connectedFrequency == -1) {band = "";
		} else if (connectedFrequency < 2500) { band = "2.4GHz"; } else if (connectedFrequency < 5925) { band = "5GHz"; } else { band = "6GHz"; }

		// Get the current SSID
		this.connected = this.winfo.getSSID();
		// Strip the quotes from SSID
		try {
			// If this throws, ssid keeps its previous value, which is null on the first call
			// because the field has no initializer.
			this.ssid = this.winfo.getSSID().replaceAll("[\"]","");
		} catch (Exception e) {e.printStackTrace();}

		// The parentheses are only for display, since the BSSID is shown after the SSID on one
		// notification line.
		this.bssid = "("+this.winfo.getBSSID()+")";
		this.rssi = Integer.toString(this.winfo.getRssi());

		// Get the IP address
		this.intIp = this.winfo.getIpAddress();
		// The int holds the address low byte first, so 0x0101A8C0 gives 192.168.1.1. Masking with
		// 0xff after each shift removes the sign bits that >> copies in from a negative int.
		this.ipAddress = String.format(Locale.getDefault(),"%d.%d.%d.%d",
					(this.intIp & 0xff),
					(this.intIp >> 8 & 0xff),
					(this.intIp >> 16 & 0xff),
					(this.intIp >> 24 & 0xff));

		// Every scan result whose SSID matches the connected one overwrites authKey, so the last
		// match in the list decides the label. If nothing matches, authKey keeps the value from an
		// earlier call, or stays empty.
		for (ScanResult result : this.scanResults) {
			this.capabilities = result.capabilities;

			this.returnedScannedResult = result.SSID.replaceAll("[\"]","");
			try {
				final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.update(this.returnedScannedResult.getBytes());
				this.returnedScannedResultMD5 = new BigInteger(1, messageDigest.digest()).toString(16);
			} catch (Exception exception) {}

			// This is recomputed on every pass but always comes from the same connected SSID.
			this.returnedConnectedResult = this.connected.replaceAll("[\"]","");
			try {
				final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				messageDigest.update(this.returnedConnectedResult.getBytes());
				this.returnedConnectedResultMD5 = new BigInteger(1, messageDigest.digest()).toString(16);
			} catch (Exception exception) {}

			// Both sides are lowercase hex with no regex metacharacters, so matches behaves as
			// string equality here, and equal digests mean equal SSIDs.
			if (this.returnedConnectedResultMD5.matches(this.returnedScannedResultMD5)) {
				// Only the exact capability strings "[ESS]" and "[ESS][SEC80]" count as Open; any
				// other string, including one with extra flags, becomes Secure.
				if (this.capabilities.matches("\\[ESS\\]")) {
					authKey = "Open";
					authKeyInfo = this.capabilities;
				} else if (this.capabilities.matches("\\[ESS\\]\\[SEC80\\]")) {
					authKey = "Open";
					authKeyInfo = this.capabilities;
				} else {
					authKey = "Secure";
					authKeyInfo = this.capabilities;
				}
			}
		}

		// Check the connectivity manager
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// This is null when no default network is active, and that case leads to the no-connection
		// notification.
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

		// Check active connection and set flags
		if (activeNetwork != null && activeNetwork.isConnected()) {
			this.wifiConnected = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
			// If the active network is neither Wi-Fi nor mobile, neither branch below runs and no
			// notification is posted on this call.
			this.mobileConnected = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;

			if (this.wifiConnected) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// All three branches use request code 0 with FLAG_UPDATE_CURRENT, so they reuse
				// one PendingIntent. SINGLE_TOP means tapping the notification reuses MainActivity
				// if it is already on top instead of stacking a new copy.
				PendingIntent intentFlags = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

					// Create a notification
					NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "smartwifiswitch")
							.setOngoing(true)
							.setContentTitle(this.ssid)
							.setContentText(this.ipAddress)
							.setContentInfo(this.rssi + "dBm")
							.setContentIntent(intentFlags)
							.setSmallIcon(R.drawable.sw_logo)
							.setAutoCancel(false)
							.setStyle(new NotificationCompat.InboxStyle()
									.setBigContentTitle("Connection Info")
									.addLine(this.ssid + " " + this.bssid)
									.addLine(this.ipAddress)
									.addLine(this.band + " " + this.linkSpeed + "Mbps " + this.rssi + "dBm")
									.addLine(this.authKey)

							)
							.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setCategory(NotificationCompat.CATEGORY_MESSAGE);

					// All branches post under id 1, so each call replaces the same foreground
					// notification instead of adding another.
					startForeground(1, builder.build());

			} else if (this.mobileConnected) {

				// Do a mobile info notification
				// Get the telephony service to get the network operator
				telMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
				// The operator name becomes the title of the mobile notification.
				this.networkOperatorName = telMgr.getNetworkOperatorName();
				this.networkOperator = telMgr.getNetworkOperator();

				this.networkType = telMgr.getNetworkType();
				// What type of data connection
				this.dataState = telMgr.getDataState();
				// When data is disconnected, networkDataType keeps its earlier value, which is
				// "Unknown" on the first call.
				if (this.dataState != TelephonyManager.DATA_DISCONNECTED) {
					// For example, NETWORK_TYPE_LTE sets "LTE". Any type not listed here, newer
					// ones included, falls to "Unknown".
					switch (networkType) {
						case TelephonyManager.NETWORK_TYPE_1xRTT:
							this.networkDataType = "1xRTT";
							break;
						case TelephonyManager.NETWORK_TYPE_CDMA:
							this.networkDataType = "CDMA";
							break;
						case TelephonyManager.NETWORK_TYPE_EDGE:
							this.networkDataType = "EDGE";
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
							this.networkDataType = "EVDO 0";
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
							this.networkDataType = "EVDO A";
							break;
						case TelephonyManager.NETWORK_TYPE_GPRS:
							this.networkDataType = "GPRS";
							break;
						case TelephonyManager.NETWORK_TYPE_HSPA:
							this.networkDataType = "HSPA";
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS:
							this.networkDataType = "UMTS";
							break;
						case TelephonyManager.NETWORK_TYPE_EHRPD:
							this.networkDataType = "EHRPD";
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
							this.networkDataType = "EVDO B";
							break;
						case TelephonyManager.NETWORK_TYPE_HSDPA:
							this.networkDataType = "HSDPA";
							break;
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							this.networkDataType = "HSPA+";
							break;
						case TelephonyManager.NETWORK_TYPE_HSUPA:
							this.networkDataType = "HSUPA";
							break;
						case TelephonyManager.NETWORK_TYPE_IDEN:
							this.networkDataType = "iDen";
							break;
						case TelephonyManager.NETWORK_TYPE_LTE:
							this.networkDataType = "LTE";
							break;
						case TelephonyManager.NETWORK_TYPE_UNKNOWN:
							this.networkDataType = "Unknown";
							break;
						default:
							this.networkDataType = "Unknown";
					}
				}

				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent intentFlags = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationCompat.Builder builderMobile = new NotificationCompat.Builder(this, "smartwifiswitch")
						.setOngoing(true)
						.setContentTitle(this.networkOperatorName)
						.setContentText(this.networkDataType + " Mobile Network")
						.setContentInfo(this.networkDataType)
						.setContentIntent(intentFlags)
						.setSmallIcon(R.drawable.sw_logo)
						.setAutoCancel(false)
						.setPriority(NotificationCompat.PRIORITY_HIGH)
						.setCategory(NotificationCompat.CATEGORY_MESSAGE);
				// Reusing id 1 swaps the Wi-Fi notification for this one when the active network
				// changes to mobile.
				startForeground(1, builderMobile.build());


			}
		} else {

			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intentFlags = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


			NotificationCompat.Builder builderNoConnection = new NotificationCompat.Builder(this, "smartwifiswitch")
					.setOngoing(true)
					.setContentTitle("Wifi Not Connected")
					.setContentText("No Wifi or Data Connection")
					.setContentIntent(intentFlags)
					.setSmallIcon(R.drawable.sw_logo)
					.setAutoCancel(false)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setCategory(NotificationCompat.CATEGORY_MESSAGE);

			// This branch still calls startForeground, so the service stays in the foreground even
			// with no connection.
			startForeground(1, builderNoConnection.build());

		}
	}

}
