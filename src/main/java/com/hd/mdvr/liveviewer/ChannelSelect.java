package com.hd.mdvr.liveviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.hd.mdvr.R;
import com.hd.mdvr.RtspLibManager;
import com.hd.mdvr.accountsetting.SetupXMLManager;
import com.hd.mdvr.util.Define;
import com.hd.mdvr.util.PrintLog;
import com.hd.mdvr.util.StreamAudio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Live viewer of SelectedDeviceInfor's device: one channel at a time (FRONT/REAR/LEFT/RIGHT =
 * CH1..CH4) from Define.DOWN_IP at the device's port, its sound through StreamAudio, and
 * screenshots of the frame on screen into <save path>/screenshot. The natives are RtspAndroid's.
 */
public class ChannelSelect extends Activity implements View.OnClickListener {
	private final String TAG = "ChannelSelect";

	static final int DLG_CONNECTING = 1;
	static final int DLG_FAIL = 2;

	static final int MSG_CONNECTED = 1;
	static final int MSG_FRAME = 2;
	static final int MSG_FAIL = 3;

	static final int FRAME_WIDTH = 320;
	static final int FRAME_HEIGHT = 240;
	static final int FRAME_INTERVAL = 100;

	/** The camera code of channels 1..4 in a screenshot's name, as ScreenView reads it. */
	static final String CHANNEL_CODE = "FBLR";

	private Button btn_title_back;
	private TextView tv_title_name;
	private ImageView iv_live;
	private ToggleButton btn_sound;
	private Button btn_screenshot;

