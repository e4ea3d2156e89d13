/*
 * Robolectric test of the local video list, the screen that shows videos kept in the app's save
 * folder. It copies three videos from the sample card flat into that folder, beside a screenshot
 * folder. It then checks the order and sizes of the rows, playback through a content URI, and
 * deletion by long press and through FileDeleteActivity. It ends by checking that the screen
 * closes once the last video is gone.
 */
package com.hd.mdvr.localfileview;

import static com.hd.mdvr.filectrl.CardHost.answer;
import static com.hd.mdvr.filectrl.CardHost.longPress;
import static com.hd.mdvr.filectrl.CardHost.rows;
import static com.hd.mdvr.filectrl.CardHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.hd.mdvr.R;
import com.hd.mdvr.accountsetting.SetupXMLManager;
import com.hd.mdvr.filectrl.CardHost;
import com.hd.mdvr.filectrl.FileDeleteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalFileListActivityTest {

	@Test
	public void downloadedVideosListNewestFirstPlayAndDelete() throws Exception {
		// Videos downloaded earlier from the device, beside a screenshot folder.
		File card = new File(CardHost.storage(), "card");
		CardHost.copyCard(card);
		File save = new File(new SetupXMLManager(RuntimeEnvironment.getApplication()).loadSavePath());
		new File(save, "screenshot").mkdirs();
		// substring(3) drops each three-character hour folder such as "10/", so the files land
		// directly in the save folder, copied in an order that differs from the list's.
		for (String f : new String[] { "10/20261217_103015_DN.avi", "11/20261217_112000_PS.avi", "10/20261217_104500_DS.avi" }) {
			Files.copy(new File(card, "blackbox/26/12/17/" + f).toPath(), new File(save, f.substring(3)).toPath());
		}

		ActivityController<LocalFileListActivity> screen = CardHost.open(R.id.btn_main_video, LocalFileListActivity.class);
		LocalFileListActivity local = screen.get();
		// Rows and sizes come back in the same order, newest first by the timestamp in each file
		// name, and the screenshot folder does not appear as a row.
		assertEquals("PS DS DN", rows(local));
		assertEquals("1.46KB 1.95KB 2.93KB", CardHost.sizes(local));

		// Row 1 is the DS video; playing it goes through the app's file provider rather than a
		// file URI, so the intent must carry the read-grant flag.
		tap(local, 1);
		Intent play = shadowOf(local).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.parse("content://com.hd.mdvr.LocalFileListActivity.fileProvider/external/MDVR/20261217_104500_DS.avi"), play.getData());
		assertEquals("video/avi", play.getType());
		assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// A long-press delete removes both the file and its row at once.
		longPress(local, 0);
		assertEquals(local.getString(R.string.DELETE_QUESTION), answer(AlertDialog.BUTTON_POSITIVE));
		assertFalse(new File(save, "20261217_112000_PS.avi").exists());
		assertEquals("DS DN", rows(local));

		// Menu item 1 hands the names still shown, newest first, to FileDeleteActivity together
		// with the folder and IS_SDCARD false; a delete made there only shows in this list after a
		// pause and resume.
		shadowOf(local).clickMenuItem(1);
		Intent it = shadowOf(local).getNextStartedActivity();
		assertEquals(Arrays.asList("20261217_104500_DS.avi", "20261217_103015_DN.avi"), it.getStringArrayListExtra("FILE_NAME"));
		assertEquals(save.getPath(), it.getStringExtra("FOLDER_PATH"));
		assertFalse(it.getBooleanExtra("IS_SDCARD", true));
		FileDeleteActivity del = Robolectric.buildActivity(FileDeleteActivity.class, it).setup().get();
		tap(del, 0);
		del.findViewById(R.id.btn_delete).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(save, "20261217_104500_DS.avi").exists());
		screen.pause().resume();
		assertEquals("DN", rows(local));

		// Deleting the last video brings up the NO_FILE alert, and its neutral button finishes the
		// screen.
		longPress(local, 0);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(local.getString(R.string.NO_FILE), answer(AlertDialog.BUTTON_NEUTRAL));
		assertTrue(local.isFinishing());
	}
}
