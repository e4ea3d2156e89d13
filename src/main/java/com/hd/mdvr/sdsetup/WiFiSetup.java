/*
 * Edits the WIFI/TIMEOUT value of the SD card setup file through a four-entry spinner. onCreate
 * builds the spinner and calls getWiFiSetting to select the stored value; Confirm calls
 * setWiFiSetting, which writes the choice back and sets the shared change flag on OptionActivity
 * when it differs from what was read.
 */
package com.hd.mdvr.sdsetup;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.hd.mdvr.R;

public class WiFiSetup extends Activity{
	
	private SetupFile wifisetup = new SetupFile(OptionActivity.mSDpath,OptionActivity.fileName);;
	private Button wificancelbtn;
	private Button wifiConfirmbtn;
	private Spinner wifispinner;
	private String[] timeSpinnerStr;
	private String[] timeStr;
	private String wifisetupStr;
	private String wifiSection= "WIFI";
	private String wifiKey = "TIMEOUT";
	
	protected void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//Title 제거
		this.setContentView(R.layout.wifisetup);
		
		wifiConfirmbtn = (Button) findViewById(R.id.wifiConfirmbutton);
		wificancelbtn = (Button)findViewById(R.id.wifiCancelbutton);

		// Stored values paired by index with the spinner labels below: position 2 shows the H1
		// label and saves "60".
		timeStr = new String[] { "0", "30", "60", "120" };
		timeSpinnerStr = new String[] { getResources().getString(R.string.NOW), getResources().getString(R.string.M30), getResources().getString(R.string.H1), getResources().getString(R.string.H2)};
		
		wifispinner = (Spinner) findViewById(R.id.wifi_spin);
		ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, timeSpinnerStr);
		timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		wifispinner.setAdapter(timeAdapter);

		getWiFiSetting();

		wifiConfirmbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setWiFiSetting();
				finish();
			}
		});

		wificancelbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}
	
	/**
	 * Keeps the raw value in wifisetupStr for the change check; a value matching none of the four
	 * leaves position 0 selected, and read errors are ignored.
	 */
	public void getWiFiSetting(){
		try {
			wifisetupStr= wifisetup.getINI(wifiSection, wifiKey);
			
			if( wifisetupStr.trim().equals(timeStr[0])){
				wifispinner.setSelection(0);
			}else if(wifisetupStr.trim().equals(timeStr[1])){
				wifispinner.setSelection(1);
			}else if(wifisetupStr.trim().equals(timeStr[2])){
				wifispinner.setSelection(2);
			}else if(wifisetupStr.trim().equals(timeStr[3])){
				wifispinner.setSelection(3);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Always writes the key, even when unchanged, then shows the save toast under the same rule as
	 * the video screen.
	 */
	public void setWiFiSetting(){
		try {
			int position = wifispinner.getSelectedItemPosition();
			String wifistr = null;
			if(position ==0)
				wifistr = "0";
			
			if(position ==1)
				wifistr = "30";
			
			if(position ==2)
				wifistr = "60";
			
			if(position == 3)
				wifistr = "120";
				
			Log.i("ji", "wifistr : "+wifistr);
			wifisetup.setINI(wifiSection, wifiKey, wifistr);
			
			if(!wifistr.equals(wifisetupStr.trim())){
				OptionActivity.is_change = true;
			}
			
			if(!OptionActivity.is_wifi_setup){
				if(OptionActivity.is_change)
					Toast.makeText(WiFiSetup.this , getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT ).show();
			}
			
		} catch (Exception e) {
		}
	}
	
}
