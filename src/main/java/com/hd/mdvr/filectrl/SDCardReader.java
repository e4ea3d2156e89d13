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

	public static String parseFTPPath(String fileName) {
		return null;
	}

	public static String getVideoContentUriFromFilePath(Context context, String filePath) {
		return null;
	}
}
