package com.hd.mdvr.liveviewer;

import android.content.Context;

/**
 * Shell: finished by its own issue.
 */
public class SoundEffect {
	public SoundEffect(Context context, boolean success) {
	}

	public void soundPlay_Wifi() {
	}
}
