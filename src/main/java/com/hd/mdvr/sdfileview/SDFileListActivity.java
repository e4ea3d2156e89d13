/*
 * Lists the video files on the SD card, filtered by a row of toggle buttons and sorted by the date
 * and time digits in each file name. Setup in layoutinit runs only once storage-write permission
 * is confirmed, either from onCreate or from the permission callback. Every refresh goes through
 * insertFile: multiToggleButton turns toggle state into filter strings, sortFile optionally
 * reorders arr_file, list_item is refilled, and DrawThumb is restarted, its handler messages
 * redrawing the list. Tapping a row plays the file or, in upload mode, sends it to a YouTube
 * upload intent, while long-press and the delete menu remove files and force a reread.
 */
package com.hd.mdvr.sdfileview;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.youtube.player.YouTubeIntents;
import com.hd.mdvr.ActBasis;
import com.hd.mdvr.R;
import com.hd.mdvr.filectrl.DrawThumb;
import com.hd.mdvr.filectrl.FileDeleteActivity;
import com.hd.mdvr.filectrl.LocalFileInfo;
import com.hd.mdvr.filectrl.SDCardReader;
import com.hd.mdvr.filectrl.StorageInfo;

import java.io.File;
import java.util.ArrayList;

public class SDFileListActivity extends ActBasis implements View.OnClickListener{

