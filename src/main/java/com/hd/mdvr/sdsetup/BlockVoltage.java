/*
 * Edits the low-battery cutoff settings in the BATTERY section of the INI setup file: whether
 * cutoff is on, the voltage threshold and the timeout in hours. onCreate reads THRESHOLD, TIMEOUT,
 * CUTOFF and V12. It builds the two spinners from label arrays chosen by V12 and selects the
 * entries that match the saved values. Confirm calls saveDischargeSetup, which writes CUTOFF,
 * THRESHOLD, 12V, 24V and TIMEOUT and flags OptionActivity.is_change for any value that differs
 * from what was read; Cancel closes without writing. Checking the box disables both spinners, and
 * a UsbBroadcast receiver listens for media eject and mount while the screen is resumed.
 */
package com.hd.mdvr.sdsetup;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.hd.mdvr.R;
import com.hd.mdvr.util.UsbBroadcast;

import java.math.BigDecimal;
import java.util.ArrayList;

public class BlockVoltage extends Activity implements CompoundButton.OnCheckedChangeListener {
	private Button dischargeConfirmbtn;
	private Button dischargeCancelbtn;
	private CheckBox discharge_check;
	private Spinner voltg_sp;
	private Spinner time_sp;
	/**
	 * Initialised with the field, so OptionActivity.mSDpath and fileName must be set before this
	 * activity object is created.
	 */
	SetupFile setupBlockvoltage = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	/**
	 * Values as read in onCreate, kept so that saveDischargeSetup can tell which settings changed
	 * and which label set V12 chose.
	 */
	private String thresholdStr, timeoutStr, cutoffStr, v12Str;
	private String batterySection = "BATTERY";
	private String thresholdKey = "THRESHOLD", timeoutKey = "TIMEOUT", cutoffKey = "CUTOFF", v12Key = "V12";
	private UsbBroadcast blockBroad = new UsbBroadcast();

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.blockvoltage);
		
		try{
			thresholdStr = setupBlockvoltage.getINI(batterySection, thresholdKey);
			timeoutStr = setupBlockvoltage.getINI(batterySection, timeoutKey);
			cutoffStr = setupBlockvoltage.getINI(batterySection, cutoffKey);
			v12Str = setupBlockvoltage.getINI(batterySection, v12Key);
			String[] voltgstr;
			// V12 equal to 0 picks the 24 V labels, and any other number picks the 12 V labels. A
			// missing or non-numeric value throws, and the screen then says the file cannot be read
			// and closes.
			if(Integer.parseInt(v12Str.trim()) == 0){
				voltgstr = new String[] {"23.6 V", "23.8 V", "24.0 V", "24.2 V", "24.4 V"};
			}
			else
				voltgstr = new String[] {"11.6 V", "11.8 V", "12.0 V", "12.2 V", "12.4 V"};
			// Timeout labels. saveDischargeSetup keeps only the text before the first space, so
			// each label must start with its hour count.
			final String timestr[] = {"6 " + getString(R.string.BLOCK_VOLTAGE_HOUR), "12 " + getString(R.string.BLOCK_VOLTAGE_HOUR),"24 " + getString(R.string.BLOCK_VOLTAGE_HOUR),"48 " + getString(R.string.BLOCK_VOLTAGE_HOUR)};
			ArrayList<String> voltagelist = new ArrayList<String>();
			ArrayList<String> timelist = new ArrayList<String>();
			
			for(int i = 0; i < voltgstr.length; i++){
				voltagelist.add(voltgstr[i]);
			}
			for(int i = 0; i < timestr.length; i++){
				timelist.add(timestr[i]);
			}
			
			discharge_check = (CheckBox) findViewById(R.id.dischargecheck);
			// The listener is attached before the spinners are looked up. It first runs at the
			// setChecked calls below, after both spinners are set.
			discharge_check.setOnCheckedChangeListener(this);
			
			ArrayAdapter<String> voltgAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,voltagelist);
			voltgAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			voltg_sp = (Spinner) findViewById(R.id.block_voltg_spin);
			voltg_sp.setAdapter(voltgAdapter);
			// The threshold is matched against the labels shown, 12 V or 24 V. Any other value, the
			// second label included, selects index 1.
			if(thresholdStr.trim().equals(voltgstr[0].substring(0, 4)))
				voltg_sp.setSelection(0);
			else if(thresholdStr.trim().equals(voltgstr[2].substring(0, 4)))
				voltg_sp.setSelection(2);
			else if(thresholdStr.trim().equals(voltgstr[3].substring(0, 4)))
				voltg_sp.setSelection(3);
			else if(thresholdStr.trim().equals(voltgstr[4].substring(0, 4)))
				voltg_sp.setSelection(4);
			else
				voltg_sp.setSelection(1);
			
			ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,timelist);
			timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			time_sp = (Spinner) findViewById(R.id.block_time_spin);
			time_sp.setAdapter(timeAdapter);
			// A timeout other than 6, 12, 24 or 48 leaves the spinner on its first entry, 6 hours,
			// and Confirm then saves that value.
			if(timeoutStr.trim().equals("6"))
				time_sp.setSelection(0);
			else if(timeoutStr.trim().equals("12"))
				time_sp.setSelection(1);
			else if(timeoutStr.trim().equals("24"))
				time_sp.setSelection(2);
			else if(timeoutStr.trim().equals("48"))
				time_sp.setSelection(3);
			
			// CUTOFF is inverted against the checkbox: ON unchecks it and OFF checks it. Checking
			// it disables both spinners through onCheckedChanged.
			if(cutoffStr.trim().equals("ON"))
				discharge_check.setChecked(false);
			else if(cutoffStr.trim().equals("OFF"))
				discharge_check.setChecked(true);
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(this, R.string.FILE_READ_FAIL, Toast.LENGTH_SHORT).show();
			// finish only schedules the close, so onCreate goes on to wire the buttons below.
			finish();
		}
		
		dischargeConfirmbtn = (Button) findViewById(R.id.dischargeConfirmbutton);
		dischargeConfirmbtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveDischargeSetup();
				finish();
			}
		});
		
		dischargeCancelbtn = (Button) findViewById(R.id.dischargeCancelbutton);
		dischargeCancelbtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void saveDischargeSetup() {
		try {
			String dischargeStr;
				
			// A checked box means CUTOFF OFF, which matches the inverted read in onCreate.
			if (discharge_check.isChecked()){
				dischargeStr = "OFF";
				SetupFile cutOff = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
				cutOff.setINI(batterySection, cutoffKey, dischargeStr);
			}
			else{
				dischargeStr = "ON";
				SetupFile cutOff = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
				cutOff.setINI(batterySection, cutoffKey, dischargeStr);
			}
			// The write has already happened whatever the outcome; this comparison only decides
			// whether to flag a change.
			if (!dischargeStr.equals(cutoffStr.trim())){
				OptionActivity.is_change = true;
			}

			int pos = voltg_sp.getSelectedItemPosition();
			Log.i("==============",""+pos);
			// The first four characters are the number: "12.2 V" gives "12.2".
			String voltgThreshold = voltg_sp.getItemAtPosition(pos).toString().substring(0, 4);	
			// THRESHOLD keeps the chosen label (the one onCreate matches). The 12V key keeps its 12 V
			// value, so the 24 V labels give it 12 lower: "23.6 V" gives "11.6".
			String v12Threshold = voltgThreshold;
			if (Integer.parseInt(v12Str.trim()) == 0)
				v12Threshold = new BigDecimal(voltgThreshold).subtract(new BigDecimal(12)).toString();
			Log.i("==============",voltgThreshold);
			
			SetupFile threshold = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			threshold.setINI(batterySection, thresholdKey, voltgThreshold);
			// The 12V key receives the 12 V value, and the 24V key receives that value plus 12,
			// e.g. 11.6 gives 23.6.
			threshold.setINI(batterySection, "12V", v12Threshold);
			float twentyFourVolt = Float.parseFloat(v12Threshold) + 12;
			threshold.setINI(batterySection, "24V", twentyFourVolt+"");
			if(!voltgThreshold.equals(thresholdStr.trim())){
				OptionActivity.is_change = true;
			}

			// The spinner values are saved even when the checkbox has disabled the spinners,
			// because setEnabled does not change the selection.
			int pos1 = time_sp.getSelectedItemPosition();
			Log.i("==============",""+pos1);
			// "24 " followed by the localized hour word splits to "24", the form that onCreate
			// compares TIMEOUT against.
			String timeThreshold = time_sp.getItemAtPosition(pos1).toString().split(" ")[0];
			Log.i("==============",timeThreshold);
			
			SetupFile timeOut = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
			timeOut.setINI(batterySection, timeoutKey, timeThreshold);
			if(!timeThreshold.equals(timeoutStr.trim()))
			{
				OptionActivity.is_change = true;
			}
			
			// No toast while OptionActivity.is_wifi_setup is set. Otherwise a toast shows only
			// once some save has flagged a change.
			if(!OptionActivity.is_wifi_setup){
			if(OptionActivity.is_change)
			Toast.makeText(this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the discharge checkbox is given this listener. The state is read from the field
		// rather than from the parameter, and for that checkbox the two agree.
		switch (buttonView.getId()) {
		case R.id.dischargecheck:
			if(discharge_check.isChecked()){
				voltg_sp.setEnabled(false);
				time_sp.setEnabled(false);
			}
			else{
				voltg_sp.setEnabled(true);
				time_sp.setEnabled(true);
			}
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.MEDIA_EJECT");
		filter.addAction("android.intent.action.MEDIA_MOUNTED");
		filter.addDataScheme("file");
		// Paired with unregisterReceiver in onPause, so the receiver is registered once per resume
		// and removed before the screen leaves the foreground.
		registerReceiver(blockBroad, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(blockBroad);
	}
}
