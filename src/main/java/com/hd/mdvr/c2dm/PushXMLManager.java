package com.hd.mdvr.c2dm;

import android.content.Context;

/**
 * Shell: finished by its own issue.
 */
public class PushXMLManager {
	public PushXMLManager(Context context) {
	}

	public boolean getPushEnable() {
		return false;
	}

	public void setPushDeviceID(String id) {
	}
}
