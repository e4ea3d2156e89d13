package com.hd.mdvr.filectrl;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.hd.mdvr.R;
import com.hd.mdvr.util.PrintLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Finds the recorder's card among the phone's storages and lists its recordings.
 */
public class SDCardReader {
	private static final String TAG = SDCardReader.class.getSimpleName();
	private static final String ANDROID_DIR = "/Android/";

	private Context mContext;

	public SDCardReader(Context context) {
		mContext = context;
	}

	/**
	 * The first mounted storage whose root holds the card's blackbox, setup or Setup folder, the
	 * phone's own external storage first; USB storage is told by its mount name (usb...). Null when no
	 * storage holds a card.
	 */
	public StorageInfo findStorage() {
		ArrayList<File> roots = new ArrayList<File>();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			roots.add(Environment.getExternalStorageDirectory());
		}
		// The app's folders on every mounted storage (<root>/Android/data|media/<package>); an
		// unmounted storage gives null.
		ArrayList<File> dirs = new ArrayList<File>(Arrays.asList(mContext.getExternalFilesDirs(null)));
		dirs.addAll(Arrays.asList(mContext.getExternalMediaDirs()));
		for (File dir : dirs) {
			int i = (dir == null) ? -1 : dir.getAbsolutePath().indexOf(ANDROID_DIR);
			if (i > 0) {
				roots.add(new File(dir.getAbsolutePath().substring(0, i)));
			}
		}

		for (File root : roots) {
			if (new File(root, "blackbox").exists() || new File(root, "setup").exists() || new File(root, "Setup").exists()) {
				int type = root.getName().toLowerCase().contains("usb") ? StorageInfo.TYPE_USB : StorageInfo.TYPE_SDCARD;
				PrintLog.i(TAG, "storage : " + root + " type : " + type);
				return new StorageInfo(root.getAbsolutePath(), type);
			}
		}
		return null;
	}

	/**
	 * Every .avi under <card>/blackbox (folders YY/MM/DD/HH), newest first (the names and folders
	 * are dates), each with the blank thumbnail; null when no card is found.
	 */
	public ArrayList<LocalFileInfo> readFile() {
		StorageInfo s = findStorage();
		if (s == null) {
			return null;
		}
		ArrayList<LocalFileInfo> list = new ArrayList<LocalFileInfo>();
		Bitmap blank = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.list_thumbnail_blank);
		readFolder(new File(s.getPath(), "blackbox"), list, blank);
		return list;
	}

	private void readFolder(File dir, ArrayList<LocalFileInfo> list, Bitmap blank) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files, Collections.reverseOrder());
		for (File f : files) {
			if (f.isDirectory()) {
				readFolder(f, list, blank);
			} else if (f.getName().toLowerCase().endsWith(".avi")) {
				list.add(new LocalFileInfo(f.getName(), String.valueOf(f.length()), blank));
			}
		}
	}

	/**
	 * The device folder of a recording, from its name YYYYMMDD_HHMMSS...: 20261217_103015_DN.avi
	 * lies in /blackbox/26/12/17/10/.
	 */
	public static String parseFTPPath(String fileName) {
		return "/blackbox/" + fileName.substring(2, 4) + "/" + fileName.substring(4, 6) + "/"
				+ fileName.substring(6, 8) + "/" + fileName.substring(9, 11) + "/";
	}

	/**
	 * Where a listed file lies: on the card (isSdCard) in the folder its name gives under rootPath,
	 * else in the folder rootPath.
	 */
	public static String getFilePath(String rootPath, String fileName, boolean isSdCard) {
		if (isSdCard) {
			return rootPath + parseFTPPath(fileName) + fileName;
		}
		return rootPath + "/" + fileName;
	}

	/**
	 * The MediaStore content URI of the video at filePath, or its file URI when MediaStore does
	 * not know it.
	 */
	public static String getVideoContentUriFromFilePath(Context context, String filePath) {
		Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String uri = Uri.fromFile(new File(filePath)).toString();
		Cursor c = context.getContentResolver().query(videos, new String[] { MediaStore.Video.Media._ID },
				MediaStore.Video.Media.DATA + "=?", new String[] { filePath }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				uri = ContentUris.withAppendedId(videos, c.getLong(0)).toString();
			}
			c.close();
		}
		return uri;
	}
}
