package com.hd.mdvr.sdsetup;

import android.app.Activity;

/**
 * Shell: finished by its own issue.
 */
public class DateTime extends Activity {
	public static long offset = 0;
}
