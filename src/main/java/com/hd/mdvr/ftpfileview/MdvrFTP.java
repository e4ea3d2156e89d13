package com.hd.mdvr.ftpfileview;

import android.content.Context;
import android.os.Handler;

/**
 * Shell: finished by its own issue.
 */
public class MdvrFTP extends ThxFTP {
	public MdvrFTP(Context context, Handler connectSuccess, Handler error, Handler downloading,
			Handler allFile, Handler downIni) {
		super(context);
	}

	public void startFTP() {
	}

	public void setCommand(int cmd) {
	}
}
