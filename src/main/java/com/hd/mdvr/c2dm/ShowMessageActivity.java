/*
 * Shows the text that GCMIntentService put in its static fields before starting this screen, and
 * reads those fields only once, in onCreate. Live copies pushDeviceInfo into SelectedDeviceInfor's
 * static fields, which ChannelSelect reads when its live view starts, then opens ChannelSelect and
 * closes this notice.
 */
package com.hd.mdvr.c2dm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.hd.mdvr.GCMIntentService;
import com.hd.mdvr.PushDeviceInfo;
import com.hd.mdvr.R;
import com.hd.mdvr.liveviewer.ChannelSelect;
import com.hd.mdvr.liveviewer.SelectedDeviceInfor;

/**
 * Dialog-styled notice of a push event, as GCMIntentService left it in its static fields: the
 * device name and the event text. OK closes; Live opens the live viewer for that device.
 */
public class ShowMessageActivity extends Activity implements View.OnClickListener {

	private TextView txt_device;
	private TextView txt_event;
	private Button btn_ok;
	private Button btn_live;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.showmessageactivity);

		txt_device = (TextView) findViewById(R.id.push_device_name);
		txt_event = (TextView) findViewById(R.id.push_event_msg);
		btn_ok = (Button) findViewById(R.id.btn_push_ok);
		btn_live = (Button) findViewById(R.id.btn_push_live);

		// These fields are read only here, so a later push does not change a notice that is
		// already open.
		txt_device.setText(GCMIntentService.pushDeviceName);
		txt_event.setText(GCMIntentService.event_info_msg);

		btn_ok.setOnClickListener(this);
		btn_live.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_push_live:
			// The copy has to happen before startActivity, since ChannelSelect takes the device
			// from SelectedDeviceInfor once it resumes.
			PushDeviceInfo info = GCMIntentService.pushDeviceInfo;
			SelectedDeviceInfor.device = info.deviceName;
			SelectedDeviceInfor.ip = info.ip;
			SelectedDeviceInfor.port = info.port;
			SelectedDeviceInfor.id = info.id;
			SelectedDeviceInfor.pass = info.pass;

			startActivity(new Intent(this, ChannelSelect.class));
			// Finishing keeps the notice from reappearing when the user backs out of the viewer.
			finish();
			break;

		case R.id.btn_push_ok:
			finish();
			break;
		}
	}
}
