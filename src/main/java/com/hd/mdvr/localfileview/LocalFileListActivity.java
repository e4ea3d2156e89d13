/*
 * Shows the downloaded .avi files of the configured save folder, built only once storage
 * permission is held. readFile rescans the folder, sorts the rows and starts DrawThumb, which
 * fills in thumbnails in the background and posts to h_update_image to redraw. Taps hand the file
 * to an external player; a long press and the DLG_DELETE dialog remove one file. The menu passes
 * every listed name to FileDeleteActivity and sets is_reload, so onResume rescans on return. An
 * empty folder shows a dialog whose only button closes the screen.
 */
package com.hd.mdvr.localfileview;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.mdvr.ActBasis;
import com.hd.mdvr.R;
import com.hd.mdvr.accountsetting.SetupXMLManager;
import com.hd.mdvr.filectrl.DrawThumb;
import com.hd.mdvr.filectrl.FileDeleteActivity;
import com.hd.mdvr.filectrl.LocalFileInfo;
import com.hd.mdvr.filectrl.SDCardReader;
import com.hd.mdvr.util.PrintLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The videos downloaded into the save folder, newest first: a tap plays one, a long press deletes
 * one, menu Delete opens FileDeleteActivity.
 */
public class LocalFileListActivity extends ActBasis implements View.OnClickListener {
	private static final String TAG = LocalFileListActivity.class.getSimpleName();
	/**
	 * Managed dialog ids, each built once by onCreateDialog and reused.
	 */
	private static final int DLG_DELETE = 0;
	private static final int DLG_NOFILE = 1;

