package com.hd.mdvr.filectrl;

/**
 * A mounted storage root that holds the recorder's card, and its kind: TYPE_SDCARD (1) or
 * TYPE_USB (2).
 */
public class StorageInfo {
	public static final int TYPE_SDCARD = 1;
	public static final int TYPE_USB = 2;

	private String path;
	private int type;

	public StorageInfo(String path, int type) {
		this.path = path;
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public int getType() {
		return type;
	}
}
