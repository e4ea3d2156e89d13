package com.hd.mdvr.liveviewer;

import android.app.Activity;

/**
 * Shell: finished by its own issue.
 */
public class ChannelSelect extends Activity {
}
