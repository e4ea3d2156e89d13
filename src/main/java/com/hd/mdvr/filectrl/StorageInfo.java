package com.hd.mdvr.filectrl;

/**
 * A mounted storage that holds the device's card: its root path and its type (1 = SD card, 2 =
 * USB storage).
 */
public class StorageInfo {
	private String mPath;
	private int mType;

	public StorageInfo(String path, int type) {
		mPath = path;
		mType = type;
	}

	public String getPath() {
		return mPath;
	}

	public int getType() {
		return mType;
	}
}
