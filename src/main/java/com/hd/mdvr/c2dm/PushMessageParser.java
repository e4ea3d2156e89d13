package com.hd.mdvr.c2dm;

/**
 * Shell: finished by its own issue.
 */
public class PushMessageParser {
	public String macAddr;

	public PushMessageParser(String msg) {
	}

	public int eventParse() {
		return -1;
	}

	public long getEventTimeConverter() {
		return 0;
	}

	public boolean isEvent(int i) {
		return false;
	}
}
