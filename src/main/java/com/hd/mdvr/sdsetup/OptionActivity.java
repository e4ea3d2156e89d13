/*
 * Runs a menu of setup screens for settings kept in a setup.ini file, which is read from removable
 * storage or, when is_wifi_setup is set, fetched by native FTP calls into a saved path. Each
 * remote transfer starts with jniInitFTP and then jniDownSetupINI or jniSetTime, paired with a
 * one-second Timer running WorkTask. WorkTask polls jniGetState until it is nonzero, stops itself
 * and passes the state to h_update on the main thread. The handler closes the matching progress
 * dialog and then shows an error, chains a time set, finishes, or loads the version. The static
 * flags are shared state; onCreate resets is_change and is_reboot, but is_wifi_setup must be set
 * before launch.
 */
package com.hd.mdvr.sdsetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hd.mdvr.R;
import com.hd.mdvr.accountsetting.SetupXMLManager;
import com.hd.mdvr.filectrl.SDCardReader;
import com.hd.mdvr.filectrl.StorageInfo;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class OptionActivity extends Activity implements View.OnClickListener
{
	/**
	 * Directory holding setup.ini; it is reassigned on create and before every remote transfer.
	 */
	public static String mSDpath = null;
	public static File optioniniFile;
	public static String fileName = "setup.ini";
	private Button titlebackBtn;
	private TextView dateAndtime;
	private TextView videoSetting;
	private TextView audioSetting;
	private TextView sensorSetting;
	private TextView storagesetting;
	private TextView dischargesetting;
	private TextView speedSetting;
	private TextView carNumberSetting;
	private TextView titleText;
	private RelativeLayout wifisetting;
	/**
	 * When true in remote mode, a back press offers to upload; the success handler clears it after
	 * an upload.
	 */
	public static boolean is_change = false;
	/**
	 * Chooses between a reboot alert and an immediate finish once an upload succeeds.
	 */
	public static boolean is_reboot = false;
	public static boolean is_wifi_setup = false;
	/**
	 * Set after a post-time-change upload starts, so the success handler goes on to call
	 * jniSetTime.
	 */
	public boolean is_time_change = false;
	private ProgressDialog dlg_downloading;
	/**
	 * Dialog ids used with showDialog and dismissDialog and matched in onCreateDialog.
	 */
	public final int DLG_DOWN = 1;
	private ProgressDialog dlg_updating;
	public final int DLG_UPDATE = 2;
	private ProgressDialog dlg_time_change;
	public final int DLG_TIME = 3;
	/**
	 * Non-null while a poll is pending; WorkTask nulls it once a state arrives, and onBackPressed
	 * checks it.
	 */
	private Timer timer_checker_ftp;
	/**
	 * Set only in local mode, from the found storage; it stays 0 in remote mode.
	 */
	private int storageType;
	private String versionSection = "SYSTEM";
	private String versionKey = "VERSION";
	private TextView verinfo;

	public native int jniInitFTP(String strPath, String strFileName);

	/**
	 * Called with 1 for the initial download and with 0 when saving edits; the handler reports
	 * failures of the latter as upload failures.
	 */
	public native int jniDownSetupINI(int which);
	public native int jniSetTime(long seconds);

	public native int jniUninitFTP();

	/**
	 * Polled by WorkTask: 0 means still running, 1 and 2 mean success, and negative values are
	 * failure codes handled in h_update.
	 */
	public native int jniGetState();

	/**
	 * Acknowledges a state once it has been forwarded to the handler.
	 */
	public native int jniStateOK();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the platform throws.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.optionactivity);
		titleText = (TextView) findViewById(R.id.titletextView);
		if (is_wifi_setup)
			titleText.setText(R.string.REMOTE_SETUP);
		else
			titleText.setText(R.string.SD_CARD_SETUP);
		
		// Statics outlive earlier instances, so stale paths and flags are cleared here.
		mSDpath = null;
		optioniniFile = null;
		is_reboot = false;
		is_change = false;
		// Built up front so that onCreateDialog only configures them and the handler can call
		// isShowing on any of them safely.
		dlg_downloading = new ProgressDialog(this);
		dlg_updating = new ProgressDialog(this);
		dlg_time_change = new ProgressDialog(this);
		
		Log.i("BRAND", Build.BRAND);
		Log.i("DEVICE", Build.DEVICE);
		Log.i("ID", Build.ID);
		Log.i("MANUFACTURER", Build.MANUFACTURER);
		Log.i("MODEL", Build.MODEL);
		Log.i("PRODUCT", Build.PRODUCT);
		
		int osVersion = android.os.Build.VERSION.SDK_INT;
		Log.i("Android OS Version", osVersion + "");
			
		if (is_wifi_setup) {
			showDialog(DLG_DOWN);
			SetupXMLManager setupXmlmanager = new SetupXMLManager(this);
			mSDpath = setupXmlmanager.loadSavePath();
			
			timer_checker_ftp = new Timer();
			// The first tick runs immediately and later ticks run every 1000 ms until a nonzero
			// state arrives.
			timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
			jniInitFTP(mSDpath, "setup.ini");
			jniDownSetupINI(1);
		} else {
			SDCardReader sd_reader = new SDCardReader(this);
			StorageInfo s = sd_reader.findStorage();
			String SDpath = null;
			if (s != null) {
				SDpath = s.getPath();
				storageType = s.getType();
			}
			// If no storage is found, mSDpath stays null and the path below becomes
			// "null/setup.ini", so the existence check fails and the insert-card alert closes the
			// activity.
			if (SDpath != null) {
				mSDpath = SDpath + "/setup";
			}
		}
		
		titlebackBtn = (Button) findViewById(R.id.btn_title_back);
		titlebackBtn.setOnClickListener(this);
		dateAndtime = (TextView) findViewById(R.id.setup_date_time);
		dateAndtime.setOnClickListener(this);
		videoSetting = (TextView) findViewById(R.id.setup_video);
		videoSetting.setOnClickListener(this);
		audioSetting = (TextView) findViewById(R.id.setup_audio);
		audioSetting.setOnClickListener(this);
		sensorSetting = (TextView) findViewById(R.id.setup_sensor);
		sensorSetting.setOnClickListener(this);
		storagesetting = (TextView) findViewById(R.id.setup_storage);
		storagesetting.setOnClickListener(this);
		dischargesetting = (TextView) findViewById(R.id.setup_blockvoltage);
		dischargesetting.setOnClickListener(this);
		speedSetting = (TextView) findViewById(R.id.setup_speed_unit);
		speedSetting.setOnClickListener(this);
		carNumberSetting = (TextView) findViewById(R.id.setup_car_number);
		carNumberSetting.setOnClickListener(this);
		wifisetting = (RelativeLayout) findViewById(R.id.setup_wifisetting);
		wifisetting.setOnClickListener(this);
		// Hidden, so its click case below is not reachable from this layout.
		wifisetting.setVisibility(View.GONE);
		verinfo = (TextView) findViewById(R.id.info_version);
		
		// In remote mode the same version display runs in the handler once the download succeeds.
		if (!is_wifi_setup)
		{
			optioniniFile = new File(mSDpath + "/" + fileName);
			Log.i("File Path", optioniniFile+"");
			if (!optioniniFile.exists())
        	{
				alert(R.string.INSERT_SDCARD);
        	}
			
			/* Read Version Information */
			SetupFile optionSetup = new SetupFile(mSDpath, fileName);
	    	String verStr = optionSetup.getINI(versionSection, versionKey);
	    	String versionStr = "v";
	    	// For example, "V123" is too short and shows just "v", while "V1234" gives "1" and
	    	// "23", so the display reads "v1.23".
	    	if (verStr != null && verStr.length() > 4) {
	    	versionStr =  versionStr + verStr.substring(1,2) + "." + verStr.substring(2,4);
	    	}
	    	verinfo.setText(getResources().getString(R.string.FIRM_VER)+ " " +versionStr);
		}
	}

	/**
	 * Non-cancelable, and its only button finishes the activity, so every error path ends the
	 * screen once the alert is acknowledged.
	 */
	public void alert(int id)
	{
		AlertDialog.Builder exceptionDialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.app_name)
				.setMessage(id)
				.setCancelable(false)
				.setNeutralButton(R.string.CLOSE,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						});
		exceptionDialog.show();
	}
	@Override
	public void onClick(View v)
	{
		// Every click, including the title back button, is ignored until setup.ini exists.
		if (optioniniFile != null && optioniniFile.exists())
		{
			switch (v.getId())
			{
			case R.id.btn_title_back:
				onBackPressed();
				break;
			case R.id.setup_date_time:
			{
				Intent intent = new Intent(OptionActivity.this,DateTime.class);
				// Request code 100 makes onActivityResult upload the settings and then set the
				// time.
				startActivityForResult(intent, 100);
			}
				break;
			case R.id.setup_video:
			{
				Intent intent = new Intent(OptionActivity.this,VideoSetup.class);
				startActivity(intent);
			}
				break;
			case R.id.setup_audio:
			{
				Intent intent = new Intent(OptionActivity.this,AudioSetup.class);
				startActivity(intent);
			}
				break;
			case R.id.setup_sensor:
			{
				Intent intent = new Intent(OptionActivity.this,SensorSetup.class);
				startActivity(intent);
			}
				break;
			case R.id.setup_wifisetting:
			{
				Intent intent = new Intent(OptionActivity.this,WiFiSetup.class);
				startActivity(intent);
			}
				break;
			case R.id.setup_storage:
			{
				Intent intent = new Intent(OptionActivity.this,StorageSetup.class);
				// Request code 200 makes onActivityResult upload the settings.
				startActivityForResult(intent, 200);
			}
				break;
			case R.id.setup_speed_unit:
			{
				Intent intent = new Intent(OptionActivity.this,SpeedUnitSetup.class);
				startActivity(intent);
			}
				break;
			case R.id.setup_car_number:
			{
				Intent intent = new Intent(OptionActivity.this,CarNumberSetup.class);
				startActivity(intent);
			}
				break;
			case R.id.setup_blockvoltage:
			{
				Intent intent = new Intent(OptionActivity.this,BlockVoltage.class);
				startActivity(intent);
			}
				break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// While a poll is pending, the default back behaviour applies. Otherwise the checks run in
		// this order: remote with changes, then USB storage, then a plain finish.
		if (this.timer_checker_ftp != null) {
			super.onBackPressed();
		} else if (is_wifi_setup && is_change) {
			AlertDialog.Builder exceptionDialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(R.string.QUESTION_SAVE)
					.setCancelable(false)
					.setNeutralButton(R.string.OK,
							new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									// Saving uploads the file under the updating spinner; the
									// handler finishes or shows the reboot alert on success.
									showDialog(DLG_UPDATE);
									SetupXMLManager setupXmlmanager = new SetupXMLManager(OptionActivity.this);
									mSDpath = setupXmlmanager.loadSavePath();
									timer_checker_ftp = new Timer();
									timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
									jniInitFTP(mSDpath, "setup.ini");
									jniDownSetupINI(0);
								}
							})
					.setNegativeButton(R.string.CANCEL,
							new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									finish();
								}
							});
			exceptionDialog.show();
		} else if (storageType == StorageInfo.TYPE_USB) { // USB
			AlertDialog.Builder warningDialog = new AlertDialog.Builder(
					OptionActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.app_name)
					.setMessage(R.string.WARNING_USB_EJECT)
					.setCancelable(false)
					.setNeutralButton(R.string.CLOSE,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									finish();
								}
							});
			warningDialog.show();
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("ftp2","onPause is_change: " + is_change);
	}
	
	/**
	 * The framework calls this once per id and then reuses the dialog, so each dialog is
	 * configured only on first show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg = null;
		if (id == DLG_DOWN)
		{
			dlg_downloading.setIcon(android.R.drawable.ic_dialog_info);
			dlg_downloading.setTitle(R.string.app_name);
			dlg_downloading.setMessage(getResources().getString(
					R.string.SETUP_DOWNLOADING));
			dlg_downloading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_downloading.setCancelable(false);
			dlg = dlg_downloading;
		} else if (id == DLG_UPDATE) {
			dlg_updating.setIcon(android.R.drawable.ic_dialog_info);
			dlg_updating.setTitle(R.string.app_name);
			dlg_updating.setMessage(getResources().getString(
					R.string.UPDATING));
			dlg_updating.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_updating.setCancelable(false);
			dlg = dlg_updating;
		} else if (id == DLG_TIME) {
			dlg_time_change.setIcon(android.R.drawable.ic_dialog_info);
			dlg_time_change.setTitle(R.string.app_name);
			dlg_time_change.setMessage(getResources().getString(
					R.string.TIME_CHAGE_ING));
			dlg_time_change.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_time_change.setCancelable(false);
			dlg = dlg_time_change;
		} else {
			dlg = super.onCreateDialog(id);
		}
		
		return dlg;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled sub-screens start no transfer.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 100)
			{	
				showDialog(DLG_TIME);
				SetupXMLManager setupXmlmanager = new SetupXMLManager(OptionActivity.this);
				mSDpath = setupXmlmanager.loadSavePath();
				timer_checker_ftp = new Timer();
				timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
				jniInitFTP(mSDpath, "setup.ini");
				jniDownSetupINI(0);
				// Setting this after the transfer starts is safe, because the handler runs on this
				// same main thread and cannot handle the result before this method returns.
				is_time_change = true;
			}
			else if (requestCode == 200)
			{
				showDialog(DLG_UPDATE);
				SetupXMLManager setupXmlmanager = new SetupXMLManager(OptionActivity.this);
				mSDpath = setupXmlmanager.loadSavePath();
				timer_checker_ftp = new Timer();
				timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
				jniInitFTP(mSDpath, "setup.ini");
				jniDownSetupINI(0);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	protected void onDestroy()
	{
		// Stops polling so WorkTask does not post to a destroyed activity. WorkTask may null the
		// field meanwhile, so it is read once.
		Timer timer = timer_checker_ftp;
		// Cancelling is allowed even if the timer has already stopped itself.
		if (timer != null) {
			timer.cancel();
		}
		// In remote mode the downloaded local copy is deleted and the native FTP state is
		// released.
		if (is_wifi_setup)
		{
			if (optioniniFile != null && optioniniFile.exists()) {
				optioniniFile.delete();
			}
			jniUninitFTP();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the Timer thread. It hands results to the main thread through h_update, because
	 * dialogs and views may only be touched there.
	 */
	public class WorkTask extends TimerTask {
		@Override
		public void run()
		{
			Log.i("ftp2","timer task");
			
			// In local mode nothing is polled, so the timer stops itself on its first tick.
			if (!is_wifi_setup) {
				timer_checker_ftp.cancel();
				timer_checker_ftp = null;
			} else {
				int state = jniGetState();
				if (state != 0)
				{
					// A TimerTask may cancel its own timer. Nulling the field marks that no
					// transfer is pending.
					timer_checker_ftp.cancel();
					timer_checker_ftp = null;
					Message msg = h_update.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("UPDATE_STATE", state);
					msg.setData(b);
					h_update.sendMessage(msg);
					jniStateOK();
				}
			}
		}
	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs on the main
	 * thread.
	 */
	Handler h_update = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int ok = msg.getData().getInt("UPDATE_STATE");
			// Negative states close whichever spinners are open and show an alert chosen by code;
			// any unlisted negative value is reported as a connection failure.
			if (ok < 0)
			{
				if (ok == -2) {
					dismissDialog(DLG_DOWN);
					alert(R.string.SETUP_DOWN_FAIL);
				} else if (ok == -3) {
					// The upload before a time change runs under the time dialog.
					if (dlg_updating.isShowing()) {
						dismissDialog(DLG_UPDATE);
					}
					if (dlg_time_change.isShowing()) {
						dismissDialog(DLG_TIME);
					}
					alert(R.string.SETUP_UPLOAD_FAIL);
				} else if (ok == -4) {
					dismissDialog(DLG_TIME);
					alert(R.string.TIME_CHAGE_FAIL);
				} else if (ok == -5) {
					if (dlg_downloading.isShowing()) {
						dismissDialog(DLG_DOWN);
					}
					if (dlg_updating.isShowing()) {
						dismissDialog(DLG_UPDATE);
					}
					alert(R.string.FILE_READ_FAIL);
				} else {
					if (dlg_downloading.isShowing()) {
						dismissDialog(DLG_DOWN);
					}
					if (dlg_updating.isShowing()) {
						dismissDialog(DLG_UPDATE);
					}
					if (dlg_time_change.isShowing()) {
						dismissDialog(DLG_TIME);
					}
					alert(R.string.FTP_CONNECT_FAIL);
				}
			}
			else
			{
				// Success is routed by flag: a pending time change first, then a saved change,
				// otherwise the initial download. A finished time change also lands in one of the
				// last two, under the time dialog.
				if (ok == 1) { 
					if (is_time_change) {
						is_time_change = false;
						
						Calendar cal = Calendar.getInstance();
						cal.setTimeZone(TimeZone.getTimeZone("GMT"));
						// This is in seconds: epoch seconds plus
						// DateTime.offset. For example, 1,700,000,000 + 3,600 = 1,700,003,600. The
						// GMT zone does not change getTimeInMillis, which is zone-independent.
						long seconds = cal.getTimeInMillis()/1000 + DateTime.offset;
						// A negative total cannot be passed as epoch seconds, so it is reported as
						// a time-change failure.
						if (seconds < 0) {
							dismissDialog(DLG_TIME);
							alert(R.string.TIME_CHAGE_FAIL);
						} else {
							Log.i("ftp2", "millis: " + seconds);
							jniInitFTP("", "");
							jniSetTime(seconds);
							
							// A fresh poll waits for the time-set result, which comes back through
							// this handler again.
							timer_checker_ftp = new Timer();
							timer_checker_ftp.schedule(new WorkTask(), 0, 1000);
						}
					}
					else if (is_change) {
						is_change = false;

						if (dlg_updating.isShowing()) {
							dismissDialog(DLG_UPDATE);
						}
						if (dlg_time_change.isShowing()) {
							dismissDialog(DLG_TIME);
						}
						// The reboot alert finishes on tap; otherwise the screen closes at once.
						if (is_reboot) {
							alert(R.string.CHANGE_SAVE_REBOOT);
						} else {
							Log.i("ftp2","OptionActivity upload success");
							finish();
						}
					} else {
						if (dlg_time_change.isShowing()) {
							dismissDialog(DLG_TIME);
						}
						// The initial download is done, so setup.ini is loaded and the version is
						// shown, as in local mode.
						dismissDialog(DLG_DOWN);
						optioniniFile = new File(mSDpath + "/" + fileName);
						Log.i("File Path", optioniniFile + "");
						if (!optioniniFile.exists())
				        {
				        		alert(R.string.SETUP_DOWN_FAIL);
				        }
				        
				        SetupFile optionSetup = new SetupFile(mSDpath, fileName);
				    	String verStr = optionSetup.getINI(versionSection, versionKey);
				    	String versionStr = "v";
				    	if (verStr != null && verStr.length() > 4) {
				    	versionStr =  versionStr + verStr.substring(1,2)+ "." + verStr.substring(2,4);
				    	}
				    	verinfo.setText(getResources().getString(R.string.FIRM_VER)+ " " +versionStr);
					}
				} else if (ok == 2) {
					alert(R.string.CHANGE_SAVE_REBOOT);
				}
			}
		}
	};

	
}
