/*
 * Lets the user rename the folder that files are saved into. The caller passes "aspath" and
 * "asfolder" extras, which are shown in the text view and edit box. On OK the folder name is
 * checked to be at most 20 characters. It is then stored through SetupXMLManager as the SD card
 * path plus "/" plus that name, and a toast reports whether the commit succeeded.
 */
package com.hd.mdvr.accountsetting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.mdvr.R;

public class SavePath extends Activity implements View.OnClickListener {

	private SetupXMLManager setupXMLManager;
	private TextView titleText;
	private TextView savePathTxt;
	private EditText savePathEdit;
	private Button okBtn;
	private Button cancelBtn;
	
	private String asfolder;
	private String aspath;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.savepath);
		
		setupXMLManager = new SetupXMLManager(this);

		titleText = (TextView)findViewById(R.id.titletext);
		savePathTxt = (TextView)findViewById(R.id.savePathtxt);
		savePathEdit = (EditText)findViewById(R.id.savePathedit);
		okBtn = (Button)findViewById(R.id.okbutton);
		cancelBtn = (Button)findViewById(R.id.cancelbutton);
		
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		
		Intent intent = getIntent();
		
		// Both extras are required; the activity reads them with toString and does not check for
		// their absence.
		aspath = intent.getExtras().get("aspath").toString();
		asfolder = intent.getExtras().get("asfolder").toString();
		Log.i("Path", aspath);
		Log.i("Folder", asfolder);
		
		savePathTxt.setText(aspath);
		savePathEdit.setText(asfolder);
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.okbutton :
			String new_path = savePathEdit.getText().toString();
			
			// Over 20 characters, the toast is shown and the screen stays open so the user can
			// shorten the name.
			if ( new_path.length() > 20 ) {
				Toast.makeText(this, getResources().getString(R.string.EXCEED20), Toast.LENGTH_SHORT)
				.show();
				break;
			}
			
			// The parent directory is always rebuilt from getSDCardPath, not taken from the
			// displayed aspath. Entering "Videos" stores "<sdcard>/Videos", or "unmounted/Videos"
			// when storage is not mounted.
			if(setupXMLManager.setSavePath(setupXMLManager.getSDCardPath() + "/" + new_path)) {
				Toast.makeText(this, getResources().getString(R.string.SAVE_CHANGED), Toast.LENGTH_SHORT)
				.show();
			} else {
				Toast.makeText(this, getResources().getString(R.string.FAILED_SAVE), Toast.LENGTH_SHORT)
				.show();
			}

			finish();
			break;
		case R.id.cancelbutton :
			finish();
			break;
		}		
	}
}
