package com.hd.mdvr.filectrl;

import android.content.Context;

import java.util.ArrayList;

/**
 * Shell: finished by its own issue.
 */
public class SDCardReader {
	public SDCardReader(Context context) {
	}

	public StorageInfo findStorage() {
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
