package com.hd.mdvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

import com.hd.mdvr.liveviewer.DeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void playbackOpensOnlyAfterHomeConnects() throws Exception {
		DBHandler db = DBHandler.open(RuntimeEnvironment.getApplication());
		db.deviceInsert("D15-A", "D15-A", 5445, "admin", "pw-a", 4);
		db.close();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = main.getTabHost();

		tabs.setCurrentTab(2);
		assertEquals(0, tabs.getCurrentTab());
		assertEquals(main.getString(R.string.WIFI_PLZ_CONNECT), ShadowToast.getTextOfLatestToast());

		TabMain home = (TabMain) main.getLocalActivityManager().getActivity("home");
		home.findViewById(R.id.btn_main_connect).performClick();
		Host.joinWhenAsked(home, "D15-A", "02:00:00:00:00:0a", () -> TabMain.connection_info.is_connection);
		assertEquals(main.getString(R.string.WIFI_CONNECT_SUCCESS), ShadowToast.getTextOfLatestToast());

		tabs.setCurrentTab(2);
		assertEquals(2, tabs.getCurrentTab());
		assertTrue(main.getLocalActivityManager().getActivity("playback") instanceof DeviceActivity);
	}
}
