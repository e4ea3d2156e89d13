/*
 * Lets the user edit per-channel video settings (resolution, frame rate, quality, mirror, flip)
 * for four channels kept in sections CH1 to CH4 of the SD card setup file. onCreate calls
 * channelDivision, which reads the model name, inflates the layout, builds the spinners in
 * initChannel and loads every channel with get4CHVideoData into two parallel arrays: sci holds the
 * edits and old_sci the values as read. Changing the channel spinner first copies the widgets back
 * into the channel shown before, then displays the new one. Confirm flushes the visible channel,
 * writes only changed keys and raises OptionActivity.is_change, which decides whether the save
 * toast appears.
 */
package com.hd.mdvr.sdsetup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.mdvr.R;
import com.hd.mdvr.util.UsbBroadcast;

public class VideoSetup extends Activity implements AdapterView.OnItemSelectedListener {
	private SetupFile setupVideo = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);;
	private Button videoCancelbtn;
	private Button videoConfirmbtn;
	
	private Spinner channel_sp;
	private Spinner resolution_sp;
	private Spinner frame_sp;
	private Spinner quality_sp;
	private RadioGroup groupMirror;
	private RadioGroup groupFlip;
	
	/**
	 * Chosen per model in initChannel, so the same resolution text can sit at different positions
	 * for different models.
	 */
	private ArrayAdapter<String> resolAdapter;
	/**
	 * Frame rate and quality read by getVideoData for CH1, kept so saveVideoSetup can tell whether
	 * the user changed them.
	 */
	private String framerateStr;
	private String qualityStr;
	
	/**
	 * Section names indexed the same way as sci, old_sci and the channel spinner positions (front,
	 * rear, left, right).
	 */
	private String[] chSection={"CH1","CH2","CH3","CH4"};
	
	private final String resolutionKey = "RESOLUTION";
	private final String framerateKey = "FRAMERATE";
	private final String qualityKey = "QUALITY";
	private final String mirrorKey = "MIRROR";
	private final String flipKey = "FLIP";
		
	/**
	 * Working copy of each channel's settings, updated from the widgets by setCurrentInfo and
	 * compared against old_sci when saving.
	 */
	private SelectChannelInfo[] sci = new SelectChannelInfo[4];
	/**
	 * Snapshot of the file values taken in get4CHVideoData; save4CHVideoSetup writes a key only
	 * where sci differs from this.
	 */
	private SelectChannelInfo[] old_sci = new SelectChannelInfo[4];

	private int maxChannel = 0;
	/**
	 * Channel whose values the widgets currently show; starts at 0 because get4CHVideoData
	 * displays channel 0 first.
	 */
	private int old_selected_ch = 0;
	private boolean isModel;
	private String modelName;
	private boolean isWiFi;
	
	protected void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//Title 제거

		try {
			// channelDivision calls setContentView, so it has to run before the buttons below are
			// looked up; a failure shows the read-error toast and closes the screen.
			channelDivision();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.FILE_READ_FAIL, Toast.LENGTH_SHORT).show();
			finish();
		}

		videoConfirmbtn = (Button) findViewById(R.id.videoConfirmbutton);
		videoConfirmbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Copies the widgets into the channel on screen first, because edits are only
				// moved into sci when the channel changes and would otherwise be lost.
				setCurrentInfo(old_selected_ch);
				save4CHVideoSetup();
				printToastMsg();
				finish();
			}
		});

		videoCancelbtn = (Button) findViewById(R.id.videoCancelbutton);
		videoCancelbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {		
		if(position >=0){

			// Stores the widgets into the channel that was shown before switching; once position
			// is assigned to old_selected_ch at the end, the next switch saves into it.
			setCurrentInfo(old_selected_ch);	
			int frame_rate = 25;
			try {
				// A rate of "15" selects index 14, since the frame list holds "1" to "30" in
				// order; an unparsable or missing value keeps 25, giving index 24.
				frame_rate = Integer.parseInt(sci[position].getframeRate());
			}catch(Exception e){}
			frame_sp.setSelection(frame_rate-1);
			
			if( modelName.indexOf("4CH-AHD-12")>-1 || modelName.indexOf("AMR-HD04")>-1 || modelName.indexOf("D12-HD_12V")>-1 || modelName.indexOf("4CHAHD12")>-1 ){
				for (int i=0;i<resolAdapter.getCount();i++) {
					if (sci[position].getResolution().equals(resolAdapter.getItem(i))) {
						resolution_sp.setSelection(i);
					}
				}
			}else if( modelName.indexOf("4CH-AHD-5")>-1 || modelName.indexOf("D12-HD-5V")>-1 || modelName.indexOf("4CHAHD5")>-1 ){
				// Only the first two channels may pick a resolution on these models; channels 2
				// and 3 are pinned to position 2 of the five-volt list and the spinner is locked.
				if( position < 2 ){
					for (int i=0;i<resolAdapter.getCount();i++) {
						if (sci[position].getResolution().equals(resolAdapter.getItem(i))) {
							resolution_sp.setSelection(i);
						}
					}
					resolution_sp.setEnabled(true);
				}else{
					resolution_sp.setSelection(2);
					resolution_sp.setEnabled(false);
				}
			}
			
			// The file stores these fixed words while the spinner shows translated labels, so the
			// match is by position: STANDARD 0, HIGH 1, SUPER 2.
			final String[] qlist = { "STANDARD", "HIGH", "SUPER" } ;
			for(int i = 0; i < qlist.length;i++){
				if(sci[position].getQuality().equals(qlist[i])){
					quality_sp.setSelection(i);
				}
			}
//			**************************** Mirror, FLip RadioButton ********************************//
			int tempCheckID;
			// Any value other than OFF, including an empty one, checks the "use" button.
			if(sci[position].getMirror().trim().equals("OFF")){
				tempCheckID = R.id.mirror_not_use;
			}else{
				tempCheckID = R.id.mirror_use;
			}
			groupMirror.check(tempCheckID);

			if(sci[position].getFlip().trim().equals("OFF")){
				tempCheckID = R.id.flip_not_use;
			}else{
				tempCheckID = R.id.flip_use;
			}
			groupFlip.check(tempCheckID);
			old_selected_ch = position;
		}
	}
	public void onNothingSelected(AdapterView<?> parent) {}
	
	public void initChannel(){
		groupMirror = (RadioGroup) findViewById(R.id.mirror_btn);
		groupFlip = (RadioGroup) findViewById(R.id.flip_btn);
		
		// Which list is used depends on substrings of the model name; the spinner positions in
		// onItemSelected and setCurrentInfo refer to these arrays.
		final String[] arrayResolution5v = {"1920x1080", "1280x720", "704x480"};
		final String[] arrayResolution12v = {"1280x720", "704x480"};
		final String[] arrayResolution = {"1280x720"};
		
		if( modelName.indexOf("4CH-AHD-12")>-1 || modelName.indexOf("AMR-HD04")>-1 || modelName.indexOf("D12-HD_12V")>-1 || modelName.indexOf("4CHAHD12")>-1 ){
			resolAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrayResolution12v);
		}else if( modelName.indexOf("4CH-AHD-5")>-1 || modelName.indexOf("D12-HD-5V")>-1 || modelName.indexOf("4CHAHD5")>-1 || modelName.indexOf("D12-HD")>-1 
				|| modelName.indexOf("D12-HD-5V")>-1  || modelName.indexOf("4CH-AHD-FD-5V")>-1 ){
			resolAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrayResolution5v);
		}else{
			resolAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrayResolution);
		}
		
		resolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		resolution_sp = (Spinner)findViewById(R.id.spin_resolution);
		// Listed models keep the resolution label normal; any other model gets a grey, disabled
		// label.
		if( modelName.indexOf("4CH-AHD-12")>-1 || modelName.indexOf("AMR-HD04")>-1 || modelName.indexOf("4CHAHD12")>-1 
				 || modelName.indexOf("4CH-AHD-5")>-1 || modelName.indexOf("4CHAHD5")>-1 || modelName.indexOf("D12-HD")>-1 || modelName.indexOf("4CH-AHD-FD-5V")>-1 ){
		}else{
			TextView textResolution = (TextView) findViewById(R.id.text_resolution);
			textResolution.setTextColor(Color.GRAY);
			textResolution.setEnabled(false);
			resolution_sp.setEnabled(true);
		}
		resolution_sp.setAdapter(resolAdapter);

		// Position equals rate minus one, which the selection code relies on.
		final String[] framelist = { "1", "2", "3", "4" , "5", "6", "7" , "8", "9", "10", 
									 "11", "12", "13" , "14", "15", "16" ,"17", "18", "19", "20",
									 "21", "22", "23" , "24","25", "26", "27","28", "29", "30" };
		final ArrayAdapter<String> frameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, framelist);
		frameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		frame_sp = (Spinner)findViewById(R.id.framerate);
		frame_sp.setAdapter(frameAdapter);

		// Order must stay standard, high, super to match the position mapping in setCurrentInfo
		// and the qlist lookups.
		final String[] qualitylist = { getResources().getString(R.string.STANDARD_QUALITY), getResources().getString(R.string.HIGH_QUALITY), getResources().getString(R.string.SUPER_QUALITY) };
		final ArrayAdapter<String> qualityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, qualitylist);
		qualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		quality_sp = (Spinner)findViewById(R.id.quality_spin);
		quality_sp.setAdapter(qualityAdapter);
	}
	
	public void channelDivision(){
		// Reads SYSTEM/MODEL only when the key exists, else the model name is empty. Both branches
		// build the same four-channel layout.
		isModel = setupVideo.checkSection("SYSTEM", "MODEL");
		Log.i("ji", "isModel : "+isModel);
		isWiFi = setupVideo.checkSection("WIFI", "TIMEOUT");
		Log.i("ji", "isWiFi : "+isWiFi);
		// Without a SYSTEM/MODEL key modelName becomes empty, so none of the model substring
		// checks match and resolution is neither shown from nor taken into sci.
		if( isModel ){
			modelName = setupVideo.getINI("SYSTEM", "MODEL").trim();
			Log.i("ji", "videosetup modelName : "+modelName);
			for(int index=0;index<sci.length;index++){
				sci[index] = new SelectChannelInfo();
				old_sci[index] = new SelectChannelInfo();
			}
			setContentView(R.layout.videosetup_4ch);
			
			final String[] channellist = { getResources().getString(R.string.FRONT), getResources().getString(R.string.REAR), getResources().getString(R.string.LEFT), getResources().getString(R.string.RIGHT) };
			final ArrayAdapter<String> channelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, channellist);
			channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			channel_sp = (Spinner)findViewById(R.id.channel_spin);
			channel_sp.setAdapter(channelAdapter);
			channel_sp.setOnItemSelectedListener(this);
			initChannel();
			get4CHVideoData();
		}else{
			modelName = "";
			maxChannel = setupVideo.getMaxchannel();
			Log.i("vs", "getMaxchannel : " + maxChannel);	
			for(int index=0;index<sci.length;index++){
				sci[index] = new SelectChannelInfo();
				old_sci[index] = new SelectChannelInfo();
			}
			setContentView(R.layout.videosetup_4ch);	
			
			final String[] channellist = { getResources().getString(R.string.FRONT), getResources().getString(R.string.REAR), getResources().getString(R.string.LEFT), getResources().getString(R.string.RIGHT) };
			final ArrayAdapter<String> channelAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, channellist);
			channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			channel_sp = (Spinner)findViewById(R.id.channel_spin);
			channel_sp.setAdapter(channelAdapter);
			channel_sp.setOnItemSelectedListener(this);
			initChannel();
			get4CHVideoData();
		}
	}
	
	/**
	 * Loads only CH1's frame rate and quality into the spinners; a value that matches no entry
	 * leaves the spinner where it was.
	 */
	public void getVideoData(){

		framerateStr = setupVideo.getINI(chSection[0], framerateKey);
		qualityStr = setupVideo.getINI(chSection[0], qualityKey);
		
		for(int i=1;i<=30;i++){
			String frameText = String.valueOf(i);
			if(framerateStr.trim().equals(frameText)){
				frame_sp.setSelection(i-1);
			}
		}

		final String[] qlist = { "STANDARD", "HIGH", "SUPER" } ;
		for(int i = 0; i < qlist.length;i++){
			if(qualityStr.trim().equals(qlist[i])){
				quality_sp.setSelection(i);
			}
		}
	}
	
	/**
	 * Needs initChannel to have run, since it uses groupMirror, groupFlip, resolAdapter and the
	 * spinners. Reads each key of all four sections, copies it to old_sci, then shows channel 0.
	 */
	public void get4CHVideoData(){
		
		for(int idx =0;idx<sci.length;idx++){
			sci[idx].setResolution(setupVideo.getINI(chSection[idx],resolutionKey).trim());
			sci[idx].setframeRate(setupVideo.getINI(chSection[idx],framerateKey).trim());
			sci[idx].setQuality(setupVideo.getINI(chSection[idx],qualityKey).trim());
			sci[idx].setMirror(setupVideo.getINI(chSection[idx],mirrorKey).trim());
			sci[idx].setFlip(setupVideo.getINI(chSection[idx],flipKey).trim());
			
			// old_sci gets the same trimmed strings, so an untouched channel compares equal when
			// saving.
			old_sci[idx].setResolution(sci[idx].getResolution());
			old_sci[idx].setframeRate(sci[idx].getframeRate());
			old_sci[idx].setQuality(sci[idx].getQuality());
			old_sci[idx].setMirror(sci[idx].getMirror());
			old_sci[idx].setFlip(sci[idx].getFlip());
		}
//		**************** Check to Set Mirror, Flip ************************//
		if(sci[0].getMirror().trim().equals("OFF")){
			groupMirror.check(R.id.mirror_not_use);
		}else{
			groupMirror.check(R.id.mirror_use);
		}
		
		if(sci[0].getFlip().trim().equals("OFF")){
			groupFlip.check(R.id.flip_not_use);
		}else{
			groupFlip.check(R.id.flip_use);
		}
		
		if( modelName.indexOf("4CH-AHD-12")>-1 || modelName.indexOf("AMR-HD04")>-1 || modelName.indexOf("4CH-AHD-5")>-1 || modelName.indexOf("D12-HD_12V")>-1 || modelName.indexOf("D12-HD-5V")>-1
				 || modelName.indexOf("4CHAHD12")>-1 || modelName.indexOf("4CHAHD5")>-1 ){
			// Stops at the first entry equal to the stored resolution; with no match the spinner
			// keeps its default position.
			for(int i = 0;i < resolAdapter.getCount();i++) {
				if(sci[0].getResolution().equals(resolAdapter.getItem(i))){
					resolution_sp.setSelection(i);
					break;
				}
			}	
		}
		
		for(int frame=1;frame<=30;frame++){
			String frameText = String.valueOf(frame);
			if(sci[0].getframeRate().equals(frameText)){
				frame_sp.setSelection(frame-1);
			}
		}

		final String[] qlist = { "STANDARD", "HIGH", "SUPER" } ;
		for(int i = 0; i < qlist.length;i++){
			if(sci[0].getQuality().equals(qlist[i])){
				quality_sp.setSelection(i);
			}
		}
	}
	
	/**
	 * Reverse of the display step: turns widget state into the stored words. Example: frame
	 * position 9 gives "10", quality position 2 gives SUPER, an unchecked mirror button gives ON
	 * unless mirror_not_use is checked.
	 */
	public void setCurrentInfo(int ch){
		int tempNum;
		String strResolution;
		// Resolution is taken from the spinner only for these models; for others sci keeps the
		// file value, so save4CHVideoSetup never rewrites it.
		if( modelName.indexOf("4CH-AHD-12")>-1 || modelName.indexOf("AMR-HD04")>-1 || modelName.indexOf("4CH-AHD-5")>-1 || modelName.indexOf("D12-HD_12V")>-1 ||
			modelName.indexOf("D12-HD-5V")>-1 || modelName.indexOf("4CHAHD12")>-1 || modelName.indexOf("4CHAHD5")>-1 ){
			tempNum = resolution_sp.getSelectedItemPosition();
			strResolution = resolution_sp.getItemAtPosition(tempNum).toString();
			sci[ch].setResolution(strResolution);
		}
		
		String strFrameRate;
		tempNum = frame_sp.getSelectedItemPosition();
		strFrameRate = frame_sp.getItemAtPosition(tempNum).toString();
		
		String strQuality;
		tempNum = quality_sp.getSelectedItemPosition();
		if (tempNum == 0) {
			strQuality = "STANDARD";
		} else if (tempNum == 1) {
			strQuality = "HIGH";
		} else {
			strQuality = "SUPER";
		}

		sci[ch].setframeRate(strFrameRate);
		sci[ch].setQuality(strQuality);
		
		String tempString;
		if(groupMirror.getCheckedRadioButtonId() == R.id.mirror_not_use){
			tempString = "OFF";
		}else{
			tempString = "ON";
		}
		
		sci[ch].setMirror(tempString);		
		
		if(groupFlip.getCheckedRadioButtonId() == R.id.flip_not_use){
			tempString = "OFF";
		}else{
			tempString = "ON";
		}
		
		sci[ch].setFlip(tempString);
	}
	
	/**
	 * Writes CH1 frame rate and quality unconditionally and marks a change when they differ from
	 * what getVideoData read, so getVideoData must run first.
	 */
	public void saveVideoSetup(){
		try {
//			**************** Frame Rate Spinner **************//
			int position_fr = frame_sp.getSelectedItemPosition();
			String framerateValue = frame_sp.getItemAtPosition(position_fr).toString();
			Log.i("vs", "Frame Rate Value : " + framerateValue);
			SetupFile frame = new SetupFile(OptionActivity.mSDpath,OptionActivity.fileName);
			frame.setINI(chSection[0], framerateKey, framerateValue);
			
			if(!framerateStr.trim().equals(framerateValue))
				OptionActivity.is_change = true;
//			**************** Quality Spinner *****************//
			String qualityValue;
			int position_sr = quality_sp.getSelectedItemPosition();
			if (position_sr == 0) {
				qualityValue = "STANDARD";
			} else if (position_sr == 1) {
				qualityValue = "HIGH";
			} else {
				qualityValue = "SUPER";
			}
			Log.i("Quality Value", qualityValue);
			SetupFile quality = new SetupFile(OptionActivity.mSDpath,OptionActivity.fileName);
			quality.setINI(chSection[0], qualityKey, qualityValue);

			if(!qualityStr.trim().equals(qualityValue))
				OptionActivity.is_change = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One SetupFile writes every key whose value differs from the snapshot, across all four
	 * sections; each such write sets the shared change flag, which is never cleared here.
	 */
	public void save4CHVideoSetup(){
		try {
			SetupFile ini = new SetupFile(OptionActivity.mSDpath,OptionActivity.fileName);

			for(int idx = 0;idx<sci.length;idx++){
				if(!sci[idx].getframeRate().equals(old_sci[idx].getframeRate())){
					ini.setINI(chSection[idx], framerateKey, sci[idx].getframeRate());
					OptionActivity.is_change = true;
				}
				if(!sci[idx].getResolution().equals(old_sci[idx].getResolution())){
					ini.setINI(chSection[idx], resolutionKey, sci[idx].getResolution());
					OptionActivity.is_change = true;
				}
				if(!sci[idx].getQuality().equals(old_sci[idx].getQuality())){
					ini.setINI(chSection[idx],qualityKey, sci[idx].getQuality());
					OptionActivity.is_change = true;
				}
				// Mirror and flip compare trimmed text, so spacing differences alone do not
				// trigger a write.
				if(!(sci[idx].getMirror().trim()).equals(old_sci[idx].getMirror().trim())){
					ini.setINI(chSection[idx],mirrorKey, sci[idx].getMirror());
					OptionActivity.is_change = true;
				}
				if(!(sci[idx].getFlip().trim()).equals(old_sci[idx].getFlip().trim())){
					ini.setINI(chSection[idx],flipKey, sci[idx].getFlip());
					OptionActivity.is_change = true;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void printToastMsg(){
		// No toast while the WiFi setup flag is set, and none when nothing changed.
		if(!OptionActivity.is_wifi_setup){
			if(OptionActivity.is_change)
				Toast.makeText(VideoSetup.this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();
		}
		
		Log.i("vs", "Is_WIFI_Setup : "+OptionActivity.is_wifi_setup);
		Log.i("vs", "Is_Change : "+OptionActivity.is_change);
	}
	
	private UsbBroadcast videoBroad = new UsbBroadcast();
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");
        // Registration here is paired with unregisterReceiver in onPause, so the receiver is
        // active only while the screen is in the foreground.
        registerReceiver(videoBroad, filter);
	}
	
	protected void onPause() {
		super.onPause();
		unregisterReceiver(videoBroad);
	}
}
