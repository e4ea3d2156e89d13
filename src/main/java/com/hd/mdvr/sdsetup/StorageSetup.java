/*
 * Reads STORAGE/MODE from the setup file, checks the matching radio button and, on OK, writes back
 * a changed choice through saveStorageSetup before closing. MemoryInfo opens as a separate screen.
 * State is shared with OptionActivity through its static path, file name, is_change and
 * is_wifi_setup. The media receiver is held only between onResume and onPause.
 */
package com.hd.mdvr.sdsetup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.hd.mdvr.R;
import com.hd.mdvr.util.UsbBroadcast;

/**
 * Picks how the card's recording space is split, STORAGE/MODE A, B or C (MemoryInfo shows the
 * split). A saved change sets is_change; in remote setup it also returns RESULT_OK so that
 * OptionActivity uploads the file.
 */
public class StorageSetup extends Activity {
	/**
	 * Field initializer, so OptionActivity.mSDpath and fileName must already be set when this
	 * screen starts.
	 */
	private SetupFile setupStorage = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	private String storageSection = "STORAGE";
	private String modeKey = "MODE";
	private String modeStr;
	private RadioGroup groupMode;
	private Button memoryInfobtn;
	private Button storageConfirmbtn;
	private Button storageCancelbtn;
	private UsbBroadcast storageBroad = new UsbBroadcast();

	/**
	 * Parallel to modeId: index i pairs a stored letter with its radio button.
	 */
	private String[] modeType = {"A", "B", "C"};
	private int[] modeId = {R.id.storage_mode_a, R.id.storage_mode_b, R.id.storage_mode_c};

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.storagesetup);

		groupMode = (RadioGroup) findViewById(R.id.storage_mode_group);
		try {
			modeStr = setupStorage.getINI(storageSection, modeKey);
			for (int i = 0; i < modeType.length; i++) {
				// A stored value other than A, B or C leaves no button checked.
				if (modeStr.trim().equals(modeType[i]))
					groupMode.check(modeId[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		memoryInfobtn = (Button) findViewById(R.id.storage_memory_info);
		memoryInfobtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(StorageSetup.this, MemoryInfo.class));
			}
		});

		storageConfirmbtn = (Button) findViewById(R.id.storageConfirmbutton);
		storageConfirmbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveStorageSetup();
				finish();
			}
		});

		storageCancelbtn = (Button) findViewById(R.id.storageCancelbutton);
		storageCancelbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void saveStorageSetup() {
		try {
			String value = null;
			for (int i = 0; i < modeType.length; i++) {
				// With nothing checked the id matches no entry, value stays null, and the method
				// returns without saving.
				if (groupMode.getCheckedRadioButtonId() == modeId[i])
					value = modeType[i];
			}
			// nothing to save when no mode is chosen or it is unchanged
			if (value == null || modeStr.trim().equals(value))
				return;
			setupStorage.setINI(storageSection, modeKey, value);
			OptionActivity.is_change = true;
			// An early return skips setResult, so an unchanged choice reaches OptionActivity as
			// the default RESULT_CANCELED and nothing is uploaded.
			if (OptionActivity.is_wifi_setup)
				setResult(RESULT_OK);
			else
				Toast.makeText(this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		// Paired with the unregister in onPause; the receiver is registered only while resumed.
		registerReceiver(storageBroad, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(storageBroad);
	}
}
