package com.hd.mdvr.ftpfileview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * ThxFTP session whose callbacks arrive as messages on the caller's handlers: the list in Bundle
 * "allFile", an error text in Bundle "ERR", the download percent in arg1.
 */
public class MdvrFTP extends ThxFTP {
	private Handler h_connect_success;
	private Handler h_error;
	private Handler h_downloading;
	private Handler h_all_file;
	private Handler h_down_ini;

	public MdvrFTP(Context context, Handler connectSuccess, Handler error, Handler downloading,
			Handler allFile, Handler downIni) {
		super(context);
		h_connect_success = connectSuccess;
		h_error = error;
		h_downloading = downloading;
		h_all_file = allFile;
		h_down_ini = downIni;
		// ThxFTP's thread returns at once without a callback, so it is set before any start().
		setFTPCallback(cb_mdvr);
	}

	/** Starts the session thread and queues the connect. */
	public void startFTP() {
		start();
		setCMD(FTP_CONNECT);
	}

	public void setCommand(int cmd) {
		setCMD(cmd);
	}

	private onFTPCallback cb_mdvr = new onFTPCallback() {
		@Override
		public void onConnected(boolean is, int type) {
			Message msg = h_connect_success.obtainMessage();
			msg.arg1 = is ? 1 : 0;
			msg.arg2 = type;
			h_connect_success.sendMessage(msg);
		}

		@Override
		public void onListAllFiles(ArrayList<String> arr) {
			Message msg = h_all_file.obtainMessage();
			Bundle b = new Bundle();
			// A copy, so the receiver's sorting never touches the list the session keeps.
			b.putStringArrayList("allFile", new ArrayList<String>(arr));
			msg.setData(b);
			h_all_file.sendMessage(msg);
		}

		@Override
		public void onErrorMsg(String err) {
			Message msg = h_error.obtainMessage();
			Bundle b = new Bundle();
			b.putString("ERR", err);
			msg.setData(b);
			h_error.sendMessage(msg);
		}

		@Override
		public void onDownloding(int per, boolean download_end) {
			Message msg = h_downloading.obtainMessage();
			msg.arg1 = per;
			msg.arg2 = download_end ? 1 : 0;
			h_downloading.sendMessage(msg);
		}

		@Override
		public void onDownIni(boolean isComplete) {
			Message msg = h_down_ini.obtainMessage();
			msg.arg1 = isComplete ? 1 : 0;
			h_down_ini.sendMessage(msg);
		}
	};
}
