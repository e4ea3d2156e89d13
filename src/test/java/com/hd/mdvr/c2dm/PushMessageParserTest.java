/*
 * Checks PushMessageParser on "MAC|time|mask" text by itself: eventParse gives the mask or -1,
 * isEvent reads its bits, and the time becomes epoch milliseconds or 0.
 */
package com.hd.mdvr.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import org.junit.Test;

public class PushMessageParserTest {

	@Test
	public void readsMacTimeAndMaskBits() {
		PushMessageParser parser = new PushMessageParser("00:11:22:33:44:55|20261217103015|13");
		// 13 is 8 + 4 + 1, so bits 0, 2 and 3 are set and bit 1 is clear.
		assertEquals(13, parser.eventParse());
		assertEquals("00:11:22:33:44:55", parser.macAddr);
		// GregorianCalendar counts months from 0, so 11 is the December written "12" in the text.
		assertEquals(new GregorianCalendar(2026, 11, 17, 10, 30, 15).getTimeInMillis(), parser.getEventTimeConverter());
		assertTrue(parser.isEvent(0));
		assertFalse(parser.isEvent(1));
		assertTrue(parser.isEvent(2));
		assertTrue(parser.isEvent(3));
	}

	@Test
	public void badTimeReadsAsZeroButKeepsTheEvent() {
		// Month 13, 13 or 15 digits, empty text and separators each give time 0 while mask 1 is
		// still read.
		for (String time : new String[] { "20261317103015", "2026121710301", "202612171030150", "", "2026-12-17 10:30" }) {
			PushMessageParser parser = new PushMessageParser("00:11:22:33:44:55|" + time + "|1");
			assertEquals(1, parser.eventParse());
			assertEquals(0, parser.getEventTimeConverter());
		}
	}

	@Test
	public void malformedTextIsMinusOneWithNoEvent() {
		// Null, empty text, two fields, a non-numeric mask, four fields and an empty mask each
		// give -1 with no bit set.
		for (String msg : new String[] { null, "", "00:11:22:33:44:55|20261217103015", "00:11|20261217103015|x",
				"00:11|20261217103015|1|2", "00:11|20261217103015|" }) {
			PushMessageParser parser = new PushMessageParser(msg);
			assertEquals(-1, parser.eventParse());
			for (int i = 0; i < 4; i++)
				assertFalse(parser.isEvent(i));
		}
	}
}
