/*
 * Drives the tabbed launcher under Robolectric: each test builds MainActivity with setup(),
 * reaches the embedded home screen through getCurrentActivity(), and works it by clicks and dialog
 * buttons. The main looper is idled after each step so that posted work lands before the asserts.
 * Device rows are written straight through DBHandler, the same table the home tab, the connect
 * path and the MAC lookup read. A row inserted while the screen is up therefore shows only after
 * InitDevice, or in a MainActivity built after the insert. The connect test uses
 * Host.joinWhenAsked to play the phone's Wi-Fi joining the device's network.
 */
package com.hd.mdvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import com.hd.mdvr.about.About_Activity;
import com.hd.mdvr.accountsetting.AccountSetting;
import com.hd.mdvr.liveviewer.DeviceActivity;
import com.hd.mdvr.review.ReView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The tabbed launcher, its home tab, and the device table it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void sixTabsOpenTheirScreensAndLiveWantsAConnection() {
		// setup() takes the activity through create, start and resume, so the tab host and its
		// first child screen exist when it returns.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = main.getTabHost();
		assertEquals(6, tabs.getTabWidget().getTabCount());
		assertTrue(main.getCurrentActivity() instanceof TabMain);
		Class<?>[] screens = {TabMain.class, TabMain.class, TabMain.class, ReView.class, AccountSetting.class, About_Activity.class};
		// The tabs are clicked from the last one down to the first, so the loop ends back on a
		// TabMain tab; no network was joined, so switching tabs leaves the connect prompt as the
		// latest toast.
		for (int i = 5; i >= 0; i--) {
			tabs.getTabWidget().getChildTabViewAt(i).performClick();
			// The tab switch posts work to the main looper; without idling it, getCurrentActivity
			// could still report the previous tab's screen.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(screens[i], main.getCurrentActivity().getClass());
		}
		assertEquals(main.getString(R.string.WIFI_PLZ_CONNECT), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeTabListsModifiesAndDeletesDevices() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabMain home = (TabMain) main.getCurrentActivity();
		// With an empty device table, connect and modify both start disabled.
		assertFalse(home.findViewById(R.id.btn_main_connect).isEnabled());
		assertFalse(home.findViewById(R.id.btn_main_modify).isEnabled());

		DBHandler db = DBHandler.open(home);
		// The row is written behind the screen's back, so InitDevice must be called to reload the
		// spinner from the table.
		db.deviceInsert("D15-CAR", "D15-CAR", 5445, "admin", "12345678", 4);
		home.InitDevice();
		shadowOf(Looper.getMainLooper()).idle();
		Spinner devices = home.findViewById(R.id.sp_main_device);
		assertEquals("D15-CAR", devices.getSelectedItem());
		assertTrue(home.findViewById(R.id.btn_main_delete).isEnabled());

		// Modify opens a dialog whose text field takes the new password; its positive button
		// stores it, which reads back as column 3 of getDeviceInfo.
		home.findViewById(R.id.btn_main_modify).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.edit_wifi_modify)).setText("secret99");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Cursor c = db.getDeviceInfo("D15-CAR");
		assertEquals("secret99", c.getString(3));
		c.close();

		// Delete asks first with DELETE_QUESTION; after the positive button the table has no rows
		// and connect is disabled again.
		home.findViewById(R.id.btn_main_delete).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.DELETE_QUESTION), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(db.deviceFind());
		assertFalse(home.findViewById(R.id.btn_main_connect).isEnabled());
	}

	@Test
	public void deviceNamesAreStoredOnceAndFoundByMac() {
		DBHandler db = DBHandler.open(RuntimeEnvironment.getApplication());
		// A first insert gives a positive result; a second insert under the same name gives -1,
		// and the first password, "pw", is the one kept.
		assertTrue(db.deviceInsert("D12-A", "D12-A", 5445, "admin", "pw", 4) > 0);
		assertEquals(-1, db.deviceInsert("D12-A", "D12-A", 5445, "admin", "other", 4));
		// An unknown MAC and a null MAC both give "" rather than null; the name is found only
		// after updateMac has stored the MAC on the row.
		assertEquals("", db.getDB_DeviceName("00:11:22:33:44:55"));
		db.updateMac("D12-A", "00:11:22:33:44:55");
		assertEquals("D12-A", db.getDB_DeviceName("00:11:22:33:44:55"));
		assertEquals("", db.getDB_DeviceName(null));
		Cursor c = db.getDeviceInfo("D12-A");
		assertEquals("pw", c.getString(3));
		assertEquals(5445, c.getInt(1));
		c.close();
	}

	@Test
	public void homeConnectOpensThePlaybackTab() throws Exception {
		DBHandler db = DBHandler.open(RuntimeEnvironment.getApplication());
		db.deviceInsert("D15-A", "D15-A", 5445, "admin", "pw-a", 4);
		db.close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = main.getTabHost();
		TabMain home = (TabMain) main.getCurrentActivity();
		home.findViewById(R.id.btn_main_connect).performClick();
		// The click makes the app save and enable the device's network; joinWhenAsked then
		// connects the shadow Wi-Fi to it and idles until the static
		// TabMain.connection_info.is_connection turns true.
		Host.joinWhenAsked(home, "D15-A", "02:00:00:00:00:0a", () -> TabMain.connection_info.is_connection);
		assertEquals(main.getString(R.string.WIFI_CONNECT_SUCCESS), ShadowToast.getTextOfLatestToast());

		// Once connected, tab 2 shows DeviceActivity, where the first test without a connection
		// found TabMain.
		tabs.setCurrentTab(2);
		assertEquals(2, tabs.getCurrentTab());
		assertTrue(main.getCurrentActivity() instanceof DeviceActivity);
	}
}
