package com.hd.mdvr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The test plays the phone: its Wi-Fi (Robolectric's WifiManager) joins a network when the app
 * asks for it, or is on one already; the user goes from MenuList to the screen a button opens.
 */
public class Host {

	/** The phone's Wi-Fi as the screen sees it (a tab's child screen gets its own manager here). */
	public static WifiManager wifi(Context screen) {
		return (WifiManager) screen.getSystemService(Context.WIFI_SERVICE);
	}

	/** The phone is on ssid: it has an address and a link. */
	public static void connectedTo(Context screen, String ssid, String bssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(info).setLinkSpeed(72);
		shadowOf(wifi(screen)).setConnectionInfo(info);
	}

	/**
	 * Once the app has saved and enabled ssid, the phone joins it (the saved network learns the
	 * access point's MAC); runs the main looper until done holds.
	 */
	public static void joinWhenAsked(Context screen, String ssid, String bssid, BooleanSupplier done) throws Exception {
		waitFor(() -> {
			for (WifiConfiguration c : wifi(screen).getConfiguredNetworks()) {
				if (("\"" + ssid + "\"").equals(c.SSID) && shadowOf(wifi(screen)).isNetworkEnabled(c.networkId)) {
					c.BSSID = bssid;
					connectedTo(screen, ssid, bssid);
				}
			}
			return done.getAsBoolean();
		});
	}

	/** Runs the main looper until done holds, for at most 10 s. */
	public static void waitFor(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The phone's Wi-Fi is off and can't be turned on (the app waits 10 s for it). */
	public static void radioOff(Context screen) {
		wifi(screen).setWifiEnabled(false);
		shadowOf(wifi(screen)).setWifiModifiable(false);
	}

	/** The screen that from started last, built and shown. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		Class<T> cls = (Class<T>) from.getClassLoader().loadClass(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The screen that a MenuList button opens, on a phone with its storage mounted. */
	public static <T extends Activity> T fromMenu(int buttonId) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MenuList menu = Robolectric.buildActivity(MenuList.class).setup().get();
		menu.findViewById(buttonId).performClick();
		return next(menu);
	}

	/** The stored device's "addr port site_id site_pw", null when there is none. */
	public static String device(String name) {
		DBHandler db = DBHandler.open(RuntimeEnvironment.getApplication());
		Cursor c = db.getDeviceInfo(name);
		String row = c.getCount() == 0 ? null : c.getString(0) + " " + c.getInt(1) + " " + c.getString(2) + " " + c.getString(3);
		c.close();
		db.close();
		return row;
	}

	/** The texts of the view textId in each row of list. */
	public static List<String> rows(ListView list, int textId) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
		}
		return rows;
	}
}
