/*
 * Robolectric tests of the screenshot browser, in which ReView lists the JPEGs in the screenshot
 * folder under the save path. A tap on a row opens ScreenView, built from the intent ReView
 * started, with a gallery, a large image switcher and a header of date, time and camera position.
 * Pictures are written as small generated JPEGs whose names carry the timestamp and a camera code.
 * The tests cover newest-first order, moving through the gallery, deleting from it, missing or
 * empty folders, and names that cannot be parsed. They also call insertionSort and getCameraPos
 * directly.
 */
package com.hd.mdvr.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.mdvr.MenuList;
import com.hd.mdvr.R;
import com.hd.mdvr.accountsetting.SetupXMLManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReViewTest {

	/**
	 * Rebuilt before every test; its save path decides where folder lies.
	 */
	private MenuList menu;
	/**
	 * No test creates this folder until it writes a picture, which the empty-folder test relies
	 * on.
	 */
	private File folder;

	@Before
	public void openMenu() {
		// Storage is marked mounted before the menu is built and before anything reads the save
		// path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		menu = Robolectric.buildActivity(MenuList.class).setup().get();
		folder = new File(new SetupXMLManager(menu).loadSavePath(), "screenshot");
	}

	/**
	 * Writes a 32 by 24 JPEG at quality 90 under the given name, creating the folder on first use.
	 */
	private void picture(String name) throws Exception {
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
			Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private ActivityController<ReView> openReView() {
		menu.findViewById(R.id.btn_main_screenshot).performClick();
		// The screenshot button only queues an intent, so ReView is built here from that intent.
		return Robolectric.buildActivity(ReView.class, shadowOf(menu).getNextStartedActivity()).setup();
	}

	/** A tap on row position of ReView's list; the ScreenView it opens. */
	private ScreenView tap(ReView review, int position) {
		ListView list = (ListView) review.findViewById(R.id.list_screenshot);
		// The child view at that position is passed along, and the looper is drained after
		// ScreenView is built so that its gallery and large image are loaded before the caller
		// looks at them.
		list.performItemClick(list.getChildAt(position), position, position);
		Intent intent = shadowOf(review).getNextStartedActivity();
		ScreenView view = Robolectric.buildActivity(ScreenView.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	private static String name(ListView list, int i) {
		return ((File) list.getItemAtPosition(i)).getName();
	}

	private static String header(ScreenView view) {
		// The three header texts are joined with single spaces, so an empty position still leaves
		// a trailing space, as the zero header below expects.
		return ((TextView) view.findViewById(R.id.screendate)).getText() + " " + ((TextView) view.findViewById(R.id.screentime)).getText()
				+ " " + ((TextView) view.findViewById(R.id.screenpos)).getText();
	}

	private static boolean shown(ScreenView view, int id) {
		return view.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void browseListsNewestFirstAndOpensTheTappedPicture() throws Exception {
		picture("20261217_101500_F.jpg");
		picture("20261218_090000_L.jpg");
		picture("20261217_101500_B.jpg");
		picture("20261216_235959_R.jpg");
		ReView review = openReView().get();
		ListView list = (ListView) review.findViewById(R.id.list_screenshot);
		assertEquals(4, list.getCount());
		assertEquals("20261218_090000_L.jpg", name(list, 0));
		assertEquals("20261216_235959_R.jpg", name(list, 3));

		// of the two taken in the same second, the one ReView lists second
		String tapped = name(list, 2);
		// The gallery opens on the tapped position, here 2.
		ScreenView view = tap(review, 2);
		Gallery gallery = (Gallery) view.findViewById(R.id.screengallery);
		assertEquals(2, gallery.getSelectedItemPosition());
		// The two pictures from the same second may be listed in either order, so the expected
		// position comes from character 16 of the tapped name, just after the underscore that
		// follows the time: F gives Front and the other name here, B, gives Rear.
		assertEquals("2026-12-17 10:15:00 " + (tapped.charAt(16) == 'F' ? "Front" : "Rear"), header(view));
		ImageSwitcher large = (ImageSwitcher) view.findViewById(R.id.imgswitcher);
		Drawable picture = ((ImageView) large.getCurrentView()).getDrawable();
		assertTrue(picture != null);

		// Selecting index 3, the last, swaps the large image and the header and shows only the
		// left preview layout; index 0 shows only the right one.
		gallery.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2026-12-16 23:59:59 Right", header(view));
		Drawable moved = ((ImageView) large.getCurrentView()).getDrawable();
		assertTrue(moved != null && moved != picture);
		assertTrue(shown(view, R.id.preview_layout_left));
		assertFalse(shown(view, R.id.preview_layout_right));
		gallery.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2026-12-18 09:00:00 Left", header(view));
		assertFalse(shown(view, R.id.preview_layout_left));
		assertTrue(shown(view, R.id.preview_layout_right));
	}

	@Test
	public void longPressDeletesUntilTheZeroHeaderAndReViewThenSaysNothing() throws Exception {
		picture("20261217_101500_F.jpg");
		picture("20261217_111500_B.jpg");
		ActivityController<ReView> controller = openReView();
		ScreenView view = tap(controller.get(), 0);
		Gallery gallery = (Gallery) view.findViewById(R.id.screengallery);
		// Each pass long-presses the selected gallery item with a real down, a wait of the
		// long-press timeout plus 100 ms, and an up; left is the number of pictures that must
		// remain afterwards.
		for (int left = 1; left >= 0; left--) {
			View item = gallery.getSelectedView();
			float x = item.getLeft() + item.getWidth() / 2f;
			float y = item.getTop() + item.getHeight() / 2f;
			long down = SystemClock.uptimeMillis();
			gallery.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
			gallery.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(view.getString(R.string.DELETE_QUESTION), shadowOf(ask).getMessage().toString());
			// On this dialog the neutral button confirms the delete, and the folder and the
			// gallery each lose one picture.
			ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(left, folder.list().length);
			assertEquals(left, gallery.getCount());
		}
		// With no picture left, the header falls back to zeros and an empty position.
		assertEquals("0000-00-00 00:00:00 ", header(view));

		// Pause and resume make ReView read the now empty folder again, so it shows the
		// no-screenshot text.
		controller.pause().resume();
		assertEquals(0, ((ListView) controller.get().findViewById(R.id.list_screenshot)).getCount());
		assertTrue(controller.get().findViewById(R.id.tv_no_screenshot).isShown());
	}

	@Test
	public void noFolderOrAnEmptyOneSaysThereIsNothing() {
		// On the first open the folder does not exist, and on the second it exists but is empty;
		// both cases must show the same text and hide the list.
		assertFalse(folder.exists());
		ActivityController<ReView> controller = openReView();
		assertTrue(controller.get().findViewById(R.id.tv_no_screenshot).isShown());
		folder.mkdirs();
		controller.pause().resume();
		assertTrue(controller.get().findViewById(R.id.tv_no_screenshot).isShown());
		assertFalse(controller.get().findViewById(R.id.list_screenshot).isShown());
	}

	@Test
	public void namesThatCantBeReadShowTheToastAndLoseNoPicture() throws Exception {
		picture("20261217_101500_F.jpg");
		// A name with no timestamp in it still leaves both pictures in the gallery, and the toast
		// names the SD-CARD/screenshot folder between the two error strings.
		picture("1.jpg");
		ScreenView view = tap(openReView().get(), 0);
		assertEquals(view.getString(R.string.FILE_TYPE_ERR_1) + " 'SD-CARD/screenshot' " + view.getString(R.string.FILE_TYPE_ERR_2),
				ShadowToast.getTextOfLatestToast());
		assertEquals(2, ((Gallery) view.findViewById(R.id.screengallery)).getCount());

		// A readable date with an unreadable time is met only after the newer picture has moved.
		File newer = new File(folder, "20261217_110000_B.jpg");
		// The middle name has a valid date but letters in its time, so parsing can throw only once
		// the sort reaches it; whether it throws or not, every element must still be in the array
		// afterwards.
		File[] files = {new File(folder, "20261216_090000_F.jpg"), new File(folder, "20261217_1000ab_F.jpg"), newer};
		try {
			view.insertionSort(files);
		} catch (NumberFormatException e) {
			// getBitmap shows the toast and lists the files in the order reached
		}
		assertTrue(Arrays.asList(files).contains(newer));

		// Started directly with the three extras, without going through ReView, so a name too
		// short to reach character 16 is handed to ScreenView.
		Intent shortName = new Intent(menu, ScreenView.class).putExtra("Position", 0).putExtra("fileName", "1.jpg")
				.putExtra("screenshotPath", folder.getPath());
		// a name too short to hold a camera code still opens the pictures
		assertEquals(2, ((Gallery) Robolectric.buildActivity(ScreenView.class, shortName).setup().get().findViewById(R.id.screengallery)).getCount());
	}

	@Test
	public void insertionSortPutsNewestFirstAndCameraCodesNameThePosition() {
		Intent intent = new Intent(menu, ScreenView.class).putExtra("Position", 0)
				.putExtra("fileName", "20261217_101500_F.jpg").putExtra("screenshotPath", folder.getPath());
		ScreenView view = Robolectric.buildActivity(ScreenView.class, intent).setup().get();
		// Sorted newest first on the full date and time; F and L share a second, and L comes
		// before F, the reverse of their input order.
		String[] names = {"20261217_101500_F.jpg", "20261218_000000_B.jpg", "20261217_101500_L.jpg", "20251231_235959_R.jpg",
				"20261217_101459_F.jpg"};
		File[] files = new File[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new File(folder, names[i]);
		}
		String[] sorted = {"20261218_000000_B.jpg", "20261217_101500_L.jpg", "20261217_101500_F.jpg", "20261217_101459_F.jpg",
				"20251231_235959_R.jpg"};
		File[] result = view.insertionSort(files);
		for (int i = 0; i < sorted.length; i++) {
			assertEquals(sorted[i], result[i].getName());
		}
		// getCameraPos maps F, B, L and R to Front, Rear, Left and Right, and any other code to
		// null.
		assertEquals("Front Rear Left Right", view.getCameraPos("F") + " " + view.getCameraPos("B") + " "
				+ view.getCameraPos("L") + " " + view.getCameraPos("R"));
		assertNull(view.getCameraPos("X"));
	}
}
