/*
 * Plays push messages end to end: each message goes as a c2dm RECEIVE broadcast to the app, the
 * service start it causes is handed to one GCMIntentService built for the test, and the
 * ShowMessageActivity it opens, if any, is built for the asserts. Before each test a DeviceStandIn
 * is started, and a device row carrying its live port and a fixed MAC is stored, as the app
 * records after joining. The device is stopped after each test. Messages have the form
 * "MAC|time|event mask".
 */
package com.hd.mdvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.hd.mdvr.c2dm.PushXMLManager;
import com.hd.mdvr.c2dm.ShowMessageActivity;
import com.hd.mdvr.device.DeviceStandIn;
import com.hd.mdvr.liveviewer.ChannelSelect;
import com.hd.mdvr.liveviewer.SelectedDeviceInfor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Every good message starts with this MAC; it maps to a device only because updateMac stored
	 * it on the row.
	 */
	private static final String MAC = "00:11:22:33:44:55";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pushPref = app.getSharedPreferences(PushXMLManager.SHARED_XML_NAME, Context.MODE_PRIVATE);
	private GCMIntentService service;
	private int startId;
	private DeviceStandIn device;

	@Before
	public void storeJoinedDevice() throws Exception {
		device = new DeviceStandIn("MDVR_CAR1", "pw1234", new File(DeviceStandIn.SAMPLE_CARD), 0, 0).start();
		// Host data: the device was saved, then joined, which recorded its access point's MAC.
		DBHandler db = new DBHandler(app);
		db.deviceInsert("MDVR_CAR1", "MDVR_CAR1", device.getLivePort(), "admin", "pw1234", 4);
		db.updateMac("MDVR_CAR1", MAC);
		db.close();
		// A single service instance handles every push of a test; push counts startId up so each
		// start is new.
		service = Robolectric.buildIntentService(GCMIntentService.class).create().get();
	}

	@After
	public void stopDevice() {
		device.stop();
	}

	/** The host: the push arrives at the app's receiver and Android runs the service it starts. */
	private ShowMessageActivity push(String msg) {
		// The category is the app's package name, so the broadcast reaches the app's own receiver.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("msg", msg));
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast only records the service start; the test hands that intent to
		// onStartCommand itself, then idles every looper so the service's worker thread finishes
		// before anything is read.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
		// Null here means the service dropped the message and opened no screen.
		Intent shown = shadowOf(app).getNextStartedActivity();
		if (shown == null)
			return null;
		assertEquals(ShowMessageActivity.class.getName(), shown.getComponent().getClassName());
		return Robolectric.buildActivity(ShowMessageActivity.class, shown).setup().get();
	}

	private static String text(ShowMessageActivity dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void startRegistersAndKeepsTheId() {
		Robolectric.buildActivity(IUMS_android_Activity.class).setup();
		Intent registration = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		String id = GCMRegistrar.getRegistrationId(app);
		assertFalse(id.isEmpty());
		assertEquals(id, pushPref.getString(PushXMLManager.PUSH_DEVICE_ID_KEY, null));
		// Handling the registration intent stores the id both in GCMRegistrar and under
		// PUSH_DEVICE_ID_KEY, and sets regStatus to REG_STATUS_OK.
		assertEquals(GCMIntentService.REG_STATUS_OK, GCMIntentService.regStatus);

		// The next start reuses the kept id without asking the push service again.
		pushPref.edit().clear().commit();
		Robolectric.buildActivity(IUMS_android_Activity.class).setup();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(id, pushPref.getString(PushXMLManager.PUSH_DEVICE_ID_KEY, null));
	}

	/** No menu screen is opened in this class's process, so the alert's Live runs from a cold start. */
	@Test
	public void pushShowsTheDeviceAndItsEventsThenLiveOrOk() throws Exception {
		// Mask 5 is bits 0 and 2 (1 + 4), which read as Motion and Alarm.
		ShowMessageActivity dialog = push(MAC + "|20261217103015|5");
		assertEquals("MDVR_CAR1", text(dialog, R.id.push_device_name));
		assertEquals("Motion,Alarm detected", text(dialog, R.id.push_event_msg));

		dialog.findViewById(R.id.btn_push_live).performClick();
		Intent live = shadowOf(dialog).getNextStartedActivity();
		assertEquals(ChannelSelect.class.getName(), live.getComponent().getClassName());
		// Live fills the static SelectedDeviceInfor fields from the row found by the MAC, starts
		// ChannelSelect and finishes the dialog.
		assertEquals("MDVR_CAR1", SelectedDeviceInfor.device);
		assertEquals("MDVR_CAR1", SelectedDeviceInfor.ip);
		assertEquals(device.getLivePort(), SelectedDeviceInfor.port);
		assertEquals("admin", SelectedDeviceInfor.id);
		assertEquals("pw1234", SelectedDeviceInfor.pass);
		assertTrue(dialog.isFinishing());
		// The viewer logs in to the device (a wrong login shows no frame) and shows its picture.
		ImageView picture = (ImageView) Robolectric.buildActivity(ChannelSelect.class, live).setup().get().findViewById(R.id.iv_live);
		Host.waitFor(() -> picture.getDrawable() != null);

		// Mask 8 is bit 3 alone; OK closes the dialog without starting another screen.
		dialog = push(MAC + "|20261217103015|8");
		dialog.findViewById(R.id.btn_push_ok).performClick();
		assertTrue(dialog.isFinishing());
		assertNull(shadowOf(dialog).getNextStartedActivity());
	}

	@Test
	public void aRecreatedDeviceTableStillMapsTheMacToTheDevice() {
		DBHandler db = new DBHandler(app);
		// deleteTable drops the stored rows; the rows written again afterwards must still be found
		// by the MAC.
		db.deleteTable();
		db.deviceInsert("MDVR_CAR1", "MDVR_CAR1", device.getLivePort(), "admin", "pw1234", 4);
		db.updateMac("MDVR_CAR1", MAC);
		db.close();
		assertEquals("MDVR_CAR1", text(push(MAC + "|20261217103015|1"), R.id.push_device_name));
	}

	@Test
	public void eventTextNamesEveryBitOfTheMask() {
		// Mask 15 sets all four bits, named in the order Motion, Sensor, Alarm, Video loss; a time
		// that can't be read doesn't drop the message, and mask 2 gives Sensor alone.
		assertEquals("Motion,Sensor,Alarm,Video loss detected", text(push(MAC + "|20261217103015|15"), R.id.push_event_msg));
		assertEquals("Sensor detected", text(push(MAC + "|bad time|2"), R.id.push_event_msg));
	}

	@Test
	public void unknownMalformedOrSwitchedOffPushesOpenNothing() {
		// An unknown MAC, a missing mask and a non-numeric mask each open nothing.
		assertNull(push("aa:bb:cc:dd:ee:ff|20261217103015|1"));
		assertNull(push(MAC + "|20261217103015"));
		assertNull(push(MAC + "|20261217103015|motion"));
		// Each message is read on its own: the same service shows the next good one.
		assertEquals("MDVR_CAR1", text(push(MAC + "|20261217103015|1"), R.id.push_device_name));

		// With PUSH_ENABLE_KEY set to false, a message that would otherwise show is dropped.
		pushPref.edit().putBoolean(PushXMLManager.PUSH_ENABLE_KEY, false).commit();
		assertNull(push(MAC + "|20261217103015|1"));
	}
}
