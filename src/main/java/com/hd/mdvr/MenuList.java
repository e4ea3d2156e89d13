/*
 * Portrait main menu that loads the native RTSP library and sends each of seven buttons to a
 * viewer or settings activity. It also drives the emergency background service. The service is
 * started on every onResume while the saved emergency flag is on. It is also started or stopped by
 * the two emergencyreveiver broadcasts, which the receiver registered in onCreate and unregistered
 * in onDestroy handles. The static emergencyService keeps the ComponentName from the first start,
 * so later starts and stops target that component. Start-up also creates the configured save
 * directory and may show a one-time permission notice.
 */
package com.hd.mdvr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.hd.mdvr.about.About_Activity;
import com.hd.mdvr.accountsetting.AccountSetting;
import com.hd.mdvr.accountsetting.SetupXMLManager;
import com.hd.mdvr.emergency.EmergencyService;
import com.hd.mdvr.emergency.EmergencyXMLManager;
import com.hd.mdvr.liveviewer.DeviceActivity;
import com.hd.mdvr.localfileview.LocalFileListActivity;
import com.hd.mdvr.review.ReView;
import com.hd.mdvr.sdfileview.SDFileListActivity;
import com.hd.mdvr.util.PrintLog;

import java.io.File;
import java.util.Locale;

/**
 * Menu for viewer
 * 
 * 
 */
public class MenuList extends Activity implements View.OnClickListener {

	private static final String TAG = MenuList.class.getSimpleName();

	private Button btn_search;
	private Button btn_live;
	private Button btn_video;
	private Button btn_screenshot;
	private Button btn_sdcard;
	private Button btn_setup;
	private Button btn_info;

	public RtspLibManager rtspLib;

	private EmergencyXMLManager xmlManager;
    public static int display_width;
	
