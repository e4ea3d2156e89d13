/*
 * Drives the app from its launcher. startMenuList lets the splash time out and builds the MenuList
 * it starts; open clicks a button and builds the screen it starts through Host.next. On top of
 * these, the tests check the menu, About and the save-path editor. The save path is read both from
 * the settings screen and from SetupXMLManager, and the settings screen shows a change only after
 * pause and resume.
 */
package com.hd.mdvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hd.mdvr.about.About_Activity;
import com.hd.mdvr.accountsetting.AccountSetting;
import com.hd.mdvr.accountsetting.PathDefault;
import com.hd.mdvr.accountsetting.SavePath;
import com.hd.mdvr.accountsetting.SetupXMLManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The start, About and the save path, from the app's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Splash, then MenuList as the app opens it, on a phone whose card is mounted. */
	static MenuList startMenuList() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<IUMS_android_Activity> splash = Robolectric.buildActivity(IUMS_android_Activity.class).setup();
		// Nothing starts before the delay; 1500 ms of looper time lets it fire, and the splash
		// finishes itself.
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(MenuList.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
		MenuList menu = Robolectric.buildActivity(MenuList.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	/** Clicks a button of a screen and builds the screen that it starts. */
	static <T extends Activity> T open(Activity from, int buttonId, Class<T> expected) throws Exception {
		from.findViewById(buttonId).performClick();
		T next = Host.next(from);
		assertEquals(expected, next.getClass());
		return next;
	}

	@Test
	public void splashOpensMenuListWhichLoadsTheLibrariesAndAsksBeforeLeaving() {
		MenuList menu = startMenuList();
		int[] ids = {R.id.btn_main_search, R.id.btn_main_live, R.id.btn_main_video, R.id.btn_main_screenshot,
				R.id.btn_main_sd, R.id.btn_main_setup, R.id.btn_main_info};
		for (int id : ids) {
			// isShown holds only when the button and every parent are visible.
			assertTrue(((Button) menu.findViewById(id)).isShown());
		}
		// the library dialog closes only once RtspAndroid is loaded
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Back asks with EXIT_MSG instead of finishing; only the neutral button leaves.
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.EXIT_MSG), shadowOf(exit).getMessage().toString());
		assertFalse(menu.isFinishing());
		exit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		About_Activity about = open(startMenuList(), R.id.btn_main_info, About_Activity.class);
		assertEquals("MDVR", ((TextView) about.findViewById(R.id.appname)).getText().toString());
		// The version line is the VER string, a space and "1.0".
		assertEquals(about.getString(R.string.VER) + " 1.0", ((TextView) about.findViewById(R.id.appver)).getText().toString());
		about.findViewById(R.id.btn_title_back).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void savePathIsEditedRefusedOverTwentyAndReset() throws Exception {
		// clickMenu returns the menu so its started intent can build AccountSetting; the
		// controller is kept for pause and resume.
		ActivityController<AccountSetting> settings = Robolectric.buildActivity(AccountSetting.class,
				shadowOf(clickMenu(R.id.btn_main_setup)).getNextStartedActivity()).setup();
		String card = Environment.getExternalStorageDirectory().getAbsolutePath();
		TextView shown = settings.get().findViewById(R.id.save_path_change);
		// The default save path is the storage directory plus "/MDVR".
		assertEquals(card + "/MDVR", shown.getText().toString());

		SavePath edit = open(settings.get(), R.id.layout_editpath, SavePath.class);
		EditText name = edit.findViewById(R.id.savePathedit);
		assertEquals("MDVR", name.getText().toString());
		// 21 characters are refused with EXCEED20: the editor stays open and the stored path is
		// unchanged; 20 characters, one fewer, are accepted.
		name.setText("A23456789012345678901");
		edit.findViewById(R.id.okbutton).performClick();
		assertEquals(edit.getString(R.string.EXCEED20), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertEquals(card + "/MDVR", new SetupXMLManager(edit).loadSavePath());
		name.setText("A2345678901234567890");
		edit.findViewById(R.id.okbutton).performClick();
		assertTrue(edit.isFinishing());
		// AccountSetting rereads the path only when it resumes.
		settings.pause().resume();
		assertEquals(card + "/A2345678901234567890", shown.getText().toString());

		// OK on PathDefault puts the folder back to MDVR.
		PathDefault reset = open(settings.get(), R.id.layout_defaultpath, PathDefault.class);
		reset.findViewById(R.id.okbutton).performClick();
		settings.pause().resume();
		assertEquals(card + "/MDVR", shown.getText().toString());
	}

	private MenuList clickMenu(int id) {
		MenuList menu = startMenuList();
		menu.findViewById(id).performClick();
		return menu;
	}

	@Test
	public void highPathSplitsAtTheLastSlash() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AccountSetting settings = Robolectric.buildActivity(AccountSetting.class).setup().get();
		// The path is split after its last slash: "/sdcard/Clips" gives "/sdcard/" and "Clips",
		// and a trailing slash leaves an empty folder that becomes MDVR.
		AccountSetting.PathInfo info = settings.getHighPath("/sdcard/Clips");
		assertEquals("/sdcard/", info.path);
		assertEquals("Clips", info.folder);
		assertEquals("MDVR", settings.getHighPath("/sdcard/").folder);
	}
}
