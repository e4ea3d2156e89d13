/*
 * Tests adding a device over Wi-Fi in WiFiScanActivity, reached through MenuList's search and
 * DeviceActivity's menu item 1, with Robolectric's WifiManager shadow supplying scan results. The
 * scan helper grants permissions, answers the permission request, sets five results and presses
 * menu item 1 to scan. Picking a row opens the password dialog, and Host.joinWhenAsked then joins
 * the network. The tests check the stored device row, the toast, the last tone played, and how
 * WiFiScan finds and reuses a saved configuration.
 */
package com.hd.mdvr.ftpfileview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.media.ToneGenerator;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.hd.mdvr.DBHandler;
import com.hd.mdvr.Host;
import com.hd.mdvr.R;
import com.hd.mdvr.liveviewer.DeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WiFiScanTest {

	/** DeviceActivity's "Add", the location permission granted, then "Add" scans. */
	private WiFiScanActivity scan() throws Exception {
		DeviceActivity devices = Host.fromMenu(R.id.btn_main_search);
		shadowOf(devices).clickMenuItem(1);
		WiFiScanActivity scan = Host.next(devices);
		String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
		// Calls the result callback directly with request code 1 and both results 0, which is
		// PERMISSION_GRANTED.
		scan.onRequestPermissionsResult(1, perms, new int[] {0, 0});
		// Five results: D15-A twice with the same BSSID, then MyD15, D12-B and Home.
		shadowOf(Host.wifi(scan)).setScanResults(Arrays.asList(ShadowScanResult.newInstance("D15-A", "02:00:00:00:00:0a", "[WPA2-PSK]", -40, 2412),
				ShadowScanResult.newInstance("MyD15", "02:00:00:00:00:01", "[WPA2-PSK]", -50, 2412),
				ShadowScanResult.newInstance("D12-B", "02:00:00:00:00:0b", "[WPA2-PSK]", -60, 2437),
				ShadowScanResult.newInstance("Home", "02:00:00:00:00:02", "[WPA2-PSK]", -30, 2462),
				ShadowScanResult.newInstance("D15-A", "02:00:00:00:00:0a", "[WPA2-PSK]", -45, 2412)));
		shadowOf(scan).clickMenuItem(1);
		// Idling lets the scan fill the list before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return scan;
	}

	private List<String> rows(WiFiScanActivity scan) {
		return Host.rows((ListView) scan.findViewById(R.id.list_wifi), R.id.tv_ssid);
	}

	/** Taps a network and answers the password dialog. */
	private void pick(WiFiScanActivity scan, int pos, String password) {
		((ListView) scan.findViewById(R.id.list_wifi)).performItemClick(null, pos, pos);
		// The password dialog is the newest dialog after the tap.
		Dialog pwd = ShadowDialog.getLatestDialog();
		((EditText) pwd.findViewById(R.id.edit_wifi_pwd)).setText(password);
		pwd.findViewById(R.id.okbutton).performClick();
	}

	private int lastTone() {
		List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
		// Type of the tone played most recently; with no tone played, the get fails.
		return tones.get(tones.size() - 1).type();
	}

	@Test
	public void addDeviceOverWifi() throws Exception {
		WiFiScanActivity scan = scan();
		// Only D15-A and D12-B are listed. D15-A's second result adds no row, and MyD15 and Home
		// are left out.
		assertEquals(Arrays.asList("D15-A", "D12-B"), rows(scan));
		WifiConfiguration longer = new WifiConfiguration();
		longer.SSID = "\"D15-AB\"";
		longer.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		// A saved network whose name only begins with D15-A. The check after the join shows that
		// joining D15-A leaves it unchanged.
		int longerId = Host.wifi(scan).addNetwork(longer);

		// Picked with an empty password, yet the stored row below reads 12345678.
		pick(scan, 0, "");
		Host.joinWhenAsked(scan, "D15-A", "02:00:00:00:00:0a", scan::isFinishing);
		assertEquals("\"D15-AB\"", shadowOf(Host.wifi(scan)).getWifiConfiguration(longerId).SSID);

		assertEquals("D15-A 5445 admin 12345678", Host.device("D15-A"));
		assertEquals(scan.getString(R.string.DEVICE_ADD_SUCCESS), ShadowToast.getTextOfLatestToast());
		// Success gives a toast and the ACK tone.
		assertEquals(ToneGenerator.TONE_PROP_ACK, lastTone());
	}

	@Test
	public void storedNameIsRefusedAndFailedJoinAlerts() throws Exception {
		DBHandler db = DBHandler.open(RuntimeEnvironment.getApplication());
		// A row named D15-A already exists, with password old.
		db.deviceInsert("D15-A", "D15-A", 5445, "admin", "old", 4);
		db.close();
		WiFiScanActivity scan = scan();

		pick(scan, 0, "new");
		String exists = scan.getString(R.string.DEVICE_NAME_EXIST);
		// The wait ends on the name-exists toast instead of the screen finishing, and the stored
		// row keeps password old.
		Host.joinWhenAsked(scan, "D15-A", "02:00:00:00:00:0a", () -> exists.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(scan.isFinishing());
		assertEquals("D15-A 5445 admin old", Host.device("D15-A"));

		// With the radio off, joining D12-B fails: a NACK tone, the connect-fail alert, and no row
		// stored.
		Host.radioOff(scan);
		pick(scan, 1, "pw");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ToneGenerator.TONE_PROP_NACK, lastTone());
		assertEquals(scan.getString(R.string.WIFI_CONNECT_FAIL), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(Host.device("D12-B"));
	}

	@Test
	public void savedNetworkIsFoundByNameAndReused() throws Exception {
		WifiManager wm = Host.wifi(RuntimeEnvironment.getApplication());
		WifiConfiguration open = new WifiConfiguration();
		open.SSID = "\"D15-X\"";
		open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		WifiConfiguration wpa = new WifiConfiguration();
		wpa.SSID = "\"D15-X\"";
		wpa.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		wm.addNetwork(open);
		// Two saved configurations share the quoted name D15-X, an open one and a WPA one; only
		// the WPA one's id is kept.
		int id = wm.addNetwork(wpa);

		WiFiScan wifi = new WiFiScan(RuntimeEnvironment.getApplication());
		// An empty name and an unknown name both give null.
		assertNull(wifi.getWifiConfiguration(""));
		assertNull(wifi.getWifiConfiguration("D12-Y"));
		// The lookup takes the bare name, without quotes, and returns the WPA configuration, not
		// the open one added first.
		assertEquals(id, wifi.getWifiConfiguration("D15-X").networkId);
		// No scan result in this test carries D15-X, so there is no BSSID.
		assertNull(wifi.getBSSID("D15-X"));

		// Connecting reuses that configuration: still two networks, the password stored in quotes,
		// and that network enabled.
		wifi.connectWifi("D15-X", "pw");
		assertEquals(2, wm.getConfiguredNetworks().size());
		assertEquals("\"pw\"", shadowOf(wm).getWifiConfiguration(id).preSharedKey);
		assertTrue(shadowOf(wm).isNetworkEnabled(id));
	}
}