	/**
	 * Static, so it outlives a recreated activity. It stays null until the first
	 * startEmergencyService call stores a result.
	 */
	public static ComponentName emergencyService = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.menulist);

		// The load runs before the buttons are wired, and loadRtspLib blocks until its worker
		// thread finishes.
		rtspLib = new RtspLibManager(MenuList.this);
		rtspLib.loadRtspLib();
		
		btn_search = (Button) findViewById(R.id.btn_main_search);
		btn_live = (Button) findViewById(R.id.btn_main_live);
		btn_sdcard = (Button) findViewById(R.id.btn_main_sd);
		btn_info = (Button) findViewById(R.id.btn_main_info);
		btn_screenshot = (Button) findViewById(R.id.btn_main_screenshot);
		btn_setup = (Button) findViewById(R.id.btn_main_setup);
		btn_video = (Button) findViewById(R.id.btn_main_video);

		btn_search.setOnClickListener(this);
		btn_live.setOnClickListener(this);
		btn_sdcard.setOnClickListener(this);
		btn_info.setOnClickListener(this);
		btn_screenshot.setOnClickListener(this);
		btn_setup.setOnClickListener(this);
		btn_video.setOnClickListener(this);

		btn_search.setOnClickListener(this);

		xmlManager = new EmergencyXMLManager(this);
		
		
    	 IntentFilter itFilter = new IntentFilter(); //인텐트 필터 생성
 		itFilter.addAction("com.hd.mdvr.emergencyreveiver.start");
 		itFilter.addAction("com.hd.mdvr.emergencyreveiver.stop");

 		// Passing a permission means only senders holding C2D_MESSAGE are delivered. The null
 		// handler makes onReceive run on the main thread.
 		this.registerReceiver(mEmergecyReceiver, itFilter, Manifest.permission.C2D_MESSAGE, null);
 		
 		//경로 생성 
		SetupXMLManager setupXMLManager = new SetupXMLManager(this);
		// mkdirs also creates missing parent folders. The returned File is not used here.
		makeDirectory(setupXMLManager.loadSavePath()); 
		
		setPreferenctCheckPermission(setupXMLManager);
	}

    /**
     * Always stops before starting, so a running instance is torn down and each start broadcast or
     * flagged resume restarts it. The first call stores the ComponentName returned by
     * startService, and later calls address that component directly.
     */
    private void startEmergencyService(){
    	
		 Intent i = new Intent();
		 if(emergencyService==null){
			 i= new Intent(this,EmergencyService.class);
			 stopService(i);
			 emergencyService = startService(i);
		 }
		 else {
			 i.setComponent(emergencyService);		
			 stopService(i);
			 startService(i);
		 }
			
    }

    /**
     * Uses the stored component when there is one, otherwise an explicit EmergencyService intent,
     * so a stop works even before any start in this process.
     */
    private void stopEmergencyService(){
		 Intent i = new Intent();
		 if(emergencyService==null){
			 i= new Intent(this,EmergencyService.class);
		 }
		 else i.setComponent(emergencyService);		


    	stopService(i);
    }
    BroadcastReceiver mEmergecyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Any other action is ignored.
			if ("com.hd.mdvr.emergencyreveiver.start".equals(action)) {
				startEmergencyService();
			} else if ("com.hd.mdvr.emergencyreveiver.stop".equals(action)) {
				stopEmergencyService();
			}
			
		}
	};
	
    /**
     * Width in pixels of the default display, read through Display.getWidth.
     */
    public int getDisplayWidth() {
		Display dis = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		return dis.getWidth();
    }

	public void onClick(View v) {
		
		switch (v.getId()) {

		// Search and live both open DeviceActivity. Only the boolean FTP_List extra tells them
		// apart: true for search, false for live.
		case R.id.btn_main_search:
			Intent itMain= new Intent(this,DeviceActivity.class);
			itMain.putExtra("FTP_List", true);
			startActivity(itMain);
			break;

		case R.id.btn_main_live:
			//LiveViewer
			Intent intent = new Intent(this, DeviceActivity.class);
			
			intent.putExtra("FTP_List", false);
			startActivity(intent);
			break;

		case R.id.btn_main_video:

			Intent item = new Intent(this, LocalFileListActivity.class);
			startActivity(item);
			break;

		case R.id.btn_main_screenshot:
			startActivity(new Intent(this, ReView.class));
			break;

		case R.id.btn_main_sd:
			Intent it2 = new Intent(this, SDFileListActivity.class);
			startActivity(it2);

			break;

		case R.id.btn_main_info:
			Intent itAbout = new Intent(this, About_Activity.class);
			startActivity(itAbout);
			break;

		// No break follows, so control falls into default, which only breaks.
		case R.id.btn_main_setup:
			startActivity(new Intent(this, AccountSetting.class));

		default:
			break;
		}

	}

	/**
	 * BACK shows an exit dialog: OK finishes the activity and cancel only closes the dialog.
	 * super.onKeyDown is never called, and false is returned for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 키 Event가 BACK Key 일때
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setIcon(R.drawable.icon) // 아이콘
									// 설정
					.setTitle(R.string.app_name) // 제목 설정
					.setMessage(getResources().getString(R.string.EXIT_MSG)) // 메세지
																				// 설정
					.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
						// 확인 버튼 클릭시 설정
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
						// 취소 버튼 클릭시 설정
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		}
		return false;
	}

	@Override
	protected void onResume() {
		// Checked on every resume, so while the flag is on, each return to the menu restarts the
		// service through the stop-then-start path.
		boolean isEmergency = xmlManager.loadEmergencyOn();

		if(isEmergency)this.startEmergencyService();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		this.unregisterReceiver(mEmergecyReceiver);
		super.onDestroy();
	}
	
	/**
	 * Returns the File for dir_path whether or not creation worked, because the result of mkdirs
	 * is not checked.
	 */
	public File makeDirectory(String dir_path){
		File dir = new File (dir_path);		
		if(!dir.exists())dir.mkdirs(); 

		return dir;
	}

	/**
	 * Shows the notice only while permission_popup is false (also the default when the key is
	 * absent) and the locale's country is KR. The dialog sets the flag to true when OK is pressed,
	 * so the notice reappears on each start until then.
	 */
	private void setPreferenctCheckPermission(SetupXMLManager xmlMgr) {
		boolean isPermission = xmlMgr.pref.getBoolean("permission_popup", false);
		Locale mLoc = getResources().getConfiguration().locale;
		String country = mLoc.getCountry();
		PrintLog.i(TAG, "ispermission : " + isPermission);
		if (!xmlMgr.pref.getBoolean("permission_popup", false)){
			if(country.equals("KR")){
				PermissionNotiDialog dateDialog = new PermissionNotiDialog(this);
				dateDialog.setPositiveButton(dialogListener);
				dateDialog.show();
			}
		}
		
	}

	/**
	 * Handed to PermissionNotiDialog.setPositiveButton. It dismisses for BUTTON_POSITIVE and
	 * ignores other buttons.
	 */
	final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
			}
		}
	};
}
