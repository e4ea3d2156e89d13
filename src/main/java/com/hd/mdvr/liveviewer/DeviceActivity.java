/*
 * Lists the stored devices and, on a tap or the remote-setup menu item, joins that device's Wi-Fi
 * before moving on. The tap and long-press listeners record the row in select_device and
 * is_remote_setup. connectDevice reads the stored password, shows the wait spinner and starts the
 * join. The result comes back asynchronously through onWiFiScan, so those two fields carry the
 * choice across the wait. Once joined, startNext hands the device to the next screen through
 * static fields of that screen's class (OptionActivity, FTPFileListActivity or
 * SelectedDeviceInfor) rather than through intent extras.
 */
package com.hd.mdvr.liveviewer;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.mdvr.DBHandler;
import com.hd.mdvr.R;
import com.hd.mdvr.ftpfileview.FTPFileListActivity;
import com.hd.mdvr.ftpfileview.WiFiScan;
import com.hd.mdvr.ftpfileview.WiFiScanActivity;
import com.hd.mdvr.sdsetup.OptionActivity;
import com.hd.mdvr.util.PrintLog;

import java.util.ArrayList;

/**
 * The stored devices. A tap joins the device's Wi-Fi and opens the remote file list (extra FTP_List
 * true or absent) or the live viewer (false); a long press offers delete and remote setup.
 */
public class DeviceActivity extends Activity implements View.OnClickListener {
	private static final String TAG = DeviceActivity.class.getSimpleName();
	/**
	 * Ids for managed dialogs. showDialog builds each one once in onCreateDialog and reuses it
	 * afterwards.
	 */
	static final int DLG_WAIT = 1;
	static final int DLG_MENU = 2;
	static final int DLG_DELETE = 3;

	private Button btn_title_back;
	private Button btn_title_menu;
	private TextView tv_title_name;
	private ListView list_device;
	private ArrayList<String> list_item;
	private ArrayAdapter<String> list_adapter;
	private DBHandler dbHandler;
	private WiFiScan wifi;

	private boolean is_ftp_list;
	private boolean is_remote_setup = false;
	/**
	 * Label of the chosen row. It is the key for the DB lookups and the network name handed to
	 * WiFiScan.connect and deleteSSID.
	 */
	private String select_device;

