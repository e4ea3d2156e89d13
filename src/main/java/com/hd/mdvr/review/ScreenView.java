/*
 * Shows the screenshots in one folder as a horizontal gallery of thumbnails, with a large image
 * switcher above it and date, time and camera-position labels for the selected file. onCreate
 * works out the folder from the saved path plus "screenshot" and fills listBitmap, newest first,
 * through getBitmap and insertionSort. The inner adapter and the selection listener both read
 * listBitmap and both overwrite the shared fileDate/fileTime/filePos fields, which they parse from
 * fixed character positions in each file name. A long press asks to delete that file, then rereads
 * the folder, and onResume rereads it too.
 */
package com.hd.mdvr.review;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.hd.mdvr.R;
import com.hd.mdvr.accountsetting.SetupXMLManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ScreenView extends Activity implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {

	/**
	 * One entry per file in the folder, in sorted order; set to null when the folder is empty, so
	 * the adapter's getCount has to handle null.
	 */
	private ArrayList<ItemBitmap> listBitmap;
	private ScreenAdapter screenAdapter;
	private Gallery screenGallery;
	private TextView screenDate;
	private TextView screenTime;
	private TextView screenPos;
	private LinearLayout previewLeft;
	private LinearLayout previewRight;
	private ImageSwitcher imageswitcher;
	/**
	 * Scratch fields for the parsed name, written in turn by onCreate, by each
	 * ScreenAdapter.getView call and by onItemSelected; whichever ran last holds the values.
	 */
	private String fileDate;
	private String filePos;
	private String fileTime;
	private Context context;
	/**
	 * Last result of getBitmap: 1 means files were loaded, -1 means there is no folder and -2
	 * means the folder is empty.
	 */
	private int bitmapReader;

	private SetupXMLManager setupXMLManager;
	private String screenshotPath;
	private String folderName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.screenview);

		// Initialize
		Intent intent = getIntent();
		// "Position" is read as any object and converted through its string form, so an Integer
		// extra or a numeric String both work; a missing extra throws.
		int position = Integer.parseInt(intent.getExtras().get("Position").toString());
		String imageFileName = intent.getExtras().getString("fileName").toString();
		String savedPath = intent.getExtras().getString("screenshotPath").toString();

		Log.i("ji", "Intent Position : " + position);
		Log.i("ji", "Intent FileName : " + imageFileName);
		Log.i("ji", "Intent FilePath : " + savedPath);

		screenGallery = (Gallery) findViewById(R.id.screengallery);
		screenDate = (TextView) findViewById(R.id.screendate);
		screenTime = (TextView) findViewById(R.id.screentime);
		screenPos = (TextView) findViewById(R.id.screenpos);
		previewLeft = (LinearLayout) findViewById(R.id.preview_layout_left);
		previewRight = (LinearLayout) findViewById(R.id.preview_layout_right);
		imageswitcher = (ImageSwitcher) findViewById(R.id.imgswitcher);
		try {
			// The name is read by position: characters 0–7 are the date, 9–14 the time and 16 the
			// camera code, so "142530" at 9–14 gives "14:25:30". A shorter name throws here, and
			// the fields stay unset.
			fileDate = imageFileName.substring(0, 4) + "-" + imageFileName.substring(4, 6) + "-" + imageFileName.substring(6, 8);
			fileTime = imageFileName.substring(9, 11) + ":" + imageFileName.substring(11, 13) + ":" + imageFileName.substring(13, 15);
			filePos = imageFileName.substring(16, 17);
		} catch (Exception e) {
			Log.e("ji", e.getMessage());
		}

		// Load screenshot folder path.
		setupXMLManager = new SetupXMLManager(this);
		try {
			String packageName = getPackageName();
			folderName = "screenshot";

			Log.i("ji", "Package Name" + packageName);
			Log.i("ji", "Folder Name" + folderName);

			// If the save path can't be loaded, screenshotPath stays null, and getBitmap then
			// reports -1 so that the gallery is never wired up.
			screenshotPath = setupXMLManager.loadSavePath() + "/" + folderName;

			Log.i("ji", "Screen Shot Path" + screenshotPath);
		} catch (Exception e) {
			e.printStackTrace();
			msgAlertDialog(getResources().getString(R.string.SD_CARD_ERR));
		}

		// context must be set before getBitmap, because the sort-error toast inside it uses this
		// field.
		context = this;
		bitmapReader = getBitmap();
		// Only status 1 wires up the switcher and gallery; otherwise screenAdapter stays null,
		// which is why onResume checks it.
		if (bitmapReader == 1) {
			imageswitcher.setFactory(this);
			imageswitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			imageswitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

			String camerapos = getCameraPos(filePos);

			screenDate.setText(fileDate);
			screenTime.setText(fileTime);
			screenPos.setText(camerapos);

			screenGallery.setSpacing(5);

			screenAdapter = new ScreenAdapter(this);
			screenGallery.setAdapter(screenAdapter);
			screenGallery.setSelection(position);
			screenGallery.setOnItemSelectedListener(this);
			screenGallery.setOnItemLongClickListener(galleryitemLongClick);
		}
	}

	// Change Camera Position Code to Camera Position
	public String getCameraPos(String cameraPosCode) {
		// Returns null for any code other than F, B, L or R, including a null code from a name
		// that failed to parse.
		String result = null;
		if ("F".equals(cameraPosCode)) {
			result = getResources().getString(R.string.FRONT);
		} else if ("B".equals(cameraPosCode)) {
			result = getResources().getString(R.string.REAR);
		} else if ("L".equals(cameraPosCode)) {
			result = getResources().getString(R.string.LEFT);
		} else if ("R".equals(cameraPosCode)) {
			result = getResources().getString(R.string.RIGHT);
		}
		return result;
	}

	// Load Image File.
	public int getBitmap() {
		// Stays 1 only when the folder exists and lists at least one entry.
		int readyStatus = 1;
		File file = screenshotPath == null ? null : new File(screenshotPath);
		if (file == null || !file.exists()) {
			readyStatus = -1; // Screenshot folder not found.
		} else {
			if (file.list().length < 1) { // Empty Image File
				listBitmap = null;
				readyStatus = -2;
			} else {
				int fileLength = file.list().length;
				if (listBitmap == null) {
					listBitmap = new ArrayList<ItemBitmap>();
				} else {
					listBitmap.clear();
				}
				File f[] = new File[fileLength];
				f = file.listFiles();
				Log.i("cs", "FILE LIST : " + Arrays.toString(f));

				try {
					// If a name can't be parsed, a toast is shown, but the files are still added
					// in the order the sort left them.
					f = insertionSort(f);
				} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
					Toast.makeText(
							context,
							getResources().getString(R.string.FILE_TYPE_ERR_1) + " 'SD-CARD/" + folderName + "' "
									+ getResources().getString(R.string.FILE_TYPE_ERR_2), Toast.LENGTH_SHORT).show();
				}

				// Every entry in the folder is added, whatever its name or type.
				for (File file2 : f) {
					listBitmap.add(new ItemBitmap(file2.getAbsolutePath(), file2));
				}
			}
		}
		return readyStatus;
	}

	// File List Sorting Algorithm
	public File[] insertionSort(File[] list) {
		// Each pass takes the next file and shifts newer-or-equal predecessors right until an
		// older one is found. For example, with keys 3 then 5, inserting 5 shifts 3 one place
		// right and gives 5, 3.
		for (int nextSortPass = 1; nextSortPass < list.length; nextSortPass++) {
			File insert = list[nextSortPass];
			int insertItems = nextSortPass;

			// Sorts newest first: the key is the 8-digit date, then the 6-digit time, compared as
			// ints, and both fit in an int. Shifting also happens on an equal key, so files with
			// the same timestamp end up in reverse of their listed order. A name that can't be read
			// ends the sort, but insert is still put back in the gap.
			try {
				while ((insertItems > 0) && (Integer.parseInt(list[insertItems - 1].getName().substring(0, 8)) < (Integer.parseInt(insert.getName()
						.substring(0, 8))))
						|| ((insertItems > 0)
								&& (Integer.parseInt(list[insertItems - 1].getName().substring(0, 8)) == (Integer.parseInt(insert.getName()
										.substring(0, 8)))) && (Integer.parseInt(list[insertItems - 1].getName().substring(9, 15)) < (Integer
								.parseInt(insert.getName().substring(9, 15)))))
						|| ((insertItems > 0)
								&& (Integer.parseInt(list[insertItems - 1].getName().substring(0, 8)) == (Integer.parseInt(insert.getName()
										.substring(0, 8)))) && (Integer.parseInt(list[insertItems - 1].getName().substring(9, 15)) == (Integer
								.parseInt(insert.getName().substring(9, 15)))))) {
					list[insertItems] = list[insertItems - 1];
					insertItems--;
				}
			} finally {
				// The array is sorted in place, and the same array is returned.
				list[insertItems] = insert;
			}
		}
		return list;
	}

	// Check of SD Card.
	public int getSDCardStatus() {
		// Returns -1 only while external storage is shared over USB; every other state, unmounted
		// included, counts as 1.
		int status = 1;
		String ext = Environment.getExternalStorageState();
		if (ext.equals(Environment.MEDIA_SHARED)) {
			status = -1; // SD card shared over USB
		}
		return status;
	}

	// create AlertDialog
	private void msgAlertDialog(String message) {
		new AlertDialog.Builder(ScreenView.this).setIcon(R.drawable.icon).setTitle(R.string.app_name)
				.setMessage(message)
				.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
					// The neutral button only dismisses the dialog.
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	// Delete from AlertDialog.
	private void deleteAlretDialog(final File imageFile) {
		new AlertDialog.Builder(ScreenView.this).setIcon(R.drawable.icon).setTitle(R.string.app_name)
				.setMessage(getResources().getString(R.string.DELETE_QUESTION))
				.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Boolean result = imageFile.delete();
						if (result) {
							Toast.makeText(context, getResources().getString(R.string.FILE_DEL_OK), Toast.LENGTH_SHORT).show();

							// While storage is shared, the list is not reread, so the gallery
							// keeps the entry of the file that was deleted.
							if (getSDCardStatus() == -1) {
								Toast.makeText(context, getResources().getString(R.string.SD_CARD_ERR), Toast.LENGTH_SHORT).show();
							} else {
								bitmapReader = getBitmap();
								if (bitmapReader != 1) {
									// When the folder is now empty or gone, the header is reset to
									// placeholder values and the large image is cleared.
									screenDate.setText("0000-00-00");
									screenTime.setText("00:00:00");
									screenPos.setText("");
									imageswitcher.setImageDrawable(null);
								}
							}
						} else {
							Toast.makeText(context, getResources().getString(R.string.FILE_DEL_ERR), Toast.LENGTH_SHORT).show();
						}
						// Runs on success and on failure alike; this is reachable only through the
						// long-click listener, which onCreate attaches only after it creates the
						// adapter.
						screenAdapter.notifyDataSetChanged();
					}
				}).setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	// Back button click.
	View.OnClickListener onClickBack = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	// Gallery Item LongClick Event
	AdapterView.OnItemLongClickListener galleryitemLongClick = new AdapterView.OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

			// The gallery position indexes listBitmap directly, because the adapter shows the list
			// in the same order.
			deleteAlretDialog(listBitmap.get(position).getFile());

			return true;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Rereads the folder on every return so the gallery reflects files added or removed while
		// away.
		bitmapReader = getBitmap();
		// The adapter is null when onCreate found no files, and in that case the gallery was never
		// wired to it.
		if (screenAdapter != null) {
			screenAdapter.notifyDataSetChanged();
		}
		Log.i("cs", "onResume");
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	/****************************
	 * Gallery Adapter source ****************************
	 */
	public class ScreenAdapter extends BaseAdapter {
		private LayoutInflater layoutinflater;
		private Context context;

		ScreenAdapter(Context ctx) {
			// The inflater comes from the enclosing activity's getSystemService, not from ctx.
			layoutinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			context = ctx;
		}

		public int getCount() {

			// A null list, meaning the folder is empty, shows no items.
			if (listBitmap == null) {
				return 0;
			} else {
				return listBitmap.size();
			}

		}

		public Object getItem(int position) {

			return listBitmap.get(position);
		}

		public long getItemId(int position) {

			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			if (v == null) {
				v = layoutinflater.inflate(R.layout.gallery_view, parent, false);
			}

			// Parsing here overwrites the activity's fileDate and filePos; only the date and
			// position are used for the tile.
			String nameDate = listBitmap.get(position).getFile().getName().toString();
			try {
				fileDate = nameDate.substring(0, 4) + "-" + nameDate.substring(4, 6) + "-" + nameDate.substring(6, 8);
				filePos = nameDate.substring(16, 17);
			} catch (Exception e) {
				Log.e("ji", e.getMessage());
			}

			ImageView imgView = (ImageView) v.findViewById(R.id.galleryimgView);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at one quarter of the width and height (a sixteenth of the pixels), which is
			// enough for a thumbnail.
			options.inSampleSize = 4;
			try {
				imgView.setImageBitmap(BitmapFactory.decodeFile(listBitmap.get(position).getImageName(), options));
			} catch (OutOfMemoryError e) {
				imgView.setImageDrawable(null);
			}
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			v.setBackgroundResource(R.drawable.galleryitem_select);

			TextView postxtView = (TextView) v.findViewById(R.id.postextView);
			TextView datetxtView = (TextView) v.findViewById(R.id.datetextView);

			String camerapos = getCameraPos(filePos);

			postxtView.setText(camerapos);
			datetxtView.setText(fileDate);

			return v;

		}
	}

	// Bitmap
	private class ItemBitmap {
		/**
		 * The absolute path of the file, which is passed to the bitmap decoders.
		 */
		private String strBitmap;
		private File file;

		public ItemBitmap(String strBitmap, File file) {
			this.strBitmap = strBitmap;
			this.file = file;
		}

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}

		public String getImageName() {
			return strBitmap;
		}

	}

	// Show or hide the preview arrows for the selected position
	public void previewArrow(int position) {
		// For three items, position 0 hides the left arrow, position 2 hides the right one and
		// position 1 shows both; a single item hides both.
		int maxposition = listBitmap.size() - 1;
		previewLeft.setVisibility(View.VISIBLE);
		previewRight.setVisibility(View.VISIBLE);
		if (position == 0) {
			if (listBitmap.size() == 1) {
				previewLeft.setVisibility(View.INVISIBLE);
				previewRight.setVisibility(View.INVISIBLE);
			} else {
				previewLeft.setVisibility(View.INVISIBLE);
			}
		} else {
			if (position == maxposition) {
				previewRight.setVisibility(View.INVISIBLE);
			}
		}
	}

	// ***************** Gallery Listener Items
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// Loads the full-size image from its path for the large view; only the thumbnails are
		// downsampled.
		Drawable drawable = new BitmapDrawable(listBitmap.get(position).getImageName());
		imageswitcher.setImageDrawable(drawable);
		// Redraws the gallery tiles; this also overwrites fileDate and filePos, which the block
		// below then sets again for the selected file.
		screenAdapter.notifyDataSetChanged();
		previewArrow(position);
		// Text View Selected View Date & Camera Position
		try {
			String nameDate = listBitmap.get(position).getFile().getName().toString();
			fileDate = nameDate.substring(0, 4) + "-" + nameDate.substring(4, 6) + "-" + nameDate.substring(6, 8);
			fileTime = nameDate.substring(9, 11) + ":" + nameDate.substring(11, 13) + ":" + nameDate.substring(13, 15);
			filePos = nameDate.substring(16, 17);
			String camerapos = getCameraPos(filePos);
			screenDate.setText(fileDate);
			screenTime.setText(fileTime);
			screenPos.setText(camerapos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	// *************************************
	// Make Image Switcher
	public View makeView() {
		// Called by the ImageSwitcher to build the views it fades between; each one fills the
		// switcher and stretches the image to fit.
		ImageView iView = new ImageView(this);
		iView.setScaleType(ImageView.ScaleType.FIT_XY);
		iView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		return iView;
	}

}
