/*
 * Lists the saved devices from DBHandler in a spinner and lets the user add one through
 * WiFiScanActivity, change its password, delete it, or connect to it over WiFi. Connecting runs
 * asynchronously: onClick fills the static connection_info, calls wifi.connect and shows the wait
 * dialog. The WiFiScan callback then closes that dialog and records the outcome in
 * connection_info.is_connection. InitDevice rebuilds the spinner on create, on resume and after a
 * delete, so the list follows the database. The database handle and the WiFi checker are released
 * in onDestroy.
 */
package com.hd.mdvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.hd.mdvr.ftpfileview.WiFiScan;
import com.hd.mdvr.ftpfileview.WiFiScanActivity;

import java.util.ArrayList;

public class TabMain extends Activity implements View.OnClickListener {
	WiFiScan wifi;
	DBHandler dbHandler;
	static final int DLG_DELETE = 1;
	static final int DLG_EDIT = 2;
	static final int DLG_WAIT = 3;
	/**
	 * Static so other screens can read the last connection target and result. A fresh instance
	 * replaces it on every onCreate, and its fields are filled only when Connect finds a matching
	 * database row.
	 */
	public static WiFiConnectionInfo connection_info;
	ArrayList<String> spArrayList;
	ArrayAdapter<String> adapter;
	Spinner sp_device;
	Button btn_add;
	Button btn_modify;
	Button btn_delete;
	Button btn_connect;
	
	
	/** WiFi 스캔 콜백 함수 */
	WiFiScan.onCallBackWiFiScan onWiFiScan = new WiFiScan.onCallBackWiFiScan() {
		
		@Override
		public void onScanInfo(ScanResult info) {
		}
		
		// Both branches first close DLG_WAIT, which onClick shows right after calling
		// wifi.connect. Because that dialog cannot be cancelled, this callback is the only way it
		// goes away.
		@Override
		public void onConnectionOK(boolean connect) {
			if ( connect ) {
				dismissDialog(DLG_WAIT);
				Toast.makeText(TabMain.this, getResources().getString(R.string.WIFI_CONNECT_SUCCESS), Toast.LENGTH_SHORT).show();
				connection_info.is_connection = true;
			} else {
				dismissDialog(DLG_WAIT);
				Toast.makeText(TabMain.this, getResources().getString(R.string.WIFI_CONNECT_FAIL2), Toast.LENGTH_LONG).show();
				connection_info.is_connection = false;
			}
			
		}
		
		@Override
		public void onTimeOut() {
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.tabmain);
		
		wifi = new WiFiScan(this);
		wifi.setCallback(onWiFiScan);
		
		dbHandler = DBHandler.open(this);
		connection_info = new WiFiConnectionInfo();
		
		
		sp_device = (Spinner)findViewById(R.id.sp_main_device);
		spArrayList = new ArrayList<String>();
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,spArrayList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_device.setAdapter(adapter);
		
		
		
		btn_add = (Button)findViewById(R.id.btn_main_add);
		btn_modify = (Button)findViewById(R.id.btn_main_modify);
		btn_delete = (Button)findViewById(R.id.btn_main_delete);
		btn_connect = (Button)findViewById(R.id.btn_main_connect);
		
		btn_add.setOnClickListener(this);
		btn_modify.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_connect.setOnClickListener(this);
		
		
		// Must run after the buttons are looked up, because it enables or disables them.
		InitDevice();
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		// Reloads the list so a device saved in WiFiScanActivity shows up when the user returns
		// here.
		InitDevice();
		super.onResume();
	}
	
