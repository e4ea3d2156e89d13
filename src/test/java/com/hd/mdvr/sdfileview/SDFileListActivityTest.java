/*
 * Robolectric tests of the card video list, which reads the blackbox folder tree of a card that
 * CardHost copies into the phone's storage. Each test opens the screen from the main menu. The
 * tests check rows, sizes and thumbnails, the filter toggles and the sort menu item, and playback
 * by file URI. They also cover deletion by long press and through FileDeleteActivity, upload
 * mode's share intent, and the alerts for a missing card or a card with no videos. MediaStoreHost
 * is registered under the media authority in one test, so that test can check both the file URI
 * and the content URI the screen hands over.
 */
package com.hd.mdvr.sdfileview;

import static com.hd.mdvr.filectrl.CardHost.answer;
import static com.hd.mdvr.filectrl.CardHost.longPress;
import static com.hd.mdvr.filectrl.CardHost.rows;
import static com.hd.mdvr.filectrl.CardHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.hd.mdvr.R;
import com.hd.mdvr.filectrl.CardHost;
import com.hd.mdvr.filectrl.FileDeleteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SDFileListActivityTest {
	/**
	 * Set before each test to the storage folder; a card is only copied there when a test calls
	 * openWithCard.
	 */
	private File card;
	/**
	 * Hour folders of the sample card, used to build the expected paths of its videos.
	 */
	private static final String H10 = "/blackbox/26/12/17/10/", H11 = "/blackbox/26/12/17/11/";

	@Before
	public void phoneStorage() {
		card = CardHost.storage();
	}

	/**
	 * Kept so a test can pause and resume the screen, which makes it reload the card.
	 */
	private ActivityController<SDFileListActivity> sd_screen;

	/**
	 * The card is copied before the screen opens, so the screen finds videos; the no-card test
	 * opens the screen without calling this.
	 */
	private SDFileListActivity openWithCard() throws Exception {
		CardHost.copyCard(card);
		sd_screen = CardHost.open(R.id.btn_main_sd, SDFileListActivity.class);
		return sd_screen.get();
	}

	private Bitmap icon(SDFileListActivity sd, int row) {
		// Reads the icon of a row that is laid out, since getChildAt only returns visible rows.
		return ((BitmapDrawable) ((ImageView) CardHost.list(sd).getChildAt(row).findViewById(R.id.id_icon)).getDrawable()).getBitmap();
	}

	@Test
	public void listShowsEveryVideoWithSizeAndThumbnailFiltersAndSorts() throws Exception {
		// The phone's decoder can read a picture from the DN video only.
		String dn = card + H10 + "20261217_103015_DN.avi";
		// Only the DN video gets a size, a 1000 ms duration and a 160 by 120 frame registered at
		// 500000 µs, so only that row can get a real thumbnail.
		ShadowMediaMetadataRetriever.addMetadata(dn, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
		ShadowMediaMetadataRetriever.addMetadata(dn, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
		ShadowMediaMetadataRetriever.addMetadata(dn, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		ShadowMediaMetadataRetriever.addFrame(dn, 500000, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
		SDFileListActivity sd = openWithCard();
		assertEquals("PS PM DS DN", rows(sd));
		assertEquals("1.46KB 2.44KB 1.95KB 2.93KB", CardHost.sizes(sd));
		// The thumbnail arrives later, so the test polls up to 250 times, 20 ms apart, which is
		// about five seconds, until row 3 shows the 160-pixel frame.
		for (int i = 0; i < 250 && icon(sd, 3).getWidth() != 160; i++) {
			Thread.sleep(20);
		}
		assertEquals(160, icon(sd, 3).getWidth());
		// The other three rows keep the blank placeholder drawable.
		for (int row = 0; row < 3; row++) {
			assertEquals(R.drawable.list_thumbnail_blank, shadowOf(icon(sd, row)).getCreatedFromResId());
		}

		// Taps are applied in order, and each one's expected rows sit at the same index in shown;
		// tapping btn_all twice in a row still leaves it checked with every row listed.
		int[] taps = { R.id.btn_driving, R.id.btn_normal, R.id.btn_shock, R.id.btn_normal, R.id.btn_parking,
				R.id.btn_motion, R.id.btn_shock, R.id.btn_parking, R.id.btn_all, R.id.btn_all };
		String[] shown = { "DS DN", "DN", "DS DN", "DS", "PS PM", "PM", "PS PM", "PS PM", "PS PM DS DN", "PS PM DS DN" };
		for (int i = 0; i < taps.length; i++) {
			sd.findViewById(taps[i]).performClick();
			assertEquals("tap " + i, shown[i], rows(sd));
		}
		assertTrue(((ToggleButton) sd.findViewById(R.id.btn_all)).isChecked());

		// Menu item 1 flips the order: the first click lists oldest first, and the second restores
		// newest first.
		shadowOf(sd).clickMenuItem(1);
		assertEquals("DN DS PM PS", rows(sd));
		shadowOf(sd).clickMenuItem(1);
		assertEquals("PS PM DS DN", rows(sd));
	}

	@Test
	public void tapPlaysTheVideoOnTheCard() throws Exception {
		SDFileListActivity sd = openWithCard();
		tap(sd, 0);
		Intent play = shadowOf(sd).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(new File(card + H11 + "20261217_112000_PS.avi")), play.getData());
		assertEquals("video/avi", play.getType());
	}

	@Test
	public void longPressDeletesOneAndTheLastLeavesNoFile() throws Exception {
		SDFileListActivity sd = openWithCard();
		longPress(sd, 1);
		// The negative answer keeps the file and the rows; on this screen the neutral answer is
		// the one that deletes.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("PS PM DS DN", rows(sd));
		longPress(sd, 1);
		assertEquals(sd.getString(R.string.DELETE_QUESTION), answer(AlertDialog.BUTTON_NEUTRAL));
		assertFalse(new File(card + H11 + "20261217_110000_PM.avi").exists());
		assertEquals("PS DS DN", rows(sd));
		// Three more deletes of row 0 empty the list; the last one also raises the NO_FILE alert,
		// whose neutral button finishes the screen.
		for (int left = 3; left > 0; left--) {
			longPress(sd, 0);
			answer(AlertDialog.BUTTON_NEUTRAL);
		}
		assertEquals("", rows(sd));
		assertEquals(sd.getString(R.string.NO_FILE), answer(AlertDialog.BUTTON_NEUTRAL));
		assertTrue(sd.isFinishing());
	}

	@Test
	public void menuDeleteDeletesTheCheckedOfTheNamesShown() throws Exception {
		SDFileListActivity sd = openWithCard();
		// With the driving filter on, menu item 2 sends only the two names shown, newest first; in
		// FileDeleteActivity, row 1 is the DN video.
		sd.findViewById(R.id.btn_driving).performClick();
		shadowOf(sd).clickMenuItem(2);
		Intent it = shadowOf(sd).getNextStartedActivity();
		assertEquals(Arrays.asList("20261217_104500_DS.avi", "20261217_103015_DN.avi"), it.getStringArrayListExtra("FILE_NAME"));
		FileDeleteActivity del = Robolectric.buildActivity(FileDeleteActivity.class, it).setup().get();
		tap(del, 1);
		del.findViewById(R.id.btn_delete).performClick();
		assertEquals(sd.getString(R.string.DELETE_QUESTION), answer(AlertDialog.BUTTON_POSITIVE));
		assertTrue(del.isFinishing());
		assertFalse(new File(card + H10 + "20261217_103015_DN.avi").exists());
		assertTrue(new File(card + H10 + "20261217_104500_DS.avi").exists());
		// The deletion reaches this list only after a pause and resume.
		sd_screen.pause().resume();
		assertEquals("DS", rows(sd));
	}

	/** The phone's MediaStore, which knows one video under id 7. */
	public static class MediaStoreHost extends ContentProvider {
		/**
		 * The path the provider answers for; a first selection argument equal to it yields one row
		 * with id 7, anything else an empty cursor.
		 */
		static String known;

		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns);
			// Reads args[0], so any query must pass at least one selection argument.
			if (args[0].equals(known)) {
				c.addRow(new Object[] { 7 });
			}
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void uploadModeHandsTheTappedVideoToTheVideoApp() throws Exception {
		SDFileListActivity sd = openWithCard();
		// Menu item 3 turns on upload mode, and a toast asks the user to choose a video; the next
		// tap then shares the video instead of playing it.
		shadowOf(sd).clickMenuItem(3);
		assertEquals(sd.getString(R.string.YOUTUBE_UPLOAD_CHOICE_VIDEO), ShadowToast.getTextOfLatestToast());
		tap(sd, 3);
		Intent up = shadowOf(sd).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, up.getAction());
		assertEquals("com.google.android.youtube", up.getPackage());
		String dn = card + H10 + "20261217_103015_DN.avi";
		// Row 3 is the DN video; with no media provider answering, the stream is that file's URI.
		assertEquals(Uri.fromFile(new File(dn)), up.getParcelableExtra(Intent.EXTRA_STREAM));

		MediaStoreHost.known = dn;
		Robolectric.setupContentProvider(MediaStoreHost.class, "media");
		tap(sd, 3);
		up = shadowOf(sd).getNextStartedActivity();
		// Once the provider knows the path, the returned id 7 is appended to the external video
		// media URI.
		assertEquals(Uri.parse("content://media/external/video/media/7"), up.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void noCardSaysInsertAndACardWithoutVideoSaysNoFile() throws Exception {
		// With no card copied, the first open shows INSERT_SDCARD; a card holding only a setup
		// folder then shows NO_FILE, and both alerts finish the screen on neutral.
		SDFileListActivity sd = CardHost.open(R.id.btn_main_sd, SDFileListActivity.class).get();
		assertEquals(sd.getString(R.string.INSERT_SDCARD), answer(AlertDialog.BUTTON_NEUTRAL));
		assertTrue(sd.isFinishing());
		new File(card, "setup").mkdirs();
		sd = CardHost.open(R.id.btn_main_sd, SDFileListActivity.class).get();
		assertEquals(sd.getString(R.string.NO_FILE), answer(AlertDialog.BUTTON_NEUTRAL));
		assertTrue(sd.isFinishing());
	}
}
