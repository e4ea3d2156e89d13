/*
 * Shows the screenshot folder under the configured save path as a list of thumbnails with names.
 * onResume rescans and reorders the folder on every return. getView decodes each thumbnail on the
 * UI thread as rows appear. A tap passes the row's position, name and folder to ScreenView, which
 * relies on this list having the same order.
 */
package com.hd.mdvr.review;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.mdvr.R;
import com.hd.mdvr.accountsetting.SetupXMLManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The screenshots of <save path>/screenshot, newest first; a tap opens ScreenView on that picture.
 */
public class ReView extends Activity {

	private ListView list_screenshot;
	private ArrayList<File> list_item;
	private ScreenshotAdapter list_adapter;
	private String screenshotPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.review);

		findViewById(R.id.btn_title_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		list_item = new ArrayList<File>();
		list_adapter = new ScreenshotAdapter(this, list_item);
		list_screenshot = (ListView) findViewById(R.id.list_screenshot);
		// Shown instead of the list whenever list_item is empty.
		list_screenshot.setEmptyView(findViewById(R.id.tv_no_screenshot));
		list_screenshot.setAdapter(list_adapter);
		list_screenshot.setOnItemClickListener(onItemClick);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reread on every return, so pictures deleted in ScreenView or taken since are shown.
		screenshotPath = new SetupXMLManager(this).loadSavePath() + "/screenshot";
		list_item.clear();
		File[] files = new File(screenshotPath).listFiles();
		if (files != null) {
			for (File file : files) {
				// Eight digits, any one character, six digits, then anything ending in .jpg. Every
				// accepted name is therefore long enough for timeOf's fixed positions 0–8 and
				// 9–15.
				if (file.getName().matches("\\d{8}.\\d{6}.*\\.jpg")) {
					list_item.add(file);
				}
			}
		}
		// ScreenView.insertionSort's order, whose positions ScreenView takes: newest first, and
		// pictures of the same second in reverse of their listed order.
		Collections.reverse(list_item);
		Collections.sort(list_item, new Comparator<File>() {
			public int compare(File a, File b) {
				// b before a gives descending time, so the newest comes first.
				return timeOf(b).compareTo(timeOf(a));
			}
		});
		list_adapter.notifyDataSetChanged();
	}

	/** YYYYMMDDHHMMSS of a name YYYYMMDD_HHMMSS_C.jpg */
	private static String timeOf(File file) {
		// For the name 12345678_123456_1.jpg this gives 12345678123456. The separator at index 8
		// is skipped, and so is everything from index 15 on.
		return file.getName().substring(0, 8) + file.getName().substring(9, 15);
	}

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Intent intent = new Intent(ReView.this, ScreenView.class);
			// Index into the order built in onResume, which ScreenView reproduces.
			intent.putExtra("Position", position);
			intent.putExtra("fileName", list_item.get(position).getName());
			intent.putExtra("screenshotPath", screenshotPath);
			startActivity(intent);
		}
	};

	private class ScreenshotAdapter extends ArrayAdapter<File> {

		private LayoutInflater mInflater;

		public ScreenshotAdapter(Context context, ArrayList<File> objects) {
			super(context, 0, objects);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = v;
			if (view == null) {
				view = mInflater.inflate(R.layout.ftpfilelist_item, null);
			}
			File file = getItem(position);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// a thumbnail: a quarter of the width and height, as ScreenView's gallery
			options.inSampleSize = 4;
			((ImageView) view.findViewById(R.id.id_icon)).setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));
			((TextView) view.findViewById(R.id.file_name)).setText(file.getName());
			// Screenshots show no size, so the shared row layout's size field is hidden.
			view.findViewById(R.id.file_size).setVisibility(View.GONE);
			return view;
		}
	}
}