	private StreamAudio streamAudio;
	private LiveThread liveThread;
	private int mChannel = 1;
	private Bitmap mFrame;
	private int mFrameChannel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.channelselect);
		// A push alert can open this screen in a process where no menu has loaded the natives.
		new RtspLibManager(this).loadRtspLib();

		btn_title_back = (Button) findViewById(R.id.btn_title_back);
		tv_title_name = (TextView) findViewById(R.id.title_name);
		iv_live = (ImageView) findViewById(R.id.iv_live);
		btn_sound = (ToggleButton) findViewById(R.id.btn_sound);
		btn_screenshot = (Button) findViewById(R.id.btn_screenshot);

		btn_title_back.setOnClickListener(this);
		btn_sound.setOnClickListener(this);
		btn_screenshot.setOnClickListener(this);
		findViewById(R.id.btn_ch1).setOnClickListener(this);
		findViewById(R.id.btn_ch2).setOnClickListener(this);
		findViewById(R.id.btn_ch3).setOnClickListener(this);
		findViewById(R.id.btn_ch4).setOnClickListener(this);

		streamAudio = new StreamAudio();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MainActivity's live tab resumes this screen before its listener fills
		// SelectedDeviceInfor, so the device is read once the current message is done.
		h_live.post(startLive);
	}

	@Override
	protected void onPause() {
		h_live.removeCallbacks(startLive);
		btn_sound.setChecked(false);
		streamAudio.stop();
		stopLive();
		super.onPause();
	}

	Runnable startLive = new Runnable() {
		public void run() {
			tv_title_name.setText(SelectedDeviceInfor.device);
			connect(mChannel);
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.btn_ch1:
			connect(1);
			break;
		case R.id.btn_ch2:
			connect(2);
			break;
		case R.id.btn_ch3:
			connect(3);
			break;
		case R.id.btn_ch4:
			connect(4);
			break;
		case R.id.btn_sound:
			// The toggle has already changed its state when the click arrives.
			if (btn_sound.isChecked()) {
				streamAudio.play();
			} else {
				streamAudio.stop();
			}
			break;
		case R.id.btn_screenshot:
			saveScreenshot();
			break;
		default:
			break;
		}
	}

	/** Each channel is its own login on the device, so a switch reconnects. */
	private void connect(int channel) {
		stopLive();
		mChannel = channel;
		showDialog(DLG_CONNECTING);
		liveThread = new LiveThread(channel);
		liveThread.start();
	}

	private void stopLive() {
		if (liveThread != null) {
			liveThread.mStop = true;
			liveThread.interrupt();
			try {
				liveThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			liveThread = null;
		}
	}

	private void saveScreenshot() {
		if (mFrame == null) {
			return;
		}
		File dir = new File(new SetupXMLManager(this).loadSavePath() + "/screenshot");
		dir.mkdirs();
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_"
				+ CHANNEL_CODE.charAt(mFrameChannel - 1) + ".jpg";
		File file = new File(dir, name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			mFrame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			Toast.makeText(this, getResources().getString(R.string.SCREENSHOT_SAVE) + " " + file.getPath(), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			PrintLog.e(TAG, "screenshot " + file + " : " + e.getMessage());
			Toast.makeText(this, getResources().getString(R.string.SD_CARD_ERR), Toast.LENGTH_SHORT).show();
		}
	}

	Handler h_live = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CONNECTED:
				dismissDialog(DLG_CONNECTING);
				break;
			case MSG_FRAME:
				mFrame = (Bitmap) msg.obj;
				mFrameChannel = msg.arg1;
				iv_live.setImageBitmap(mFrame);
				break;
			case MSG_FAIL:
				PrintLog.i(TAG, "live connection failed : " + msg.arg1);
				dismissDialog(DLG_CONNECTING);
				showDialog(DLG_FAIL);
				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DLG_CONNECTING:
			ProgressDialog dlg_connecting = new ProgressDialog(this);
			dlg_connecting.setIcon(android.R.drawable.ic_dialog_info);
			dlg_connecting.setTitle(R.string.app_name);
			dlg_connecting.setMessage(getResources().getString(R.string.CONNECT_STATUS_MSG_1));
			dlg_connecting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg_connecting.setCancelable(false);
			return dlg_connecting;
		case DLG_FAIL:
			return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.app_name)
					.setMessage(getResources().getString(R.string.FTP_CONNECT_FAIL)).setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
		default:
			return super.onCreateDialog(id);
		}
	}

	/** Connects, then fetches a frame every FRAME_INTERVAL ms until stopped or the link is lost. */
	private class LiveThread extends Thread {
		volatile boolean mStop = false;
		private final int channel;

		LiveThread(int channel) {
			this.channel = channel;
		}

		@Override
		public void run() {
			int result = jniLiveConnect(Define.DOWN_IP, SelectedDeviceInfor.port, SelectedDeviceInfor.id, SelectedDeviceInfor.pass, channel);
			if (result != 0) {
				h_live.obtainMessage(MSG_FAIL, result, 0).sendToTarget();
				return;
			}
			h_live.sendEmptyMessage(MSG_CONNECTED);
			int[] pixels = new int[FRAME_WIDTH * FRAME_HEIGHT];
			while (!mStop) {
				if (jniLiveGetFrame(pixels, FRAME_WIDTH, FRAME_HEIGHT) < 0) {
					h_live.obtainMessage(MSG_FAIL, -1, 0).sendToTarget();
					break;
				}
				Bitmap frame = Bitmap.createBitmap(pixels, FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
				h_live.obtainMessage(MSG_FRAME, channel, 0, frame).sendToTarget();
				try {
					Thread.sleep(FRAME_INTERVAL);
				} catch (InterruptedException e) {
					// the loop ends through mStop
				}
			}
			jniLiveDisconnect();
		}
	}

	/** 0 connected, -1 nothing answers at the address, -2 the device refused the login. */
	private native int jniLiveConnect(String ip, int port, String id, String pass, int channel);
	/** Fills pixels (ARGB) with the next frame; its frame number, or -1 when the link is lost. */
	private native int jniLiveGetFrame(int[] pixels, int width, int height);
	private native int jniLiveDisconnect();
}
