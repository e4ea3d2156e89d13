package com.hd.mdvr.liveviewer;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The short tone after a Wi-Fi join: an acknowledge tone on success, a refusal tone on failure.
 */
public class SoundEffect {
	private static final int TONE_MS = 300;
	private ToneGenerator tone;
	private boolean is_success;

	public SoundEffect(Context context, boolean success) {
		is_success = success;
		tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	}

	public void soundPlay_Wifi() {
		tone.startTone(is_success ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_NACK, TONE_MS);
	}
}
