/*
 * onCreate reads the names, the location and the card flag from the intent and shows the names in
 * a multiple-choice list. Delete opens a question dialog. Its OK walks the checked positions,
 * builds each path with SDCardReader.getFilePath, deletes the file, logs the result and closes the
 * screen. Cancel leaves the files and the checks as they are.
 */
package com.hd.mdvr.filectrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.hd.mdvr.R;
import com.hd.mdvr.util.PrintLog;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the names handed over (FILE_NAME) with check boxes; after a question the checked files
 * are deleted from FOLDER_PATH (IS_SDCARD: the card root, each file in its blackbox folder) and
 * the screen closes.
 */
public class FileDeleteActivity extends Activity implements View.OnClickListener {
	private static final String TAG = FileDeleteActivity.class.getSimpleName();
	private static final int DLG_DELETE = 0;

	private Button btn_title_back, btn_delete;
	private ListView list_file;
	private ArrayList<String> arr_name;
	private boolean is_sdcard;
	private String folder_path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.filedelete);

		Intent intent = getIntent();
		// The list shows the names in this order, so list position i is index i of arr_name when
		// deleting.
		arr_name = intent.getStringArrayListExtra("FILE_NAME");
		is_sdcard = intent.getBooleanExtra("IS_SDCARD", false);
		folder_path = intent.getStringExtra("FOLDER_PATH");

		btn_title_back = (Button) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_delete.setOnClickListener(this);

		list_file = (ListView) findViewById(R.id.list_delete);
		list_file.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, arr_name));
		// Multiple choice makes the ListView keep a checked flag for each position, which the OK
		// handler reads.
		list_file.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.btn_delete:
			showDialog(DLG_DELETE);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != DLG_DELETE) {
			return super.onCreateDialog(id);
		}
		// The managed dialog is built once, but its OK reads the check state at the moment of the
		// tap, so reusing it shows no stale choice.
		return new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.app_name)
				.setMessage(getResources().getString(R.string.DELETE_QUESTION))
				.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SparseBooleanArray checked = list_file.getCheckedItemPositions();
						// Positions never checked read as false, so with rows 0..2 and only row 1
						// checked, only arr_name.get(1) is deleted.
						for (int i = 0; i < arr_name.size(); i++) {
							if (checked.get(i)) {
								// With is_sdcard, "<root>" and "20261217_103015_DN.avi" give
								// "<root>/blackbox/26/12/17/10/20261217_103015_DN.avi"; without
								// it, the same inputs give "<root>/20261217_103015_DN.avi".
								File file = new File(SDCardReader.getFilePath(folder_path, arr_name.get(i), is_sdcard));
								// A failed delete is only logged as false: the user gets no
								// message and the screen still closes.
								PrintLog.i(TAG, "delete " + file + " : " + file.delete());
							}
						}
						finish();
					}
				})
				.setNegativeButton(getResources().getString(R.string.CANCEL), null).create();
	}
}
