/*
 * Lets the user pick KMH or MPH for SPEED_UNIT in the [SYSTEM] section of the setup INI file.
 * onCreate reads the stored value and checks the matching radio button; Confirm writes the choice
 * through saveSetup and closes, while Cancel closes without writing. A differing value raises the
 * shared OptionActivity.is_change flag, and a UsbBroadcast receiver is held only while the screen
 * is resumed.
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

public class SpeedUnitSetup extends Activity {

	private RadioGroup groupRadio;
	private Button btnConfirm;
	private Button btnCancel;
	private String sppedStr;
	
	private SetupFile setupFile = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	private String speedSection = "SYSTEM";
	private String speedKey   = "SPEED_UNIT";
	
	private UsbBroadcast speedBroad = new UsbBroadcast();
	
	
	public void onCreate(Bundle savedInstance) {
		
		super.onCreate(savedInstance);
		
		// 세로 고정
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.setup_speed_unit);
        
        if (OptionActivity.optioniniFile.exists()) {
			try {
				this.groupRadio = (RadioGroup) findViewById(R.id.group_speed_unit);
				sppedStr = setupFile.getINI(speedSection, speedKey);
				
				 // trim is needed because getINI keeps the spaces after '='. A stored value that
				 // is neither KMH nor MPH leaves the group as the layout set it.
				 if (sppedStr.trim().equals("KMH"))
					 this.groupRadio.check(R.id.speed_unit_kmh);
				 else if (sppedStr.trim().equals("MPH"))
					 this.groupRadio.check(R.id.speed_unit_mph);
				 
			} catch (Exception e) {
				e.printStackTrace();
				// No SPEED_UNIT key to read, so none to save: say so and close.
				Toast.makeText(this, R.string.FILE_READ_FAIL, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
        
        btnConfirm = (Button) findViewById(R.id.voiceConfirmbutton);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSetup();
				finish();
			}
		});
        
        btnCancel = (Button) findViewById(R.id.voiceCancelbutton);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();	
			}
		});
        
	}
	
	public void saveSetup(){
		try {
			String value;
			// Any choice but the MPH button, including no selection at all, saves KMH.
			if (this.groupRadio.getCheckedRadioButtonId() == R.id.speed_unit_mph)
				value = "MPH";
			else
				value = "KMH";
			
			if (value != null){
				setupFile.setINI(speedSection, speedKey, value);
				if (!sppedStr.trim().equals(value)) OptionActivity.is_change = true;
			}
			
			if (!OptionActivity.is_wifi_setup&&OptionActivity.is_change)
				Toast.makeText(this,getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	protected void onResume() {		
    	super.onResume();    	
    	IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // The "file" scheme lets the filter match media broadcasts, which carry a file URI.
        iFilter.addDataScheme("file");
        registerReceiver(speedBroad, iFilter);
	}

	protected void onPause() {
    	super.onPause();
    	unregisterReceiver(speedBroad);
    }
}
