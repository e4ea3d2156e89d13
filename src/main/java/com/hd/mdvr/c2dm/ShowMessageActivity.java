package com.hd.mdvr.c2dm;

import android.app.Activity;

/**
 * Shell: finished by its own issue.
 */
public class ShowMessageActivity extends Activity {
}
