/*
 * Shows how full the storage at OptionActivity.mSDpath is and previews how three modes would split
 * its total size into drive, parking and crash shares. onCreate reads the total and available
 * bytes through StatFs, then fills the size label and usage bar and wires the spinner. The bars
 * use values scaled by longTostring, while the labels use formatSize. Each spinner selection
 * recomputes the shares from memAllsize and redraws the mode bar and its label; the confirm button
 * only closes the screen.
 */
package com.hd.mdvr.sdsetup;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.hd.mdvr.R;

import java.io.File;

public class MemoryInfo extends Activity implements AdapterView.OnItemSelectedListener {
	
	private TextView memAll;
	private ProgressBar memProgressBar;
	private ProgressBar modeProgressBar;
	private Spinner modeTypespin;
	private TextView modeTypeText;	
	/**
	 * Spinner entries; position 0, 1 or 2 picks the split that onItemSelected applies.
	 */
	private String[] modeType = {"A", "B", "C"};
	private Button memoryConfirmbtn;
	
	private long memAllsize;
	private long memAvailsize;
	private long memUsedsize;
	
	/**
	 * Divisor used by longTostring to scale byte counts for the progress bars.
	 */
	private final long kilo = 1024;

	@Override
	protected void onCreate(Bundle savedInstance) {
		
		super.onCreate(savedInstance);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.memoryinfo);
		
		memAllsize = getExternalMemorySize();				// Get the Memory Size
		memAvailsize = getAvailableMemorySize();			// Get the available Size
		// Both operands come from StatFs on the same path, so this is the space not available to
		// the app.
		memUsedsize = memAllsize-memAvailsize;				// Get the used Size
		
		memAll = (TextView)findViewById(R.id.memory_size_txt);
		memProgressBar = (ProgressBar)findViewById(R.id.memoryBar);
		modeProgressBar = (ProgressBar)findViewById(R.id.memory_mode_Bar);
		modeTypespin = (Spinner)findViewById(R.id.memory_mode_spin);
		modeTypeText = (TextView)findViewById(R.id.memory_mode_txt);
		memoryConfirmbtn = (Button)findViewById(R.id.memoryConfirmbutton);
		                                                                 
		// When this file is absent, the label, both bars and the spinner stay unset, but the
		// confirm button is still wired below.
		if(OptionActivity.optioniniFile.exists()) {  
			try {
				String temp1 = formatSize(memUsedsize);
				String temp2 = formatSize(memAllsize);
				String temp3 = temp1+" / "+temp2;	
				memAll.setText(temp3);
				Log.i("Memory Size", temp3);
				
				ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, modeType);
				modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				modeTypespin.setAdapter(modeAdapter);
				modeTypespin.setOnItemSelectedListener(this);
				
				modeTypeText.setTextColor(Color.BLACK);
				// Max and progress both go through longTostring, so a byte count is scaled before
				// it reaches an int bar, e.g. 8589934592 bytes (8 GiB) becomes 8192.
				memProgressBar.setMax(Integer.parseInt(longTostring(memAllsize)));
				memProgressBar.setProgress(Integer.parseInt(longTostring(memUsedsize)));
				// Only the maximum is set here; the mode bar's progress comes from onItemSelected
				// when the spinner reports a selection.
				modeProgressBar.setMax(Integer.parseInt(longTostring(memAllsize)));												
					
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
        memoryConfirmbtn.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
		
	}
	
	/**
	 * Total size in bytes is the block size times the block count reported by StatFs for the path.
	 */
	public static long getExternalMemorySize() {								// 전체 저장용량의 크기(Byte) 계산 메소드
        File f = new File(OptionActivity.mSDpath);								// 외장메모리 경로 받아옴
        
        StatFs fs = new StatFs(f.getPath());
        
        Log.i("File Path", ""+ f);
        Log.i("File getPath()", ""+ f.getPath());
        
        long blockSize = (long)fs.getBlockSize();
        long totalBlocks = (long)fs.getBlockCount();
        
        return blockSize * totalBlocks;
    }
	
	/**
	 * Counts only the blocks StatFs reports as available to the app, not all free blocks.
	 */
	public long getAvailableMemorySize() {										// 사용 가능한 저장용량 크기 계산 메소드
		File f = new File(OptionActivity.mSDpath);								// 외장메모리 경로 받아옴
	            
		StatFs fs = new StatFs(f.getPath());
		long blockSize = (long)fs.getBlockSize();
		long availableBlocks = (long)fs.getAvailableBlocks();
	            
		return blockSize * availableBlocks;
	}
	
