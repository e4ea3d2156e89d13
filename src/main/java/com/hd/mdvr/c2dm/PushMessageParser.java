package com.hd.mdvr.c2dm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Reads a push message of the recorder: "MAC|YYYYMMDDhhmmss|EVENTS". EVENTS is a bit mask:
 * 1 motion, 2 sensor, 4 alarm, 8 video loss (bit i is event i of isEvent).
 */
public class PushMessageParser {
	public String macAddr;

	private String mMsg;
	private String mEventTime;
	private int mEvent = -1;

	public PushMessageParser(String msg) {
		mMsg = msg;
	}

	/**
	 * Splits the message and returns the event mask, or -1 when the text is malformed.
	 */
	public int eventParse() {
		mEvent = -1;
		if (mMsg == null)
			return -1;

		String[] field = mMsg.split("\\|", -1);
		if (field.length != 3)
			return -1;

		try {
			mEvent = Integer.parseInt(field[2].trim());
		} catch (NumberFormatException e) {
			return -1;
		}
		macAddr = field[0].trim();
		mEventTime = field[1].trim();

		return mEvent;
	}

	/**
	 * The event time in millis (phone's time zone), 0 when it can't be read.
	 */
	public long getEventTimeConverter() {
		if (mEventTime == null || !mEventTime.matches("\\d{14}"))
			return 0;

		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		format.setLenient(false);
		try {
			return format.parse(mEventTime).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Bit i of the mask: 0 motion, 1 sensor, 2 alarm, 3 video loss.
	 */
	public boolean isEvent(int i) {
		return mEvent >= 0 && (mEvent & (1 << i)) != 0;
	}
}
