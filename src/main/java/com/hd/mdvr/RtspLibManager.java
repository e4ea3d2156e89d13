/*
 * Loads native libraries and chooses the RTSP decoder build for the device CPU. The constructor
 * loads the CPU-check and FTP libraries. loadRtspLib then asks the native getCPUType whether the
 * CPU is non-NEON. On such a device it copies a bundled asset into private files as non-neon.so
 * when that file is missing or the app version code exceeds the one saved in preferences. A worker
 * thread copies, loads that file or RtspAndroid, and calls InitDecoder once per instance, while a
 * progress dialog shows and the caller waits on join.
 */
package com.hd.mdvr;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.hd.mdvr.accountsetting.SetupXMLManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RtspLibManager extends SetupXMLManager {
	
	public static final String RTSP_LIB_NAME = "RtspAndroid";
	public static final String CPU_TYPE_CHECK_LIB_NAME = "Cpuabi";
	public static final String NON_NEON_RTSP_LIB_COPY_AFTER_NAME = "non-neon.so"; 
	public static final String NON_NEON_RTSP_LIB_COPY_BEFORE_NAME = "libRtspAndroid.mp3"; 
	/**
	 * Used when no version code is stored yet. With installed version 1, a non-NEON device then
	 * copies only when the file is missing.
	 */
	public static final int SHARED_KEY_VER_CODE_DEF = 1; 
	public static final String SHARED_KEY_VER_CODE = "VER_CODE"; 
	
	public AppPakageManager pm;
	private Context context;
	private ProgressDialog progressDialog = null;
	
	/**
	 * Counts successful InitDecoder calls on this instance, and runInitDecoder skips once it is
	 * positive.
	 */
	private int init_cnt = 0;
	
	public RtspLibManager(Context context ){
		super(context);
       // Cpuabi must be loaded before isNonNeon calls the native getCPUType.
       System.loadLibrary(CPU_TYPE_CHECK_LIB_NAME);
       System.loadLibrary("FTPAndroid");

		this.context = context;
	   pm = new AppPakageManager(context);
  	   progressDialog  = new ProgressDialog(context);
	}
    public int load_XML_APPVersionCode(){
        return pref.getInt(SHARED_KEY_VER_CODE, SHARED_KEY_VER_CODE_DEF);
    }

    /**
     * 앱버전정보 저장
     */
    public boolean save_XML_APPversionCode(int newVersionCode ){
    	prefEdit.putInt(SHARED_KEY_VER_CODE, newVersionCode);
        return prefEdit.commit();
    }
    
    public  void loadRtspLib(){

        final String PACKAGE_NAME = pm.getPackageName();
        // Whether this file exists decides if a copy is needed regardless of version.
        final String NON_NEON_LIB_FILE_DIR = "data/data/"+PACKAGE_NAME+"/files/"+NON_NEON_RTSP_LIB_COPY_AFTER_NAME;
        int oldVerCode = load_XML_APPVersionCode();
        int versionCode = pm.getVersionCode();
        
       final boolean IS_NON_NEON = isNonNeon() ;
       boolean IS_COPY = false;

        //non neon cpu
        if(IS_NON_NEON){
        	File libfile =  new File(NON_NEON_LIB_FILE_DIR);
        	
        	if(libfile.exists()) {
			    // Example: stored 3 and installed 4 means copy and store 4, while stored 4 and
			    // installed 4 reuses the file. The version is saved before the copy runs.
			    if(versionCode > oldVerCode) {
			    	IS_COPY = true;
			    	save_XML_APPversionCode(versionCode);
			    }
        	}else {
        		IS_COPY = true;
        		save_XML_APPversionCode(versionCode);
        	}
        }
        
        // Also called on NEON devices with IS_COPY false, so every library load goes through the
        // worker thread.
        copyNonNeonLib(IS_NON_NEON, IS_COPY);
      
    }
	private boolean isNonNeon(){
		
		// Any value below 1 from the native check counts as non-NEON.
		return getCPUType()<1;
	}
	
	   private void copyNonNeonLib(final boolean IS_NON_NEON,final boolean IS_COPY) {
	    	
			Log.i("cs","IS NON NEON : "+IS_NON_NEON+ " ,IS COPY "+IS_COPY);
		     progressDialog.setMessage(context.getResources().getString(R.string.updateLib));
			 progressDialog.setIndeterminate(true);				    		
			 progressDialog.setCancelable(false);
			 progressDialog.show();
			
			
			Thread t = new Thread(new Runnable() {
				
				
				@Override
				public void run() {
					// Copies only when both flags are set; otherwise the thread goes straight to
					// loading.
					if(IS_NON_NEON&&IS_COPY){
						
						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
						}
						
				        try
				        {
				          InputStream is = context.getAssets().open(NON_NEON_RTSP_LIB_COPY_BEFORE_NAME);
				          FileOutputStream fos = context.openFileOutput(NON_NEON_RTSP_LIB_COPY_AFTER_NAME, Context.MODE_PRIVATE);
				          byte[] data = new byte[is.available()];
				          while (is.read(data) != -1) {
				        	  
				          }
				          fos.write(data);
				          fos.close();
				          is.close();
				          
				        }
				        catch(IOException e1)
				        {
				          e1.printStackTrace();
				          // A toast needs the main looper, so the error is posted there and shows
				          // once the main thread leaves join.
				          new Handler(Looper.getMainLooper()).post(new Runnable() {
				        	  @Override
				        	  public void run() {
				        		  Toast.makeText(context, "Library Copy Error" , Toast.LENGTH_LONG).show();
				        	  }
				          });
				        }
					}
		            // Runs after the copy attempt even when it failed.
		            loadRtspLibStart(IS_NON_NEON);
			        progressDialog.dismiss();
				}
			});
			t.start();	

         try {
			// Callers continue only after the library is loaded, InitDecoder has run and the
			// dialog is dismissed.
			t.join();
		} catch (InterruptedException e) {
			 e.printStackTrace();
		}
	    }
	   private void loadRtspLibStart(boolean isNonNeon){
        if(isNonNeon){
            String packageName = pm.getPackageName();
            // System.load takes a full file path, unlike loadLibrary, which is needed to load the
            // copied file.
            System.load("/data/data/"+packageName+"/files/"+NON_NEON_RTSP_LIB_COPY_AFTER_NAME);
            Log.i("cs","===========NON_NEON===========");
            Log.i("cs","===========NON_NEON===========");
            Log.i("cs","===========NON_NEON===========");

        }
        else   {
	        // loadLibrary maps the name to libRtspAndroid.so in the app's native library
	        // directory.
	        System.loadLibrary(RTSP_LIB_NAME);
	        Log.i("cs","===========NEON===========");
	        Log.i("cs","===========NEON===========");
	        Log.i("cs","===========NEON===========");
        }
        runInitDecoder();   
	}
	public void runInitDecoder(){
		
		
		// A link failure throws before the increment, so the count stays 0 and a later call
		// retries.
		if(init_cnt<=0){
			try {
				InitDecoder();
				init_cnt++;

			}catch(UnsatisfiedLinkError e) {
				Log.i("e","====================RTSP LIB ERR===========================");
			}
			
		}
	}
	
	
	private native int getCPUType();
	/**
	 * Its return value is ignored by runInitDecoder.
	 */
	native int InitDecoder();

	
}
