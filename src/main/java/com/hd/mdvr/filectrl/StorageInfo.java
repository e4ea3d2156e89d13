package com.hd.mdvr.filectrl;

/**
 * Shell: finished by its own issue.
 */
public class StorageInfo {
	public String getPath() {
		return null;
	}

	public int getType() {
		return 0;
	}
}
