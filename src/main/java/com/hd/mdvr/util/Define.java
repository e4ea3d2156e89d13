/*
 * Holds fixed settings as public constants: the device address and FTP port, timeouts and buffer
 * sizes, device model and Wi-Fi SSID strings, and two action names. DOWN_IP and DOWN_PORT are read
 * from system properties once, when the class is initialised, and fall back to the literal
 * defaults. Every other value is a compile-time constant.
 */
package com.hd.mdvr.util;

public class Define {

	/**
	 * 静态ip地址 (system property mdvr.device.ip when set)
	 */
	public static final String DOWN_IP = System.getProperty("mdvr.device.ip", "192.168.254.1");
	
	/**
	 * Port 21 is the standard FTP control port (system property mdvr.device.ftp.port when set).
	 */
	public static final int DOWN_PORT = Integer.getInteger("mdvr.device.ftp.port", 21);
	
	/**
	 * 10 * 1000 = 10000, ten seconds when read as milliseconds.
	 */
	public static final int DOWN_TIMEOUT = 10 * 1000;
	
	/**
	 * 1024 * 1024 = 1048576 bytes.
	 */
	public static final int DOWN_BUF_SIZE = 1024 * 1024;
	
	

	/**
	 * A compile-time constant, so StreamAudio.TEST_MODE copies its value and code guarded by it is
	 * fixed when compiled.
	 */
	public static final boolean DEBUG = false;
	
	public static final String MODEL_D15 = "4CH-HD";
	/**
	 * MODEL_D15_OLD, SSID_D15 and MODEL_D15_HEADER all hold "D15", so a string comparison cannot
	 * tell them apart.
	 */
	public static final String MODEL_D15_OLD = "D15";
	/**
	 * 连接超时设为3秒
	 */
	public static final int CONNECT_TIMEOUT = 3000;

	/**
	 * socket超时时间
	 */
	public static final int SOCK_TIMEOUT = 6000000;

	
	/**
	 * jni获取音频超时时间
	 */
	public static final int JNI_TIMEOUT = 15;

	public static final String EMERGENCY_RECEIVER_START = "com.hd.mdvr.emergencyreveiver.start";
	public static final String EMERGENCY_RECEIVER_STOP = "com.hd.mdvr.emergencyreveiver.stop";

	public static final int IS_NUMERIC = 1;
	/**
	 * Only the sign tells the two results apart.
	 */
	public static final int IS_NOT_NUMERIC = -1;
	
	public static final String SSID_D15 = "D15";
	
	public static final String MODEL_D15_HEADER = "D15";


	/**
	 * 车载多媒体
	 */
	public static final String MODEL_AMR_HD04 = "AMR-HD04";
	public static final String SSID_AMR_HD04 = "KRADB";
	
	
	/**
	 * mdvr D12
	 */
	public static final String SSID_D12_5V = "D12-HD-5V";
	public static final String SSID_D12_12V = "D12-HD-12V";
	/**
	 * Same text as SSID_D12_5V.
	 */
	public static final String MODEL_D12_5V_OLD = "D12-HD-5V";
	public static final String MODEL_D12_5V = "4CH-AHD-5";
	public static final String MODEL_D12_NEW_4CH_AHD = "4CH-AHD-FD-5V";
	public static final String MODEL_D12_NEW = "D12-HD";
	public static final String MODEL_D12_12V = "4CH-AHD-12";
	public static final String MODEL_D12_12V_OLD = "D12-HD_12V";
	public static final String SSID_MODEL_D12 = "D12";
	
	/**
	 * mdvr D12
	 */
	public static final String SSID_D125V = "D12HD5V";
	/**
	 * Hyphen-free spellings of the D12 names above.
	 */
	public static final String SSID_D1212V = "D12HD12V";
	public static final String MODEL_D125V = "4CHAHD5";
	public static final String MODEL_D1212V = "4CHAHD12";
}
