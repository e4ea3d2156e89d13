/*
 * Shows and edits two on/off settings in the INI setup file: the AUDIO key of sections CH1 to CH4
 * and the BUZZER key of SYSTEM. onCreate reads the saved values into two radio groups. Confirm
 * runs saveAudioSetup to write the chosen values back and then closes, and Cancel closes without
 * writing. A save that differs from what was read sets the shared OptionActivity.is_change flag. A
 * UsbBroadcast receiver listens for media eject and mount while the screen is resumed.
 */
package com.hd.mdvr.sdsetup;

import android.app.Activity;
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

public class AudioSetup extends Activity {
	/**
	 * Built when the activity object is created, so OptionActivity.mSDpath and fileName must
	 * already be set by then.
	 */
	private SetupFile setupVoice = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	private RadioGroup audioRecbtn;
	private RadioGroup buzzerbtn;
	private Button voiceConfirmbtn;
	private Button voiceCancelbtn;
	private String audioRecStr;
	private String buzzerStr;
	private String[] audioSection = { "CH1", "CH2", "CH3", "CH4" };
	private String buzzerSection = "SYSTEM";
	private String audioKey = "AUDIO";
	private String buzzerKey = "BUZZER";
	private UsbBroadcast audioBroad = new UsbBroadcast();
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audiosetup);
		
		if (OptionActivity.optioniniFile.exists()) {
			try {
				audioRecbtn = (RadioGroup) findViewById(R.id.voice_rec);
				// Only CH1 is read, and its value stands for all four channels, which
				// saveAudioSetup writes alike.
				audioRecStr = setupVoice.getINI(audioSection[0], audioKey);
				// Any value other than ON or OFF leaves the group with no selection, and the save
				// then treats that as OFF.
				if (audioRecStr.trim().equals("ON"))
					audioRecbtn.check(R.id.rec_use);
				else if (audioRecStr.trim().equals("OFF"))
					audioRecbtn.check(R.id.rec_not_use);
				
				buzzerbtn = (RadioGroup) findViewById(R.id.buzzer_btn);
				buzzerStr = setupVoice.getINI(buzzerSection, buzzerKey);
				if (buzzerStr.trim().equals("ON"))
					buzzerbtn.check(R.id.buzzer_use);
				else if (buzzerStr.trim().equals("OFF"))
					buzzerbtn.check(R.id.buzzer_not_use);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		voiceConfirmbtn = (Button) findViewById(R.id.voiceConfirmbutton);
		voiceConfirmbtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAudioSetup();
				finish();
			}
		});

		voiceCancelbtn = (Button) findViewById(R.id.voiceCancelbutton);
		voiceCancelbtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void saveAudioSetup() {
		try {
			String temp = null, bzr_temp = null;
			// Every section in audioSection gets the same value, so channels that differed in the
			// file become uniform on save.
			if(audioRecbtn.getCheckedRadioButtonId() == R.id.rec_use){
				temp = "ON";
				SetupFile audio = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
				for(String aSection : audioSection){
					audio.setINI(aSection, audioKey, temp);
				}
			}
			else{
				temp = "OFF";
				SetupFile audio = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
				for(String aSection : audioSection){
					audio.setINI(aSection, audioKey, temp);
				}
			}
			
			if(buzzerbtn.getCheckedRadioButtonId() == R.id.buzzer_use){
				bzr_temp = "ON";
				SetupFile buzzer = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
				buzzer.setINI(buzzerSection, buzzerKey, bzr_temp);
			}
			else{
				bzr_temp = "OFF";
				SetupFile buzzer = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
				buzzer.setINI(buzzerSection, buzzerKey, bzr_temp);
			}
			// Compared against the trimmed value read in onCreate. This method only ever sets
			// is_change to true and never clears it.
			if (temp != null && !audioRecStr.trim().equals(temp))
				OptionActivity.is_change = true;
			if (bzr_temp != null && !buzzerStr.trim().equals(bzr_temp))
				OptionActivity.is_change = true;
			// The toast is suppressed while OptionActivity.is_wifi_setup is set. Otherwise it
			// shows only if this save or an earlier one flagged a change.
			if(!OptionActivity.is_wifi_setup){
				if(OptionActivity.is_change)
			Toast.makeText(this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.MEDIA_EJECT");
		filter.addAction("android.intent.action.MEDIA_MOUNTED");
		filter.addDataScheme("file");
		// Removed again in onPause, so the receiver is active only while the screen is resumed.
		// The two calls must stay paired, or unregisterReceiver throws.
		registerReceiver(audioBroad, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(audioBroad);
	}
}
