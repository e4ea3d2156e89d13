package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the YouTube app's intent API (not served by any registry): only what the app calls,
 * written from its caller. The upload intent hands the video to the YouTube app to share.
 */
public class YouTubeIntents {
	/** Package of the YouTube app, which receives the video. */
	static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

	public static Intent createUploadIntent(Context context, Uri videoUri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_STREAM, videoUri);
		intent.setPackage(YOUTUBE_PACKAGE);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}
}
