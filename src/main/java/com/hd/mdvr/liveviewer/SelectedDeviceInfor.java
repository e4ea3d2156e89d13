package com.hd.mdvr.liveviewer;

/**
 * The device the live viewer shows, as DeviceActivity or TabMain picked it.
 */
public class SelectedDeviceInfor {
	public static String device;
	public static String ip;
	public static int port;
	public static String id;
	public static String pass;
}
