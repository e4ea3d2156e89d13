package com.hd.mdvr.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.hd.mdvr.MenuList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
	private ServiceController<EmergencyService> service;

	/** Android's part: a stopService ends the running service, a startService runs a new one. */
	private void runServices() {
		shadowOf(Looper.getMainLooper()).idle();
		if (shadowOf(app).getNextStoppedService() != null && service != null) {
			service.destroy();
			service = null;
		}
		Intent start = shadowOf(app).getNextStartedService();
		if (start != null) {
			assertEquals(EmergencyService.class.getName(), start.getComponent().getClassName());
			service = Robolectric.buildService(EmergencyService.class, start).create().startCommand(0, 1);
		}
	}

	/** The sender holds C2D_MESSAGE, as this app does. */
	private void broadcast(String action) {
		app.sendBroadcast(new Intent("com.hd.mdvr.emergencyreveiver." + action));
		runServices();
	}

	@Test
	public void broadcastsSwitchTheEmergencyModeAndReopeningKeepsIt() {
		ActivityController<MenuList> menu = Robolectric.buildActivity(MenuList.class).setup();
		runServices();
		assertNull(service);

		broadcast("start");
		assertEquals(1, notifications.size());
		Notification noti = notifications.getAllNotifications().get(0);
		assertTrue((noti.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MenuList.class.getName(), shadowOf(noti.contentIntent).getSavedIntent().getComponent().getClassName());

		// MenuList restarts it on resume while the on-state is kept.
		ServiceController<EmergencyService> before = service;
		menu.pause().stop().destroy();
		menu = Robolectric.buildActivity(MenuList.class).setup();
		runServices();
		assertTrue(service != null && service != before);
		assertEquals(1, notifications.size());

		broadcast("stop");
		assertNull(service);
		assertEquals(0, notifications.size());
		assertFalse(new EmergencyXMLManager(app).loadEmergencyOn());

		menu.pause().stop().destroy();
		Robolectric.buildActivity(MenuList.class).setup();
		runServices();
		assertNull(service);
	}
}
