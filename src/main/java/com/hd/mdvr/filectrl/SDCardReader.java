package com.hd.mdvr.filectrl;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Shell: finished by its own issue.
 */
public class SDCardReader {
	private Context mContext;

	public SDCardReader(Context context) {
		mContext = context;
	}

	/**
	 * The mounted storage whose root holds the device's card (blackbox, setup or Setup), looked for
	 * among the phone's external storage roots; null when there is none.
	 */
	public StorageInfo findStorage() {
		ArrayList<File> roots = new ArrayList<File>();
		roots.add(Environment.getExternalStorageDirectory());
		for (File dir : mContext.getExternalFilesDirs(null)) {
			// an app folder <root>/Android/data/<package>/files names its volume's root
			if (dir != null && dir.getPath().contains("/Android/"))
				roots.add(new File(dir.getPath().substring(0, dir.getPath().indexOf("/Android/"))));
		}
		for (File root : roots) {
			if (new File(root, "blackbox").isDirectory() || new File(root, "setup").isDirectory()
					|| new File(root, "Setup").isDirectory())
				return new StorageInfo(root.getPath(), root.getPath().toLowerCase().contains("usb") ? 2 : 1);
		}
		return null;
	}

	public ArrayList<LocalFileInfo> readFile() {
		return null;
	}

	/**
	 * The device folder of a recording, from its name YYYYMMDD_HHMMSS...: 20261217_103015_DN.avi
	 * lies in /blackbox/26/12/17/10/.
	 */
	public static String parseFTPPath(String fileName) {
		return "/blackbox/" + fileName.substring(2, 4) + "/" + fileName.substring(4, 6) + "/"
				+ fileName.substring(6, 8) + "/" + fileName.substring(9, 11) + "/";
	}

	public static String getVideoContentUriFromFilePath(Context context, String filePath) {
		return null;
	}
}
