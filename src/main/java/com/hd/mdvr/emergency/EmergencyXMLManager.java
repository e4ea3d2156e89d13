package com.hd.mdvr.emergency;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps in the private preferences file "emergency" whether the emergency mode is on, so MenuList
 * restarts EmergencyService on resume.
 */
public class EmergencyXMLManager {
	public static final String SHARED_XML_NAME = "emergency";
	public static final String EMERGENCY_ON_KEY = "EMERGENCY_ON";

	public SharedPreferences		pref;
	public SharedPreferences.Editor prefEdit;

	public EmergencyXMLManager(Context context) {
		pref = context.getSharedPreferences(SHARED_XML_NAME, Context.MODE_PRIVATE);
		prefEdit = pref.edit();
	}

	public boolean loadEmergencyOn() {
		return pref.getBoolean(EMERGENCY_ON_KEY, false);
	}

	public boolean saveEmergencyOn(boolean on) {
		prefEdit.putBoolean(EMERGENCY_ON_KEY, on);
		return prefEdit.commit();
	}
}
