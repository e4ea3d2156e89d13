/*
 * Lists recordings on a remote recorder over FTP, filters them by event type, and downloads one
 * for playback. onCreate builds the views and dialogs, then StartFTP asks MdvrFTP for the full
 * name list, and its answer arrives on h_all_file, which fills all_file and the adapter. The
 * toggle buttons and the sort menu rebuild the shown rows from all_file through multiToggleButton
 * and sortFile. Tapping a row starts a DownloadThread on its own FTPClient, which reports
 * progress, errors and completion to the UI thread through h_downloading, h_error and
 * h_downloadComplete. Completion opens the saved file in a video viewer.
 */
package com.hd.mdvr.ftpfileview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.hd.mdvr.DBHandler;
import com.hd.mdvr.R;
import com.hd.mdvr.accountsetting.SetupXMLManager;
import com.hd.mdvr.filectrl.SDCardReader;
import com.hd.mdvr.util.Define;
import com.hd.mdvr.util.PrintLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPFileListActivity extends Activity implements View.OnClickListener {
	public static String title_device;
	private PlayAdapter list_adapter;
	private ListView list_file;
	/**
	 * Backing list of list_adapter, so rows added through the adapter and list_item.clear() change
	 * the same data, and row click positions index this filtered list rather than all_file.
	 */
	private ArrayList<FileInfo> list_item;
	private ToggleButton btn_all;
	private ToggleButton btn_driving;
	private ToggleButton btn_parking;
	private ToggleButton btn_motion;
	private ToggleButton btn_shock;
	private ToggleButton btn_normal;
	/**
	 * Assigned only inside ftpToggleClick; onOptionsItemSelected reads it only to pick a branch.
	 */
	private ToggleButton toggle_temp;
	private Button btn_title_back;
	private Button btn_title_menu;
	private TextView tv_title;
	private TextView tv_title_name;
	private TextView tv_title_path;
	/**
	 * Full name list from the server, null until h_all_file runs; sortFile does nothing while it
	 * is null, and shell_sort reorders it in place, so later filters keep the last sort order.
	 */
	private ArrayList<String> all_file;

	private ProgressDialog dlg_connecting;
	private ProgressDialog dlg_downloading;

	private AlertDialog.Builder dlg_alert;
	private String error_msg;
	private Context context;
	/**
	 * Last single filter code given to sortFile; calls with several codes leave it as it was and
	 * use it to choose their path.
	 */
	private String state_event;

	public MdvrFTP ftp;
	private DBHandler dbHandler;
	private String play_file = "";

	/**
	 * ASC and DESC are 1 and 0, so 1 - sort_type flips between them; the first sort from the menu
	 * therefore switches to DESC.
	 */
	private final int ASC = 1;
	private final int DESC = 0;
	private int sort_type = ASC;

	/**
	 * Used only by DownloadThread and separate from the MdvrFTP connection; each download logs out
	 * any earlier session and reconnects it.
	 */
	private FTPClient ftpClient = null;
	private SetupXMLManager setupXMLManager;
	/**
	 * Set by the download dialog's cancel button on the UI thread, and read by the download thread
	 * on every write and by h_error.
	 */
	private boolean is_down_cancel = false;

	/**
	 * Of these, only HH is used below, as the date type of every row built from the server list.
	 */
	static final int MM = 3;
	static final int YY = 2;
	static final int DD = 4;
	static final int HH = 5;

	private final String TAG= "FTPFileListActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PrintLog.m(TAG, "oncreate");

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ftpfilelistactivity);

		ftpClient = new FTPClient();

		btn_title_back = (Button) findViewById(R.id.btn_title_back);
		btn_title_menu = (Button) findViewById(R.id.btn_title_menu);
		tv_title_name = (TextView) findViewById(R.id.title_name);
		tv_title_name.setText(R.string.REMOTE_FILE_SEARCH);

		btn_title_back.setOnClickListener(this);
		btn_title_menu.setOnClickListener(this);
		context = this;

		setupXMLManager = new SetupXMLManager(this);

		String myPath = setupXMLManager.loadSavePath();
		// The save folder is created up front so that DownloadThread can open its output file
		// without creating parents.
		makeDirectory(myPath);

		// MdvrFTP reports back only through these handlers, so they must be created before this
		// call, which is why they are field initializers.
		ftp = new MdvrFTP(this, h_connect_success, h_error, h_downloading,
				h_all_file, h_down_ini);
		dbHandler = DBHandler.open(this);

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

		// Start state: All is checked and the three sub-filters stay disabled until Driving or
		// Parking is chosen.
		btn_all.setChecked(true);
		btn_normal.setEnabled(false);
		btn_shock.setEnabled(false);
		btn_motion.setEnabled(false);



		list_file = (ListView) findViewById(R.id.list_play);
		list_item = new ArrayList<FileInfo>();
		list_adapter = new PlayAdapter(this, list_item);
		list_file.setAdapter(list_adapter);
		// 체크 표시 옵션을 줄 수 있도록 한다.
		list_file.setItemsCanFocus(false);
		// 체크박스등으로 목록을 선택한다.
		list_file.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list_file.setOnItemClickListener(onItemClick);

		dlg_alert = new AlertDialog.Builder(this);
		dlg_alert.setIcon(R.drawable.icon);
		dlg_alert.setTitle(R.string.app_name);
		dlg_alert.setMessage(error_msg);
		// Every error alert is built from this one builder, so pressing OK on any reported error
		// closes the whole screen.
		dlg_alert.setPositiveButton(
				context.getResources().getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						FTPFileListActivity.this.finish();
					}
				});

		dlg_connecting = new ProgressDialog(this);
		dlg_connecting.setIcon(android.R.drawable.ic_dialog_info);
		dlg_connecting.setTitle(R.string.app_name);
		dlg_connecting.setMessage(context.getResources().getString(R.string.CONNECT_STATUS_MSG_1));
		dlg_connecting.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dlg_connecting.setCancelable(false);

		dlg_downloading = new ProgressDialog(this);
		dlg_downloading.setIcon(android.R.drawable.ic_dialog_info);
		dlg_downloading.setTitle(R.string.app_name);
		dlg_downloading.setMessage(context.getResources().getString(R.string.DOWNLOADING));
		dlg_downloading.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dlg_downloading.setProgress(0);
		dlg_downloading.setMax(100);
		dlg_downloading.setCancelable(false);
		// Cancel only raises the flag; the download thread closes the file and connection itself
		// on its next write, and h_error or the thread skip reporting while the flag is set.
		dlg_downloading.setButton(ProgressDialog.BUTTON_NEGATIVE,
				context.getResources().getString(R.string.CANCEL),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						is_down_cancel = true;
						dlg_downloading.setProgress(0);
					}
				});

		// Must run after the dialogs exist, because StartFTP shows dlg_connecting.
		StartFTP();

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, Menu.FIRST, Menu.NONE,
				getResources().getString(R.string.SORT_FILE));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == Menu.FIRST) {
			// Every branch makes the same call: re-sort all_file in the new order, then re-filter
			// it with the current buttons. Returning false leaves normal menu handling to
			// continue.
			sort_type = 1 - sort_type;
			if (toggle_temp == null) {
				sortFile(multiToggleButton(), true);
			} else if (toggle_temp.getId() == R.id.btn_all) {
				sortFile(multiToggleButton(), true);
			} else if (toggle_temp.getId() == R.id.btn_driving) {
				sortFile(multiToggleButton(), true);
			} else if (toggle_temp.getId() == R.id.btn_parking) {
				sortFile(multiToggleButton(), true);
			} else if (toggle_temp.getId() == R.id.btn_normal) {
				sortFile(multiToggleButton(), true);
			} else if (toggle_temp.getId() == R.id.btn_motion) {
				sortFile(multiToggleButton(), true);
			} else if (toggle_temp.getId() == R.id.btn_shock) {
				sortFile(multiToggleButton(), true);
			}
		}

		return false;
	}

	/**
	 * The spinner cannot be cancelled; it stays up until h_all_file or h_error dismisses it.
	 */
	public void StartFTP() {
		ftp.startFTP();
		ftp.setCommand(ThxFTP.FTP_GET_ALLFILE);
		if (!dlg_connecting.isShowing()) {
			dlg_connecting.show();
		}
	}

	@Override
	public void onClick(View v) {
		ArrayList<String> templist = new ArrayList<String>();
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.btn_title_menu:
			openOptionsMenu();
			break;

		case R.id.btn_all:
			if (btn_all.isChecked()) {
				btn_driving.setChecked(false);
				btn_parking.setChecked(false);
				btn_normal.setEnabled(false);
				btn_shock.setEnabled(false);
				btn_motion.setEnabled(false);

				sortFile(multiToggleButton(), false);

			} else {
				btn_all.setChecked(true);
			}
			break;

		case R.id.btn_driving:
			if (btn_driving.isChecked()) {
				btn_all.setChecked(false);
				btn_parking.setChecked(false);
				btn_normal.setChecked(false);
				btn_shock.setChecked(false);
				btn_motion.setChecked(false);

				btn_normal.setEnabled(true);
				btn_shock.setEnabled(true);
				btn_motion.setEnabled(false);
				sortFile(multiToggleButton(), false);

			} else {
				btn_driving.setChecked(true);
			}
			break;

		case R.id.btn_parking:
			if (btn_parking.isChecked()) {
				btn_all.setChecked(false);
				btn_driving.setChecked(false);
				btn_normal.setChecked(false);
				btn_shock.setChecked(false);
				btn_motion.setChecked(false);
				btn_normal.setEnabled(false);
				btn_shock.setEnabled(true);
				btn_motion.setEnabled(true);
				sortFile(multiToggleButton(), false);

			} else {
				btn_parking.setChecked(true);
			}
			break;

		case R.id.btn_normal:
			sortFile(multiToggleButton(), false);
			break;
		case R.id.btn_motion:
			sortFile(multiToggleButton(), false);
			break;
		case R.id.btn_shock:
			sortFile(multiToggleButton(), false);
			break;

		
		default:
			sortFile(multiToggleButton(), false);

		}

	}

	CompoundButton.OnCheckedChangeListener ftpToggleClick = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonview,	boolean isChecked) {
			ArrayList<String> templist = new ArrayList<String>();
			switch (buttonview.getId()) {

			case R.id.btn_driving:

				if (isChecked) {
					((ToggleButton) buttonview).setChecked(true);
					toggle_temp = (ToggleButton) buttonview;

					btn_all.setChecked(false);
					btn_parking.setChecked(false);
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);

					btn_normal.setEnabled(true);
					btn_shock.setEnabled(true);
					btn_motion.setEnabled(true);
					sortFile(multiToggleButton(), false);

				} else {
					((ToggleButton) buttonview).setChecked(false);
					toggle_temp = (ToggleButton) buttonview;
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);

					btn_normal.setEnabled(false);
					btn_shock.setEnabled(false);
					btn_motion.setEnabled(false);
					templist.add("nothing");
					sortFile(templist, false);
				}

				break;

			case R.id.btn_parking:

				if (isChecked) {
					((ToggleButton) buttonview).setChecked(true);
					toggle_temp = (ToggleButton) buttonview;

					btn_all.setChecked(false);
					btn_driving.setChecked(false);
					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);

					btn_normal.setEnabled(true);
					btn_shock.setEnabled(true);
					btn_motion.setEnabled(true);
					sortFile(multiToggleButton(), false);

				} else {
					((ToggleButton) buttonview).setChecked(false);
					toggle_temp = (ToggleButton) buttonview;

					btn_normal.setChecked(false);
					btn_shock.setChecked(false);
					btn_motion.setChecked(false);

					btn_normal.setEnabled(false);
					btn_shock.setEnabled(false);
					btn_motion.setEnabled(false);
					templist.add("nothing");
					sortFile(templist, false);
				}

				break;
			}

		}
	};

	/**
	 * Turns the toggle states into filter codes for sortFile. All gives the single code "" (every
	 * file) and also clears the other toggles. Otherwise each checked main code comes first, then
	 * its checked sub-codes; for example, Driving with Normal and Shock checked gives D, DN, DS.
	 * If neither main button is checked, the list is empty and sortFile leaves the rows unchanged.
	 */
	public ArrayList<String> multiToggleButton() {
		ArrayList<String> arlist = new ArrayList<String>();
		if (btn_all.isChecked()) {
			btn_driving.setChecked(false);
			btn_parking.setChecked(false);
			btn_normal.setChecked(false);
			btn_shock.setChecked(false);
			btn_motion.setChecked(false);
			arlist.add("");
		} else {
			if (btn_driving.isChecked()) {
				arlist.add("D");
				if (btn_normal.isChecked()) {
					arlist.add("DN");
				}
				if (btn_motion.isChecked()) {
					arlist.add("DM");
				}
				if (btn_shock.isChecked()) {
					arlist.add("DS");
				}

			} else {
				Log.i("ji", "btn_driving false : " + btn_driving.isChecked());
			}

			if (btn_parking.isChecked()) {
				arlist.add("P");
				if (btn_normal.isChecked()) {
					arlist.add("PN");
				}
				if (btn_motion.isChecked()) {
					arlist.add("PM");
				}
				if (btn_shock.isChecked()) {
					arlist.add("PS");
				}
			} else {
				Log.i("ji", "btn_parking false : " + btn_parking.isChecked());
			}

		}

		return arlist;
	}

	/**
	 * Rebuilds the rows from all_file. A single code is stored in state_event: "nothing" leaves
	 * the list empty, "" shows every name, and any other code keeps the names containing it. With
	 * several codes, the first (main) code is skipped and a name is added once for each later code
	 * it contains; D, DN shows only names containing DN.
	 */
	public void sortFile(ArrayList<String> event, boolean sort) {
		if (all_file == null || event.size() == 0) {
			return;
		}

		// Sorting changes all_file itself, not a copy, before the filter runs.
		if (sort) {
			shell_sort(all_file, all_file.size());
		}
		Log.i("ji", "event.size() : " + event.size());

		for (int i = 0; i < event.size(); i++) {
			Log.i("ji", "event.get(i).toString\n" + event.get(i).toString());
		}
		// Only a one-code list updates state_event; with several codes, the value left by the
		// previous call decides which branch below runs.
		if (event.size() == 1) {
			state_event = event.get(0).toString();
			Log.i("ji", "state_event : " + state_event);
		}
		list_item.clear();

		for (int i = 0; i < all_file.size(); i++) {
			// This test sits inside the loop, so with an empty all_file the loop never runs, and
			// the cleared list is shown by the final notify.
			if (state_event.equals("nothing")) {
				list_adapter.notifyDataSetChanged();
				return;
			} else if (state_event.equals("")) {
				list_adapter.add(new FileInfo(context,
						R.drawable.list_thumbnail_blank, all_file.get(i), "0",
						HH));
			} else {
				if (event.size() == 1) {
					if (all_file.get(i).indexOf(state_event) > -1) {
						list_adapter.add(new FileInfo(context,
								R.drawable.list_thumbnail_blank, all_file.get(i),
								"0", HH));
					}// if end
				} // if end
				else {
					for (int j = 1; j < event.size(); j++) {
						if (all_file.get(i).indexOf(event.get(j).toString()) > -1) {
							list_adapter.add(new FileInfo(context,
									R.drawable.list_thumbnail_blank,
									all_file.get(i), "0", HH));
						}// if end
					}// for end
				}// else end
			}// else end

		}// for end
		list_adapter.notifyDataSetChanged();
		// end of sortFile
	}

	/**
	 * Returns a sorted copy of all_file and leaves the field untouched, or null when no list has
	 * arrived. Each name's key is characters 0–7 followed by 9–14 read as one number, so
	 * "12345678_901234" gives 12345678901234; a name without digits there makes parseLong throw.
	 * For each element it counts how many earlier elements come before it (key), shifts the rest
	 * up one place, and inserts it at key.
	 */
	public ArrayList<String> sortFile() {
		ArrayList<String> all_file;

		if (this.all_file == null) {
			all_file = null;
		} else {
			all_file = (ArrayList<String>) this.all_file.clone();

			for (int i = 1; i < all_file.size(); i++) {
				int key = 0;
				String d1 = all_file.get(i).substring(0, 8) + all_file.get(i).substring(9, 15);
				long time1 = Long.parseLong(d1);

				int j;
				for (j = 0; j < i; j++) {
					String d2 = all_file.get(j).substring(0, 8)
							+ all_file.get(j).substring(9, 15);
					long time2 = Long.parseLong(d2);
					if (sort_type == DESC) {
						if (time2 >= time1) {
							key++;
						}
					} else if (sort_type == ASC) {
						// Counting equal keys as "before" places a later duplicate after earlier
						// ones in ascending order.
						if (time2 <= time1) {
							key++;
						}
					}
				}
				j--;

				String temp = all_file.get(i);
				for (; j >= key; j--) {
					all_file.set(j + 1, all_file.get(j));
				}
				all_file.set(key, temp);
			}
		}
		return all_file;
	}

	/**
	 * Sorts num in place by gapped insertion. The key is characters 0–7 and 9–14 read as a number,
	 * plus 0.1 times the digit at index 3 as a tie-breaker; DESC uses 4 minus that digit instead.
	 * For example, a digit of 2 adds 0.2 in both orders, and a digit of 4 adds 0.4 ascending and 0
	 * descending.
	 */
	public void shell_sort(ArrayList<String> num, int len) {
		int j;
		int max_ch = 4;
		String tempINT;

		int increment = len;
		do {
			// Gaps follow len/3+1 until a pass with gap 1 has run, which is a plain insertion
			// sort; len 10 gives 4, 2, 1. With len 0 or 1 the gap is 1 and the inner loop never
			// runs.
			increment = increment / 3 + 1;
			// One chain per offset k below the gap; each chain is insertion-sorted on its own.
			for (int k = 0; k < increment; k++) {
				for (int i = k + increment; i < len; i = i + increment) {
					if (sort_type == DESC) {
						tempINT = num.get(i);
						String s_temp = tempINT.substring(0, 8)
								+ tempINT.substring(9, 15);
						int ch = max_ch - Integer.parseInt(tempINT.substring(3, 4));
						double l_temp = Long.parseLong(s_temp) + 0.1 * ch;

						String s_pivot = num.get(i - increment).substring(0, 8)
								+ num.get(i - increment).substring(9, 15);
						ch = max_ch - Integer.parseInt(num.get(i - increment).substring(3, 4));
						double l_pivot = Long.parseLong(s_pivot) + 0.1 * ch;

						j = i - increment;

						// Moves earlier chain members up one gap while they belong after tempINT.
						// When the next index would be negative, j is stepped past the chain start
						// so that the write below lands on the chain's first slot.
						while (l_pivot < l_temp && j >= 0) {
							num.set(j + increment, num.get(j));
							if (j - increment < 0) {
								j = j - increment;
								break;
							}
							s_pivot = num.get(j - increment).substring(0, 8)
									+ num.get(j - increment).substring(9, 15);
							ch = max_ch - Integer.parseInt(num.get(j - increment).substring(3, 4));
							l_pivot = Long.parseLong(s_pivot) + 0.1 * ch;
							j = j - increment;
						}
					} else {
						tempINT = num.get(i);
						String s_temp = tempINT.substring(0, 8) + tempINT.substring(9, 15);
						int ch = Integer.parseInt(tempINT.substring(3, 4));
						double l_temp = Long.parseLong(s_temp) + 0.1 * ch;

						String s_pivot = num.get(i - increment).substring(0, 8)
								+ num.get(i - increment).substring(9, 15);
						ch = Integer.parseInt(num.get(i - increment).substring(3, 4));
						double l_pivot = Long.parseLong(s_pivot) + 0.1 * ch;

						j = i - increment;
						while (l_pivot > l_temp && j >= 0) {
							num.set(j + increment, num.get(j));
							if (j - increment < 0) {
								j = j - increment;
								break;
							}
							s_pivot = num.get(j - increment).substring(0, 8)
									+ num.get(j - increment).substring(9, 15);
							ch = Integer.parseInt(num.get(j - increment).substring(3, 4));
							l_pivot = Long.parseLong(s_pivot) + 0.1 * ch;
							j = j - increment;
						}
					}
					// j + increment is the free slot left by the shifting, or i itself when
					// nothing moved.
					num.set(j + increment, tempINT);

				}
			}
		} while (increment != 1);
	}

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		// Confirms first; on OK, downloads the tapped row's name and shows the progress dialog
		// reset to 0. The position refers to the filtered rows in list_item.
		public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
			final int p = pos;
			new AlertDialog.Builder(FTPFileListActivity.this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(context.getResources().getString(R.string.DOWN_QUESTION))
					.setPositiveButton(context.getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (p >= 0 && all_file.size() > p) {
										FileInfo info = list_item.get(p);		
										String filepath = SDCardReader.parseFTPPath(info.getFileName());

										DownloadThread thread = new DownloadThread(info.getFileName());
										thread.start();

										dlg_downloading.setProgress(0);
										if (!dlg_downloading.isShowing()) {
											dlg_downloading.show();
										}
									}
								}
							})
					.setNegativeButton(context.getResources().getString(R.string.CANCEL),
							null).show();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnval = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.app_name)
					.setMessage(context.getResources().getString(R.string.DISCONNECT_CHECK))
					.setPositiveButton(context.getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									FTPFileListActivity.this.finish();
								}
							})
					.setNegativeButton(context.getResources().getString(R.string.CANCEL),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
			returnval = false;
		} else {
			returnval = super.onKeyDown(keyCode, event);
		}

		return returnval;
	}

	Handler h_connect_success = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};

	Handler h_error = new Handler() {
		// While a cancel is pending, an error is taken as the end of that download and the screen
		// closes. Otherwise the ERR text is shown and the rows are cleared. A message containing
		// "failed to connect" closes only the spinner; other messages also close the download
		// dialog. OK on the alert finishes the activity, as set in onCreate.
		@Override
		public void handleMessage(Message msg) {
			if (is_down_cancel) {
				is_down_cancel = false;
				dlg_downloading.setProgress(0);
				FTPFileListActivity.this.finish();
			} else {
				Bundle b = msg.getData();
				error_msg = b.getString("ERR");
				dlg_alert.setMessage(error_msg);

				list_item.clear();
				list_adapter.notifyDataSetChanged();

				if (error_msg != null) {
					if (error_msg.indexOf("failed to connect") > -1) {
						if (dlg_connecting.isShowing()) {
							dlg_connecting.dismiss();
						}
						dlg_alert.create().show();
					} else {
						if (dlg_connecting.isShowing()) {
							dlg_connecting.dismiss();
						}
						if (dlg_downloading.isShowing()) {
							dlg_downloading.dismiss();
						}
						dlg_alert.create().show();
					}
				} else {
					if (dlg_connecting.isShowing()) {
						dlg_connecting.dismiss();
					}
					dlg_alert.create().show();
				}
			}
		}
	};

	Handler h_downloading = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The reported percent is lowered by one and kept at 0 or more: 100 shows 99, and 0 or
			// 1 shows 0.
			int per = msg.arg1;
			if (--per < 0) {
				per = 0;
			}
			dlg_downloading.setProgress(per);
		}
	};

	Handler h_all_file = new Handler() {
		// Once the list arrives, MdvrFTP is stopped; downloads use their own client. Rows are
		// added last to first, so the server's last name is shown at the top. Each row gets size
		// "0", so getView hides its size field.
		@Override
		public void handleMessage(Message msg) {
			Log.i("ftp", "h_all_file");
			ftp.stop();

			Bundle b = msg.getData();
			all_file = b.getStringArrayList("allFile");

			// Rows are added without clearing list_item first.
			for (int i = all_file.size() - 1; i >= 0; i--) {
				try {
					list_adapter.add(new FileInfo(context,
							R.drawable.list_thumbnail_blank, all_file.get(i),
							"0", HH));
				} catch (IndexOutOfBoundsException e) {
				}
			}
			list_adapter.notifyDataSetChanged();

			if (dlg_connecting.isShowing()) {
				dlg_connecting.dismiss();
			}
		}
	};

	Handler h_down_ini = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};

	Handler h_downloadComplete = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			String play_file = b.getString("FILE_NAME");

			dlg_downloading.setProgress(0);
			if (dlg_downloading.isShowing()) {
				dlg_downloading.dismiss();
			}

			String rootPath = setupXMLManager.loadSavePath();

			try {
				File file = new File(rootPath + "/" + play_file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Uri contentUri = FileProvider.getUriForFile(context, "com.hd.mdvr.LocalFileListActivity.fileProvider", file);
					intent.setDataAndType(contentUri, "video/avi");
				} else {
					intent.setDataAndType(Uri.fromFile(file), "video/avi");
				}
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				PrintLog.e(TAG, e.getMessage());
			}
		}
	};

	/**
	 * Inflates ftpfilelist_item when no view is given to reuse, and fills the icon, name and size
	 * from the FileInfo at that position.
	 */
	private class PlayAdapter extends ArrayAdapter<FileInfo> {
		private LayoutInflater mInflater;

		public PlayAdapter(Context context, ArrayList<FileInfo> object) {
			super(context, 0, object);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = v;
			if (view == null) {
				view = mInflater.inflate(R.layout.ftpfilelist_item, null);
			}

			if (getCount() >= position) {
				FileInfo data = getItem(position);

				if (!data.equals("")) {
					ImageView iv = (ImageView) view.findViewById(R.id.id_icon);
					TextView tv = (TextView) view.findViewById(R.id.file_name);
					TextView tv2 = (TextView) view.findViewById(R.id.file_size);

					String size;
					// Bytes to MB rounded to two places: 1,572,864 gives 1.5 MB. Below 1 MB the
					// value is shown in KB instead: 524,288 gives 0.5, then 512.0KB.
					float file_size = (float) Math.round(Float.parseFloat(data.getFileSize()) / 1024 / 1024 * 100) / (float) 100;	

					// A size that rounds to 0 MB (including every "0" from the server list) hides
					// the size field.
					if (file_size == 0) {
						size = "";
						tv2.setVisibility(View.GONE);
					} else {
						if (file_size < 1) {
							file_size = (float) Math.round(Float.parseFloat(data.getFileSize()) / 1024 * 100) / (float) 100;
							size = file_size + "KB";
						} else {
							size = file_size + "MB";
						}
					}

					// Only names containing a dot get their icon and texts set; other rows keep
					// what the inflated or reused view already shows.
					if (data.getFileName().indexOf(".") > -1) {
						iv.setImageResource(data.getFileImg());
						tv2.setText(size);
						tv.setText(data.getFileName());
					}
				}
			}
			return view;
		}
	}

	/**
	 * Row data for PlayAdapter; file_size is a byte count kept as text and parsed in getView.
	 */
	private class FileInfo {
		private int file_img;
		private String file_name;
		private String file_size;
		private int date_type;

		FileInfo(Context context, int file_img, String file_name,
				String file_size, int date_type) {
			this.file_img = file_img;
			this.file_name = file_name;
			this.file_size = file_size;
			this.date_type = date_type;
		}

		public int getFileImg() {
			return file_img;
		}

		public String getFileName() {
			return file_name;
		}

		public String getFileSize() {
			return file_size;
		}

		public int getDateType() {
			return date_type;
		}
	}

	/**
	 * mkdirs also creates missing parent folders; its result is not checked, and the File is
	 * returned either way.
	 */
	public File makeDirectory(String dir_path) {
		File dir = new File(dir_path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Only paths containing "blackbox" are rewritten: segment 1 is kept, segment 2 gets "20" in
	 * front and the YEAR string after, and segments 3–5 get the MONTH, DAY and HOUR strings.
	 * Segment 0 is the empty piece before the leading slash, and segments beyond 5 are dropped.
	 * Any other path is returned as given.
	 */
	public String parsePath(String orz_path) {
		String full_path = "/";

		String[] split_path = orz_path.split("/");

		if (orz_path.indexOf("blackbox") > -1) {
			for (int i = 1; i < split_path.length; i++) {
				if (i == 1) {// SD카드 이름
					full_path = full_path + split_path[1];
				} else if (i == 2) {// 연도
					full_path += "/20" + split_path[2]
							+ context.getResources().getString(R.string.YEAR);
				} else if (i == 3) {// 월
					full_path += "/" + split_path[3]
							+ context.getResources().getString(R.string.MONTH);
				} else if (i == 4) {// 일
					full_path += "/" + split_path[4]
							+ context.getResources().getString(R.string.DAY);
				} else if (i == 5) {
					full_path += "/" + split_path[5]
							+ context.getResources().getString(R.string.HOUR);
				}
			}
		} else {
			full_path = orz_path;
		}
		return full_path;
	}

	public String parseAviName(String file_name) {
		String new_name = "";
		int ext_num = file_name.indexOf(".avi");

		if (ext_num < 0) {
			return file_name;
		}
		return new_name;
	}

	/*----------------------------------------------------
	 * 함수이름: LoadMyPath() 설명 : 저장 경로의 파일 목록을 내보내줌
	 * ----------------------------------------------------*/

	public void LoadMyPath() {
		// Rows come from the local save folder, with real byte sizes from File.length and date
		// type 0.
		File files = new File(setupXMLManager.loadSavePath());
		File[] file = files.listFiles();
		for (int i = 0; i < file.length; i++) {
			list_adapter.add(new FileInfo(context,
					R.drawable.list_thumbnail_blank, file[i].getName(), Long
							.toString(file[i].length()), 0));
		}
		list_adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Stops MdvrFTP and drops the reference, so no MdvrFTP call can follow, then closes the
		// database opened in onCreate.
		PrintLog.m(TAG, " ondestory");
		if (ftp != null) {
			ftp.stop();
			ftp.stopThread();
			ftp = null;
		}
		dbHandler.close();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 10 is handled; a refused or cancelled grant shows a message and closes
		// the screen.
		switch (requestCode) {
			case 10: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				} else {
					Toast.makeText(this, R.string.CHECK_PERMISSION_MESSAGE, Toast.LENGTH_LONG).show();
					finish();
				}
				return;
			}
		}
	}

	/**
	 * Downloads one named file into the save folder on a background thread, sharing ftpClient and
	 * is_down_cancel with the activity. Each outcome is reported to the UI through a handler.
	 */
	private class DownloadThread extends Thread {
		private String fileName;
		public DownloadThread(String _fileName) {
			fileName = _fileName;
		}

		/**
		 * Compares canonical paths, so ".." parts and links are resolved first. The separator
		 * appended to the base stops a sibling folder from matching: "/data/save2/x" does not
		 * start with "/data/save/".
		 */
		private boolean isInsideFolder(File base, File file) throws IOException {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return filePath.startsWith(basePath);
		}

		@Override
		public void run() {
			String rootPath = setupXMLManager.loadSavePath();

			try {
				boolean isRun = false;
				// Ends any session left by an earlier download so that each transfer starts on a
				// fresh connection.
				if(ftpClient.isConnected()) {
					ftpClient.logout();
					ftpClient.disconnect();
				}

				ftpClient.setControlEncoding("EUC-KR");
				// Timeouts are in milliseconds: 3 s to connect and 10 s for data reads; the socket
				// timeout set after the reply is 6,000,000 ms, or 100 minutes.
				ftpClient.setConnectTimeout(3000);
				ftpClient.setDataTimeout(10000);
				ftpClient.connect(Define.DOWN_IP, Define.DOWN_PORT);
				int reply = ftpClient.getReplyCode();

				// A non-positive greeting or a failed login leaves isRun false, so nothing is
				// transferred and the thread goes on to the final logout.
				if (!FTPReply.isPositiveCompletion(reply)) {
					ftpClient.disconnect();
					isRun = false;
					Log.d("FTPFileListActivity", "failed to connect to : " + Define.DOWN_IP);
				} else {
					ftpClient.setSoTimeout(6000000);
					boolean result = ftpClient.login("", "");

					if(!result) {
						ftpClient.logout();
						ftpClient.disconnect();
					} else {
						isRun = true;
						ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
						ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
						// Local active mode makes the server open the data connection back to this
						// device.
						ftpClient.enterLocalActiveMode();
					}
				}

				if(isRun) {
					long file_size = 0;

					String filePath = "";
					filePath = SDCardReader.parseFTPPath(fileName);

					// The size comes from the remote folder listing by exact name match; if the
					// name is not found it stays 0, and progress then reads 0.
					FTPFile[] ftp_files = ftpClient.listFiles(filePath);
					for (int i = 0; i < ftp_files.length; i++) {
						if (ftp_files[i].getName().equals(fileName)) {
							file_size = ftp_files[i].getSize();
							break;
						}
					}

					File file = new File(rootPath + "/" + fileName);
					// The name comes from the server's list. A name that resolves outside the save
					// folder throws here; the catch below reports it, so nothing is written and
					// no completion message is sent.
					if (!isInsideFolder(new File(rootPath + "/"), file)) {
						throw new IOException("Invalid file name: " + fileName);
					}
					final FileOutputStream outputStream = new FileOutputStream(file);

					final long size = file_size;

					ftpClient.setBufferSize(1024*1024);

					// Cleared before the transfer so that a cancel left over from an earlier
					// download does not abort this one.
					is_down_cancel = false;
					// beforeWrite runs before each write into the file: it posts the percent to
					// h_downloading and, once cancel is set, closes the file and the connection,
					// so retrieveFile then ends with an exception or false.
					CountingOutputStream cos = new CountingOutputStream(outputStream) {
						@Override
						protected void beforeWrite(int n) {
							super.beforeWrite(n);
							// Percent of the listed size written so far. Example: 5,242,880 of
							// 20,971,520 bytes gives 25. A size the listing did not give counts as 0.
							long progress = size > 0 ? getByteCount() * 100 / size : 0;
							Message msg = h_downloading.obtainMessage();
							msg.arg1 = (int) progress;
							h_downloading.sendMessage(msg);

							if (is_down_cancel) {
								dlg_downloading.setProgress(0);
								try {
									outputStream.close();
									ftpClient.logout();
									ftpClient.disconnect();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					};
					// The remote path is the folder from SDCardReader.parseFTPPath followed by the
					// name.
					boolean done = ftpClient.retrieveFile(filePath + fileName, cos);

					// After a cancel, the stream was already closed in beforeWrite and no message
					// is sent.
					if (!is_down_cancel) {
						outputStream.close();
						// A refused or failed transfer is reported by the catch below.
						if (!done) {
							throw new IOException("Download failed: " + fileName);
						}

						Bundle data = new Bundle();
						data.putString("FILE_NAME", fileName);
						Message msg = h_downloadComplete.obtainMessage();
						msg.setData(data);
						h_downloadComplete.sendMessage(msg);
					}
				}
			} catch (IOException e) {
				// A cancel ends the transfer on purpose and is not reported.
				if (!is_down_cancel) {
					Bundle data = new Bundle();
					data.putString("ERR", e.getMessage());
					Message msg = h_error.obtainMessage();
					msg.setData(data);
					h_error.sendMessage(msg);
				}
			}

			// Runs after success, failure or cancel; on a connection that is already closed, the
			// resulting IOException is only printed.
			try {
				ftpClient.logout();
				ftpClient.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
