/*
 * Scans for nearby Wi-Fi access points and joins a chosen one with a WPA-PSK password, reporting
 * back through the onCallBackWiFiScan callback. startWifiScan registers a receiver and starts a
 * scan. When results arrive, SSIDs starting with D15 or D12 go one at a time to onScanInfo, then
 * the scan is stopped and onTimeOut is called. connect waits for the radio to be enabled. If the
 * device is not already on the requested SSID, connect writes the shared wifi_con configuration
 * and starts a ConnectionChecker thread that polls for up to 60 seconds. Each connect outcome
 * reaches the caller as a boolean "CONNECT" in a Bundle sent to h_connect, which calls
 * onConnectionOK, so setCallback must come first.
 */
package com.hd.mdvr.ftpfileview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hd.mdvr.util.PrintLog;

import java.util.ArrayList;
import java.util.List;

public class WiFiScan {
	private static final String TAG = WiFiScan.class.getSimpleName();
	private boolean re_enabled = false;
	/**
	 * Seconds since the epoch, set by startWifiScan; the receiver compares it with the current
	 * time to end scanning after more than 10 seconds.
	 */
	private long connect_start_time;

	private Context context;
	private MdvrFTP ftp;
	private ConnectionChecker thx_checker;

	private WifiManager wifi_manager;
	/**
	 * Shared by connectWifi and the checker thread; connectWifi may replace it with the saved
	 * entry found by getWifiConfiguration, and the checker re-submits whatever it holds.
	 */
	private WifiConfiguration wifi_con;

	private onCallBackWiFiScan cb;

	/**
	 * Holds at most one ScanResult per SSID, so several access points with the same name are
	 * reported once per scan.
	 */
	private ArrayList<ScanResult> wifi_list;	//scan 한 wifi ssid List

	 /**
	  * These five handlers are handed to the MdvrFTP instance built in the constructor; their
	  * handleMessage bodies do nothing, so messages sent to them are dropped.
	  */
	 Handler h_down_ini = new Handler(){
	    	@Override
	    	public void handleMessage(Message msg){

	    	}
	    };
	 Handler h_connect_success = new Handler(){
	    	@Override
	    	public void handleMessage(Message msg){

	    	}
	    };
	 Handler h_error = new Handler(){
	    	@Override
	    	public void handleMessage(Message msg){

	    	}
	    };
	 Handler h_downloading = new Handler(){
	    	@Override
	    	public void handleMessage(Message msg){

	    	}
	    };
	 Handler h_all_file = new Handler(){
	    	@Override
	    	public void handleMessage(Message msg){

	    	}
	    };

	  /**
	   * Created with the no-argument Handler constructor, so onConnectionOK runs on the looper of
	   * the thread that built this object, even when the result comes from the checker thread; a
	   * missing "CONNECT" key reads as false.
	   */
	  Handler h_connect = new Handler(){
	    	@Override
	    	public void handleMessage(Message msg){
	    		boolean is_connect = msg.getData().getBoolean("CONNECT", false);
	    		cb.onConnectionOK(is_connect);
	    	}
	    };

	public interface onCallBackWiFiScan {
		public abstract void onScanInfo(ScanResult sr);
		public abstract void onTimeOut();
		public abstract void onConnectionOK(boolean is_connect);
	}

	public WiFiScan(Context c) {
		context = c;
		wifi_list = new ArrayList<ScanResult>();

		wifi_manager = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
		wifi_con = new WifiConfiguration();

		ftp = new MdvrFTP(c,h_connect_success,h_error,h_downloading,h_all_file,h_down_ini);

		thx_checker = new ConnectionChecker();
	}

	public void setCallback(onCallBackWiFiScan cb) {
		this.cb = cb;
	}

	/**
	 * The start time is set and the list cleared before the scan starts, so the 10-second limit
	 * and the duplicate check both apply to this scan alone.
	 */
	public void startWifiScan() {
		PrintLog.m(TAG,"startwifiscan");

		if (!wifi_manager.isWifiEnabled())
			wifi_manager.setWifiEnabled(true);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);								//scan wifi 결과

