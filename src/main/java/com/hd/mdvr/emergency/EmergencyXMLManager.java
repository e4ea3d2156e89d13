package com.hd.mdvr.emergency;

import android.content.Context;

/**
 * Shell: finished by its own issue.
 */
public class EmergencyXMLManager {
	public EmergencyXMLManager(Context context) {
	}

	public boolean loadEmergencyOn() {
		return false;
	}
}
