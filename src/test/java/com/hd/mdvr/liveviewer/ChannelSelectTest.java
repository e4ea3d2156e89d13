/*
 * Tests the live viewer ChannelSelect against a DeviceStandIn that streams frames and sound. Each
 * device row is written to the database and copied into SelectedDeviceInfor before the screen is
 * built. Frames are compared through the bitmap in iv_live: a new bitmap object means a new frame,
 * and its top-left pixel tells the channels apart. The tests cover moving frames and channel
 * switching, sound that starts and stops, four screenshots shown in ReView, and the alert for a
 * wrong password or a closed port.
 */
package com.hd.mdvr.liveviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.mdvr.DBHandler;
import com.hd.mdvr.MenuList;
import com.hd.mdvr.Host;
import com.hd.mdvr.R;
import com.hd.mdvr.device.DeviceStandIn;
import com.hd.mdvr.review.ReView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ChannelSelectTest {

	private DeviceStandIn device;
	/**
	 * Created in setup and kept; it provides the database context and the button that opens the
	 * screenshot list.
	 */
	private MenuList menu;

	@Before
	public void startDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The device answers to name D12-HD-5V with password 12345678 and serves the sample card.
		device = new DeviceStandIn("D12-HD-5V", "12345678", new File(DeviceStandIn.SAMPLE_CARD),
				Integer.getInteger("mdvr.device.ftp.port"), 0).start();
		// MenuList loads the natives; its "live" button leads through DeviceActivity to the viewer.
		menu = Robolectric.buildActivity(MenuList.class).setup().get();
	}

	@After
	public void stopDevice() {
		device.stop();
	}

	/** A device row as the Wi-Fi scan saves it, picked the way DeviceActivity fills SelectedDeviceInfor. */
	private ActivityController<ChannelSelect> open(String name, String pass, int port) {
		DBHandler db = DBHandler.open(menu);
		db.deviceInsert(name, name, port, "admin", pass, 4);
		// Columns 0 to 3 of the row are copied into ip, port, id and pass. All the static fields
		// are set before ChannelSelect is built.
		Cursor c = db.getDeviceInfo(name);
		SelectedDeviceInfor.device = name;
		SelectedDeviceInfor.ip = c.getString(0);
		SelectedDeviceInfor.port = c.getInt(1);
		SelectedDeviceInfor.id = c.getString(2);
		SelectedDeviceInfor.pass = c.getString(3);
		c.close();
		db.close();
		return Robolectric.buildActivity(ChannelSelect.class).setup();
	}


	/**
	 * The bitmap currently in iv_live, or null before the first frame.
	 */
	private static Bitmap shown(ChannelSelect live) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) live.findViewById(R.id.iv_live)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	/** Waits for a frame other than the one given whose top left pixel (the channel's colour) matches. */
	private static Bitmap nextFrame(ChannelSelect live, Bitmap after, boolean sameChannel) throws Exception {
		// Polls until iv_live holds a bitmap other than after. When after is given, its top-left
		// pixel must equal after's for sameChannel true and differ from it for false.
		Host.waitFor(() -> shown(live) != null && shown(live) != after
				&& (after == null || (shown(live).getPixel(0, 0) == after.getPixel(0, 0)) == sameChannel));
		return shown(live);
	}

	/**
	 * One full row of pixels at height y.
	 */
	private static int[] row(Bitmap b, int y) {
		int[] px = new int[b.getWidth()];
		b.getPixels(px, 0, b.getWidth(), 0, y, b.getWidth(), 1);
		return px;
	}

	@Test
	public void watchShowsMovingFramesOfTheChosenChannel() throws Exception {
		ChannelSelect live = open(device.ssid, device.password, device.getLivePort()).get();
		assertEquals(device.ssid, ((TextView) live.findViewById(R.id.title_name)).getText().toString());
		Bitmap first = nextFrame(live, null, true);
		Bitmap later = nextFrame(live, first, true);
		// Row 200 differs between two frames of the same channel, so the picture moves rather than
		// repeating.
		assertFalse(Arrays.equals(row(first, 200), row(later, 200)));

		live.findViewById(R.id.btn_ch2).performClick();
		// Channel 2 shows a different corner colour; back on channel 1, the colour matches the
		// first frame again.
		Bitmap rear = nextFrame(live, later, false);
		live.findViewById(R.id.btn_ch1).performClick();
		assertEquals(first.getPixel(0, 0), nextFrame(live, rear, false).getPixel(0, 0));
	}

	@Test
	public void soundPlaysWhileOnAndStopsWithTheButtonAndOnLeaving() throws Exception {
		List<byte[]> played = new ArrayList<>();
		// Records each PCM buffer written to an AudioTrack. The list is only touched under its own
		// lock, because buffers can arrive from other threads.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (played) {
				played.add(data);
			}
		});
		ActivityController<ChannelSelect> controller = open(device.ssid, device.password, device.getLivePort());
		ChannelSelect live = controller.get();
		nextFrame(live, null, true);
		// True once any 16-bit little-endian sample exceeds 9000 in magnitude. For example, the
		// bytes 0x30 then 0x75 form 0x7530, which is 30000.
		BooleanSupplier loud = () -> {
			synchronized (played) {
				for (byte[] pcm : played) {
					for (int i = 0; i + 1 < pcm.length; i += 2) {
						if (Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))) > 9000) {
							return true;
						}
					}
				}
				return false;
			}
		};
		// Round 0 turns sound off with the button; round 1 leaves through back and destroys the
		// activity. Either way, no buffer may arrive during the next 100 ms.
		for (int round = 0; round < 2; round++) {
			synchronized (played) {
				played.clear();
			}
			live.findViewById(R.id.btn_sound).performClick();
			Host.waitFor(loud);
			if (round == 0) {
				live.findViewById(R.id.btn_sound).performClick();
			} else {
				live.findViewById(R.id.btn_title_back).performClick();
				assertTrue(live.isFinishing());
				controller.pause().stop().destroy();
			}
			int count = played.size();
			Thread.sleep(100);
			assertEquals(count, played.size());
		}
	}

	@Test
	public void screenshotSavesTheFrameNamedByChannelAndTheScreenshotListShowsIt() throws Exception {
		ChannelSelect live = open(device.ssid, device.password, device.getLivePort()).get();
		int[] buttons = {R.id.btn_ch1, R.id.btn_ch2, R.id.btn_ch3, R.id.btn_ch4};
		Bitmap frame = null;
		List<String> names = new ArrayList<>();
		for (int ch = 0; ch < 4; ch++) {
			live.findViewById(buttons[ch]).performClick();
			// From channel 2 on, the frame must show a corner colour different from the previous
			// channel's; for channel 1 the starting frame is null, so any frame is taken.
			frame = nextFrame(live, frame, ch == 0);
			live.findViewById(R.id.btn_screenshot).performClick();
			String toast = ShadowToast.getTextOfLatestToast();
			// The toast ends with the saved path, and the file name is what follows its last
			// slash.
			String name = toast.substring(toast.lastIndexOf('/') + 1);
			assertTrue(toast, toast.startsWith(live.getString(R.string.SCREENSHOT_SAVE)));
			// Names are date_time followed by F, B, L or R for channels 1 to 4, ending in .jpg.
			assertTrue(name, name.matches("\\d{8}_\\d{6}_" + "FBLR".charAt(ch) + "\\.jpg"));
			// The path starts after the first space following the colon, and the saved file must
			// not be empty.
			assertTrue(new File(toast.substring(toast.indexOf(' ', toast.indexOf(':')) + 1)).length() > 0);
			names.add(name);
		}

		menu.findViewById(R.id.btn_main_screenshot).performClick();
		ReView review = Robolectric.buildActivity(ReView.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ListView list = (ListView) review.findViewById(R.id.list_screenshot);
		List<String> listed = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			listed.add(((File) list.getItemAtPosition(i)).getName());
		}
		assertTrue(listed.containsAll(names));
		// The list holds exactly four files, so the screenshot folder held nothing but these.
		assertEquals(4, listed.size());
	}

	@Test
	public void wrongPasswordOrNothingAtTheAddressSaysSoAndCloses() throws Exception {
		int nothingThere;
		// Binding and at once closing a socket leaves a port where nothing listens.
		try (ServerSocket s = new ServerSocket(0)) {
			nothingThere = s.getLocalPort();
		}
		// Two cases: the live port with a wrong password, and the right password with the closed
		// port.
		String[][] cases = {{"wrong-password", String.valueOf(device.getLivePort())}, {device.password, String.valueOf(nothingThere)}};
		for (String[] c : cases) {
			// Each case gets its own device name, built from the port and password.
			ChannelSelect live = open("dev-" + c[1] + c[0], c[0], Integer.parseInt(c[1])).get();
			// ProgressDialog is itself an AlertDialog, so the wait is for a showing alert that is
			// not a progress dialog.
			Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(live.getString(R.string.FTP_CONNECT_FAIL), shadowOf(dialog).getMessage().toString());
			// The screen stays open until OK is tapped, and then it finishes.
			assertFalse(live.isFinishing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(live.isFinishing());
			// Clears the recorded dialogs, so the next case doesn't find this one.
			ShadowAlertDialog.reset();
		}
	}
}
