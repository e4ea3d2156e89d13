/*
 * Finds the card through SDCardReader, parses the chosen ini file into four parallel lists and
 * shows them in a ListView. Tapping a key row opens the edit dialog, and its OK writes the value
 * through SetupFile.setINI and reads the file again, so the list shows what was actually written.
 * When no card or file is found, a dialog whose Close ends the screen is shown and nothing is
 * loaded. selectedRow carries the tapped index from onItemClick to onPrepareDialog and the OK
 * handler.
 */
package com.hd.mdvr.albasetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.hd.mdvr.R;
import com.hd.mdvr.filectrl.SDCardReader;
import com.hd.mdvr.filectrl.StorageInfo;
import com.hd.mdvr.sdsetup.SetupFile;
import com.hd.mdvr.util.PrintLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Setup of the Albatross models (extra "albatross": "alba2" or "albamini"), whose card holds
 * Setup/albatrossII.ini or Setup/AlbatrossMini.ini with no known schema: every KEY=value is listed
 * under its [SECTION], and a tap edits the value and writes it to the file.
 */
public class AlbaOptionActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "AlbaOptionActivity";
	public static final int DLG_EDIT = 1;

	private Button btn_title_back;
	private ListView list_ini;
	private EditText edt_value;
	private String mSetupPath;
	private String mFileName;
	private File iniFile;
	/** One row per line shown; rowSection and rowKey are null on section rows. */
	private ArrayList<String> rows = new ArrayList<String>();
	/**
	 * These three lists run parallel to rows: index i of each describes row i, so all four are
	 * cleared and filled together.
	 */
	private ArrayList<String> rowSection = new ArrayList<String>();
	private ArrayList<String> rowKey = new ArrayList<String>();
	private ArrayList<String> rowValue = new ArrayList<String>();
	/**
	 * Set in onItemClick before showDialog, and only for a row with a key, so the dialog callbacks
	 * always read a key row.
	 */
	private int selectedRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.albaoptionactivity);

		btn_title_back = (Button) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		list_ini = (ListView) findViewById(R.id.alba_list);
		list_ini.setOnItemClickListener(this);

		// Any other value, including a missing extra, picks albatrossII.ini.
		if ("albamini".equals(getIntent().getStringExtra("albatross")))
			mFileName = "AlbatrossMini.ini";
		else
			mFileName = "albatrossII.ini";
		StorageInfo s = new SDCardReader(this).findStorage();
		if (s != null) {
			mSetupPath = s.getPath() + "/Setup";
			iniFile = new File(mSetupPath, mFileName);
		}
		// iniFile stays null when no storage is found, and returning here keeps loadList from
		// running on a missing file.
		if (iniFile == null || !iniFile.exists()) {
			alert(R.string.INSERT_SDCARD);
			return;
		}
		loadList();
	}

	/** Reads the file again and shows "[SECTION]" rows followed by their "KEY = value" rows. */
	private void loadList() {
		rows.clear();
		rowSection.clear();
		rowKey.clear();
		rowValue.clear();
		// Lines before the first "[...]" header are skipped, because a key row needs a section.
		String section = null;
		try {
			BufferedReader br = new BufferedReader(new FileReader(iniFile));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1);
					rows.add(line);
					rowSection.add(null);
					rowKey.add(null);
					rowValue.add(null);
				} else if (section != null && line.indexOf('=') > 0) {
					String key = line.substring(0, line.indexOf('=')).trim();
					String value = line.substring(line.indexOf('=') + 1).trim();
					rows.add("    " + key + " = " + value);
					rowSection.add(section);
					rowKey.add(key);
					rowValue.add(value);
				}
			}
			br.close();
		} catch (IOException e) {
			// A read error keeps the rows read before it, and those rows are still shown.
			PrintLog.e(TAG, "read " + iniFile + ": " + e);
		}
		list_ini.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	public void alert(int id) {
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.app_name)
				.setMessage(id)
				.setCancelable(false)
				.setNeutralButton(R.string.CLOSE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Section rows hold a null key, so tapping them does nothing.
		if (rowKey.get(position) == null)
			return;
		selectedRow = position;
		showDialog(DLG_EDIT);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DLG_EDIT) {
			// The activity builds a managed dialog once per id and reuses it, so the field keeps
			// the edit box for onPrepareDialog to refill.
			edt_value = new EditText(this);
			edt_value.setSingleLine(true);
			return new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setView(edt_value)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String value = edt_value.getText().toString().trim();
							// An unchanged value writes nothing and shows no toast, but the dialog
							// still closes.
							if (value.equals(rowValue.get(selectedRow)))
								return;
							// The write goes by the tapped row's section and key, and the reload
							// that follows rebuilds every row from the file.
							new SetupFile(mSetupPath, mFileName).setINI(rowSection.get(selectedRow), rowKey.get(selectedRow), value);
							loadList();
							Toast.makeText(AlbaOptionActivity.this, R.string.SAVE, Toast.LENGTH_SHORT).show();
						}
					})
					.setNegativeButton(R.string.CANCEL, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DLG_EDIT) {
			// The dialog is reused, so the title and text are set again on every open.
			dialog.setTitle(rowKey.get(selectedRow));
			edt_value.setText(rowValue.get(selectedRow));
		}
		super.onPrepareDialog(id, dialog);
	}
}
