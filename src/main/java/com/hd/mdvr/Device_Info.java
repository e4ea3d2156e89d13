/*
 * Plain mutable holder for one recorder's name, address, port, site login and channel count,
 * matching the DEVICE columns, plus a selected channel number that has no column there. Every
 * field starts as null or 0 and changes only through its setter, with no checks on the values
 * given.
 */
package com.hd.mdvr;

public class Device_Info {
	
	private String	device_Name;
	private String	ip_Addr;
	private int		port;
	private int		ch_No;
	private int		selected_CH_No;
	private String	site_Id;
	private String	site_Passwd;
	
	public Device_Info() {
		
	}
	
	public int getSelected_CH_No() {
		return this.selected_CH_No;
	}
	
	public String getDeviceName() {
		return this.device_Name;
	}
	
	public String getIP_Addr() {
		return this.ip_Addr;
	}
	
	public int getPort() {
		return this.port;
	}
	
	public String getSiteID() {
		return site_Id;
	}
	
	public String getSitePassword() {
		return site_Passwd;
	}
	
	public int getCH() {
		return this.ch_No;
	}
	
	public void setDeviceName(String deviceName) {
		this.device_Name = deviceName;
	}
	
	public void setIP_Addr(String IP_URL_Addr) {
		this.ip_Addr = IP_URL_Addr;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public void setCH_No(int ch_No) {
		this.ch_No = ch_No;
	}
	
	public void setSiteID(String site_ID) {
		this.site_Id = site_ID;
	}
	
	public void setSelected_CH_No(int selected_CH_No) {
		this.selected_CH_No = selected_CH_No;
	}
	
	
	public void setSitePasswd(String site_Passwd) {
		this.site_Passwd = site_Passwd;
	}
}
