package com.hd.mdvr.emergency;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Shell: finished by its own issue.
 */
public class EmergencyService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