		connect_start_time = System.currentTimeMillis() / 1000;		//init connect time
		context.registerReceiver(receiver, intentFilter);
		wifi_list.clear();
		wifi_manager.startScan();
	}

	/**
	 * If the receiver is not registered, unregisterReceiver throws IllegalArgumentException, which
	 * is caught and printed, so calling this twice does not crash.
	 */
	public void stopWifiScan() {
		try {
			ftp.stop();
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void enableWiFi(boolean onoff) {
		wifi_manager.setWifiEnabled(onoff);
	}

	@SuppressLint("WrongConstant")
	public void connect(String ssid,String pw) {
		PrintLog.m(TAG,"connect");

		if (!wifi_manager.isWifiEnabled())
			wifi_manager.setWifiEnabled(true);

		int wifi_state = wifi_manager.getWifiState();

		// wait up to about 10 seconds for wifi to become enabled
		int cnt = 0;
		while (wifi_state != WifiManager.WIFI_STATE_ENABLED) {
			// After 100 checks of 100 ms each, a false result is posted and nothing further is
			// tried.
			if (cnt < 100) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				cnt ++;
				wifi_state = wifi_manager.getWifiState();
				PrintLog.i(TAG,"wifi not enabled: " + wifi_state);
			} else {
				Message msg = h_connect.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("CONNECT", false);
				msg.setData(b);
				h_connect.sendMessage(msg);
				return;
			}
		}

		PrintLog.i(TAG,"wifi connected");

		String wifi_ssid;
		WifiInfo wifi_info = wifi_manager.getConnectionInfo();

		// getSSID returns UTF-8 names wrapped in quotes, so "\"D12_1\"" becomes D12_1 before it is
		// compared with the plain ssid argument.
		if (wifi_info.getSSID() != null) {
			if (wifi_info.getSSID().indexOf("\"") >= 0) {
				wifi_ssid = wifi_info.getSSID().replace("\"", "");
			} else {
				wifi_ssid = wifi_info.getSSID();
			}
		} else {
			wifi_ssid = null;
		}

		// A new attempt starts when the current SSID differs or the link speed is negative, as -1
		// means unknown; otherwise CONNECT true is posted at once and no checker runs.
		if (!ssid.equals(wifi_ssid) || wifi_info.getLinkSpeed()<=-1) {
			// A checker still polling from an earlier call is stopped before wifi_con is rewritten.
			thx_checker.stop();
			connectWifi(ssid, pw);

			// ssid and pw are set only after the old thread is stopped, so no running thread sees
			// them change; start calls stop again before launching.
			thx_checker.ssid = ssid;
			thx_checker.pw = pw;
			thx_checker.start();
		} else {
			Message msg = h_connect.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("CONNECT", true);
			msg.setData(b);
			h_connect.sendMessage(msg);
		}
	}

	/**
	 * Either builds a new WPA2-PSK entry (RSN protocol, CCMP and TKIP ciphers) and adds it, or
	 * adopts the saved entry for the SSID. Both paths then set priority 210 with the quoted SSID
	 * and password and call updateNetwork; a result of -1 leaves networkId as it was and enables
	 * nothing.
	 */
	public void connectWifi(String ssid, String pwd){
		wifi_con.allowedAuthAlgorithms.clear();
		wifi_con.allowedGroupCiphers.clear();
		wifi_con.allowedKeyManagement.clear();
		wifi_con.allowedPairwiseCiphers.clear();
		wifi_con.allowedProtocols.clear();

		WifiConfiguration tempConfig = getWifiConfiguration(ssid);
		int netID;

		if ( tempConfig == null ){
		     // SSID and key are wrapped in double quotes, the form WifiConfiguration uses for text
		     // names and passphrases: ssid D12_1 and password abc become "D12_1" and "abc".
		     wifi_con.SSID = "\"".concat(ssid).concat("\"");
		     wifi_con.status = WifiConfiguration.Status.DISABLED;
		     wifi_con.priority = 40;

		     wifi_con.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		     wifi_con.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		     wifi_con.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		     wifi_con.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		     wifi_con.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		     wifi_con.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		     wifi_con.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

		     wifi_con.preSharedKey = "\"".concat(pwd).concat("\"");

		     // The id from addNetwork, -1 on failure, is stored before the update below.
		     netID = wifi_manager.addNetwork(wifi_con);
		     wifi_con.networkId = netID;
		     wifi_manager.saveConfiguration(); //저장

		     //다시 읽기
		     tempConfig = getWifiConfiguration(ssid);
		     PrintLog.i("ftp2", "connectWifi - addNetwork: " + netID + "bssid: " + wifi_con.BSSID);
		} else  {
		     wifi_con = tempConfig;
		}

		wifi_con.priority = 210;
	    wifi_con.SSID = "\"".concat(ssid).concat("\"");
	    // Concatenating "" leaves pwd as is, so the key has the same quoted form as in the
	    // new-entry branch.
	    wifi_con.preSharedKey = "\"" + pwd.concat("").concat("\"");

	    netID = wifi_manager.updateNetwork(wifi_con); //update
	    if ( netID!=-1 ){
	    	// With false, this entry is enabled without disabling the others; the checker later
	    	// calls enableNetwork with true to make the switch.
	    	wifi_manager.enableNetwork(netID, false);
	    	wifi_manager.saveConfiguration(); //저장
	    	wifi_con.networkId = netID;
	    }
	    PrintLog.i(TAG, "connectWifi - updateNetwork: " + netID + ", wifi_con.ssid: " + wifi_con.SSID + ", wifi_con.BSSID: " + wifi_con.BSSID);
	}

	/**
	 * Removes every saved entry whose unquoted SSID equals ssid, whatever its security type,
	 * unlike getWifiConfiguration; saveConfiguration is not called afterwards.
	 */
	public void deleteSSID(String ssid) {
		List<WifiConfiguration> list = wifi_manager.getConfiguredNetworks();
		if (list != null) {
			for (WifiConfiguration wc : list) {
				if (wc.SSID != null) {
					String sid = wc.SSID.replace("\"", "");
					if (sid.equals(ssid)) {
						wifi_manager.removeNetwork(wc.networkId);
						PrintLog.i(TAG, "delete wifi: " + sid + ", id: " + wc.networkId);
					}
				}
			}
		}
	}

	public WifiConfiguration getWifiConfiguration(String ssid){
		// An empty ssid names no network, so it returns null.
		if ( ssid.length() == 0 ) return null;

		List<WifiConfiguration> wifilist =  wifi_manager.getConfiguredNetworks();

		if ( wifilist != null )
		{
			for (WifiConfiguration conf : wifilist)
			{
				if ( conf.SSID != null )
				{
					// Exact match after removing the quotes: the first saved WPA-PSK entry with that
					// SSID wins, so "D12" does not match "D123".
					if ( !conf.SSID.replace("\"", "").equals(ssid) ) {
		                continue;
		            }
		            if (!conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
		                continue;
		            }

					return conf;
				}
			}
		}

		return null;
	 }

	/**
	 * Same search as getWifiConfiguration, but it also skips entries with a null BSSID and returns
	 * the BSSID of the first WPA-PSK match; an empty ssid or no match gives null.
	 */
	public String getBSSID(String ssid){
		if ( ssid.length() == 0 ) return null;

		List<WifiConfiguration> wifilist =  wifi_manager.getConfiguredNetworks();

		if ( wifilist != null )
		{
			for (WifiConfiguration conf : wifilist)
			{
				Log.i("ftp2", "wifi scan  ssid: " + conf.SSID + ", bssid: " + conf.BSSID);
				if ( conf.SSID != null )
				{
					if ( !conf.SSID.replace("\"", "").equals(ssid) || conf.BSSID == null) {
		                continue;
		            }
		            if (!conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
		                continue;
		            }

					return conf.BSSID;
				}
			}
		}

		return null;
	 }

	 /**
	  * Joins the checker thread, so the call can block until that thread's current sleep of up to
	  * 3 seconds ends; a run stopped this way posts no result, because is_run is false when its
	  * loop ends.
	  */
	 public void stopChecker() {
		 thx_checker.stop();
	 }

	/**
	 * Runs at most one polling thread at a time, because start stops and joins any earlier thread
	 * before creating a new one.
	 */
	private class ConnectionChecker implements Runnable {
		Thread thread = null;
		boolean is_run = false;
		String ssid = "";
		String pw = "";

		@Override
		public void run() {
			// The 60-second limit counts from this thread's start, not from the scan time kept in
			// the field of the same name.
			long connect_start_time = System.currentTimeMillis() / 1000;
			boolean is_connect = false;
			boolean reEnabled = false;

			while (is_run) {
				try {
					long current_time = System.currentTimeMillis() / 1000;
					if (connect_start_time + 60 < current_time) {
						break;
					} else {
						// On the first pass only, every saved network is enabled, then wifi_con is
						// enabled with disableOthers true, which asks the system to connect to it.
						if (!reEnabled) {
							reEnabled = true;
							reenableAllAps(context);
							wifi_manager.enableNetwork(wifi_con.networkId, true);
						}
					}

					final WifiInfo wifiInfo = wifi_manager.getConnectionInfo();
					String id = wifiInfo.getSSID();

					if (id!=null) {
						id = id.replace("\"", "");
						if (id.equals(ssid)) {
							// A link counts as up only once an IP address is assigned and the link
							// speed is known; until then the loop checks again every second.
							if (wifiInfo.getIpAddress()!=0 && wifiInfo.getLinkSpeed()>=0) {
								is_connect = true;
								Thread.sleep(500);
					    		break;
							} else {
								Thread.sleep(1000);
								Log.i("ftp", "wifi speed zero connect ssid: " + id);
							}
						} else {
							// While the device is on another SSID, the configuration is
							// resubmitted and enabled, then the loop waits 3 seconds before
							// checking again.
							int netID = wifi_manager.updateNetwork(wifi_con);
						    if ( netID!=-1 ){
						    	wifi_manager.enableNetwork(netID, false);
						    	wifi_manager.saveConfiguration(); //저장
						    	wifi_con.networkId = netID;
						    }
						    Thread.sleep(3000);
						    Log.i("ftp", "wifi not equals id: " + id + ", ssid: " + ssid + ",\tconnect to " + wifi_con.SSID + ", netID: " + netID);
						}
					} else {
						Log.i("ftp", "wifi not connect ssid: " + id);
						int netID = wifi_manager.updateNetwork(wifi_con);
					    if ( netID!=-1 ){
					    	wifi_manager.enableNetwork(netID, false);
					    	wifi_manager.saveConfiguration(); //저장
					    	wifi_con.networkId = netID;
					    }
					    Thread.sleep(3000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// is_connect is true after a match and false after the time limit: with a start at
			// 1000 s and still no match at 1061 s, false is posted.
			if (is_run) {
				Message msg = h_connect.obtainMessage();
				Bundle b = new Bundle();
				b.putBoolean("CONNECT", is_connect);
				msg.setData(b);
				h_connect.sendMessage(msg);
			}

			is_run = false;
			thread = null;
		}

		public void start() {
			stop();
			is_run = true;
			thread = new Thread(this);
			thread.start();
		}

		public void stop() {
			if (thread != null) {
				is_run = false;
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				thread = null;
			}
		}

	}

	/**
	 * If getScanResults throws, the method calls itself until a read succeeds; each new filtered
	 * name is reported to onScanInfo before it is added, so the callback sees it once.
	 */
	private void InsertWiFiScanResult() {
		List<ScanResult> list = null;
		try {
		list = wifi_manager.getScanResults();
		} catch (Exception e) {
			InsertWiFiScanResult();
			return;
		}
		PrintLog.i(TAG, "list size : " + list.size());
		for (int i=0; i<list.size(); i++) {
			ScanResult sr = list.get(i);
			PrintLog.i(TAG, "get ssid : " + sr.SSID);

			// D1X Filter!!!
			if (sr.SSID.indexOf("D15") == 0 || sr.SSID.indexOf("D12") == 0) {
				boolean is_exist = false;
				for (int j=0; j<wifi_list.size(); j++) {
					ScanResult nsr = wifi_list.get(j);
					if (sr.SSID.equals(nsr.SSID)) {
						is_exist = true;
						break;
					}
				}

				if (!is_exist) {
					cb.onScanInfo(sr);
					wifi_list.add(sr);
				}
			}
		}
	}
	/**
	 * Calls enableNetwork without disabling others on each saved entry, re-enabling entries left
	 * disabled by an earlier enableNetwork call with true.
	 */
	private void reenableAllAps(Context c) {
    	List<WifiConfiguration> list_config = wifi_manager.getConfiguredNetworks();
    	if (list_config != null) {
			for (WifiConfiguration wn : list_config) {
				wifi_manager.enableNetwork(wn.networkId, false);
			}
		}
    }

	/**
	 * Each broadcast first checks elapsed time: after more than 10 seconds, the scan stops and
	 * onTimeOut is called without reading results. Otherwise the results broadcast is handled
	 * once: the list is read, the receiver unregistered, and onTimeOut called, which also signals
	 * a finished scan.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PrintLog.i(TAG, "recevicer wifi");
			long current_time = System.currentTimeMillis() / 1000;

			if (connect_start_time + 10 < current_time) {
				stopWifiScan();
				cb.onTimeOut();
			} else {
				String action = intent.getAction();
				PrintLog.i(TAG, "cast action : " + action);
				if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					PrintLog.i(TAG, "scan_result");
					InsertWiFiScanResult();
					stopWifiScan();
					cb.onTimeOut();
				} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

				}
			}
		}
	};
}
