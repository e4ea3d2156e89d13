/*
 * Robolectric tests of the device list screen, which each test opens from the main menu through
 * Host after two devices are seeded into the database. Each test drives the list with a tap, or
 * with a long press followed by one of its menu items. It then checks the screen that starts, the
 * toast shown, the rows left, or the saved Wi-Fi networks. MAC is handed to Host as the address of
 * the joined device, and the join test reads it back from the database.
 */
package com.hd.mdvr.liveviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.widget.ListView;

import com.hd.mdvr.DBHandler;
import com.hd.mdvr.Host;
import com.hd.mdvr.R;
import com.hd.mdvr.ftpfileview.FTPFileListActivity;
import com.hd.mdvr.sdsetup.OptionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
	static final String MAC = "02:00:00:00:00:0b";

	/**
	 * Runs before every test, so each one starts with exactly two stored devices that share port
	 * 5445, user and last argument; the tests expect D15-A at row 0 and D12-B at row 1.
	 */
	@Before
	public void twoDevices() {
		DBHandler db = DBHandler.open(RuntimeEnvironment.getApplication());
		db.deviceInsert("D15-A", "D15-A", 5445, "admin", "pw-a", 4);
		db.deviceInsert("D12-B", "D12-B", 5445, "admin", "pw-b", 4);
		db.close();
	}

	/**
	 * Row positions passed to the helpers below index this list's adapter.
	 */
	private ListView list(DeviceActivity devices) {
		return devices.findViewById(R.id.list_device);
	}

	/** Long press on a row, then an item of the menu it offers. */
	private void longPress(DeviceActivity devices, int pos, int item) {
		// Calls the listener directly instead of dispatching a touch, with no view and the
		// position reused as the id; item then picks an entry of the latest alert dialog by index,
		// where 0 leads to the delete question and 1 opens OptionActivity, as the tests below
		// show.
		list(devices).getOnItemLongClickListener().onItemLongClick(list(devices), null, pos, pos);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void tapJoinsStoresMacAndOpensFileList() throws Exception {
		DeviceActivity devices = Host.fromMenu(R.id.btn_main_search);
		assertEquals(2, list(devices).getCount());
		assertEquals("D12-B", list(devices).getItemAtPosition(1));

		// With the radio off, the first tap must fail: once the looper drains, the connect-failure
		// toast is shown and no activity has been started.
		Host.radioOff(devices);
		list(devices).performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(devices.getString(R.string.WIFI_CONNECT_FAIL), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(devices).getNextStartedActivity());

		// Once Wi-Fi can be changed, the tap shows a wait dialog that stays up until Host answers
		// the join with the name and MAC; the wait peeks rather than takes the started intent, so
		// the assertions below can still take it.
		shadowOf(Host.wifi(devices)).setWifiModifiable(true);
		list(devices).performItemClick(null, 1, 1);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		Host.joinWhenAsked(devices, "D12-B", MAC, () -> shadowOf(devices).peekNextStartedActivity() != null);
		assertFalse(wait.isShowing());
		Intent next = shadowOf(devices).getNextStartedActivity();
		assertEquals(FTPFileListActivity.class.getName(), next.getComponent().getClassName());
		// The file list takes its title from a static field, so the tapped row's name must already
		// be stored there when the list starts.
		assertEquals("D12-B", FTPFileListActivity.title_device);
		// The successful join also records the MAC against the device name in the database.
		DBHandler db = DBHandler.open(devices);
		assertEquals("D12-B", db.getDB_DeviceName(MAC));
		db.close();
	}

	@Test
	public void liveAndRemoteSetupOpenTheirScreens() throws Exception {
		DeviceActivity devices = Host.fromMenu(R.id.btn_main_live);
		// Host reports a current connection to D15-A, so a tap in live mode goes straight to
		// ChannelSelect, and the row's name, address, port, user and password are copied into
		// SelectedDeviceInfor's static fields.
		Host.connectedTo(devices, "D15-A", MAC);
		list(devices).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ChannelSelect.class.getName(), shadowOf(devices).getNextStartedActivity().getComponent().getClassName());
		assertEquals("D15-A D15-A 5445 admin pw-a", SelectedDeviceInfor.device + " " + SelectedDeviceInfor.ip + " "
				+ SelectedDeviceInfor.port + " " + SelectedDeviceInfor.id + " " + SelectedDeviceInfor.pass);

		// The flag is static and would carry over from an earlier test, so it is cleared first;
		// item 1 of the long-press menu must set it before OptionActivity starts.
		OptionActivity.is_wifi_setup = false;
		longPress(devices, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(OptionActivity.class.getName(), shadowOf(devices).getNextStartedActivity().getComponent().getClassName());
		assertTrue(OptionActivity.is_wifi_setup);
	}

	@Test
	public void longPressDeletesAfterTheQuestion() throws Exception {
		DeviceActivity devices = Host.fromMenu(R.id.btn_main_search);
		// A saved network whose SSID is the device name wrapped in quotes, the form
		// WifiConfiguration uses; deleting the device must remove it too.
		WifiConfiguration saved = new WifiConfiguration();
		saved.SSID = "\"D15-A\"";
		Host.wifi(devices).addNetwork(saved);
		longPress(devices, 0, 0);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(devices.getString(R.string.DELETE_QUESTION), shadowOf(question).getMessage());
		// Only the positive answer deletes: after it, the row, the database record and the
		// matching saved network are all gone.
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, list(devices).getCount());
		assertEquals("D12-B", list(devices).getItemAtPosition(0));
		assertNull(Host.device("D15-A"));
		assertTrue(Host.wifi(devices).getConfiguredNetworks().isEmpty());
	}
}
