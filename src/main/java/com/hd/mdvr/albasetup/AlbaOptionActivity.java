package com.hd.mdvr.albasetup;

import android.app.Activity;

/**
 * Shell: finished by its own issue.
 */
public class AlbaOptionActivity extends Activity {
}
