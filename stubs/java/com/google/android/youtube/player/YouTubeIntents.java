package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the YouTube app's API (not served by any registry). Shell: finished by its own issue.
 */
public class YouTubeIntents {
	public static Intent createUploadIntent(Context context, Uri videoUri) {
		return null;
	}
}
