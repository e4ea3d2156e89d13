/*
 * Tests the FTP file list screen against a DeviceStandIn serving the sample card on the port named
 * by the mdvr.device.ftp.port system property. The screen is reached the way a user reaches it:
 * MenuList's search, then a tap on the device row in DeviceActivity. Each test starts with the
 * device running and a matching database row, and stops the device afterwards. The tests cover
 * listing, the type filter buttons, the reverse sort, a download handed to a video player through
 * a file provider, an unreachable device, refused names and names that leave the save folder, and
 * progress that never falls.
 */
package com.hd.mdvr.ftpfileview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.widget.ListView;

import com.hd.mdvr.DBHandler;
import com.hd.mdvr.Host;
import com.hd.mdvr.R;
import com.hd.mdvr.accountsetting.SetupXMLManager;
import com.hd.mdvr.device.DeviceStandIn;
import com.hd.mdvr.filectrl.SDCardReader;
import com.hd.mdvr.liveviewer.DeviceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FTPFileListActivityTest {
	/**
	 * The sample card's four recordings. Each name holds a date, a time and a two-letter code, and
	 * the order DN, DS, PM, PS is also their time order.
	 */
	static final String DN = "20261217_103015_DN.avi", DS = "20261217_104500_DS.avi", PM = "20261217_110000_PM.avi", PS = "20261217_112000_PS.avi";
	private DeviceStandIn device;

	@Before
	public void deviceAnswers() throws Exception {
		// The stored row uses the same name and password the device answers with, on port 5445.
		deviceAnswers(new File(DeviceStandIn.SAMPLE_CARD));
		DBHandler db = DBHandler.open(RuntimeEnvironment.getApplication());
		db.deviceInsert("D15-A", "D15-A", 5445, "admin", "pw-a", 4);
		db.close();
	}

	/** The device stand-in serves card. */
	private void deviceAnswers(File card) throws Exception {
		// The build must set the mdvr.device.ftp.port property; when it is missing,
		// Integer.getInteger returns null and unboxing it throws here.
		int port = Integer.getInteger("mdvr.device.ftp.port");
		device = new DeviceStandIn("D15-A", "pw-a", card, port, 0).start();
		// Waits until a plain TCP connect succeeds, so the screen never races the server's start.
		Host.waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@After
	public void deviceStops() {
		// Stops the device after every test, because the next test binds the same fixed port.
		device.stop();
	}

	/** MenuList "search", the phone already on the device's Wi-Fi, a tap on the device. */
	private FTPFileListActivity open() throws Exception {
		DeviceActivity devices = Host.fromMenu(R.id.btn_main_search);
		// The phone is shown as already joined to the device's network before its row is tapped.
		Host.connectedTo(devices, "D15-A", "02:00:00:00:00:0a");
		((ListView) devices.findViewById(R.id.list_device)).performItemClick(null, 0, 0);
		// The file list is started some time after the tap, hence the wait.
		Host.waitFor(() -> shadowOf(devices).peekNextStartedActivity() != null);
		return Host.next(devices);
	}

	private FTPFileListActivity listed() throws Exception {
		FTPFileListActivity files = open();
		Dialog connecting = ShadowDialog.getLatestDialog();
		// The connecting dialog must be showing right after opening and must close once the list
		// has arrived.
		assertTrue(connecting.isShowing());
		Host.waitFor(() -> !connecting.isShowing());
		return files;
	}

	private List<String> rows(FTPFileListActivity files) {
		return Host.rows((ListView) files.findViewById(R.id.list_play), R.id.file_name);
	}

	/**
	 * Sorted copy, for checks where the screen's own order doesn't matter.
	 */
	private List<String> sortedRows(FTPFileListActivity files) {
		List<String> rows = rows(files);
		Collections.sort(rows);
		return rows;
	}

	/** A tap on a row, answered OK; the download's reports wait in the main looper's queue. */
	private void download(FTPFileListActivity files, String name) {
		// A row's position is found from its name, so the caller never needs to know the screen's
		// order.
		int pos = rows(files).indexOf(name);
		((ListView) files.findViewById(R.id.list_play)).performItemClick(null, pos, pos);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(files.getString(R.string.DOWN_QUESTION), shadowOf(question).getMessage());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs main-looper tasks one at a time, only until the question closes. The download's
		// later progress messages stay queued for the caller to inspect.
		while (question.isShowing() && !shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	private static boolean downloading() {
		// The background download counts as running while any live thread's class is named
		// DownloadThread.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getSimpleName().equals("DownloadThread"));
	}

	/** The screen's rows are names alone, as if the device had listed them. */
	private void listOnly(FTPFileListActivity files, String name) {
		Message m = files.h_all_file.obtainMessage();
		Bundle b = new Bundle();
		b.putStringArrayList("allFile", new ArrayList<String>(Arrays.asList(name)));
		m.setData(b);
		// Feeds h_all_file a one-name list as if the device had sent it. The menu click afterwards
		// makes the screen show that list as its rows.
		files.h_all_file.handleMessage(m);
		shadowOf(files).clickMenuItem(Menu.FIRST);
		assertEquals(Arrays.asList(name), rows(files));
	}

	@Test
	public void listShowsEveryRecording() throws Exception {
		assertEquals(Arrays.asList(DN, DS, PM, PS), sortedRows(listed()));
	}

	@Test
	public void togglesFilterAndSortReverses() throws Exception {
		FTPFileListActivity files = listed();
		// Each click acts on the filter left by the one before, so the expected lists hold only in
		// this order.
		int[] clicks = {R.id.btn_driving, R.id.btn_normal, R.id.btn_shock, R.id.btn_parking, R.id.btn_motion, R.id.btn_all};
		List<List<String>> shown = Arrays.asList(Arrays.asList(DN, DS), Arrays.asList(DN), Arrays.asList(DN, DS),
				Arrays.asList(PM, PS), Arrays.asList(PM), Arrays.asList(DN, DS, PM, PS));
		for (int i = 0; i < clicks.length; i++) {
			files.findViewById(clicks[i]).performClick();
			assertEquals(shown.get(i), sortedRows(files));
		}
		// Menu.FIRST reverses the order, newest first here; a second press restores it.
		shadowOf(files).clickMenuItem(Menu.FIRST);
		assertEquals(Arrays.asList(PS, PM, DS, DN), rows(files));
		shadowOf(files).clickMenuItem(Menu.FIRST);
		assertEquals(Arrays.asList(DN, DS, PM, PS), rows(files));
	}

	@Test
	public void downloadSavesTheFileAndHandsItToAPlayer() throws Exception {
		FTPFileListActivity files = listed();
		download(files, DN);
		Dialog progress = ShadowDialog.getLatestDialog();
		// A progress dialog shows while the file downloads and is gone once the player is started.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Host.waitFor(() -> shadowOf(files).peekNextStartedActivity() != null);
		assertFalse(progress.isShowing());

		// The device's bytes come from the folder parseFTPPath derives from the name. They are
		// compared with the copy in the configured save folder.
		byte[] original = device.readFile(SDCardReader.parseFTPPath(DN) + DN);
		assertArrayEquals(original, Files.readAllBytes(new File(new SetupXMLManager(files).loadSavePath(), DN).toPath()));
		Intent view = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/avi", view.getType());
		Uri uri = view.getData();
		// The player receives a content URI from the app's file provider, readable through the
		// content resolver.
		assertEquals("com.hd.mdvr.LocalFileListActivity.fileProvider", uri.getAuthority());
		try (InputStream in = files.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(original, in.readAllBytes());
		}
	}

	@Test
	public void noDeviceShowsTheErrorAndItsOkCloses() throws Exception {
		device.stop();
		FTPFileListActivity files = open();
		// ProgressDialog is an AlertDialog, so the wait lasts until the newest alert is no longer
		// the connecting dialog.
		Host.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(alert).getMessage().toString().isEmpty());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping OK on the error closes the screen.
		assertTrue(files.isFinishing());
	}

	@Test
	public void nameLeavingTheSaveFolderIsNotDownloaded() throws Exception {
		FTPFileListActivity files = listed();
		// Joined to the save folder, the ../ prefix would point outside it. No file may appear
		// there, and no player may be started.
		String name = "../" + DN;
		listOnly(files, name);

		download(files, name);
		Host.waitFor(() -> !downloading());
		assertFalse(new File(new SetupXMLManager(files).loadSavePath(), name).exists());
		assertNull(shadowOf(files).getNextStartedActivity());
	}

	@Test
	public void refusedDownloadShowsTheErrorAndOpensNoPlayer() throws Exception {
		FTPFileListActivity files = listed();
		String name = "20261217_103016_DN.avi"; // listed, but not on the card
		listOnly(files, name);

		download(files, name);
		Host.waitFor(() -> !downloading());
		shadowOf(Looper.getMainLooper()).idle();
		// The alert's message is the fixed prefix followed by the name.
		assertEquals("Download failed: " + name, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(files).getNextStartedActivity());
	}

	@Test
	public void progressOfALargeDownloadOnlyRises() throws Exception {
		File card = Files.createTempDirectory("card").toFile();
		File avi = new File(card, SDCardReader.parseFTPPath(DN) + DN);
		avi.getParentFile().mkdirs();
		// 30 << 20 is 31457280 bytes, enough for many progress reports. The device then restarts
		// serving this temporary card.
		Files.write(avi.toPath(), new byte[30 << 20]);
		device.stop();
		deviceAnswers(card);
		avi.delete(); // the stand-in holds its own copy
		FTPFileListActivity files = listed();

		download(files, DN);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The main looper stands still until the download ends; then its reports are shown one by one.
		while (downloading()) {
			Thread.sleep(20);
		}
		// Handles queued what=0 messages of h_downloading one task at a time, checking that each
		// shown value is at least the previous one.
		for (int last = 0; files.h_downloading.hasMessages(0); last = progress.getProgress()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			assertTrue(progress.getProgress() >= last);
		}
		// The last report shown is past 90 percent.
		assertTrue(progress.getProgress() > 90);
	}
}