	/**
	 * Divides by 1024 up to three times with integer truncation, keeping the last suffix reached,
	 * then puts a '.' every three digits from the right. For example, 1048576000 bytes becomes
	 * 1024000 KB, then 1000 MB, which is shown as "1.000 MB". Values under 1024 get no suffix.
	 */
	private String formatSize(long filesize) {

		long mb = 1024;
		String suffix = null;

		if (filesize >= mb) {
			suffix = " KB";
			filesize /= mb;

			if (filesize >= mb) {
				suffix = " MB";
				filesize /= mb;

				if (filesize >= mb) {
					suffix = " GB";
					filesize /= mb;
				}
			}
		}

		StringBuilder resultBuffer = new StringBuilder(Long.toString(filesize));
		
		int wari = 3;
		// The loop stops once the offset reaches zero, so no dot is placed before the first digit.
		int offSet = resultBuffer.length()-wari;
		while((offSet) > 0){
			resultBuffer.insert(offSet, '.');
			offSet -= wari; 
		}
		
		Log.i("ResultBuffer Length", ""+resultBuffer.toString().length());
		Log.i("ResultBuffer", ""+resultBuffer);
		
		if (suffix != null)
			resultBuffer.append(suffix);
		
			return resultBuffer.toString();
	}
	
	/**
	 * Divides by 1024 at most twice, so values of at least 1 MiB end up in MB and smaller ones in
	 * KB or bytes. The result is returned as a decimal string for Integer.parseInt.
	 */
	private String longTostring(long temp) {
		if (temp >= kilo) {
			temp /= kilo;
			
			if (temp >= kilo) {
				temp /= kilo;
			}
		}

		StringBuilder resultsize = new StringBuilder(Long.toString(temp));

		return resultsize.toString();

	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View v, int pos,
			long id) {
		
		// Each share is a fixed fraction of the total, computed as a double and truncated to whole
		// bytes.
		long DriveA = (long)(memAllsize*0.50);
		long ParkingA = (long)(memAllsize*0.25);
		long CrashA = (long)(memAllsize*0.25);
		
		long DriveB = (long)(memAllsize*0.25);
		long ParkingB = (long)(memAllsize*0.50);
		long CrashB = (long)(memAllsize*0.25);
		
		long DriveC = (long)(memAllsize*0.75);
		long CrashC = (long)(memAllsize*0.25);
		
		Log.i("Memory Drive A", ""+DriveA);
		Log.i("Memory Parking A", ""+ParkingA);
		Log.i("Memory Crash A", ""+CrashA);
		
		Log.i("Memory Drive B", ""+DriveB);
		Log.i("Memory Parking B", ""+ParkingB);
		Log.i("Memory Crash B", ""+CrashB);
		
		Log.i("Memory Drive C", ""+DriveC);
		Log.i("Memory Crash C", ""+CrashC);
				
		
		// The primary progress marks the drive share and the secondary progress extends it by the
		// parking share. For an 8192 total this gives 4096 and 6144, and the rest of the bar
		// stands for the crash share.
		if (pos == 0) {
			
			modeProgressBar.setProgress(Integer.parseInt(longTostring(DriveA)));
			modeProgressBar.setSecondaryProgress(Integer.parseInt(longTostring(DriveA)) + Integer.parseInt(longTostring(ParkingA)));						
			
			modeTypeText.setText(getResources().getString(R.string.MODE_DRIVE)+": "
					+formatSize(DriveA)+" / "+getResources().getString(R.string.MODE_PARKING)+": "
					+formatSize(ParkingA)+" / "+getResources().getString(R.string.MODE_CRASH)+": "
					+formatSize(CrashA));
		}
		
		else if(pos == 1){
			
			modeProgressBar.setProgress(Integer.parseInt(longTostring(DriveB)));
			modeProgressBar.setSecondaryProgress(Integer.parseInt(longTostring(DriveB)) + Integer.parseInt(longTostring(ParkingB)));						
			
			modeTypeText.setText(getResources().getString(R.string.MODE_DRIVE)+": "
					+formatSize(DriveB)+" / "+getResources().getString(R.string.MODE_PARKING)+": "
					+formatSize(ParkingB)+" / "+getResources().getString(R.string.MODE_CRASH)+": "
					+formatSize(CrashB));
		}
		
		else if(pos == 2){
			
			modeProgressBar.setProgress(Integer.parseInt(longTostring(DriveC)));
			// Mode C has no parking share, so the secondary progress adds the crash share and
			// reaches the bar's maximum.
			modeProgressBar.setSecondaryProgress(Integer.parseInt(longTostring(DriveC)) + Integer.parseInt(longTostring(CrashC)));						
			
			modeTypeText.setText(getResources().getString(R.string.MODE_DRIVE)+": "
					+formatSize(DriveC)+" / "+getResources().getString(R.string.MODE_CRASH)+": "
					+formatSize(CrashC));
		}
		
	}

	/**
	 * No reset is done, so the bar and label keep the last selection.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg) {
		
	}
}
