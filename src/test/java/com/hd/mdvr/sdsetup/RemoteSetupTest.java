/*
 * Robolectric tests of remote setup. OptionActivity is reached through the device list's
 * long-press menu and downloads setup.ini from a DeviceStandIn FTP server; its item screens edit
 * the settings, and leaving uploads the changes. The tests check the downloaded copy and firmware
 * version, uploading on leave versus cancelling, the date and time upload with the device clock,
 * the failure alerts, and how the update handler's states map to alerts. A device is started only
 * by the tests that need one, on the port given in the mdvr.device.ftp.port property, and it is
 * stopped after each test.
 */
package com.hd.mdvr.sdsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.hd.mdvr.DBHandler;
import com.hd.mdvr.Host;
import com.hd.mdvr.R;
import com.hd.mdvr.accountsetting.SetupXMLManager;
import com.hd.mdvr.device.DeviceStandIn;
import com.hd.mdvr.liveviewer.DeviceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RemoteSetupTest {
	/**
	 * Stays null in a test that never starts a device, which is why stopDevice checks it.
	 */
	private DeviceStandIn device;
	private ActivityController<OptionActivity> controller;
	private OptionActivity option;
	/**
	 * The intent of the last item screen opened, kept so its result can be handed back to option.
	 */
	private Intent itemIntent;

	@Before
	public void phoneStorageMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopDevice() {
		if (device != null)
			device.stop();
	}

	private void startDevice(String card) throws Exception {
		device = new DeviceStandIn("MDVR-1", "12345678", new File(card), Integer.getInteger("mdvr.device.ftp.port"), 0).start();
	}

	private String deviceIni() throws Exception {
		// Reads the file as it is on the device, so the tests see what was actually uploaded.
		return new String(device.readFile("/setup/setup.ini"), StandardCharsets.US_ASCII);
	}


	/**
	 * Clicks a button on the newest alert, then lets pending work finish through
	 * SdCardSetupTest.idle.
	 */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		SdCardSetupTest.idle();
	}

	/** From the start: a long press on the stored device in the device list, then "remote setup". */
	private void openRemote() throws Exception {
		DBHandler db = DBHandler.open(RuntimeEnvironment.getApplication());
		db.deviceInsert("MDVR-1", "MDVR-1", 5445, "admin", "12345678", 4);
		db.close();
		DeviceActivity devices = Host.fromMenu(R.id.btn_main_search);
		// Host reports a connection to the device, so item 1 of the long-press menu starts
		// OptionActivity straight away, built below from the queued intent.
		Host.connectedTo(devices, "MDVR-1", "02:00:00:00:00:0c");
		ListView list = devices.findViewById(R.id.list_device);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		controller = Robolectric.buildActivity(OptionActivity.class, shadowOf(devices).getNextStartedActivity()).setup();
		option = controller.get();
	}

	private void openRemoteAndWaitForDownload() throws Exception {
		openRemote();
		// The download is finished once the version text ends with the sample card's firmware
		// version.
		Host.waitFor(() -> ((TextView) option.findViewById(R.id.info_version)).getText().toString().endsWith(" v1.23"));
	}

	private <T extends Activity> T openItem(int id, Class<T> cls) {
		option.findViewById(id).performClick();
		itemIntent = shadowOf(option).getNextStartedActivity();
		assertEquals(cls.getName(), itemIntent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, itemIntent).setup().get();
	}

	@Test
	public void opensWithTheDevicesFileAndVersion() throws Exception {
		startDevice(DeviceStandIn.SAMPLE_CARD);
		openRemote();
		// A progress dialog is shown while the download runs and closes when it ends.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Remote setup", ((TextView) option.findViewById(R.id.titletextView)).getText().toString());
		assertEquals("Firmware version v1.23", ((TextView) option.findViewById(R.id.info_version)).getText().toString());
		File copy = new File(new SetupXMLManager(option).loadSavePath(), "setup.ini");
		// The copy under the save path must match the device's file exactly.
		assertEquals(deviceIni(), new String(Files.readAllBytes(copy.toPath()), StandardCharsets.US_ASCII));
	}

	@Test
	public void changeIsUploadedOnLeavingAndCancelUploadsNothing() throws Exception {
		startDevice(DeviceStandIn.SAMPLE_CARD);
		openRemoteAndWaitForDownload();
		SpeedUnitSetup speed = openItem(R.id.setup_speed_unit, SpeedUnitSetup.class);
		((RadioGroup) speed.findViewById(R.id.group_speed_unit)).check(R.id.speed_unit_mph);
		speed.findViewById(R.id.voiceConfirmbutton).performClick();
		option.findViewById(R.id.btn_title_back).performClick();
		assertTrue(SdCardSetupTest.alertSays(R.string.QUESTION_SAVE));
		// Backing out after a change asks QUESTION_SAVE; the neutral answer uploads and then
		// finishes the screen, leaving MPH in the device's file.
		answer(DialogInterface.BUTTON_NEUTRAL);
		Host.waitFor(() -> option.isFinishing());
		assertTrue(deviceIni().contains("SPEED_UNIT=MPH\n"));
		// optioniniFile is static, so it is captured before destroy, and the file must be gone
		// once the activity is destroyed.
		File copy = OptionActivity.optioniniFile;
		controller.pause().stop().destroy();
		assertFalse(copy.exists());

		openRemoteAndWaitForDownload();
		speed = openItem(R.id.setup_speed_unit, SpeedUnitSetup.class);
		((RadioGroup) speed.findViewById(R.id.group_speed_unit)).check(R.id.speed_unit_kmh);
		speed.findViewById(R.id.voiceConfirmbutton).performClick();
		option.onBackPressed();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		// In the second round, the negative answer finishes the screen at once, opens no other
		// dialog, and leaves MPH on the device.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(option.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog() == question);
		assertTrue(deviceIni().contains("SPEED_UNIT=MPH\n"));
	}

	@Test
	public void dateTimeUploadsThenSetsTheDeviceClock() throws Exception {
		startDevice(DeviceStandIn.SAMPLE_CARD);
		openRemoteAndWaitForDownload();
		DateTime dateTime = openItem(R.id.setup_date_time, DateTime.class);
		((Spinner) dateTime.findViewById(R.id.date_zone_spin)).setSelection(12 + 9);
		dateTime.findViewById(R.id.dateConfirmbutton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(dateTime).getResultCode());
		// The item's RESULT_OK is delivered to option by hand, which starts the upload with a
		// progress dialog showing.
		shadowOf(option).receiveResult(itemIntent, Activity.RESULT_OK, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Host.waitFor(() -> device.getClock() != -1);
		// The device clock is in seconds and must lie within 10 s of now plus 9 × 3600 = 32400 s.
		long expected = System.currentTimeMillis() / 1000 + 9 * 3600;
		assertTrue(Math.abs(device.getClock() - expected) < 10);
		assertTrue(deviceIni().contains("TIMEZONE=9\n"));
		Host.waitFor(() -> option.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void noDeviceOrNoSetupFileClosesThroughItsAlert() throws Exception {
		// With no device started, the connection fails with FTP_CONNECT_FAIL.
		openRemote();
		Host.waitFor(() -> SdCardSetupTest.alertSays(R.string.FTP_CONNECT_FAIL));
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(option.isFinishing());

		// A card holding only a blackbox folder lets the connection succeed but has no setup file
		// to download.
		File card = Files.createTempDirectory("card").toFile();
		new File(card, "blackbox").mkdir();
		startDevice(card.getPath());
		openRemote();
		Host.waitFor(() -> SdCardSetupTest.alertSays(R.string.SETUP_DOWN_FAIL));
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(option.isFinishing());
	}

	@Test
	public void updateStatesRouteToTheirAlerts() throws Exception {
		startDevice(DeviceStandIn.SAMPLE_CARD);
		openRemoteAndWaitForDownload();
		// DLG_TIME is shown first; each state is then passed straight to handleMessage in an
		// UPDATE_STATE bundle.
		option.showDialog(option.DLG_TIME);
		// Both -1 and -7 lead to FTP_CONNECT_FAIL and 2 leads to CHANGE_SAVE_REBOOT, and none of
		// these states finishes the screen before a button is pressed.
		int[][] routes = {{-2, R.string.SETUP_DOWN_FAIL}, {-3, R.string.SETUP_UPLOAD_FAIL}, {-4, R.string.TIME_CHAGE_FAIL},
				{-5, R.string.FILE_READ_FAIL}, {-1, R.string.FTP_CONNECT_FAIL}, {-7, R.string.FTP_CONNECT_FAIL},
				{2, R.string.CHANGE_SAVE_REBOOT}};
		for (int[] route : routes) {
			Message msg = option.h_update.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("UPDATE_STATE", route[0]);
			msg.setData(b);
			option.h_update.handleMessage(msg);
			assertTrue("state " + route[0], SdCardSetupTest.alertSays(route[1]));
		}
		assertFalse(option.isFinishing());
	}
}
