/*
 * Asks the user to confirm resetting the file save path to its default, showing that default as
 * computed by SetupXMLManager. OK writes the default through setDefaultSavePath, shows a toast and
 * closes; Cancel just closes. getHighPath is a helper that splits a path into its parent directory
 * and last folder name, falling back to defaults for empty parts.
 */
package com.hd.mdvr.accountsetting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.mdvr.R;

public class PathDefault extends Activity implements View.OnClickListener{
	
	private SetupXMLManager setupXMLManager;
	private TextView defaultMsg;
	private TextView defaultPath;
	private Button okBtn;
	private Button cancelBtn;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pathdefault);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		setupXMLManager = new SetupXMLManager(this);
		
		defaultMsg = (TextView) findViewById(R.id.defaultmsg);
		defaultPath = (TextView) findViewById(R.id.defaulpath);
		okBtn = (Button) findViewById(R.id.okbutton);
		cancelBtn = (Button) findViewById(R.id.cancelbutton);
		
		defaultMsg.setText(getResources().getString(R.string.RESET_VALUE));
		defaultPath.setText(setupXMLManager.getDefaultSavePath());
		
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.okbutton :
			setupXMLManager.setDefaultSavePath();
			Toast.makeText(this, getResources().getString(R.string.SAVE_CHANGED), Toast.LENGTH_SHORT)
			.show();
			finish();
			break;
		case R.id.cancelbutton :			
			finish();
			break;
		}		
	}
	
	public class PathInfo {
		public String path;
		public String folder;
	}
	
	/**
	 * Splits at the last slash: "/sdcard/MDVR" gives path "/sdcard/" and folder "MDVR". With a
	 * trailing slash, as in "/sdcard/", the folder is empty and becomes the app name. The path
	 * must contain a slash, because lastIndexOf returns -1 otherwise and substring then throws.
	 */
	public PathInfo getHighPath(String path) {
		PathInfo pathInfo = new PathInfo();
		
		int pos = path.lastIndexOf("/");
		
		pathInfo.path = new String(path.substring(0, pos) + "/");
		pathInfo.folder = new String(path.substring(pos + 1, path.length()));
		
		if(pathInfo.path.equals("")) {
			pathInfo.path = new String(setupXMLManager.getDefaultSavePath() + "/");
		}
		
		if(pathInfo.folder.equals("")) {
			pathInfo.folder = new String(getResources().getString(R.string.app_name));
		}
		
		return pathInfo;
	}
}
