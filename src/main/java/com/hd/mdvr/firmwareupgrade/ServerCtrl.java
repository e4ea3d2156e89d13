/*
 * Each call runs on its own thread and answers through the data of a message sent to the given
 * Handler, so the result arrives on the handler's thread. downFirmware's thread and
 * stopDownFirmware share is_down: clearing it ends the copy loop after the current read and holds
 * back the final message. open throws for any status other than 200, so both paths treat an HTTP
 * error like an I/O failure.
 */
package com.hd.mdvr.firmwareupgrade;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.hd.mdvr.util.Define;
import com.hd.mdvr.util.PrintLog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the firmware update server on worker threads. DownUpdateInfo fetches the update text
 * ("path=..." and "size=..." lines) and answers with Bundle DOWN_STATE (0, or -1 on failure) and
 * DOWN_INFO; downFirmware saves a file and answers with Bundle DOWN_PER (percent, 100 when done,
 * -1 on failure); stopDownFirmware cancels the download.
 */
public class ServerCtrl {
	private static final String TAG = "ServerCtrl";
	private volatile boolean is_down = false;

	public void DownUpdateInfo(final Handler handler, final String url) {
		new Thread() {
			public void run() {
				// state stays -1 unless the whole body was read and the connection closed.
				int state = -1;
				StringBuilder info = new StringBuilder();
				try {
					HttpURLConnection conn = open(url);
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
					while ((line = br.readLine()) != null)
						info.append(line).append('\n');
					br.close();
					conn.disconnect();
					state = 0;
				} catch (IOException e) {
					PrintLog.e(TAG, "update info " + url + ": " + e);
				}
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("DOWN_STATE", state);
				// DOWN_INFO is null when DOWN_STATE is -1, and otherwise holds every line followed
				// by '\n'.
				b.putString("DOWN_INFO", state == 0 ? info.toString() : null);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}.start();
	}

	public void downFirmware(final Handler handler, final String url, final long size, final String destFile) {
		// The flag is set before the thread starts, so a stop that comes right after this call
		// still cancels the download.
		is_down = true;
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = open(url);
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(destFile);
					byte[] buffer = new byte[Define.DOWN_BUF_SIZE / 64];
					long numWrite = 0;
					int per = 0;
					int numRead;
					while (is_down && (numRead = in.read(buffer)) != -1) {
						out.write(buffer, 0, numRead);
						numWrite += numRead;
						// The math is done in long: with size 1,000,000 and 250,000 bytes written,
						// the result is 25. A size of 0 or less keeps it at 0, so no progress is
						// sent until the end.
						int now = size > 0 ? (int) (numWrite * 100 / size) : 0;
						// A percent is sent only when it changes, and 0 and 100 never come from
						// the loop. 100 is sent only after the streams are closed, so it means the
						// file is complete.
						if (now != per && now > 0 && now < 100)
							sendPercent(handler, now);
						per = now;
					}
					in.close();
					out.close();
					conn.disconnect();
					// a cancelled download says nothing more: the caller has already cleaned up
					if (is_down)
						sendPercent(handler, 100);
				} catch (IOException e) {
					PrintLog.e(TAG, "firmware " + url + ": " + e);
					if (is_down)
						sendPercent(handler, -1);
				}
				is_down = false;
			}
		}.start();
	}

	public void stopDownFirmware() {
		is_down = false;
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(Define.CONNECT_TIMEOUT);
		conn.setReadTimeout(Define.DOWN_TIMEOUT);
		// getResponseCode connects and reads the status line, so a connect timeout or a refused
		// connection surfaces here as an IOException.
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + code);
		}
		return conn;
	}

	/**
	 * Progress, done (100) and failure (-1) all travel under the same DOWN_PER key.
	 */
	private void sendPercent(Handler handler, int per) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("DOWN_PER", per);
		msg.setData(b);
		handler.sendMessage(msg);
	}
}
