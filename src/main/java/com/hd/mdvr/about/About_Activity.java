/*
 * Shows an about screen with the app name and the installed version name from the PackageManager
 * entry for this package. The title back button simply finishes the activity. helpTextViewEnable
 * reveals a hidden help layout, and getPackageInfo is a helper that performs the same package
 * lookup and returns null if it fails.
 */
package com.hd.mdvr.about;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hd.mdvr.R;

public class About_Activity extends Activity{


	Button 				btn_title_back;
	TextView 			homePage;
	TextView 			installTitle;
	TextView 			installLocation;
    TextView 			telNumber;   
    TextView 			appName;
    TextView 			appVer;
    
    PackageManager 		pm;

    private PackageInfo	packageInfo  = null;
	///////////////////////////////////////////////////////////
    /** Title Back 버튼 Event Handler */    
	public View.OnClickListener onClickBack = new View.OnClickListener() {
		public void onClick(View view) {
			finish();
		}
	};
	///////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.about);

		// The locale is only logged and does not change what is shown.
		String lang = getResources().getConfiguration().locale.toString();
		Log.i("ji", "lang : " + lang);

		btn_title_back = (Button) findViewById(R.id.btn_title_back);	// Back 버튼 Event Handler 지정
		btn_title_back.setOnClickListener(onClickBack);

		appName 	= (TextView) findViewById(R.id.appname);
		appVer 	= (TextView) findViewById(R.id.appver);

		pm 			= getPackageManager();
		
		String getVersionName;
        try {
        	// Looks up this app's own package; GET_SIGNATURES also loads signing data, though only
        	// versionName is used below.
        	packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        getVersionName = packageInfo.versionName;
        
        String getAppName = getResources().getString(R.string.app_name);
        appName.setText(getAppName);
        // Shows the localized version label followed by a space and the version name.
        appVer.setText(getResources().getString(R.string.VER) + " " + getVersionName);

	}

	/**
	 * Reveals the help layout, which the screen leaves in its layout-defined state until this is
	 * called.
	 */
	public void helpTextViewEnable() {
		LinearLayout help = (LinearLayout) findViewById(R.id.help);
		help.setVisibility(View.VISIBLE);
	}

	/**
	 * Takes the PackageManager from the given context but the package name from this activity. It
	 * returns null when the lookup throws NameNotFoundException.
	 */
	public PackageInfo getPackageInfo(Context context) {
		PackageInfo packageInfo = null;

		PackageManager pm = context.getPackageManager();

		try {
			packageInfo = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) { }
		return packageInfo;
	}
}
