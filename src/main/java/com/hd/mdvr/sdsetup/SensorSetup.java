/*
 * Edits the G-sensor sensitivity levels and the parking motion threshold kept in the setup INI
 * file on removable storage. onCreate finds seven seek bars and their labels, then setInitStateBar
 * reads the stored strings and positions the bars. Every bar move goes through onProgressChanged,
 * which keeps the labels in step. On confirm, saveSensorSetup writes the six axis labels and the
 * motion bar position back one key at a time, and raises the shared OptionActivity.is_change flag
 * when a value differs from what was loaded. A UsbBroadcast receiver is registered only while the
 * screen is resumed.
 */
package com.hd.mdvr.sdsetup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.mdvr.R;
import com.hd.mdvr.util.UsbBroadcast;

public class SensorSetup extends Activity implements SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Raw strings as setInitStateBar loaded them, spaces and all; saveSensorSetup compares against
	 * their trimmed form to decide whether anything changed.
	 */
	private String drive_x_Str;
	private String drive_y_Str;
	private String drive_z_Str;
	
	private String park_x_Str;
	private String park_y_Str;
	private String park_z_Str;
	
	private String thresholdStr;
	
	/**
	 * Each label shows the 1..10 level of its bar, and saveSensorSetup saves this text rather than
	 * the bar position, so labels must stay in step with the bars.
	 */
	private TextView  drive_ud_txt;
	private TextView  drive_lr_txt;
	private TextView  drive_fb_txt;
	private TextView  parking_ud_txt;
	private TextView  parking_lr_txt;
	private TextView  parking_fb_txt;
	private TextView  parking_ms_txt;
	
	/**
	 * Used only for reading in setInitStateBar; saves go through fresh SetupFile instances. It is
	 * built at field initialisation, so it takes whatever OptionActivity.mSDpath and fileName hold
	 * when the activity is created.
	 */
	private SetupFile setupSensor = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	/**
	 * Names as they appear in the file: section headers must match "[GSENSOR]" or "[MOTION]"
	 * exactly, while keys are matched after trimming.
	 */
	private String sensorSection = "GSENSOR";
	private String parking_x_Key = "PARKING_X";
	private String parking_y_Key = "PARKING_Y";
	private String parking_z_Key = "PARKING_Z";
	private String driving_x_Key = "DRIVING_X";
	private String driving_y_Key = "DRIVING_Y";
	private String driving_z_Key = "DRIVING_Z";
	private String motionSection = "MOTION";
	private String motionKey   = "THRESHOLD";
	
	private Button sensorConfirmbtn;
	private Button sensorCancelbtn;
	
	private SeekBar drive_up_down;
	private SeekBar drive_left_right;
	private SeekBar drive_front_back;
	private SeekBar parking_up_down;
	private SeekBar parking_left_right;
	private SeekBar parking_front_back;
	private SeekBar motion_Sensor;

	/**
	 * Registered in onResume and unregistered in onPause, so the two calls stay paired.
	 */
	private UsbBroadcast sensorBroad = new UsbBroadcast();
	
    
    @Override
    protected void onCreate(Bundle savedInstance) {
    	
    	super.onCreate(savedInstance);
    	
    	// 세로 고정
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	setContentView(R.layout.sensorsetup);
    	
		// When the file is missing, this whole block is skipped: no listeners are attached, and
		// the bar and label fields stay null.
		if (OptionActivity.optioniniFile.exists()) {
			try {
				drive_up_down    = (SeekBar)findViewById(R.id.drive_ud);
				drive_left_right = (SeekBar)findViewById(R.id.drive_lr);
				drive_front_back = (SeekBar)findViewById(R.id.drive_fb);
				parking_up_down    = (SeekBar)findViewById(R.id.parking_ud);
				parking_left_right = (SeekBar)findViewById(R.id.parking_lr);
				parking_front_back = (SeekBar)findViewById(R.id.parking_fb);
				motion_Sensor = (SeekBar)findViewById(R.id.motion_sensor);
				
				// All seven bars share this activity as listener; onProgressChanged tells them
				// apart by view id.
				drive_up_down.setOnSeekBarChangeListener(this);
				drive_left_right.setOnSeekBarChangeListener(this);
				drive_front_back.setOnSeekBarChangeListener(this);
				parking_up_down.setOnSeekBarChangeListener(this);
				parking_left_right.setOnSeekBarChangeListener(this);
				parking_front_back.setOnSeekBarChangeListener(this);
				motion_Sensor.setOnSeekBarChangeListener(this);
				
				// drive
				drive_ud_txt     = (TextView)findViewById(R.id.drive_up_down_txt);
				drive_lr_txt     = (TextView)findViewById(R.id.drive_left_right_txt);
				drive_fb_txt     = (TextView)findViewById(R.id.drive_front_back_txt);
				// parking
				parking_ud_txt     = (TextView)findViewById(R.id.parking_up_down_txt);
				parking_lr_txt     = (TextView)findViewById(R.id.parking_left_right_txt);
				parking_fb_txt     = (TextView)findViewById(R.id.parking_front_back_txt);
				
				parking_ms_txt = (TextView)findViewById(R.id.parking_motion_sensor_txt);
				
				// Runs last because its setProgress calls fire onProgressChanged, which writes
				// into every label found above. A null or non-numeric stored value throws here, and
				// the screen then says the file cannot be read and closes without saving.
				setInitStateBar();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.FILE_READ_FAIL, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		 
    	sensorConfirmbtn = (Button) findViewById(R.id.sensorConfirmbutton);
    	// Confirm saves and then closes; Cancel closes without writing, so the file is left as it
    	// was.
    	sensorConfirmbtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				saveSensorSetup();
				finish();
			}
		});
    	
    	sensorCancelbtn = (Button) findViewById(R.id.sensorCancelbutton);
    	
    	sensorCancelbtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
    	
    }
    
    /**
     * Each key gets its own SetupFile and setINI call, so the file is copied and replaced seven
     * times. An exception partway through leaves the earlier keys saved and the later ones not.
     */
    public void saveSensorSetup() {
		
		try {
			// drive
			SetupFile setupSensorDrive1 = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			// The written text is compared with the trimmed loaded value, so a loaded " 5" and a
			// label "5" count as unchanged. The flag is only raised here, never cleared.
			String drive1 = drive_ud_txt.getText().toString();
			setupSensorDrive1.setINI(sensorSection, driving_x_Key, drive1);
			if (!drive1.equals(drive_x_Str.trim())) OptionActivity.is_change = true;
			
			SetupFile setupSensorDrive2 = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			String drive2 = drive_lr_txt.getText().toString();
			setupSensorDrive2.setINI(sensorSection, driving_y_Key, drive2);
			if (!drive2.equals(drive_y_Str.trim())) OptionActivity.is_change = true;
			
			SetupFile setupSensorDrive3 = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			String drive3 = drive_fb_txt.getText().toString();
			setupSensorDrive3.setINI(sensorSection, driving_z_Key, drive3);
			if (!drive3.equals(drive_z_Str.trim())) OptionActivity.is_change = true;
			
			// parking
			SetupFile setupSensorParking1 = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			String parking1 = parking_ud_txt.getText().toString();
			setupSensorParking1.setINI(sensorSection, parking_x_Key, parking1);
			if (!parking1.equals(park_x_Str.trim())) OptionActivity.is_change = true;
			
			SetupFile setupSensorParking2 = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			String parking2 = parking_lr_txt.getText().toString();			
			setupSensorParking2.setINI(sensorSection, parking_y_Key, parking2);
			if (!parking2.equals(park_y_Str.trim())) OptionActivity.is_change = true;
			
			SetupFile setupSensorParking3 = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			String parking3 = parking_fb_txt.getText().toString();
			setupSensorParking3.setINI(sensorSection, parking_z_Key, parking3);
			if (!parking3.equals(park_z_Str.trim())) OptionActivity.is_change = true;
			
			Log.i("===================", drive1);
			Log.i("===================", drive2);
			Log.i("===================", drive3);
			Log.i("===================", parking1);
			Log.i("===================", parking2);
			Log.i("===================", parking3);
			
			// Motion is taken from the bar position, since its label holds a localized word; e.g.
			// progress 2 saves "NORMAL".
			String motionValue = getInitMotionSensor();
			Log.i("===================", motionValue);
			SetupFile setupSensorMotion = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);			
			setupSensorMotion.setINI(motionSection, motionKey, motionValue);
			if (!motionValue.equals(thresholdStr.trim())) OptionActivity.is_change = true;
			
			// is_change is shared through OptionActivity, so a change saved on another screen can
			// also trigger this toast. While is_wifi_setup is set, the toast is never shown.
			if (!OptionActivity.is_wifi_setup&&OptionActivity.is_change)
				Toast.makeText(this,getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Loads all seven values and positions the bars. Any exception propagates to onCreate, which
	 * closes the screen.
	 */
	public void setInitStateBar() {
		
		
		// All seven reads finish before any parsing, so every field is assigned even when a later
		// parse throws.
		park_x_Str = setupSensor.getINI(sensorSection, parking_x_Key);
		park_y_Str = setupSensor.getINI(sensorSection, parking_y_Key);
		park_z_Str = setupSensor.getINI(sensorSection, parking_z_Key);
		
		drive_x_Str = setupSensor.getINI(sensorSection, driving_x_Key);
		drive_y_Str = setupSensor.getINI(sensorSection, driving_y_Key);
		drive_z_Str = setupSensor.getINI(sensorSection, driving_z_Key);
		
		thresholdStr = setupSensor.getINI(motionSection, motionKey);
		
		// trim is needed because getINI keeps the spaces after '='; e.g. " 7" parses to 7.
		int drive_x_Int=  Integer.parseInt(drive_x_Str.trim());
		int drive_y_Int=  Integer.parseInt(drive_y_Str.trim());
		int drive_z_Int=  Integer.parseInt(drive_z_Str.trim());
		
		int park_x_Int=  Integer.parseInt(park_x_Str.trim());
		int park_y_Int=  Integer.parseInt(park_y_Str.trim());
		int park_z_Int=  Integer.parseInt(park_z_Str.trim());
		
		// stored levels are 1..10, seek bar positions 0..9
		drive_up_down.setMax(9);
		// A stored 7 becomes position 6, and onProgressChanged adds the 1 back when it labels the
		// bar.
		drive_up_down.setProgress(drive_x_Int-1);
		drive_left_right.setMax(9);
		drive_left_right.setProgress(drive_y_Int-1);
		drive_front_back.setMax(9);
		drive_front_back.setProgress(drive_z_Int-1);
		parking_up_down.setMax(9);
		parking_up_down.setProgress(park_x_Int-1);
		parking_left_right.setMax(9);
		parking_left_right.setProgress(park_y_Int-1);
		parking_front_back.setMax(9);
		parking_front_back.setProgress(park_z_Int-1);
		
		// Labels are also set directly, because setProgress fires no change callback when the bar
		// already sits at that position.
		drive_ud_txt.setText(""+(drive_x_Int));
		drive_lr_txt.setText(""+(drive_y_Int));
		drive_fb_txt.setText(""+(drive_z_Int));
		parking_ud_txt.setText(""+(park_x_Int));
		parking_lr_txt.setText(""+(park_y_Int));
		parking_fb_txt.setText(""+(park_z_Int));
		
		// Positions 0..3 stand for OFF, LOW, NORMAL and HIGH, the same order getInitMotionSensor
		// uses when saving. A value matching none of the four leaves the bar unmoved by this
		// method and sets no label here.
		motion_Sensor.setMax(3);
		if (thresholdStr.trim().equals("OFF")) {
			motion_Sensor.setProgress(0);
			setInitMotionSensor();
		} else  if (thresholdStr.trim().equals("LOW")) {
			motion_Sensor.setProgress(1);
			setInitMotionSensor();
		} else  if (thresholdStr.trim().equals("NORMAL")) {
			motion_Sensor.setProgress(2);
			setInitMotionSensor();
		} else  if (thresholdStr.trim().equals("HIGH")) {
			motion_Sensor.setProgress(3);
			setInitMotionSensor();
		}
		
	}
	
	/**
	 * Turns the motion bar position into its localized label. Only positions 0..3 are handled,
	 * which setMax(3) guarantees once setInitStateBar has run.
	 */
	public void setInitMotionSensor() {
		
		if (motion_Sensor.getProgress()==0) 
			parking_ms_txt.setText(getResources().getString(R.string.NOT_USE));
    	else if (motion_Sensor.getProgress()==1)
    		parking_ms_txt.setText(getResources().getString(R.string.LOW));
    	else if (motion_Sensor.getProgress()==2)
    		parking_ms_txt.setText(getResources().getString(R.string.MEDIUM));
    	else if (motion_Sensor.getProgress()==3)
    		parking_ms_txt.setText(getResources().getString(R.string.HIGH));
		
	}
	
	/**
	 * Inverse of the string match in setInitStateBar: the returned word is what gets stored under
	 * THRESHOLD.
	 */
	public String getInitMotionSensor() {
		
		String str=null;
    	if (motion_Sensor.getProgress()==0)
    		str = "OFF";
    	else if (motion_Sensor.getProgress()==1)
    		str = "LOW";
    	else if (motion_Sensor.getProgress()==2)
    		str = "NORMAL";
    	else if (motion_Sensor.getProgress()==3)    
    		str =  "HIGH";
		
		return str;
		
	}

	/**
	 * Called for both user drags and programmatic setProgress. For the six axis bars, position
	 * 0..9 is shown as level 1..10, e.g. progress 4 shows "5"; the motion bar ignores progress and
	 * re-reads its own position.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {		
		
		int pro = progress+1;
        switch (seekBar.getId()) {
        case R.id.drive_ud:
        	drive_ud_txt.setText(""+pro);
            break;
        case R.id.drive_lr:
        	drive_lr_txt.setText(""+pro);
            break;
        case R.id.drive_fb:
        	drive_fb_txt.setText(""+pro);
            break;
        case R.id.parking_ud:
        	parking_ud_txt.setText(""+pro);
            break;
        case R.id.parking_lr:
        	parking_lr_txt.setText(""+pro);
            break;
        case R.id.parking_fb:
        	parking_fb_txt.setText(""+pro);
            break;
        case R.id.motion_sensor:
        	setInitMotionSensor();
            break;
        }
		
        
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	protected void onResume() {
		
    	super.onResume();
    	
    	// The "file" data scheme is required because media mount and eject broadcasts carry a file
    	// URI; without it the filter would not match them.
    	IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addDataScheme("file");
        registerReceiver(sensorBroad, iFilter);
    	
    }

	protected void onPause() {
    	super.onPause();
    	unregisterReceiver(sensorBroad);
    }
	
}
