/*
 * Lets the user view and change the recording save path, open the SD-card setup screen that
 * matches the detected device model, and download firmware onto the removable storage. existsFile
 * picks the model from whichever setup ini file is on the storage, and onClick branches on that
 * result. For the "nadafile" model, versionCheck compares the local and server versions, then
 * ServerCtrl fetches the update info and the firmware, reporting through h_down_update and
 * h_down_firmware to the DLG_DOWN progress dialog. For the two alba models, showing
 * MULTI_DOWNLOAD_DIALOG makes onPrepareDialog start MultiDownThread. That thread resolves each
 * file through connectCheck, streams it, and posts percentages to netHandler, which completes the
 * job once every file is counted. The UI thread and the download thread share deviceModel,
 * albaLength, firmAddr, firmName, strsize, fileCount and threadState.
 */
package com.hd.mdvr.accountsetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.hd.mdvr.albasetup.AlbaOptionActivity;
import com.hd.mdvr.filectrl.SDCardReader;
import com.hd.mdvr.filectrl.StorageInfo;
import com.hd.mdvr.firmwareupgrade.ServerCtrl;
import com.hd.mdvr.sdsetup.OptionActivity;
import com.hd.mdvr.sdsetup.SetupFile;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class AccountSetting extends Activity implements View.OnClickListener {

	/**
	 * Null until existsFile finds a setup ini file, then one of "nadafile", "alba2file" or
	 * "albaminifile". Callers use equals on it right after existsFile, so a null here raises
	 * NullPointerException.
	 */
	public static String deviceModel;
	private Context context;
	private Button btn_title_back;

	private RelativeLayout layout_EditPath;
	private RelativeLayout layout_DefaultPath;
	private RelativeLayout sdcard_setup;
	private RelativeLayout firmware_down;

	private TextView edt_save_path;

	private SetupXMLManager setupXMLManager;

	private ProgressDialog dlg_downloading;

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	public static final int DLG_DOWN = 101;
	public static final int DLG_FAIL_SERVER = 102;
	public static final int DLG_FAIL_DOWN = 103;
	public static final int WARNING_DIALOG = 104;
	public static final int FIRM_SELECT_DIALOG = 105;
	public static final int SETUP_SELECT_DIALOG = 106;
	
	private ServerCtrl server_ctrl;
	/**
	 * Key/value pairs parsed from the server's update reply; the "path" and "size" keys drive the
	 * download and the cleanup of a partial file.
	 */
	private HashMap<String, String> update_info;
	/**
	 * Root of the storage found by SDCardReader, or null when none was found; downloaded files are
	 * written directly under it.
	 */
	private String usb_path;
	private int storageType;
	/**
	 * True once a single-file firmware download has started; the cancel button clears it so that a
	 * later error report does not open DLG_FAIL_DOWN.
	 */
	private boolean is_update = false;
	private SetupFile accountSetup;
	/**
	 * Id for the multi-file progress dialog, handled apart from the other dialog ids.
	 */
	private static final int MULTI_DOWNLOAD_DIALOG = 3 ;
	/**
	 * Info files for the alba2 model; each one names a firmware file and its size. Index i lines
	 * up with firmAddr, firmName and strsize.
	 */
	private String[] alba2firmAddr = {"http://www.firmware-update.example/update/firmware/albatross2/CLBOOT.txt",
			"http://www.firmware-update.example/update/firmware/albatross2/MD7500P_Bootmain.txt",
			"http://www.firmware-update.example/update/firmware/albatross2/MD7500P_Eboot.txt",
			"http://www.firmware-update.example/update/firmware/albatross2/MD7500P_Kernel.txt",
			"http://www.firmware-update.example/update/firmware/albatross2/MD7500P_Meminfo.txt",
			"http://www.firmware-update.example/update/firmware/albatross2/MD7500P_Rootfs.txt"};
	
	private String[] albaminifirmAddr = { "http://www.firmware-update.example/update/firmware/albatross_mini/MD7200P_Boot.txt", 
			"http://www.firmware-update.example/update/firmware/albatross_mini/MD7200P.txt"};
	/**
	 * Firmware download address per index, filled by connectCheck.
	 */
	private String[] firmAddr;
	/**
	 * Local target path per index; entries after a failed lookup stay null.
	 */
	private String[] firmName;
	/**
	 * Expected byte count per index, kept as text and parsed for each progress step.
	 */
	private String[] strsize;
	/**
	 * Number of info files for the detected alba model (6 or 2). existsFile does not reset it, so
	 * it keeps the last alba count when a different model is found.
	 */
	private int albaLength = 0 ;
	private String addr;
	private boolean isModel;
	private boolean isWiFi;
	/**
	 * Files fully streamed by MultiDownThread; netHandler compares it with albaLength to detect
	 * completion.
	 */
	private int fileCount = 0 ;
	private static final int THREAD_RUNNING = 8;
	private static final int THREAD_STOP = 9;
	/**
	 * THREAD_RUNNING while the download loop may continue; THREAD_STOP makes the read loop exit
	 * after the current chunk.
	 */
	private int threadState;
	private ProgressDialog multi_downdialog;
	private MultiDownThread multiDownThread;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// A window feature must be requested before setContentView, so the title bar is removed
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accountsetting);

		btn_title_back = (Button) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		
		context = this;
		setupXMLManager = new SetupXMLManager(this);
		
		edt_save_path = (TextView)findViewById(R.id.save_path_change);
		layout_EditPath = (RelativeLayout)findViewById(R.id.layout_editpath);
		layout_EditPath.setOnClickListener(this);
		
		layout_DefaultPath = (RelativeLayout)findViewById(R.id.layout_defaultpath);
		layout_DefaultPath.setOnClickListener(this);
		
		sdcard_setup = (RelativeLayout)findViewById(R.id.sdcard_setup);
		sdcard_setup.setOnClickListener(this);
		
		firmware_down = (RelativeLayout)findViewById(R.id.firmware_down);
		firmware_down.setOnClickListener(this);
		// The firmware download row starts hidden.
		firmware_down.setVisibility(View.GONE);
		
		update_info = new HashMap<String, String>();
		server_ctrl = new ServerCtrl();
		// Both progress dialogs are created once here; onCreateDialog configures and returns these
		// same objects, so the handlers update the dialog that is on screen.
		dlg_downloading = new ProgressDialog(this); 
		multi_downdialog = new ProgressDialog(this); 
	}
	
	/**
	 * Holds a save path split into its parent directory (with a trailing slash) and its last name
	 * segment.
	 */
	public class PathInfo
	{
		public String path;
		public String folder;
	}
	
	/**
	 * Splits at the last slash; for example "/mnt/sdcard/MDVR" gives "/mnt/sdcard/" and "MDVR".
	 * For "/" or a path with a trailing slash, the folder is empty and is replaced by the app
	 * name.
	 */
	public PathInfo getHighPath(String path)
	{
		PathInfo info = new PathInfo();
		int end = path.lastIndexOf("/");
		info.path = path.substring(0, end) + "/";
		info.folder = path.substring(end + 1, path.length());
		
		if(info.path.equals(""))
			info.path = setupXMLManager.getDefaultSavePath() + "/";
		
		if(info.folder.equals(""))
			info.folder = getResources().getString(R.string.app_name);
		return info;
	}
	
	/**
	 * Checks the three ini files in a fixed order, and the first one that exists wins. When no
	 * storage is found, getPath throws, the catch logs it, and deviceModel stays null.
	 */
	public void existsFile(){
		SDCardReader sd_reader=new SDCardReader(this);
		com.hd.mdvr.filectrl.StorageInfo s;
		s = sd_reader.findStorage();
		deviceModel = null;
		
		try{
		File nadafile = new File(s.getPath() + "/setup/setup.ini");
		File alba2file = new File(s.getPath() + "/Setup/albatrossII.ini");
		File albaminifile = new File(s.getPath() + "/Setup/AlbatrossMini.ini");
	    if (nadafile.exists()) {
	        Log.i("ji","nadafile Exists");
	        deviceModel = "nadafile";
	      } else if(alba2file.exists()){
	    	Log.i("ji","alba2file Exists");
	    	deviceModel = "alba2file";
	    	albaLength = alba2firmAddr.length;
	      }else if(albaminifile.exists()){
	    	Log.i("ji","albaminifile Exists");
	    	deviceModel = "albaminifile";
	    	albaLength = albaminifirmAddr.length;
	      }
	    // strsize is reallocated on each detection and sized by albaLength, so connectCheck can
	    // fill one entry per info file.
	    strsize = new String[albaLength];
	    Log.i("ji","albaLength : "+ albaLength);
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		com.hd.mdvr.filectrl.StorageInfo s;
		
		switch(v.getId()){
			case R.id.layout_editpath:
				intent = new Intent(this, SavePath.class);
				// The stored save path is split so that SavePath receives the parent directory and
				// the folder name as separate extras.
				String path = setupXMLManager.loadSavePath();
				PathInfo info = getHighPath(path);
				
				intent.putExtra("aspath", info.path);
				intent.putExtra("asfolder", info.folder);
				startActivity(intent);
				break;
				
			case R.id.layout_defaultpath:
				intent = new Intent(this, PathDefault.class);
				startActivity(intent);
				break;
				
			case R.id.sdcard_setup:
				// If no model was detected, the equals call throws NullPointerException; the catch
				// turns that into the insert-SD-card alert.
				existsFile();
				try{
			    if (deviceModel.equals("nadafile")){
			    	Log.i("ji","nadafile Exists");
			    	intent = new Intent(this, OptionActivity.class);
					OptionActivity.is_wifi_setup = false;
					startActivity(intent);
			      }else if(deviceModel.equals("alba2file")){
			    	Log.i("ji","alba2file Exists");
			    	intent = new Intent(this, AlbaOptionActivity.class);
			    	intent.putExtra("albatross", "alba2");
					OptionActivity.is_wifi_setup = false;
					startActivity(intent);
			      }else if(deviceModel.equals("albaminifile")){
			    	Log.i("ji","albaminifile Exists");
			    	intent = new Intent(this, AlbaOptionActivity.class);
			    	intent.putExtra("albatross", "albamini");
			    	OptionActivity.is_wifi_setup = false;
					startActivity(intent);
			      }
				}catch(Exception e){
					e.printStackTrace();
					alert(R.string.INSERT_SDCARD);
				}
				break;
				
			case R.id.firmware_down:
				// The checks run in order: network, then storage, then model; each failure shows
				// its own alert and ends the click.
				existsFile();
				SDCardReader sd_reader=new SDCardReader(this);
					s = sd_reader.findStorage();
					if(s == null)
						usb_path = null;
					else
					{
						usb_path = s.getPath();
						storageType = s.getType();
					}
				if(isOnline() == false){
					alert(R.string.REG_STATUS_TIME_OUT);
					break;
				}
				if(usb_path == null)
				{
					alert(R.string.INSERT_SDCARD);
					break;
				}
				if(deviceModel.equals("nadafile"))
				{
					// Reads setup.ini to choose the update info. A MODEL entry must be "4CH-HD";
					// without one, the maximum channel count must be 4 or 2. Any other value is
					// treated as missing storage.
					accountSetup = new SetupFile(usb_path+"/setup/", "setup.ini");
					isModel = accountSetup.checkSection("SYSTEM", "MODEL");
					Log.i("ji","isModel : "+ isModel);
					isWiFi = accountSetup.checkSection("WIFI","TIMEOUT");
					Log.i("ji","isWiFi : "+ isWiFi);
					
					if(isModel == true){
						String modelName = accountSetup.getINI("SYSTEM", "MODEL");
						 Log.i("ji","modelName : "+ modelName);
				 		if(modelName.trim().equals("4CH-HD")){
				 			addr = "http://www.firmware-update.example/update/firmware/mdvr/update.txt";
				 		}else{
							alert(R.string.INSERT_SDCARD);
							break;
						}
				 	}else{
						int max_ch = 0;
				 		max_ch = accountSetup.getMaxchannel();
				 		if(max_ch == 4){
				 			addr = "http://www.firmware-update.example/update/firmware/mdvr/update.txt";
				 		}else if(max_ch == 2){
				 			if(isWiFi == true)
				 				addr = "http://www.firmware-update.example/update/firmware/mdvr/update.txt";
							else
								addr = "http://www.firmware-update.example/update/firmware/mdvr/update.txt";
				 		}else{
							alert(R.string.INSERT_SDCARD);
							break;
				 		}
				 	}
					// Returns 1 when the server version is newer, 0 when it is not, and -1 when
					// update.txt could not be downloaded.
					int versioncheck=versionCheck(addr,usb_path);
					
					Log.i("ji","address : "+ addr);
					Log.i("ji","versioncheck : "+ versioncheck);
					if(usb_path==null){
						alert(R.string.INSERT_SDCARD);
						break;
					}
					if(versioncheck==0){
						alert(R.string.ALREADY_UPGRADE);
						break;
					}else if(versioncheck==1){
						// After confirmation, ServerCtrl fetches the update info and replies to
						// h_down_update, while DLG_DOWN shows progress.
						new AlertDialog.Builder(this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.app_name)
						.setMessage(context.getResources().getString(R.string.DOWN_QUESTION))
						.setPositiveButton(context.getResources().getString(R.string.OK), new  DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							 	server_ctrl.DownUpdateInfo(h_down_update, addr);
							 	showDialog(DLG_DOWN);
							}
						})
						.setNegativeButton(context.getResources().getString(R.string.CANCEL), null)
						.show();
						break;
					}
					else if(versioncheck==-1){
						alert(R.string.REG_STATUS_TIME_OUT);
						break;
					}
				}
				else if(deviceModel.equals("alba2file")){
					// The alba models skip the version check; showing MULTI_DOWNLOAD_DIALOG starts
					// the download through onPrepareDialog.
					new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(context.getResources().getString(R.string.DOWN_QUESTION))
					.setPositiveButton(context.getResources().getString(R.string.OK), new  DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showDialog(MULTI_DOWNLOAD_DIALOG);
						}
					})
					.setNegativeButton(context.getResources().getString(R.string.CANCEL), null)
					.show();
				}else if(deviceModel.equals("albaminifile")){
					new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(context.getResources().getString(R.string.DOWN_QUESTION))
					.setPositiveButton(context.getResources().getString(R.string.OK), new  DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showDialog(MULTI_DOWNLOAD_DIALOG);
						}
					})
					.setNegativeButton(context.getResources().getString(R.string.CANCEL), null)
					.show();
				}
				break;
		}
	} 
	
	/**
	 * Downloads update.txt to the storage root, reads its version line (getInfo deletes the file),
	 * and compares it with VERSION from setup.ini. For example, "1.02.0003" (1020003) against
	 * "1.03.0001" (1030001) returns 1. A missing or unparsable server version counts as 0.
	 */
	public int versionCheck(String add,String path){

		// This local variable shadows the is_update field.
		int is_update = 0;
		long old_ver = parseVersion(accountSetup.getINI("SYSTEM", "VERSION").trim());
		boolean check = txtfileDown(add, path+"/update.txt");
		
		if(check ==false)
			is_update = -1;
		else
		{
			String new_info = getInfo(path+"/update.txt");
			long new_ver = new_info == null ? 0 : parseVersion(new_info.trim());
			Log.i("ji","old_version : "+ old_ver);
			Log.i("ji","new_version : "+ new_ver);
			if(old_ver < new_ver)
				is_update = 1;
		}
		return is_update;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		// Refreshes the shown path each time the activity resumes, so a change made in SavePath or
		// PathDefault appears on return.
		String path = setupXMLManager.loadSavePath();
		edt_save_path.setText(path);
		super.onResume();
	}
	
	public void alert(int id)
	{
		// A modal message whose only button closes it.
		AlertDialog.Builder exceptionDialog = new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon)
		.setTitle(R.string.app_name)
		.setMessage(id)
		.setCancelable(false)
		.setNeutralButton(R.string.CLOSE, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
			});
		exceptionDialog.show();
	}
	
	/**
	 * With managed dialogs, this runs once per id to build the dialog, and onPrepareDialog runs on
	 * every show. The local dlg_downloading shadows the field, which is reached through this.
	 */
	protected Dialog onCreateDialog(final int id, Bundle args) {
		Dialog dlg_downloading = null ;
		
		if (id == DLG_DOWN) {
			this.dlg_downloading.setIcon(R.drawable.icon);
			this.dlg_downloading.setTitle(R.string.app_name);
			this.dlg_downloading.setMessage(getResources().getString(R.string.FIRM_DOWN_ING)); 
			this.dlg_downloading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.dlg_downloading.setMax(100);
			this.dlg_downloading.setProgress(0);
			this.dlg_downloading.setCancelable(false);
			this.dlg_downloading.setButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Stops the transfer and deletes the partial file, named by the last segment
					// of the server "path", from the storage root. Clearing is_update keeps the
					// error report that follows from showing the failure dialog.
					server_ctrl.stopDownFirmware();
					if(update_info.size() > 0)
					{
						int idx = update_info.get("path").lastIndexOf("/");
						String file_name = update_info.get("path").substring(idx + 1);
						File file = new File(usb_path + "/" + file_name);
						file.delete();
					}
					AccountSetting.this.dlg_downloading.setProgress(0);
					is_update = false;
				}
			});
			dlg_downloading = this.dlg_downloading;	
		}
		else if(id == DLG_FAIL_SERVER) {
			dlg_downloading = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(getResources().getText(R.string.FAIL_DOWN))
			.setCancelable(false)
			.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Both failure dialogs close the whole activity when confirmed.
					finish();
				}
			})
			.create();
		}
		 else if(id == DLG_FAIL_DOWN) {
			dlg_downloading = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.app_name)
				.setMessage(getResources().getText(R.string.FIRM_DOWN_FAIL))
				.setCancelable(false)
				.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.create();
		}
		
		 else if(id == WARNING_DIALOG)
			{
				AlertDialog.Builder warningDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.app_name)
				.setMessage(R.string.WARNING_USB_EJECT)
				.setCancelable(false)
				.setNeutralButton(R.string.CLOSE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				// The warning is shown straight from the builder; the returned dialog is whatever
				// the superclass gives for this id.
				warningDialog.show();
				dlg_downloading = super.onCreateDialog(id, args);
			}
		 else if (id == MULTI_DOWNLOAD_DIALOG) {
				this.multi_downdialog.setIcon(R.drawable.icon);
				this.multi_downdialog.setTitle(R.string.app_name);
				this.multi_downdialog.setMessage(getResources().getString(R.string.FIRM_DOWN_ING)); 
				this.multi_downdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				this.multi_downdialog.setMax(100);
				this.multi_downdialog.setProgress(0);
				this.multi_downdialog.setCancelable(false);
				this.multi_downdialog.setButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Sets THREAD_STOP so the read loop ends, interrupts any one-second sleep,
						// then waits on the UI thread for the thread to exit.
						threadStop(THREAD_STOP);
				       	multiDownThread.interrupt();
				       	try {
				       		multiDownThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						multi_downdialog.setProgress(0);
						multi_downdialog.dismiss(); 
						// Deletes every target file named so far, stopping at the first null
						// entry, which connectCheck leaves after a failed lookup.
						for(int i = 0 ; i < albaLength ; i++){
							Log.d("ji", "Delete File Name : " + firmName[i]);
							if(firmName[i] == null)
							   break;
							File deleteFile = new File(firmName[i]);
							deleteFile.delete();
						}
					}
				});
				return this.multi_downdialog;
		}else
			dlg_downloading = super.onCreateDialog(id, args);
		return dlg_downloading;
	}
	
	protected void onPrepareDialog (int id, Dialog dialog, Bundle args) 
	{
		// The progress bar is reset each time DLG_DOWN is shown.
		if (id == DLG_DOWN)
		{
			dlg_downloading.setProgress(0);
		}
		else if(id == MULTI_DOWNLOAD_DIALOG){
			// Each showing of the multi-download dialog resets fileCount and starts a fresh
			// MultiDownThread; THREAD_STOP is set first so any earlier loop ends.
			threadStop(THREAD_STOP);
			fileCount = 0 ;
			multiDownThread = new MultiDownThread();
			multiDownThread.start();
		}
		super.onPrepareDialog(id, dialog, args);
	}
	
	/**
	 * Handles ServerCtrl's update-info reply. A DOWN_STATE of -1 and an empty or null DOWN_INFO
	 * both show the server failure dialog, while other negative states are ignored. Otherwise each
	 * "key=value" line goes into update_info, and lines that do not split into exactly two parts
	 * are dropped. For example, "path=…/fw.bin" and "size=1048576" save to usb_path/fw.bin with a
	 * full size of 1048576.
	 */
	Handler h_down_update = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			Bundle b = msg.getData();
			int ret = b.getInt("DOWN_STATE");
			String str = b.getString("DOWN_INFO");
			if(ret < 0) {
				if(ret == -1) {
					dismissDialog(DLG_DOWN);
					showDialog(DLG_FAIL_SERVER);
				}
			}
			else {
				if(str == null) {
					dismissDialog(DLG_DOWN);
					showDialog(DLG_FAIL_SERVER);
				}
				else if(str.equals("")) {
					dismissDialog(DLG_DOWN);
					showDialog(DLG_FAIL_SERVER);
				}
				else {
					String[] split = str.split("\n");
					update_info.clear();
					for(int i=0;i<split.length;i++)
					{
						String[] val = split[i].split("=");
						if(val.length == 2) {
							update_info.put(val[0], val[1]);
						}
					}
					int idx = update_info.get("path").lastIndexOf("/");
					String file_name = update_info.get("path").substring(idx + 1);
					long full_size = Long.parseLong(update_info.get("size"));
					is_update = true;
					server_ctrl.downFirmware(h_down_firmware, update_info.get("path"), full_size, usb_path + "/" + file_name);
				}
			}
		}
	};
	
	/**
	 * DOWN_PER carries the progress. A negative value is an error: dismiss the dialog, show the
	 * failure only if is_update is true, and delete the partial file. A value of 100 means done, 1
	 * to 99 updates the bar, and 0 is ignored.
	 */
	Handler h_down_firmware = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			Bundle b = msg.getData();
			int ret = b.getInt("DOWN_PER");
			if(ret < 0) {
				Log.i("ftp2", "firmware down exception!!");
				if(dlg_downloading.isShowing())
					dismissDialog(DLG_DOWN);
				if(is_update) {
					showDialog(DLG_FAIL_DOWN);
				}
				int idx = update_info.get("path").lastIndexOf("/");
				String file_name = update_info.get("path").substring(idx + 1);
				File file = new File(usb_path + "/" + file_name);
				file.delete();
			}
			else if(ret == 100) {
				if(dlg_downloading.isShowing())
				{
					Log.i("ftp2", "\tFirmware Down OK");
					dlg_downloading.setProgress(0);
					dismissDialog(DLG_DOWN);
					
					// USB storage gets an eject warning after a completed download.
					if(storageType == StorageInfo.TYPE_USB) {
						showDialog(WARNING_DIALOG);
					}
				}	
			}
			else if(ret > 0 && ret < 100)
				dlg_downloading.setProgress(ret);
		}
	};
	
	/**
	 * Returns the value of the last "version=" line in the file, or null if there is none, and
	 * deletes the file once it has been read.
	 */
	public String getInfo(String _filename )
	{ 
		String info = null ;
		try{
			FileInputStream fis = new FileInputStream(_filename); 
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String readline;
			while((readline = br.readLine()) != null){ 
				String[] sp = readline.split("=");
				if(sp[0].equals("version")){
					info = sp[1] ;
				}
			}
			File txtFile = new File(_filename);
			txtFile.delete();
			fis.close();
		    br.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		return info;
	}
	
	// Dotted versions such as "1.23.4567" are packed into one number from their digit groups
	private long parseVersion(String str_ver) {
		long version=0;
		if(!str_ver.equals("")) {
			try {
				// Fixed positions expect one, two and four digits; "1.23.4567" gives "1", "23" and
				// "4567", which become 1234567. A string without a dot after position 0 is parsed
				// whole, and any parse failure leaves 0.
				if(str_ver.indexOf(".")>0){
					String v1 = str_ver.substring(0,1);
					String v2 = str_ver.substring(2,4);
					String v3 = str_ver.substring(5,9);
					version = Integer.parseInt(v1+v2+v3);
				}
				else
					version = Integer.parseInt(str_ver);
			} 
			catch(Exception e) {
			} 
		}
		return version;
	}
	
	/**
	 * Copies the URL's content into fileName in 1 KB chunks; it returns true only if the whole
	 * copy finished without an IOException.
	 */
	public boolean txtfileDown(String address , String fileName) {
		boolean success = false;
		try{
			URL url = new URL(address);
			OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
			URLConnection conn = url.openConnection();
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int numRead;
			while((numRead = in.read(buffer)) != -1){
				out.write(buffer, 0, numRead);
			}
			in.close();
			out.close();
			success = true;
		}catch (IOException e) {
			e.printStackTrace();
		}		
		return success;
	}

	/**
	 * For each index, reads the info file to get the firmware address, builds the local target
	 * from the storage root plus that address's last segment, and fetches the expected size. It
	 * returns false at the first index whose info yields no value.
	 */
	public boolean connectCheck() {

		SDCardReader sd_reader=new SDCardReader(this);
		com.hd.mdvr.filectrl.StorageInfo s;
		s = sd_reader.findStorage();
		String[] updateName = new String[albaLength] ;
		firmAddr = new String[albaLength];
		firmName = new String[albaLength];
		for(int i = 0 ;  i < albaLength ; i ++){
			if(deviceModel.equals("alba2file")){
				updateName[i] = s.getPath() + "/" + getFileName(alba2firmAddr[i]);
				firmAddr[i] = getInfo(alba2firmAddr[i], updateName[i]);
				if(firmAddr[i] == null)
					return false;
				firmName[i] = s.getPath() + "/" + getFileName(firmAddr[i]);
				strsize[i] = getSize(alba2firmAddr[i]);
			}else if(deviceModel.equals("albaminifile")){
				updateName[i] = s.getPath() + "/" + getFileName(albaminifirmAddr[i]);
				firmAddr[i] = getInfo(albaminifirmAddr[i], updateName[i]);
				if(firmAddr[i] == null)
					return false;
				firmName[i] = s.getPath() + "/" + getFileName(firmAddr[i]);
				strsize[i] = getSize(albaminifirmAddr[i]);
			}
			Log.i("ji","updateName : " + updateName[i]);
			Log.i("ji","firmAddr : " + firmAddr[i]);
			Log.i("ji","firmName : " + firmName[i]);
			Log.i("ji","strsize[i] : " + strsize[i]);
		}
		return true;
	}
	
	public void threadStop(int mState) {
		threadState = mState;
	}
	
	/**
	 * Called from the download thread; it posts the percentage to netHandler so that the dialog is
	 * only touched on the UI thread.
	 */
	public void setNumWrite(int _total) {
		Message msg = netHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("PER", _total);
		msg.setData(b);
		netHandler.sendMessage(msg);
		
	}
	
	public Handler netHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int per = b.getInt("PER");
			multi_downdialog.setProgress(per);
			
			// Completion needs every file counted and a percentage of at least 100. Then the
			// thread is stopped and joined, the dialog is closed, the boot file is renamed, and
			// USB storage gets the eject warning.
			if(fileCount == albaLength && per >= 100) {
				threadStop(THREAD_STOP);
		       	multiDownThread.interrupt();
		       	try {
		       		multiDownThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				multi_downdialog.setProgress(0);
				multi_downdialog.cancel();
				fileCount = 0 ;
				renameFile();
				if(storageType == StorageInfo.TYPE_USB) {
					showDialog(WARNING_DIALOG);
				}
			}
		}
	};
	
	/**
	 * Reads the response into a 1 KB buffer, then decodes that buffer. The _filename argument is
	 * not used in this overload.
	 */
	public String getInfo(String address, String _filename)
	{ 
		String info = null ;
		byte[] buf = new byte[1024];
		try{
			URL url = new URL(address);
			URLConnection conn = url.openConnection(); 
			InputStream in = conn.getInputStream();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			while((in.read(buf)) != -1) { }
		}catch (IOException e){
			e.printStackTrace();
		}
		
		// Lines are separated by "\r\n", and the value from the last line that splits into exactly
		// two parts on "=" is returned, or null if no line does.
		String[] split = new String(buf).split("\r\n");
		for(int i=0;i<split.length;i++)
		{
			String[] val = split[i].split("=");
			if(val.length == 2)
			{
				info = val[1];
			}
		}
		return info;
	}
	
	/**
	 * For each file, the thread sleeps one second, then streams it to firmName[i]. The percentage
	 * is bytes written divided by strsize[i] times 100; for example, 512000 of 1024000 gives 50.
	 */
	class MultiDownThread extends Thread {
		public void run() {
			threadState = THREAD_RUNNING;
			if(connectCheck()){
				for(int i = 0 ; i < albaLength ; i ++){
				try{
					Thread.sleep(1000);
				} catch(InterruptedException e){
					e.printStackTrace();
				}
				try{
					URL url = new URL(firmAddr[i]);
					OutputStream out = new BufferedOutputStream(new FileOutputStream(firmName[i]));
					URLConnection conn = url.openConnection();
					InputStream in = conn.getInputStream();
					conn.setConnectTimeout(3000);
					conn.setReadTimeout(3000);
					byte[] buffer = new byte[1024];
					long numWrite = 0;
					int numRead;
					while((numRead = in.read(buffer)) != -1 && threadState == THREAD_RUNNING) {
						out.write(buffer, 0, numRead);
						numWrite += numRead;
						double per = (double)numWrite / Integer.parseInt(strsize[i]) * 100.0;
						setNumWrite((int)per);
					}
					// This runs after an early stop as well as after a full read. A file that
					// throws skips it, and the loop moves on to the next file.
					fileCount++;
					Log.i("ji","fileCount : " + fileCount);
					in.close();
					out.close();
				} catch(FileNotFoundException e){
					Log.e("ji", "FileNotFoundException : " + e.getMessage());
				}catch(IOException e){
					Log.e("ji", "IOException : " + e.getMessage());
				}
				}
			}
		}
	}
	
	/**
	 * Sends an HTTP request to the info file and skips its first line; it returns the value of the
	 * last "size" line. The result is null on a non-200 response or any exception.
	 */
	public String getSize(String _filename)
	{ 
		String strSize = null;
		try{
			URL url = new URL(_filename);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			if(conn != null)
			{
				String[] val;
				conn.setConnectTimeout(3000);
				conn.setReadTimeout(3000);
				conn.setUseCaches(false);
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					System.out.println("getUpdateInfo HTTP_OK");
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

					br.readLine();
					String line;
					while((line = br.readLine()) != null)
					{
						System.out.println(line);
						val = line.split("=");
						if(val[0].equals("size"))
							strSize = val[1];
					}
					conn.disconnect();
				}
				else
					conn.disconnect();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return strSize;
	}
	
	/**
	 * Returns the text after the last slash, or the whole string when there is no slash.
	 */
	public String getFileName(String fileinfo){
		int idx = fileinfo.lastIndexOf("/");
		return fileinfo.substring(idx + 1);
	}
	
	/**
	 * Renames the model's boot image in the storage root after a multi-file download: "CLBOOT.bin"
	 * becomes "CLBOOT.SYS", and "MD7200P_Boot.bin" becomes "MD7200P_Boot".
	 */
	public void renameFile(){
		String nameStr = null;
		String renameStr = null;
		
		if(deviceModel.equals("alba2file")){
			nameStr = "CLBOOT.bin";
			renameStr = "CLBOOT.SYS";
		}else if(deviceModel.equals("albaminifile")){
			nameStr = "MD7200P_Boot.bin";
			renameStr = "MD7200P_Boot";
		}
		
		File filename = new File(usb_path + "/" + nameStr);
		File filerename = new File(usb_path + "/" + renameStr);
		if (filename.exists()){
			filename.renameTo(filerename);
		}
	}
	
	/**
	 * Wi-Fi is checked first, then mobile, and either one CONNECTED or CONNECTING counts as
	 * online. A null NetworkInfo raises NullPointerException, which is caught, so the method
	 * returns false without checking further.
	 */
	public boolean isOnline() {
	    try
	    {
	        ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	        if(wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
	        {
	            return true;
	        }
	        NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
	        if(mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)
	        {
	            return true;
	        }
	    }
	    catch (NullPointerException e)
	    {
	    }
	    return false;
	}

}
