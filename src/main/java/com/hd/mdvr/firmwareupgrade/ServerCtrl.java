package com.hd.mdvr.firmwareupgrade;

import android.os.Handler;

/**
 * Shell: finished by its own issue.
 */
public class ServerCtrl {
	public void DownUpdateInfo(Handler handler, String url) {
	}

	public void downFirmware(Handler handler, String url, long size, String destFile) {
	}

	public void stopDownFirmware() {
	}
}