	/** DB에서 디바이스 리스트를 불러온다.  */
	public void InitDevice() {
		adapter.clear();
		
		Cursor c = dbHandler.selectDevice();
		if ( c.getCount() > 0 ) {
			do {
				String device = c.getString(1);
				adapter.add(device);
			} while (c.moveToNext());
			
			
			sp_device.setEnabled(true);
			btn_connect.setEnabled(true);
			btn_modify.setEnabled(true);
			btn_delete.setEnabled(true);
		} else {
			
			// With no saved devices the spinner has no selection, so connect, modify and delete
			// are turned off and only add stays usable.
			sp_device.setEnabled(false);
			btn_connect.setEnabled(false);
			btn_modify.setEnabled(false);
			btn_delete.setEnabled(false);
		}
		
		
		c.close();
	}
	
	/** 다이얼로그를 생성한다.  */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		
		switch (id) {
		case DLG_DELETE:
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setIcon(R.drawable.icon);
			ad.setTitle(R.string.app_name);
			ad.setMessage(getResources().getString(R.string.DELETE_QUESTION));
			ad.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String device_name = sp_device.getSelectedItem().toString();
					// Deletes by the selected display name, then refreshes the list; if that was
					// the last row, InitDevice disables the buttons.
					dbHandler.deviceDeleteLow(device_name);
					
					InitDevice();
					
					Toast.makeText(TabMain.this, getResources().getString(R.string.FILE_DEL_OK), Toast.LENGTH_SHORT).show();
				}
			});
			
			ad.setNegativeButton(getResources().getString(R.string.CANCEL), null);
			
			dlg = ad.create();
			break;
		case DLG_EDIT:
			
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_edit, null);
			final EditText edt_pwd = (EditText)layout.findViewById(R.id.edit_wifi_modify);
			
			AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
			aDialog.setIcon(R.drawable.icon);
			aDialog.setTitle(R.string.app_name);
			
			
			aDialog.setView(layout);
			aDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String new_pwd = edt_pwd.getText().toString();
					
					String device_name = sp_device.getSelectedItem().toString();
					
					// Keys the update by the selected name and writes the same name back, so only
					// the password is user-supplied; the other arguments are fixed values.
					dbHandler.deviceUpdate(device_name, device_name, 5445, "admin", new_pwd, 4);
				}
			});
			
			aDialog.setNegativeButton(getResources().getString(R.string.CANCEL), null);
			dlg = aDialog.create();
			
			break;
			
		case DLG_WAIT:
			ProgressDialog mDialog = new ProgressDialog(this);
			
			mDialog.setTitle(R.string.app_name);
			mDialog.setMessage(getResources().getString(R.string.WAIT));
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancellable, so it stays up until onConnectionOK dismisses it.
			mDialog.setCancelable(false);
			
			dlg = mDialog;
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		
		return dlg;
	}
	
	
	
	@Override
	public void onClick(View v) {
		if ( v == btn_add ) {
			Intent i = new Intent(this,WiFiScanActivity.class);
			startActivity(i);
		} else if ( v == btn_modify ) {
			showDialog(DLG_EDIT);
		} else if ( v == btn_delete ) {
			showDialog(DLG_DELETE);
		} else if ( v == btn_connect ) {
			String device_name = sp_device.getSelectedItem().toString();
			// Looks up the full row for the selected name; column 0 supplies the network name and
			// column 3 the password passed to wifi.connect.
			Cursor c = dbHandler.getDeviceInfo(device_name);
			
			// The wait dialog is shown only when a row was found; otherwise nothing happens and no
			// callback is awaited.
			if ( c.getCount() > 0 ) {
				connection_info.device_name = c.getString(0);
				connection_info.pwd = c.getString(3);
				wifi.connect(connection_info.device_name, connection_info.pwd);
				
				showDialog(DLG_WAIT);
			}
			
			
			c.close();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Closes the database and stops WiFiScan's checker so neither outlives the activity.
		dbHandler.close();
		wifi.stopChecker();
		super.onDestroy();
	}
	
	/**
	 * Non-static inner class, so every instance is tied to the TabMain that created it.
	 */
	public class WiFiConnectionInfo {
		public String device_name = "";
		public String pwd = "";
		public boolean is_connection = false;
	}
	
	
}
