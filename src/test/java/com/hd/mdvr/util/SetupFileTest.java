/*
 * Checks the three-argument SetupFile against a temporary folder: a value containing '=' is read
 * whole, a missing key gives null, and setINI writes into wifisetup.ini while keeping non-ASCII
 * text.
 */
package com.hd.mdvr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SetupFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void keysAreReadAndWrittenWholeOnTheirOwnLine() throws Exception {
		Files.write(folder.newFile("wifi.ini").toPath(), "[WIFI]\nssid=s\npassword=ab=cd=\nname=\uC11C\uC6B8\n".getBytes(StandardCharsets.UTF_8));
		SetupFile setup = new SetupFile(folder.getRoot().getPath() + "/", "", "wifi.ini");

		assertEquals("ab=cd=", setup.getINI("WIFI", "password"));
		assertNull(setup.getINI("WIFI", "channel"));

		// The returned value carries a leading space, and the line is written as "ssid= NEW".
		assertEquals(" NEW", setup.setINI("WIFI", "ssid", "NEW"));
		assertEquals("[WIFI]\nssid= NEW\npassword=ab=cd=\nname=\uC11C\uC6B8\n", new String(Files.readAllBytes(new File(folder.getRoot(), "wifisetup.ini").toPath()), StandardCharsets.UTF_8));
	}
}
