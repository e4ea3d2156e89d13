package com.hd.mdvr.filectrl;

import android.graphics.Bitmap;

/**
 * One recording in a file list: its name, its size in bytes (as text) and its thumbnail.
 */
public class LocalFileInfo {
	private String file_name;
	private String file_size;
	private Bitmap file_img;

	/**
	 * file_img is shown until DrawThumb makes the thumbnail of the video.
	 */
	public LocalFileInfo(String file_name, String file_size, Bitmap file_img) {
		this.file_name = file_name;
		this.file_size = file_size;
		this.file_img = file_img;
	}

	public String getFileName() {
		return file_name;
	}

	public String getFileSize() {
		return file_size;
	}

	public Bitmap getFileImg() {
		return file_img;
	}

	public void setFileImg(Bitmap file_img) {
		this.file_img = file_img;
	}
}