	/**
	 * Only onConnectionOK acts. It runs after connectDevice has shown DLG_WAIT, so the spinner it
	 * dismisses is always showing.
	 */
	WiFiScan.onCallBackWiFiScan onWiFiScan = new WiFiScan.onCallBackWiFiScan() {
		@Override
		public void onScanInfo(ScanResult info) {
		}

		@Override
		public void onTimeOut() {
		}

		@Override
		public void onConnectionOK(boolean connect) {
			PrintLog.m(TAG, "on connection ok: " + connect);
			// Dismissed before branching, so the spinner closes on failure as well as on success.
			dismissDialog(DLG_WAIT);
			if (connect) {
				// Push messages name the device by the MAC of its access point.
				dbHandler.updateMac(select_device, wifi.getBSSID(select_device));
				startNext();
			} else {
				Toast.makeText(DeviceActivity.this, getResources().getString(R.string.WIFI_CONNECT_FAIL), Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PrintLog.m(TAG, "oncreate");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deviceactivity);

		// MainActivity's playback tab sends no extra: the remote file list.
		is_ftp_list = getIntent().getBooleanExtra("FTP_List", true);

		btn_title_back = (Button) findViewById(R.id.btn_title_back);
		btn_title_menu = (Button) findViewById(R.id.btn_title_menu);
		tv_title_name = (TextView) findViewById(R.id.title_name);
		tv_title_name.setText(R.string.DEVICE_LIST);
		btn_title_back.setOnClickListener(this);
		btn_title_menu.setOnClickListener(this);

		// Kept open for the activity's lifetime and closed in onDestroy.
		dbHandler = DBHandler.open(this);
		wifi = new WiFiScan(this);
		// Set before any row can be tapped, so every connect reports back here.
		wifi.setCallback(onWiFiScan);

		list_device = (ListView) findViewById(R.id.list_device);
		list_item = new ArrayList<String>();
		list_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list_item);
		list_device.setAdapter(list_adapter);
		list_device.setOnItemClickListener(onItemClick);
		list_device.setOnItemLongClickListener(onItemLongClick);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Reloads on every return, so a device added in WiFiScanActivity shows up.
		InitDevice();
		super.onResume();
	}

	/** Lists the devices stored in the DB. */
	public void InitDevice() {
		list_adapter.clear();

		Cursor c = dbHandler.selectDevice();
		// The first row is read before any move, so selectDevice must return a cursor already on
		// its first row. Column 1 is the label shown in the list.
		if (c.getCount() > 0) {
			do {
				list_adapter.add(c.getString(1));
			} while (c.moveToNext());
		}
		c.close();
		list_adapter.notifyDataSetChanged();
	}

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			select_device = list_item.get(pos);
			// Cleared because a previous long-press remote setup left it true, and startNext
			// checks it first.
			is_remote_setup = false;
			connectDevice();
		}
	};

	AdapterView.OnItemLongClickListener onItemLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
			select_device = list_item.get(pos);
			// Returning true consumes the long press, so the ordinary tap listener does not also
			// start a connect.
			showDialog(DLG_MENU);
			return true;
		}
	};

	/** Joins the selected device's Wi-Fi with its stored password; onConnectionOK goes on. */
	private void connectDevice() {
		// If no row is found, nothing happens: no spinner and no join. Column 3 is the stored
		// password, as startNext's column list shows.
		Cursor c = dbHandler.getDeviceInfo(select_device);
		if (c.getCount() > 0) {
			String pwd = c.getString(3);
			showDialog(DLG_WAIT);
			wifi.connect(select_device, pwd);
		}
		c.close();
	}

	/**
	 * Chooses the next screen in priority order: remote setup, then the remote file list, then the
	 * live channel picker.
	 */
	private void startNext() {
		Intent intent;
		if (is_remote_setup) {
			// Tells OptionActivity and its setup screens (DateTime, StorageSetup) that edits are
			// remote, so they return RESULT_OK instead of showing a save toast.
			OptionActivity.is_wifi_setup = true;
			intent = new Intent(this, OptionActivity.class);
		} else if (is_ftp_list) {
			FTPFileListActivity.title_device = select_device;
			intent = new Intent(this, FTPFileListActivity.class);
		} else {
			// Column indexes of getDeviceInfo: addr=0, port=1, site_id=2, site_pw=3.
			Cursor c = dbHandler.getDeviceInfo(select_device);
			// Static fields read by the live viewer screens. They are filled from a fresh lookup
			// because the cursor from connectDevice is already closed.
			SelectedDeviceInfor.device = select_device;
			SelectedDeviceInfor.ip = c.getString(0);
			SelectedDeviceInfor.port = c.getInt(1);
			SelectedDeviceInfor.id = c.getString(2);
			SelectedDeviceInfor.pass = c.getString(3);
			c.close();
			intent = new Intent(this, ChannelSelect.class);
		}
		startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;

		switch (id) {
		case DLG_WAIT:
			ProgressDialog mDialog = new ProgressDialog(this);
			mDialog.setTitle(R.string.app_name);
			mDialog.setMessage(getResources().getString(R.string.WAIT));
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable: only onConnectionOK dismisses it, so the user cannot leave the
			// screen idle while the join is pending.
			mDialog.setCancelable(false);
			dlg = mDialog;
			break;
		case DLG_MENU:
			String[] items = {getResources().getString(R.string.DELETE), getResources().getString(R.string.REMOTE_SETUP)};
			dlg = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which follows the items array: 0 is DELETE, 1 is REMOTE_SETUP.
							if (which == 0) {
								showDialog(DLG_DELETE);
							} else {
								is_remote_setup = true;
								connectDevice();
							}
						}
					})
					.create();
			break;
		case DLG_DELETE:
			dlg = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(getResources().getString(R.string.DELETE_QUESTION))
					.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The device is removed from the DB and from WiFiScan, then InitDevice
							// redraws the list. The dialog itself is reused and reads
							// select_device at click time.
							dbHandler.deviceDeleteLow(select_device);
							wifi.deleteSSID(select_device);
							InitDevice();
							Toast.makeText(DeviceActivity.this, getResources().getString(R.string.FILE_DEL_OK), Toast.LENGTH_SHORT).show();
						}
					})
					.setNegativeButton(getResources().getString(R.string.CANCEL), null)
					.create();
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_title_back) {
			finish();
		} else if (v.getId() == R.id.btn_title_menu) {
			openOptionsMenu();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Id 1 is the one onOptionsItemSelected checks to open WiFiScanActivity.
		menu.add(0, 1, 0, getResources().getString(R.string.ADD));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			startActivity(new Intent(this, WiFiScanActivity.class));
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		dbHandler.close();
		// WiFiScan is stopped here alongside the DB close, matching their creation in onCreate.
		wifi.stopChecker();
		super.onDestroy();
	}
}
