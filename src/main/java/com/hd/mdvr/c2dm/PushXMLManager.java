package com.hd.mdvr.c2dm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Push settings in the private preferences file "push": whether push alerts are shown, and the
 * registration id of this phone at the push service.
 */
public class PushXMLManager {
	public static final String SHARED_XML_NAME = "push";
	public static final String PUSH_ENABLE_KEY = "PUSH_ENABLE";
	public static final String PUSH_DEVICE_ID_KEY = "PUSH_DEVICE_ID";

	public SharedPreferences		pref;
	public SharedPreferences.Editor prefEdit;

	public PushXMLManager(Context context) {
		pref = context.getSharedPreferences(SHARED_XML_NAME, Context.MODE_PRIVATE);
		prefEdit = pref.edit();
	}

	/** Whether push alerts are shown; on until switched off. */
	public boolean getPushEnable() {
		return pref.getBoolean(PUSH_ENABLE_KEY, true);
	}

	/** The registration id at the push service; "" when unregistered. */
	public boolean setPushDeviceID(String id) {
		prefEdit.putString(PUSH_DEVICE_ID_KEY, id);
		return prefEdit.commit();
	}
}
