package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

/**
 * Stand-in for the GCM client library's registrar (the library is not served by any registry).
 * It also plays the push service's side of registration: register hands a new id back to the app
 * through a REGISTRATION intent, unregister hands back the "unregistered" answer; the base service
 * keeps the id, which getRegistrationId reads.
 */
public final class GCMRegistrar {
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFS_NAME = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	/**
	 * The push service is this stand-in, which every device has: nothing to refuse.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Throws IllegalStateException when the manifest does not define <package>.permission.C2D_MESSAGE
	 * or has no receiver for the RECEIVE and REGISTRATION intents of the package.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";

		try {
			pm.getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		for (String action : new String[] { ACTION_RECEIVE, ACTION_REGISTRATION }) {
			Intent intent = new Intent(action).setPackage(packageName).addCategory(packageName);
			if (pm.queryBroadcastReceivers(intent, 0).isEmpty()) {
				throw new IllegalStateException("No receiver for action " + action);
			}
		}
	}

	/**
	 * The kept id, or "" when the app is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return getPrefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		GCMBaseIntentService.runIntentInService(context, intent);
	}

	public static void unregister(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		GCMBaseIntentService.runIntentInService(context, intent);
	}

	static void setRegistrationId(Context context, String regId) {
		getPrefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
