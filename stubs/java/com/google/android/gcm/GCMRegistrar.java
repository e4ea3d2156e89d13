package com.google.android.gcm;

import android.content.Context;

/**
 * Stand-in for the GCM client library's registrar (not served by any registry). Shell: finished
 * by its own issue.
 */
public final class GCMRegistrar {
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
	}

	public static void unregister(Context context) {
	}
}
