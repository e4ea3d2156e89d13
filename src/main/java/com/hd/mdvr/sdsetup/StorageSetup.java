package com.hd.mdvr.sdsetup;

import android.app.Activity;

/**
 * Shell: finished by its own issue.
 */
public class StorageSetup extends Activity {
}
