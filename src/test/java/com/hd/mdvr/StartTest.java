package com.hd.mdvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensMenuListWithItsSevenButtons() {
		ActivityController<IUMS_android_Activity> splash = Robolectric.buildActivity(IUMS_android_Activity.class).setup();
		assertTrue(shadowOf(splash.get()).getNextStartedActivity() == null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(MenuList.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());

		MenuList menu = Robolectric.buildActivity(MenuList.class, next).setup().get();
		int[] ids = {R.id.btn_main_search, R.id.btn_main_live, R.id.btn_main_video, R.id.btn_main_screenshot,
				R.id.btn_main_sd, R.id.btn_main_setup, R.id.btn_main_info};
		for (int id : ids) {
			assertTrue(((Button) menu.findViewById(id)).isShown());
		}
	}
}
