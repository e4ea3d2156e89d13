/*
 * Builds one label per whole-hour offset, selects the stored value and, on OK, writes the chosen
 * hour back through saveTimeSetup before closing. Settings are read and written through the
 * SetupFile named by OptionActivity's static path and file name. Results are reported through
 * OptionActivity's static flags and this class's static offset. A media eject/mount receiver is
 * registered only while the screen is resumed.
 */
package com.hd.mdvr.sdsetup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.hd.mdvr.R;
import com.hd.mdvr.util.UsbBroadcast;

/**
 * Picks the device's GMT offset in whole hours, SYSTEM/TIMEZONE. OK writes it and sets offset;
 * in remote setup it returns RESULT_OK, and OptionActivity then uploads the file and sets the
 * device clock to UTC plus offset. On the SD card there is no clock to set.
 */
public class DateTime extends Activity {
	/** The chosen offset in seconds, read by OptionActivity. */
	public static long offset = 0;
	/**
	 * Built during construction from OptionActivity's statics, so those must be set before this
	 * screen starts.
	 */
	private SetupFile setupTime = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	private String timeSection = "SYSTEM";
	private String timeKey = "TIMEZONE";
	private String timezoneStr;
	private Spinner zone_sp;
	private Button dateConfirmbtn;
	private Button dateCancelbtn;
	private UsbBroadcast dateBroad = new UsbBroadcast();

	/** Spinner position 0 is GMT-12, the last GMT+14. */
	private final int minZone = -12;
	private final int maxZone = 14;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.datetime);

		// 14 − (−12) + 1 = 27 entries.
		String[] zonelist = new String[maxZone - minZone + 1];
		for (int i = 0; i < zonelist.length; i++) {
			int hour = minZone + i;
			// Negative hours carry their own minus sign: position 0 gives GMT-12, position 12
			// gives GMT+0.
			zonelist[i] = "GMT" + (hour < 0 ? "" : "+") + hour;
		}
		ArrayAdapter<String> zoneAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, zonelist);
		zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		zone_sp = (Spinner) findViewById(R.id.date_zone_spin);
		zone_sp.setAdapter(zoneAdapter);

		try {
			timezoneStr = setupTime.getINI(timeSection, timeKey);
			// A stored "9" selects position 9 + 12 = 21, GMT+9. A missing or non-numeric value is
			// caught and leaves the spinner at position 0.
			zone_sp.setSelection(Integer.parseInt(timezoneStr.trim()) - minZone);
		} catch (Exception e) {
			e.printStackTrace();
		}

		dateConfirmbtn = (Button) findViewById(R.id.dateConfirmbutton);
		dateConfirmbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveTimeSetup();
				finish();
			}
		});

		dateCancelbtn = (Button) findViewById(R.id.dateCancelbutton);
		dateCancelbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void saveTimeSetup() {
		// Inverse of the selection above: position 21 gives hour 9.
		int hour = minZone + zone_sp.getSelectedItemPosition();
		String value = String.valueOf(hour);
		try {
			setupTime.setINI(timeSection, timeKey, value);
			// is_change is raised only when the value differs from the one read in onCreate.
			if (!timezoneStr.trim().equals(value))
				OptionActivity.is_change = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// For GMT-5 this gives −18000 seconds. The long literal keeps the product long.
		offset = hour * 3600L;
		if (OptionActivity.is_wifi_setup) {
			setResult(RESULT_OK);
		} else if (OptionActivity.is_change) {
			Toast.makeText(this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		// Registered here and unregistered in onPause, so the receiver exists only while the
		// screen is in front.
		registerReceiver(dateBroad, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(dateBroad);
	}
}
