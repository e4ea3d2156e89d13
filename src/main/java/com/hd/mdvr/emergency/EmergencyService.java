/*
 * onCreate gets the notification manager and the preferences wrapper once. Each start command
 * posts the ongoing notification under NOTI_EMERGENCY and saves the on-state, and onDestroy
 * cancels that id and saves off. Every start reuses the same id, so repeated starts replace the
 * notification instead of adding more.
 */
package com.hd.mdvr.emergency;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.hd.mdvr.MenuList;
import com.hd.mdvr.R;
import com.hd.mdvr.util.PrintLog;

/**
 * The emergency mode, started and stopped by MenuList's receiver. While it runs, an ongoing
 * notification (a tap opens MenuList) is shown and the on-state is kept in EmergencyXMLManager;
 * stopping removes both.
 */
public class EmergencyService extends Service {

	private static final String TAG = EmergencyService.class.getSimpleName();
	/**
	 * notify and cancel use this same id, so onDestroy removes exactly the notification that was
	 * posted.
	 */
	private static final int NOTI_EMERGENCY = 1;

	private NotificationManager nm;
	private EmergencyXMLManager xmlManager;

	@Override
	public void onCreate() {
		super.onCreate();
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		xmlManager = new EmergencyXMLManager(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PrintLog.i(TAG, "emergency on");
		// FLAG_UPDATE_CURRENT makes a repeated start update the existing PendingIntent instead of
		// making another.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MenuList.class), PendingIntent.FLAG_UPDATE_CURRENT);

		Notification noti = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(getResources().getString(R.string.EMERGENCY_ON))
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.getNotification();
		nm.notify(NOTI_EMERGENCY, noti);

		xmlManager.saveEmergencyOn(true);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		PrintLog.i(TAG, "emergency off");
		nm.cancel(NOTI_EMERGENCY);
		xmlManager.saveEmergencyOn(false);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so binding is refused.
		return null;
	}
}
