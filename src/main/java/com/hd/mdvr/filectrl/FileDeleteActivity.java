package com.hd.mdvr.filectrl;

import android.app.Activity;

/**
 * Shell: finished by its own issue.
 */
public class FileDeleteActivity extends Activity {
}