	private ToggleButton btn_all,btn_driving,btn_parking,btn_normal,btn_shock,btn_motion;
	private ToggleButton toggle_temp;
	private ListView list_file;
	private LocalPlayAdapter list_adapter;
	private ArrayList<LocalFileInfo> list_item;
	private DrawThumb draw_thumb;
	private Button btn_title_back,btn_title_menu;
	private SDCardReader sd_reader;
	private TextView tv_title_name;
	/**
	 * Full file list from the card. Null means readFile found no card, which shows the insert-card
	 * dialog; an empty list shows the no-file dialog.
	 */
	private ArrayList<LocalFileInfo> arr_file = null;
	/**
	 * Filter substring kept between insertFile calls. It is replaced only when the event list has
	 * exactly one entry, so sub-filter clicks keep the category value.
	 */
	private String state_event = "";
	private String sdcard_path = "";
	/**
	 * Set when the delete screen is launched, so that onResume rereads the card once on return.
	 */
	private boolean is_reload = false;
	private final int ASC = 0;
	private final int DESC = 1;
	/**
	 * Flipped between ASC and DESC by the sort menu item, using 1 - sort_type.
	 */
	private int sort_type = DESC;
	/**
	 * Upload mode from menu item 3. It makes the next row tap upload instead of play, and onPause
	 * clears it.
	 */
	private boolean isUploadflags = false;
	private int MESSAGE_NOFILE = 0;
	private int MESSAGE_NOSD = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must precede setContentView, so the order of these calls matters.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ftpfilelistactivity);
		setTitle(getResources().getString(R.string.MY_FOLDER_PATH));

		// When the check fails, no views are bound here; layoutinit then runs only from
		// onRequestPermissionsResult after a grant.
		boolean isCheckedPermission = checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (isCheckedPermission == true) {
			layoutinit();
		}

		super.onCreate(savedInstanceState);
	}

	private void layoutinit() {

		btn_title_back = (Button)findViewById(R.id.btn_title_back);
		btn_title_menu = (Button)findViewById(R.id.btn_title_menu);
		tv_title_name = (TextView)findViewById(R.id.title_name);
		tv_title_name.setText(R.string.SD_CARD);
		btn_title_back.setOnClickListener(this);
		btn_title_menu.setOnClickListener(this);

		sd_reader = new SDCardReader(this);
		StorageInfo s = sd_reader.findStorage();

		if(s==null){
			sdcard_path=null;
		}else{
			sdcard_path=s.getPath();
		}

		btn_all = (ToggleButton) findViewById(R.id.btn_all);
		btn_all.setOnClickListener(this);
		btn_driving = (ToggleButton) findViewById(R.id.btn_driving);
		btn_driving.setOnClickListener(this);
		btn_parking = (ToggleButton) findViewById(R.id.btn_parking);
		btn_parking.setOnClickListener(this);
		btn_normal = (ToggleButton) findViewById(R.id.btn_normal);
		btn_normal.setOnClickListener(this);
		btn_shock = (ToggleButton) findViewById(R.id.btn_shock);
		btn_shock.setOnClickListener(this);
		btn_motion = (ToggleButton) findViewById(R.id.btn_motion);
		btn_motion.setOnClickListener(this);

		// Initial state: All is selected and the sub-filters stay disabled until Driving or
		// Parking is chosen.
		btn_all.setChecked(true);
		btn_normal.setEnabled(false);
		btn_shock.setEnabled(false);
		btn_motion.setEnabled(false);
		list_file = (ListView) findViewById(R.id.list_play);
		list_item = new ArrayList<LocalFileInfo>();
		list_adapter = new LocalPlayAdapter(this, list_item);
		list_file.setAdapter(list_adapter);
		list_file.setItemsCanFocus(false);
		list_file.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		list_file.setOnItemClickListener(onItemClick);
		list_file.setOnItemLongClickListener(onListLongClick);
		setTitle(getResources().getString(R.string.SD_CARD));
		draw_thumb = new DrawThumb();
		arr_file = sd_reader.readFile();
		// insertFile still runs after a dialog is shown. It returns at once when arr_file is null,
		// and on an empty list it only clears the list and restarts the thumbnail drawer.
		if(arr_file == null){
			showNoFileDialog(MESSAGE_NOSD);
		}else if(arr_file != null && arr_file.size() <= 0){
			showNoFileDialog(MESSAGE_NOFILE);
		}
		insertFile(multiToggleButton(), true);
	}

	private void showNoFileDialog(int message){
		String text = "";
		// Any value other than MESSAGE_NOFILE shows the insert-card text.
		if(message == MESSAGE_NOFILE){
			text = getString(R.string.NO_FILE);
		}else{
			text = getString(R.string.INSERT_SDCARD);
		}

		// The dialog cannot be cancelled, so OK is the only way out, and OK closes the activity.
		new AlertDialog.Builder(SDFileListActivity.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.app_name)
				.setMessage(text)
				.setCancelable(false)
				.setNeutralButton(getResources().getString(R.string.OK),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	/**
	 * Returns without touching the list when arr_file is null or the event list is empty. With
	 * sort true, arr_file itself is replaced by the sorted copy, so later unsorted refreshes keep
	 * that order.
	 */
	public void insertFile(ArrayList<String> event,boolean sort){
		int i=0;
		if(arr_file == null){
			return;
		}
		if(event.size() == 0){
			return;
		}
		if(sort == true)
			arr_file = sortFile();

		for(i=0;i<event.size();i++){
			Log.i("ji", "event.get(i).toString\n" + event.get(i).toString());
		}

		// A single entry is a whole-category filter: "" for All, "D" or "P" otherwise. With
		// several entries, index 0 is the category letter and matching starts at index 1.
		if(event.size() == 1){
			state_event = event.get(0).toString();
			Log.i("ji","state_event : " + state_event);
		}

		// Stops the thumbnail drawer before list_item, which it was handed, is cleared and
		// refilled.
		draw_thumb.stop();
		list_item.clear();
		for(LocalFileInfo info : arr_file) {
			// A state_event of "nothing" leaves the list empty and returns before the thumbnail
			// drawer is restarted.
			if(state_event.equals("nothing")) {
				list_adapter.notifyDataSetChanged();
				return;
			}

			if(state_event.equals(""))
				list_adapter.add(info);
			else {
				if (event.size() == 1) {
					if (info.getFileName().indexOf(state_event) > -1)
						list_adapter.add(info);
				} else {
					// Each sub-code a file name contains adds that file again. For
					// ["D","DN","DS"], a name containing both "DN" and "DS" is listed twice.
					for (i = 1; i < event.size(); i++) {
						if (info.getFileName().indexOf(event.get(i).toString()) > -1)
							list_adapter.add(info);
					}
				}
			}
		}

		list_adapter.notifyDataSetChanged();
		draw_thumb.start(list_item, h_update_image,sdcard_path,true);
	}

	/**
	 * Redraws on every message. getView reads getFileImg again, so bitmaps filled in since the
	 * last draw appear.
	 */
	Handler h_update_image = new Handler() {
		public void handleMessage(Message msg) {
			list_adapter.notifyDataSetChanged();
		}
	};

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
			// The full path is sdcard_path, then the folder derived from the name by parseFTPPath,
			// then the name itself.
			String file_path="";
			LocalFileInfo info = list_item.get(pos);
			file_path=SDCardReader.parseFTPPath(info.getFileName());
			// Plays through any viewer that accepts the file URI as video/avi. In upload mode the
			// file's media content URI is looked up instead and handed to the YouTube upload
			// intent.
			if(isUploadflags == false){
				File file = new File(sdcard_path+file_path+info.getFileName());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "video/avi");
				startActivity(intent);
			}else{
				String sdUristr = SDCardReader.getVideoContentUriFromFilePath(SDFileListActivity.this, sdcard_path+file_path+info.getFileName());
				Log.i("ji", "sdUristr : " + sdUristr);
				Intent intent = YouTubeIntents.createUploadIntent(SDFileListActivity.this, Uri.parse(sdUristr));
				startActivity(intent);
			}
		}
	};

	AdapterView.OnItemLongClickListener onListLongClick = new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View v, int pos, long id) {
			// Returning true consumes the long press, so the click listener does not also fire for
			// this row.
			final LocalFileInfo info = list_item.get(pos);
			new AlertDialog.Builder(SDFileListActivity.this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.app_name)
			.setMessage(getResources().getText(R.string.DELETE_QUESTION))
			.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String file_path="";
					file_path = SDCardReader.parseFTPPath(info.getFileName());
					File file = new File(sdcard_path+file_path+info.getFileName());
					// After deleting, the card is reread rather than the row removed, so the list
					// reflects what is actually on disk.
					file.delete();
					arr_file = sd_reader.readFile();
					if(arr_file == null){
						showNoFileDialog(MESSAGE_NOSD);
					}else if(arr_file != null && arr_file.size() <= 0){
						showNoFileDialog(MESSAGE_NOFILE);
					}
					// Passes true, so the reread list keeps the chosen sort order.
					insertFile(multiToggleButton(), true);
				}
			})
			.setNegativeButton(getResources().getString(R.string.CANCEL), null).show();
			return true;
		}
	};

	/** 정렬을 수행을 했을때 파일의 순서가 바뀐다. */
	public ArrayList<LocalFileInfo> sortFile(){
		// Returns null when nothing has been read. The sort works on a shallow clone, so arr_file
		// is unchanged until the caller assigns the result.
		if(arr_file == null)
			return  null;

		ArrayList<LocalFileInfo> all_file = (ArrayList<LocalFileInfo>)arr_file.clone();
		int i,j,key;
		String d1 = "",d2 = "";
		long time1 = 0 ,time2 = 0;
		LocalFileInfo temp;
		// insertion sort on the date/time digits embedded in the file name
		for(i=1;i<all_file.size();i++){
				key=0;
				// The key joins characters 0 to 7 with characters 9 to 14, skipping character 8,
				// into a 14-digit number. Every name must be at least 15 characters with digits
				// there, or substring or parseLong throws.
				d1 = all_file.get(i).getFileName().substring(0,8)+all_file.get(i).getFileName().substring(9,15);
				time1 = Long.parseLong(d1);
				// key counts how many entries of the already sorted prefix should come before item
				// i. Under DESC, with prefix times [30,20,10] and a new time of 20, key becomes 2,
				// so the item lands after the equal entry: [30,20,20,10].
				for(j=0;j<i;j++){
					 d2 = all_file.get(j).getFileName().substring(0,8)+all_file.get(j).getFileName().substring(9,15);
					 time2 = Long.parseLong(d2);
					 if(sort_type == DESC){
						 if(time2 >= time1){
							 key++;
						 }
					 }else if(sort_type == ASC){
						 if(time2 <= time1){
							 key++;
						 }
					 }


				}
				// The loop leaves j equal to i; stepping back to i-1 starts the right shift at the
				// last sorted slot and moves entries from key upward one place.
				j--;
				temp = all_file.get(i);
				while (j>=key) {
					all_file.set(j+1, all_file.get(j));
					j--;
				}
				all_file.set(key, temp);
		}

		return all_file;
	}

	@Override
	public void onClick(View v) {
		ArrayList<String> arr = new ArrayList<String>();
		switch (v.getId()) {
		case R.id.btn_all:
			// A ToggleButton has already flipped by the time onClick runs. Unchecked here means
			// the user tapped an active category, so it is re-checked and one category always
			// stays selected.
			if(btn_all.isChecked()==true){
				btn_driving.setChecked(false);
				btn_parking.setChecked(false);
				btn_normal.setEnabled(false);
				btn_shock.setEnabled(false);
				btn_motion.setEnabled(false);
				insertFile(multiToggleButton(),false);
			}else{
				btn_all.setChecked(true);
			}

			break;
		case R.id.btn_driving:
			if(btn_driving.isChecked()==true){
				btn_all.setChecked(false);
				btn_parking.setChecked(false);
				btn_normal.setChecked(false);
				btn_shock.setChecked(false);
				btn_motion.setChecked(false);

				// Driving allows the normal and shock sub-filters; Parking, below, allows shock
				// and motion. Clearing every sub-toggle first keeps a disabled button from staying
				// checked.
				btn_normal.setEnabled(true);
				btn_shock.setEnabled(true);
				btn_motion.setEnabled(false);

				insertFile(multiToggleButton(),false);
			}else{
				btn_driving.setChecked(true);
			}

			break;
		case R.id.btn_parking:
			if(btn_parking.isChecked()==true){
				btn_all.setChecked(false);
				btn_driving.setChecked(false);
				btn_normal.setChecked(false);
				btn_shock.setChecked(false);
				btn_motion.setChecked(false);

				btn_normal.setEnabled(false);
				btn_shock.setEnabled(true);
				btn_motion.setEnabled(true);

				insertFile(multiToggleButton(),false);
			}else{
				btn_parking.setChecked(true);
			}

			break;
		// Sub-filter buttons change no other toggles; they only rebuild the filter list.
		case R.id.btn_normal:
			insertFile(multiToggleButton(),false);
			break;
		case R.id.btn_shock:
			insertFile(multiToggleButton(),false);
			break;
		case R.id.btn_motion:
			insertFile(multiToggleButton(),false);
			break;
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.btn_title_menu:
			openOptionsMenu();
			break;
		default:
			insertFile(multiToggleButton(),false);
			break;
		}
		
	}

	/**
	 * This is not read-only: when All is checked it unchecks every other toggle. Example: Parking
	 * with shock returns ["P","PS"]. When nothing is checked it returns an empty list, which makes
	 * insertFile leave the list as it is.
	 */
	public ArrayList<String> multiToggleButton(){
		ArrayList<String> arlist = new ArrayList<String>();

		if(btn_all.isChecked()==true){
			btn_driving.setChecked(false);
			btn_parking.setChecked(false);
			btn_normal.setChecked(false);
			btn_shock.setChecked(false);
			btn_motion.setChecked(false);
			arlist.add("");
		}
		else{
			if(btn_driving.isChecked()==true){
				arlist.add("D");

				if(btn_normal.isChecked()==true){
					arlist.add("DN");
				}
				if(btn_motion.isChecked()==true){
					arlist.add("DM");
				}
				if(btn_shock.isChecked()==true){
					arlist.add("DS");
				}
			}else{
				Log.i("ji", "btn_driving false : " + btn_driving.isChecked());
			}

			if(btn_parking.isChecked()==true){
				arlist.add("P");

				if(btn_normal.isChecked()==true){
					arlist.add("PN");
				}
				if(btn_motion.isChecked()==true){
					arlist.add("PM");
				}
				if(btn_shock.isChecked()==true){
					arlist.add("PS");
				}
			}else{
				Log.i("ji", "btn_parking false : " + btn_parking.isChecked());
			}

		}

		return arlist;

	}

	private class LocalPlayAdapter extends ArrayAdapter<LocalFileInfo> {

		private LayoutInflater mInflater;

		public LocalPlayAdapter(Context context, ArrayList<LocalFileInfo> objects) {
			super(context, 0, objects);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Reuses the recycled row view when one is given and inflates a new one only when none
			// is.
			View view = v;
	        if (view == null) {
	           view = mInflater.inflate(R.layout.ftpfilelist_item, null);
	        }

	        LocalFileInfo data = getItem(position);
	        if (!data.equals("")) {

	        	ImageView iv = (ImageView) view.findViewById(R.id.id_icon);
	        	TextView tv = (TextView) view.findViewById(R.id.file_name);

	        	TextView tv2 = (TextView) view.findViewById(R.id.file_size);
	        	float file_size;
	        	String size = "";
		        int sizeNum = 1024;
	    		// Bytes are turned into MB rounded to two decimals, with KB used below 1 MB.
	    		// Example: 524288 bytes gives 0.5 MB, which is under 1, so it shows "512.0KB";
	    		// 3145728 bytes shows "3.0MB".
	    		file_size = (Math.round(Float.parseFloat(data.getFileSize())/sizeNum/sizeNum*100)/100f);
	    		if(file_size < 1){
	    			file_size = (Math.round(Float.parseFloat(data.getFileSize())/sizeNum*100)/100f);
	    			size = file_size +"KB";
	    		}else{
	    			size = file_size +"MB";

	    		}
	    		
	    		iv.setImageBitmap(data.getFileImg());
	    		tv2.setText(size);
	    		tv.setText(data.getFileName());
	        }

	        return view;
		}	
	}

	@Override
	protected void onResume() {
		// Runs the reread only once, after returning from the delete screen, then clears the flag.
		if (is_reload){
			arr_file = sd_reader.readFile();
			if(arr_file == null){
				showNoFileDialog(MESSAGE_NOSD);
			}else if(arr_file != null && arr_file.size() <= 0){
				showNoFileDialog(MESSAGE_NOFILE);
			}
			insertFile(multiToggleButton(),true);
			is_reload = false;
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Upload mode lasts only until this screen leaves the foreground, for example when the
		// player or uploader opens.
		isUploadflags = false;
	}

	@Override
	protected void onDestroy() {
		// draw_thumb stays null when layoutinit never ran because permission was missing.
		if (draw_thumb != null) {
			draw_thumb.stop();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 1, 2 and 3 are the values onOptionsItemSelected matches on.
		menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.SORT_FILE));
		menu.add(Menu.NONE, 2, Menu.NONE, getResources().getString(R.string.DELETE));
		menu.add(Menu.NONE, 3, Menu.NONE, getResources().getString(R.string.YOUTUBE_UPLOAD));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==1){ //sort
			sort_type = 1 - sort_type;
			// Every listed branch makes the same call with sort true, so the shown list is
			// re-sorted in the new order.
			if(toggle_temp == null){
				insertFile(multiToggleButton(),true);
			}else if(toggle_temp.getId() == R.id.btn_all){
				insertFile(multiToggleButton(),true);
			}
			else if(toggle_temp.getId() == R.id.btn_driving){
				insertFile(multiToggleButton(),true);
			}
			else if(toggle_temp.getId() == R.id.btn_parking){
				insertFile(multiToggleButton(),true);
			}
			else if(toggle_temp.getId() == R.id.btn_normal){
				insertFile(multiToggleButton(),true);
			}
			else if(toggle_temp.getId() == R.id.btn_motion){
				insertFile(multiToggleButton(),true);
			}
			else if(toggle_temp.getId() == R.id.btn_shock){
				insertFile(multiToggleButton(),true);
			}
		}
		else if(item.getItemId()==2){ //delete
			// Hands the delete screen only the names now shown, plus the card flag and folder
			// path, and marks the list for rereading in onResume.
			Intent i = new Intent(SDFileListActivity.this, FileDeleteActivity.class);
			ArrayList<String> arr = new ArrayList<String>();
			for (LocalFileInfo info : list_item) {
				arr.add(info.getFileName());
			}
			i.putStringArrayListExtra("FILE_NAME", arr);
			i.putExtra("IS_SDCARD",true);
			i.putExtra("FOLDER_PATH",sdcard_path);

			startActivity(i);
			is_reload = true;
		}
		else if(item.getItemId()==3){ //upload
			isUploadflags = true;
			Toast.makeText(SDFileListActivity.this, getResources().getString(R.string.YOUTUBE_UPLOAD_CHOICE_VIDEO), Toast.LENGTH_SHORT).show();

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 10: {
				// A grant finishes the deferred setup; a denial or an empty result shows a message
				// and closes the screen.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					layoutinit();
				} else {
					Toast.makeText(this,R.string.CHECK_PERMISSION_MESSAGE,Toast.LENGTH_LONG).show();
					finish();
				}
			}

			break;

			default:
				break;
		}
	}
}
