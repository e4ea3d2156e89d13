package com.hd.mdvr.filectrl;

import android.graphics.Bitmap;

/**
 * Shell: finished by its own issue.
 */
public class LocalFileInfo {
	public String getFileName() {
		return null;
	}

	public String getFileSize() {
		return null;
	}

	public Bitmap getFileImg() {
		return null;
	}
}
