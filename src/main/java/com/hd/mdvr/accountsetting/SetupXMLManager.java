/*
 * Wraps the private SharedPreferences file "pre", which holds WMS credentials, a cloud-service
 * flag and the file save path. The constructor creates a single editor that every save method
 * reuses. Each save commits synchronously and returns commit's success flag. The save path
 * defaults to the SD card path plus "/" plus the app name, and the read, reset and default-path
 * methods each compute that same value. getSDCardPath yields the literal "unmounted" when external
 * storage is not mounted, so derived paths then start with that word.
 */
package com.hd.mdvr.accountsetting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.hd.mdvr.R;

public class SetupXMLManager {
	public static final String SHARED_XML_NAME = "pre";
	public static final String SHARED_WMS_ID_KEY = "WMS_ID";
	public static final String SHARED_WMS_PASS_KEY = "WMS_PASS";
	public static final String SHARED_CLOUD_SERVICE_KEY = "CLOUD_SERVICE";
	public static final String SAVE_PATH = "Save_path";
	public static final String PERMISSION_POPUP = "permission_popup";

	public static final String ERR_WMS_ID_NULL = "";
	public static final String ERR_WMS_PASS_NULL = "";
	public static final int PUSH_ALRAM_VALUE_ERR = -1;
	public static final int PUSH_ALRAM_VALUE_NO = 0;
	public static final int PUSH_ALRAM_VALUE_YES = 1;

	Context context;
	public SharedPreferences		pref;
	public SharedPreferences.Editor prefEdit;


	public SetupXMLManager(Context context) {
		this.context = context;
		pref = context.getSharedPreferences(SHARED_XML_NAME, Context.MODE_PRIVATE);
		// One editor shared by all setters; each setter commits right after its put, so nothing is
		// left pending between calls.
		prefEdit = pref.edit();
	}


	/** WMS-designated ID 저장 */
	public boolean saveWMSuserID_XML(String WMSuserID) {
		prefEdit.putString(SHARED_WMS_ID_KEY, WMSuserID);
		return prefEdit.commit();
	}

	/** WMS-designated PASSWORD 저장 */
	public boolean saveWMSuserPASS_XML(String WMSuserPass) {
		prefEdit.putString(SHARED_WMS_PASS_KEY, WMSuserPass);
		return prefEdit.commit();
	}

	/** WMS-designated ID 로드 */
	public String loadWMSuserID_XML() {
		return pref.getString(SHARED_WMS_ID_KEY, ERR_WMS_ID_NULL);
	}
	/** WMS-designated PASSWORD 로드 */
	public String loadWMSuserPASS_XML() {
		return pref.getString(SHARED_WMS_PASS_KEY,ERR_WMS_PASS_NULL);
	}

	/** 클라우드 서비스 정보 조회 */
	public boolean loadCloudServiceFlag_XML() {
		return pref.getBoolean(SHARED_CLOUD_SERVICE_KEY, false);
	}

	/** 클라우드 서비스 정보 저장 */
	public boolean saveCloudServiceFlag_XML(boolean flag) {
		prefEdit.putBoolean(SHARED_CLOUD_SERVICE_KEY, flag);
		return prefEdit.commit();
	}

	/** 파일 저장 경로 불러오기 */
	public String loadSavePath() {
		// Used only when no path has been stored yet; once setSavePath or setDefaultSavePath
		// commits, the stored value wins.
		String default_path = getSDCardPath()+"/"+context.getResources().getString(R.string.app_name);
		
		return pref.getString(SAVE_PATH, default_path);
	}
	/** 파일 저장 경로 저장하기 */
	public boolean setSavePath(String path) {
		prefEdit.putString(SAVE_PATH, path);
		return prefEdit.commit();
	}
	/** 파일 저장 경로 기본값으로 재설정 */
	public boolean setDefaultSavePath() {
		// Writes the same value getDefaultSavePath returns, so the path displayed by PathDefault
		// is what gets stored.
		String default_path = getSDCardPath()+"/"+context.getResources().getString(R.string.app_name);
		
		prefEdit.putString(SAVE_PATH, default_path);
		return prefEdit.commit();
	}
	/** 파일 저장 기본경로 구하기 */
	public String getDefaultSavePath() {
		return getSDCardPath()+"/"+context.getResources().getString(R.string.app_name);
	}
	
	/** SD 카드 경로를 가져온다. */
	public String getSDCardPath() {
		String path = "";
		
		// Only a MEDIA_MOUNTED state yields a real directory; any other state, including read-only
		// mounts, returns "unmounted".
		if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
        	path = "unmounted";
        }
		
		return path;
	}
	
}
