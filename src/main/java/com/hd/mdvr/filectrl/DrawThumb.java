package com.hd.mdvr.filectrl;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Shell: finished by its own issue.
 */
public class DrawThumb {
	public void start(ArrayList<LocalFileInfo> list, Handler handler, String rootPath, boolean isSdCard) {
	}

	public void stop() {
	}
}
