/*
 * Runs an FTP session on a background thread that polls a thread-safe command queue. Callers
 * enqueue command codes with setCMD, and results come back only through the registered
 * onFTPCallback. While connected, the worker loop sends a NOOP every 500 ms, then handles at most
 * one queued command per 100 ms pass. The commands connect and log in, change directory and cache
 * its listing, download down_file_name, collect .avi names under /blackbox, or fetch setup.ini.
 * FTP_CHANGE_LIST must run before FTP_DOWN, because the download takes its file size from the
 * listing cached there; start and stop bracket the thread with native init and uninit calls.
 */
package com.hd.mdvr.ftpfileview;

import android.content.Context;
import android.util.Log;

import com.hd.mdvr.R;
import com.hd.mdvr.accountsetting.SetupXMLManager;
import com.hd.mdvr.util.Define;
import com.hd.mdvr.util.PrintLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class ThxFTP implements Runnable {

	private static final String TAG = ThxFTP.class.getSimpleName();

	private Context context;
	private FTPClient ftp_client;
	/**
	 * Offered to by setCMD from any thread and polled only by run, so callers need no lock.
	 */
	private Queue<Integer> cmd;
	private ArrayList<String> arr_file;
	private SetupXMLManager setupXMLManager;
	Thread thread = null;
	/**
	 * Volatile so the false written by stop is seen by the worker loop's condition.
	 */
	volatile boolean is_running = false;
	
	/**
	 * Remote directory for FTP_CHANGE_LIST and the prefix of the FTP_DOWN source path; reset to
	 * /blackbox by start, by a successful connect and by a failed directory change.
	 */
	public String current_path;
	/**
	 * Must match a name in the listing cached by the latest FTP_CHANGE_LIST, or FTP_DOWN reports
	 * -1.
	 */
	public String down_file_name;
	
	private onFTPCallback cb_ftp = null;

	static final int CONNECT_TIMEOUT = 3000;
	static final int DOWN_TIMEOUT = 10000;
	/**
	 * 1000 * 100 * 60 = 6,000,000 ms, i.e. 100 minutes of socket read time.
	 */
	static final int SOCK_TIMEOUT = 1000 * 100 * 60;
	static final int BUF_SIZE = 1024 * 64;

	public static final int FTP_READY = 0;
	public static final int FTP_CONNECT = 1; // connect
	public static final int FTP_DOWN = 2; // download video file from circle buffer
	public static final int FTP_CHANGE_LIST = 3; // change working directory
	public static final int FTP_GET_ALLFILE = 4; // read directory to find out all file
	public static final int FTP_DOWN_SETUP = 5; // download setup.ini

	/**
	 * No validation: codes the switch does not handle, FTP_READY included, are dequeued and
	 * dropped.
	 */
	public void setCMD(int _cmd) {
		this.cmd.offer(_cmd);
	}
	
	public interface onFTPCallback {
		public void onConnected(boolean is, int type);
		public void onListAllFiles(ArrayList<String> arr);
		public void onErrorMsg(String msg);
		public void onDownloding(int per, boolean download_end);
		public void onDownIni(boolean isComplete);
	}
	
	
	private final String ip = Define.DOWN_IP;
	private final int port = Define.DOWN_PORT;
	private final String id = "";
	private final String pw = "";
	public ThxFTP(Context _context) {
		this.current_path = "/blackbox";
		this.down_file_name = "";
		this.context = _context;
		this.cmd = new ConcurrentLinkedQueue<Integer>();
		this.ftp_client = new FTPClient();
		setupXMLManager = new SetupXMLManager(context);
		
		
		arr_file = new ArrayList<String>();
	}
	
	public void setFTPCallback(onFTPCallback cb){
		this.cb_ftp = cb;
	}

	/**
	 * Without a callback set before the thread starts, the loop never runs and the thread ends at
	 * once.
	 */
	public void run() {
		if(cb_ftp != null){
			
			boolean noop_ret = false;

			// Cached listing from FTP_CHANGE_LIST; while it is null, FTP_DOWN on a live connection
			// does nothing and sends no callback.
			FTPFile[] ftp_files = null;
			long old_time = System.currentTimeMillis();

			while (is_running) {
				try {
					
					Thread.sleep(100);
					long new_time = System.currentTimeMillis();
					
					//noop()을 500ms에 한번씩 호출.
					if(new_time - old_time >= 500){
						if(ftp_client.isConnected())
							noop_ret = ftp_client.sendNoOp();
						
						old_time = System.currentTimeMillis();
						PrintLog.i(TAG,"noop(): " + noop_ret);
					}
					
					PrintLog.i(TAG,"command size : " + this.cmd.size() + " / is connected : " + this.ftp_client.isConnected());
					// Only one command is taken per pass, so queued commands run in order with at
					// least 100 ms between them.
					if (this.cmd.size() > 0) {
						int cmd = this.cmd.poll();
						switch (cmd) {
						case FTP_CONNECT:{
							// A repeated FTP_CONNECT drops the current session before opening a
							// new one.
							if(this.ftp_client.isConnected()) {
								this.ftp_client.logout();
								this.ftp_client.disconnect();
							}
							
							
							this.ftp_client.setConnectTimeout(CONNECT_TIMEOUT);
							this.ftp_client.setDataTimeout(DOWN_TIMEOUT);
							this.ftp_client.setControlEncoding("EUC-KR"); // 한글 설정
							this.ftp_client.connect(ip, port);
							this.ftp_client.setBufferSize(BUF_SIZE);	

							this.ftp_client.setControlKeepAliveTimeout(300L);
							
							
							// connect only opens the socket, so the server's greeting code decides
							// success; break leaves the switch, not the loop.
							if (!FTPReply.isPositiveCompletion(this.ftp_client.getReplyCode())) {
								this.ftp_client.disconnect();
								this.cb_ftp.onErrorMsg("failed to connect to /" + ip);
									break;
							}
							
							// conenct : SOCKET connection, getReplyCode: FPT reply
							this.ftp_client.setSoTimeout(SOCK_TIMEOUT);
							Log.i("ftp", "get ReplyString :" + this.ftp_client.getReplyString());

							boolean isLogin = this.ftp_client.login(id, pw);
							if (!isLogin) {
								this.ftp_client.logout();
								this.ftp_client.disconnect();
								this.cb_ftp.onErrorMsg("failed to connect to /" + ip + " check id, pw");
									break;
							}
							this.ftp_client.setFileType(FTP.BINARY_FILE_TYPE);
							this.ftp_client.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
							// In active mode the server opens each data connection back to this
							// device.
							this.ftp_client.enterLocalActiveMode();
							this.current_path = "/blackbox";
							this.cb_ftp.onConnected(true,FTP_CONNECT);
						}break;
						case FTP_DOWN:{
							if(!this.ftp_client.isConnected()){
								this.cb_ftp.onErrorMsg(this.context.getResources().getString(R.string.CONNECT_CLOSE));
								this.cb_ftp.onDownloding(-1, false);
							}else{
								if(ftp_files != null){
									this.ftp_client.sendNoOp();
									
									String  _path = setupXMLManager.loadSavePath() + "/" + this.down_file_name;
									File get_file = new File(_path);

									long file_size = 0;
									for(int i=0; i<ftp_files.length; i++){
										if(ftp_files[i].getName().equals(this.down_file_name)){
											file_size =  ftp_files[i].getSize();
											break;
										}
									}
									// A name missing from the listing, or a zero size, is rejected
									// here, which also keeps the progress division below from
									// dividing by zero.
									if(file_size <= 0){
										this.cb_ftp.onDownloding(-1, false);
										break;
									}
									final long size = file_size;
									Log.i("ftp", "file donw start ===== path: " + _path + ", size: " + file_size);
								    FileOutputStream outputStream = new FileOutputStream(get_file);
								    CountingOutputStream cos = new CountingOutputStream(outputStream){
								        @Override
								        protected void beforeWrite(int n) {
								            super.beforeWrite(n);
								            // super.beforeWrite has already added n to the count,
								            // so the chunk about to be written is included; for a
								            // 1,000,000-byte file with 250,000 bytes counted this
								            // reports 25.
								            long progress = getByteCount() * 100 / size;
								            cb_ftp.onDownloding((int)progress, false);
								        }
								    };

								    // The source path is built from current_path rather than
								    // relying on the server's working directory.
								    if(ftp_client.retrieveFile(this.current_path + "/" + this.down_file_name, cos))
								    	this.cb_ftp.onDownloding(100, true);
								    else
								    	this.cb_ftp.onDownloding(-1, false);
								    outputStream.close();
								    Log.i(TAG,"file down complete");
								}
							}
						}break;
						case FTP_CHANGE_LIST:{
							// listFiles reads the server's working directory, which stays
							// unchanged when changeWorkingDirectory fails.
							if(!this.current_path.equals("")){
								boolean is = ftp_client.changeWorkingDirectory(this.current_path);
								if(!is)
									this.current_path = "/blackbox";
								ftp_files = null;
								ftp_files = ftp_client.listFiles();
							}
						}break;
						case FTP_GET_ALLFILE:{
							if(this.ftp_client.isConnected()){
								this.ftp_client.sendNoOp();
								Log.i(TAG,"read start=======================");
								this.arr_file.clear();
								// Only entries exactly four directory levels below /blackbox are
								// checked, and only their bare names are kept; a name matches when
								// it contains .avi anywhere, case-sensitively.
								FTPFile[] fs = this.ftp_client.listFiles("/blackbox");
								for(int i=0; i<fs.length; i++){
									if(fs[i].isDirectory()){
										FTPFile[] fs1 = this.ftp_client.listFiles("/blackbox" + "/" + fs[i].getName());
										for(int j=0; j<fs1.length; j++){
											if(fs1[j].isDirectory()){
												FTPFile[] fs2 = this.ftp_client.listFiles("/blackbox" + "/" + fs[i].getName() + "/" + fs1[j].getName());
												for(int k=0; k<fs2.length; k++){
													if(fs2[k].isDirectory()){		
														// A NOOP before each fourth-level listing keeps the
														// control connection active during a long walk.
														this.ftp_client.sendNoOp(); //timer reset
														FTPFile[] fs3 = this.ftp_client.listFiles("/blackbox" + "/" + fs[i].getName() + "/" + fs1[j].getName() + "/" + fs2[k].getName());
														for(int l=0; l<fs3.length; l++){
															if(fs3[l].isDirectory()){
																FTPFile[] fs4 = this.ftp_client.listFiles("/blackbox" + "/" + fs[i].getName() + "/" + fs1[j].getName() + "/" + fs2[k].getName() + "/" + fs3[l].getName());
																for(int m=0; m<fs4.length; m++){
																	if(fs4[m].getName().indexOf(".avi") > -1){
																		this.arr_file.add(fs4[m].getName());
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
								// The callback gets this same list instance, which the next scan
								// clears.
								this.cb_ftp.onListAllFiles(this.arr_file);
								Log.i(TAG,"read end=======================");
							}
						}break;
						
						case FTP_DOWN_SETUP:{
							if(!this.ftp_client.isConnected()){
								this.cb_ftp.onErrorMsg(this.context.getResources().getString(R.string.CONNECT_CLOSE));
								// Both messages are sent, so the callback sees two errors for one
								// failure.
								this.cb_ftp.onErrorMsg("failed to connect.");
							} else {
								this.ftp_client.sendNoOp();

								// Overwrites any setup.ini already in the save path.
								File down_file = new File(setupXMLManager.loadSavePath() + "/" + "setup.ini");
								FileOutputStream os = new FileOutputStream(down_file);
								
								if(this.ftp_client.retrieveFile("/setup/setup.ini", os))
									this.cb_ftp.onDownIni(true);
								else
									this.cb_ftp.onDownIni(false);
								
								os.close();
							}
						}break;
						}
					}
				} catch (IOException e) {
					// Any I/O error ends the whole worker loop, not just the command; is_running
					// stays true, so only start brings up a new worker.
					Log.i("ftp", e.toString()); 
					this.cb_ftp.onErrorMsg(e.getMessage());
					break;
				} catch (InterruptedException e) {
					// An interrupted sleep is logged and the loop keeps going.
					e.printStackTrace();
				}
			}

			try {
				this.ftp_client.logout();
				this.ftp_client.disconnect(); 
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void start() {
		PrintLog.i(TAG,"ftp start");
		// Joining any earlier worker first means two threads never share ftp_client.
		stop();
		// Cleared so commands queued for an earlier session are not replayed.
		this.cmd.clear();
		this.current_path = "/blackbox";
		this.down_file_name = "";		
		this.is_running = true;
		this.thread = new Thread(this);
		this.thread.start();
		
		jniInitFTP();
	}

	public void stop() {
		PrintLog.i(TAG,"ftp stop");
		if (this.thread == null) {
			PrintLog.i(TAG,"thread null");
			return;
		} else { // thread가 null이 아닌 경우.

			jniUninitFTP();

			// The flag is checked only between passes, so the join below also waits for a command
			// in progress, such as a download, to finish.
			this.is_running = false;
			try {
				this.thread.join(); // Thread를 종료한 이후에 다음 코드들이 진행.
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			this.thread = null;
		}
	}

	// jni
	public void stopThread() {
		// Calls only the native side; the Java worker thread and its flag are left untouched.
		jniStopThread();
		return;
	}
	
	native int jniInitFTP();
	native int jniUninitFTP();
	native int jniStopThread();
	

}
