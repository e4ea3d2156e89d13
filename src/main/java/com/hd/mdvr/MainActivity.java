/*
 * Hosts a six-tab screen: onCreate loads the native RTSP library through RtspLibManager, adds one
 * tab per activity (home, live, playback, screenshot, settings, about), sizes each tab indicator
 * and selects the home tab. A tab-change listener reads the static connection state in
 * TabMain.connection_info. When that state is false, switching to live or playback shows a toast
 * and falls back to the home tab. When a live switch has a connection, the listener copies the
 * device name and password into the static SelectedDeviceInfor fields first.
 */
package com.hd.mdvr;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.mdvr.liveviewer.SelectedDeviceInfor;

/**
 * 
 * 
 * MyTab Main Activity
 * 
 *
 */
public class MainActivity extends TabActivity {

	/**
	 * Created and loaded in onCreate before any tab is added, so tabs are built only after the
	 * native decoder load has finished, because loadRtspLib waits for its worker thread.
	 */
	private RtspLibManager rtspLib;
	private TabHost tabHost; // TabHost

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainactivity);

		rtspLib = new RtspLibManager(MainActivity.this);
		rtspLib.loadRtspLib();

		Drawable Home = this.getResources().getDrawable(R.drawable.icon);
		Drawable Live = this.getResources().getDrawable(R.drawable.icon_live_cam);
		Drawable Setup = this.getResources().getDrawable(R.drawable.icon_account);
		Drawable About = this.getResources().getDrawable(R.drawable.icon_about);
		Drawable Screenshot = this.getResources().getDrawable(R.drawable.icon_screenshotview);
		Drawable Playback = this.getResources().getDrawable(R.drawable.icon_playback);

		tabHost = getTabHost();

		// Tab order fixes the indicator indices used below: 0 home, 1 live, 2 playback, 3
		// screenshot, 4 settings, 5 about. The tag strings are what onTabChange compares against.
		tabHost.addTab(tabHost.newTabSpec("home").setIndicator("Home", Home).setContent(new Intent(this, com.hd.mdvr.TabMain.class)));
		tabHost.addTab(tabHost.newTabSpec("live").setIndicator("Live", Live).setContent(new Intent(this, com.hd.mdvr.liveviewer.ChannelSelect.class)));
		tabHost.addTab(tabHost.newTabSpec("playback").setIndicator("Playback", Playback).setContent(new Intent(this, com.hd.mdvr.liveviewer.DeviceActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("screenshot").setIndicator("Screen shot", Screenshot).setContent(new Intent(this, com.hd.mdvr.review.ReView.class)));
		tabHost.addTab(tabHost.newTabSpec("settings").setIndicator("Settings", Setup).setContent(new Intent(this, com.hd.mdvr.accountsetting.AccountSetting.class)));
		tabHost.addTab(tabHost.newTabSpec("about").setIndicator("about", About).setContent(new Intent(this, com.hd.mdvr.about.About_Activity.class)));

		// Indicators are sized by index only after all six tabs exist. getChildAt returns null for
		// an index past the last tab, so adding or removing a tab means editing these lines too.
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().width = 130;
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = 120;
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().width = 130;
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = 120;
		tabHost.getTabWidget().getChildAt(2).getLayoutParams().width = 130;
		tabHost.getTabWidget().getChildAt(2).getLayoutParams().height = 120;
		tabHost.getTabWidget().getChildAt(3).getLayoutParams().width = 130;
		tabHost.getTabWidget().getChildAt(3).getLayoutParams().height = 120;
		tabHost.getTabWidget().getChildAt(4).getLayoutParams().width = 130;
		tabHost.getTabWidget().getChildAt(4).getLayoutParams().height = 120;
		tabHost.getTabWidget().getChildAt(5).getLayoutParams().width = 130;
		tabHost.getTabWidget().getChildAt(5).getLayoutParams().height = 120;

		// Tab 0 is selected before the listener is attached, so the start-up selection never runs
		// the connection check.
		tabHost.setCurrentTab(0);

		tabHost.setOnTabChangedListener(onTabChange);

	}

	TabHost.OnTabChangeListener onTabChange = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			// IP Info from : TabMain.java -> connection_info.device_name;

			if (tabId.equals("live")) {
				// Switching back to tab 0 from inside the listener fires onTabChanged again with
				// "home". That tag matches neither branch, so the call does not recurse further.
				if (TabMain.connection_info.is_connection == false) {
					Toast.makeText(MainActivity.this, getResources().getString(R.string.WIFI_PLZ_CONNECT), Toast.LENGTH_SHORT).show();
					tabHost.setCurrentTab(0);

				} else {
					SelectedDeviceInfor.device = TabMain.connection_info.device_name;
					// Both device and ip receive device_name. The port is fixed at 5445, the user
					// name at "admin", and the password comes from the connection info.
					SelectedDeviceInfor.ip = TabMain.connection_info.device_name;
					SelectedDeviceInfor.port = 5445;
					SelectedDeviceInfor.id = "admin";
					SelectedDeviceInfor.pass = TabMain.connection_info.pwd;

				}
			} else if (tabId.equals("playback")) {
				// Playback only checks the connection and sets no device fields.
				if (TabMain.connection_info.is_connection == false) {
					Toast.makeText(MainActivity.this, getResources().getString(R.string.WIFI_PLZ_CONNECT), Toast.LENGTH_SHORT).show();
					tabHost.setCurrentTab(0);
				}
			}
		}
	};

	private class myTab extends LinearLayout {
		public myTab(Context context, Drawable d, String txt) {
			super(context);
			ImageView iv = new ImageView(context);
			iv.setImageDrawable(d);
			iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

			TextView tv = new TextView(context);
			tv.setText(txt);
			tv.setGravity(Gravity.CENTER);

			this.setOrientation(LinearLayout.VERTICAL);
			this.addView(iv);
			this.addView(tv);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
