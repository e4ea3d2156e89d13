package com.hd.mdvr.filectrl;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Makes the thumbnails of a file list on a worker thread. An item whose video gives no picture
 * keeps the thumbnail it has (the blank one).
 */
public class DrawThumb {
	private Thread mThread;
	private volatile boolean mRun = false;

	/**
	 * rootPath is the card's root (isSdCard: the file lies in its blackbox/YY/MM/DD/HH folder) or
	 * the folder that holds the files. handler gets a message after each item.
	 */
	public void start(final ArrayList<LocalFileInfo> list, final Handler handler, final String rootPath, final boolean isSdCard) {
		stop();
		mRun = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; mRun && i < list.size(); i++) {
					LocalFileInfo info = list.get(i);
					String path = SDCardReader.getFilePath(rootPath, info.getFileName(), isSdCard);
					Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
					if (thumb != null) {
						info.setFileImg(thumb);
					}
					handler.sendEmptyMessage(0);
				}
			}
		});
		mThread.start();
	}

	/** Ends the worker and waits for it. */
	public void stop() {
		mRun = false;
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mThread = null;
		}
	}
}
