package com.hd.mdvr.filectrl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.mdvr.MenuList;
import com.hd.mdvr.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** The host's side for the recordings tests: the phone's storage, the card put into it, the user. */
public class CardHost {

	/** The phone's external storage, mounted. */
	public static File storage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Environment.getExternalStorageDirectory();
	}

	/** Copies the device's sample card (blackbox/26/12/17/HH/*.avi, setup/setup.ini) into root. */
	public static void copyCard(File root) throws IOException {
		Path from = Paths.get("stubs/device/card");
		try (Stream<Path> all = Files.walk(from)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				Path to = root.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** The user grants the storage permission, opens MenuList and taps a button; the screen it opens. */
	public static <T extends Activity> ActivityController<T> open(int button, Class<T> cls) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MenuList menu = Robolectric.buildActivity(MenuList.class).setup().get();
		menu.findViewById(button).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	/** What the rows show in order: the event codes (DN, PS...) of the names, or the sizes. */
	public static String rows(Activity a) {
		return shown(a, false);
	}

	public static String sizes(Activity a) {
		return shown(a, true);
	}

	private static String shown(Activity a, boolean sizes) {
		ListView list = list(a);
		String text = "";
		for (int i = 0; i < list.getChildCount(); i++) {
			CharSequence t = ((TextView) list.getChildAt(i).findViewById(sizes ? R.id.file_size : R.id.file_name)).getText();
			text += (i > 0 ? " " : "") + (sizes ? t : t.subSequence(16, 18));
		}
		return text;
	}

	public static ListView list(Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) a.findViewById(a.findViewById(R.id.list_play) != null ? R.id.list_play : R.id.list_delete);
	}

	public static void tap(Activity a, int pos) {
		ListView list = list(a);
		list.performItemClick(list.getChildAt(pos), pos, pos);
	}

	public static void longPress(Activity a, int pos) {
		ListView list = list(a);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, pos);
	}

	/** Taps a button of the dialog on screen; returns the dialog's message. */
	public static String answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}
}