	private Button btn_title_back, btn_title_menu;
	private TextView tv_title_name;
	private ListView list_file;
	private LocalPlayAdapter list_adapter;
	private ArrayList<LocalFileInfo> list_item;
	private DrawThumb draw_thumb;
	private Bitmap blank_thumb;
	private String save_path;
	/**
	 * Row picked by the last long press. The reused delete dialog reads it when OK is pressed.
	 */
	private LocalFileInfo del_item;
	/**
	 * Raised when FileDeleteActivity is opened and cleared once onResume has reread the folder.
	 */
	private boolean is_reload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.localfilelistactivity);

		// As in SDFileListActivity, the list is built once request 10 is granted.
		if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			layoutinit();
		}
		super.onCreate(savedInstanceState);
	}

	private void layoutinit() {
		btn_title_back = (Button) findViewById(R.id.btn_title_back);
		btn_title_menu = (Button) findViewById(R.id.btn_title_menu);
		tv_title_name = (TextView) findViewById(R.id.title_name);
		tv_title_name.setText(R.string.MY_FOLDER_PATH);
		btn_title_back.setOnClickListener(this);
		btn_title_menu.setOnClickListener(this);

		// Folder both listed and deleted from. It is read once per layoutinit, so a changed
		// setting needs the screen reopened.
		save_path = new SetupXMLManager(this).loadSavePath();
		// One placeholder bitmap shared by every row until DrawThumb supplies its thumbnail.
		blank_thumb = BitmapFactory.decodeResource(getResources(), R.drawable.list_thumbnail_blank);
		list_file = (ListView) findViewById(R.id.list_play);
		list_item = new ArrayList<LocalFileInfo>();
		list_adapter = new LocalPlayAdapter(this, list_item);
		list_file.setAdapter(list_adapter);
		list_file.setOnItemClickListener(onItemClick);
		list_file.setOnItemLongClickListener(onListLongClick);
		draw_thumb = new DrawThumb();
		readFile();
	}

	/** Lists the .avi files of the save folder, newest (largest date in the name) first. */
	private void readFile() {
		// DrawThumb is given list_item itself, so a previous run is stopped before that list is
		// cleared and refilled.
		draw_thumb.stop();
		list_item.clear();
		File[] files = new File(save_path).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().toLowerCase().endsWith(".avi")) {
					// The size is kept as a decimal string of bytes; the adapter parses it back to
					// compute MB or KB.
					list_item.add(new LocalFileInfo(f.getName(), String.valueOf(f.length()), blank_thumb));
				}
			}
		}
		// Plain descending string order on the whole name, so any characters after the date part
		// also break ties.
		Collections.sort(list_item, new Comparator<LocalFileInfo>() {
			public int compare(LocalFileInfo a, LocalFileInfo b) {
				return b.getFileName().compareTo(a.getFileName());
			}
		});
		list_adapter.notifyDataSetChanged();
		// With no files, the dialog closes the screen and no thumbnail work starts.
		if (list_item.size() == 0) {
			showDialog(DLG_NOFILE);
		} else {
			draw_thumb.start(list_item, h_update_image, save_path, false);
		}
	}

	/**
	 * Created on the main thread, so DrawThumb's messages run there. Each one only redraws the
	 * rows with whatever thumbnails are set so far.
	 */
	Handler h_update_image = new Handler() {
		public void handleMessage(Message msg) {
			list_adapter.notifyDataSetChanged();
		}
	};

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
			File file = new File(SDCardReader.getFilePath(save_path, list_item.get(pos).getFileName(), false));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Uri contentUri = FileProvider.getUriForFile(LocalFileListActivity.this, "com.hd.mdvr.LocalFileListActivity.fileProvider", file);
				intent.setDataAndType(contentUri, "video/avi");
			} else {
				intent.setDataAndType(Uri.fromFile(file), "video/avi");
			}
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				PrintLog.e(TAG, e.getMessage());
			}
		}
	};

	AdapterView.OnItemLongClickListener onListLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View v, int pos, long id) {
			del_item = list_item.get(pos);
			showDialog(DLG_DELETE);
			return true;
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.app_name);
		switch (id) {
		case DLG_DELETE:
			ad.setMessage(getResources().getString(R.string.DELETE_QUESTION));
			ad.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// readFile rescans rather than removing one row, so the list shows what is on
					// disk whether or not the delete succeeded.
					new File(SDCardReader.getFilePath(save_path, del_item.getFileName(), false)).delete();
					readFile();
				}
			});
			ad.setNegativeButton(getResources().getString(R.string.CANCEL), null);
			break;
		case DLG_NOFILE:
			// Like SDFileListActivity: only OK, which closes the screen.
			ad.setMessage(getResources().getString(R.string.NO_FILE));
			// Back cannot dismiss it, so the user cannot stay on an empty screen.
			ad.setCancelable(false);
			ad.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			break;
		default:
			return super.onCreateDialog(id);
		}
		return ad.create();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.btn_title_menu:
			openOptionsMenu();
			break;
		}
	}

	/**
	 * Backed by the activity's list_item, so readFile's changes show after notifyDataSetChanged.
	 */
	private class LocalPlayAdapter extends ArrayAdapter<LocalFileInfo> {
		public LocalPlayAdapter(Context context, ArrayList<LocalFileInfo> objects) {
			super(context, 0, objects);
		}

		/** The row of SDFileListActivity: thumbnail, name, and size in MB (two decimals) or KB below 1 MB. */
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = v;
			if (view == null) {
				// Recycled rows are reused as they come; only new rows are inflated.
				view = getLayoutInflater().inflate(R.layout.ftpfilelist_item, null);
			}
			LocalFileInfo data = getItem(position);
			float bytes = Float.parseFloat(data.getFileSize());
			// Rounds to two decimals. For 1572864 bytes: 1.5 MB, then ×100 gives 150, round gives
			// 150, ÷100 gives "1.5MB". For 524288 bytes the MB value is 0.5, so the KB branch
			// gives 512 and "512.0KB".
			float file_size = Math.round(bytes / 1024 / 1024 * 100) / 100f;
			String size = file_size + "MB";
			if (file_size < 1) {
				size = (Math.round(bytes / 1024 * 100) / 100f) + "KB";
			}
			((ImageView) view.findViewById(R.id.id_icon)).setImageBitmap(data.getFileImg());
			((TextView) view.findViewById(R.id.file_name)).setText(data.getFileName());
			((TextView) view.findViewById(R.id.file_size)).setText(size);
			return view;
		}
	}

	@Override
	protected void onResume() {
		// Set when FileDeleteActivity was opened: the list is reread on return.
		if (is_reload) {
			readFile();
			// Cleared so that later resumes, such as after playing a video, do not rescan.
			is_reload = false;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Null when permission was refused and layoutinit never ran.
		if (draw_thumb != null) {
			draw_thumb.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.DELETE));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			ArrayList<String> arr = new ArrayList<String>();
			for (LocalFileInfo info : list_item) {
				arr.add(info.getFileName());
			}
			Intent i = new Intent(this, FileDeleteActivity.class);
			i.putStringArrayListExtra("FILE_NAME", arr);
			// Tells FileDeleteActivity the names belong to the local folder given in FOLDER_PATH.
			i.putExtra("IS_SDCARD", false);
			i.putExtra("FOLDER_PATH", save_path);
			startActivity(i);
			// Set right after launching, so the onResume that follows the return triggers
			// readFile.
			is_reload = true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request 10 is the storage permission asked for in onCreate. Granting builds the screen;
		// refusing closes it after a toast.
		if (requestCode == 10) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				layoutinit();
			} else {
				Toast.makeText(this, R.string.CHECK_PERMISSION_MESSAGE, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
}
