package com.hd.mdvr.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.hd.mdvr.R;

/**
 * Registered by the setup screens for media eject and mount. When the card that holds the setup
 * file is ejected, the user is told and the screen that registered this receiver closes.
 */
public class UsbBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
			Toast.makeText(context, R.string.INSERT_SDCARD, Toast.LENGTH_LONG).show();
			if (context instanceof Activity) {
				((Activity) context).finish();
			}
		}
	}
}
