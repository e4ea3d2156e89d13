/*
 * Edits the vehicle number stored under the NUMBER key of the DRIVER section in the INI setup
 * file. If the file exists, onCreate loads the saved number into a text field. It also attaches a
 * tooltip popup and input filters, wires Confirm to saveSetup followed by closing, and wires
 * Cancel to closing alone. saveSetup writes the field's text back and sets the shared
 * OptionActivity.is_change flag when the text differs from what was loaded. A UsbBroadcast
 * receiver listens for media eject and mount while the screen is resumed.
 */
package com.hd.mdvr.sdsetup;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.mdvr.R;
import com.hd.mdvr.util.UsbBroadcast;

import java.util.regex.Pattern;

public class CarNumberSetup extends Activity {
	private Button btnConfirm;
	private Button btnCancel;
	private EditText carNumberTxt;
	/**
	 * The trimmed value read in onCreate, which saveSetup uses as the baseline for its comparison.
	 */
	private String carNumberStr;
	private SetupFile setupFile = new SetupFile(OptionActivity.mSDpath, OptionActivity.fileName);
	private String driveSection = "DRIVER";
	private String carNumberKey = "NUMBER";
	private UsbBroadcast carNumberBroad = new UsbBroadcast();

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setup_car_number);

		carNumberTxt = (EditText) findViewById(R.id.edt_car_number);
		// Each tap inflates a new popup with the vehicle number tooltip and shows it below the
		// field.
		carNumberTxt.setOnClickListener(new EditText.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getLayoutInflater().inflate(R.layout.popup_message_window, null);
				PopupWindow pWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				TextView pText = (TextView)view.findViewById(R.id.popup_text);
				pText.setText(getResources().getString(R.string.TOOLTIP_CAR_NUMBER));
				pWindow.showAsDropDown(carNumberTxt);
			}
		});

		if (OptionActivity.optioniniFile.exists()) {
			try {
				carNumberStr = setupFile.getINI(driveSection, carNumberKey).trim();
				carNumberTxt.setText(carNumberStr);
			} catch (Exception e) {
				// No NUMBER key to read, so none to save: say so and close.
				e.printStackTrace();
				Toast.makeText(this, R.string.FILE_READ_FAIL, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		// The filters are set after the loaded text, so the saved number is shown unchanged even
		// if it is longer than 10 characters or holds other symbols. They apply only to later
		// edits.
		InputFilter[] filter = new InputFilter[]{new InputFilter.LengthFilter(10), filterAlphaNum};
        carNumberTxt.setFilters(filter);
		btnConfirm = (Button) findViewById(R.id.carNumberConfirmbutton);
		btnConfirm.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSetup();
				finish();
			}
		});

		btnCancel = (Button) findViewById(R.id.carNumberCancelbutton);
		btnCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	protected InputFilter filterAlphaNum = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            boolean ckStatus;                  
            Pattern pattern = Pattern.compile("^[\\-\\$\\(\\)\\+\\.\\/\\:\\@\\[\\]\\_\\{\\}a-zA-Z0-9]+$");                          
            ckStatus = pattern.matcher(source).matches();
            if(!ckStatus) return "";
            return null;
        }
    };

	public void saveSetup() {
		String number = carNumberTxt.getText().toString();
		try {
			if (number != null) {
				// The number is written even when it is unchanged; only the flag depends on the
				// comparison.
				setupFile.setINI(driveSection, carNumberKey, number);
				if (!carNumberStr.trim().equals(number))
					OptionActivity.is_change = true;
			}
			if(!OptionActivity.is_wifi_setup){
				if(OptionActivity.is_change)
			Toast.makeText(this, getResources().getString(R.string.SAVE), Toast.LENGTH_SHORT).show();}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.MEDIA_EJECT");
		filter.addAction("android.intent.action.MEDIA_MOUNTED");
		filter.addDataScheme("file");
		// Removed again in onPause, which keeps registration to the period while the screen is
		// resumed.
		registerReceiver(carNumberBroad, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(carNumberBroad);
	}
}
