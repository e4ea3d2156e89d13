package com.hd.mdvr.review;

import android.app.Activity;

/**
 * Shell: finished by its own issue.
 */
public class ReView extends Activity {
}
