package com.hd.mdvr;

/**
 * The device named by a push message, as GCMIntentService fills it for ShowMessageActivity.
 */
public class PushDeviceInfo {
	public String deviceName;
	public String ip;
	public int port;
	public String id;
	public String pass;
}
