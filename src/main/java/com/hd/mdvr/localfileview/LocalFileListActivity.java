package com.hd.mdvr.localfileview;

import android.app.Activity;

/**
 * Shell: finished by its own issue.
 */
public class LocalFileListActivity extends Activity {
}
