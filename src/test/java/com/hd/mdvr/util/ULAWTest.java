/*
 * Checks the mu-law codec both ways: fixed codes decode to known samples, each code except 0x7F
 * survives decode then encode, and a zero sample encodes to 0xFF.
 */
package com.hd.mdvr.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ULAWTest {

	/** StreamAudio decodes each byte GetAudio hands it with ulaw2linear (G.711 mu-law). */
	@Test
	public void ulawDecodesG711CodesAndLinear2ulawGivesThemBack() {
		assertEquals(0, ULAW.ulaw2linear((byte) 0xFF));
		assertEquals(0, ULAW.ulaw2linear((byte) 0x7F));
		assertEquals(-32124, ULAW.ulaw2linear((byte) 0x00));
		assertEquals(32124, ULAW.ulaw2linear((byte) 0x80));
		assertEquals(8, ULAW.ulaw2linear((byte) 0xFE));
		assertEquals(-372, ULAW.ulaw2linear((byte) 0x60));
		for (int code = 0; code < 256; code++) {
			// 0x7F decodes to 0 just as 0xFF does, so its round trip yields 0xFF.
			if (code != 0x7F) {
				assertEquals(code, ULAW.linear2ulaw(ULAW.ulaw2linear((byte) code)) & 0xFF);
			}
		}
		assertEquals(0xFF, ULAW.linear2ulaw((short) 0) & 0xFF);
	}
}
