/*
 * Checks SDCardReader against Robolectric's external storage roots. findStorage picks the mounted
 * root that holds a card and reports its type, and readFile lists the card's recordings. Extra
 * roots are added through ShadowEnvironment and count as a card once a setup or blackbox folder
 * appears in them. The phone's own storage wins while it is mounted.
 */
package com.hd.mdvr.filectrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SDCardReaderTest {
	private final SDCardReader reader = new SDCardReader(RuntimeEnvironment.getApplication());

	@Test
	public void findStorageTakesTheMountedRootHoldingACardAndTellsUsbFromSd() {
		File phone = CardHost.storage();
		File sd = ShadowEnvironment.addExternalDir("extSdCard");
		File usb = ShadowEnvironment.addExternalDir("usbdisk");
		// No root holds a setup or blackbox folder yet, so findStorage finds nothing and readFile
		// gives null rather than an empty list.
		assertNull(reader.findStorage());
		assertNull(reader.readFile());

		new File(usb, "Setup").mkdirs();
		// A capitalised Setup folder is enough. The usbdisk root reports type 2, while extSdCard
		// and the phone report 1.
		assertEquals(usb.getPath() + " 2", found());
		new File(sd, "setup").mkdirs();
		// Once extSdCard also holds a card it wins over usbdisk, and the phone wins over both.
		assertEquals(sd.getPath() + " 1", found());
		new File(phone, "blackbox").mkdirs();
		assertEquals(phone.getPath() + " 1", found());

		// The phone's own storage is not mounted: its folder is not read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals(sd.getPath() + " 1", found());
	}

	private String found() {
		StorageInfo s = reader.findStorage();
		return s.getPath() + " " + s.getType();
	}

	@Test
	public void readFileListsEveryAviUnderBlackboxNewestFirst() throws Exception {
		File card = CardHost.storage();
		new File(card, "setup").mkdirs();
		// A card holding only setup gives an empty list, not null.
		assertEquals("", names(reader.readFile()));

		CardHost.copyCard(card);
		// Only .avi files under blackbox are listed: note.txt and the avi inside setup are left
		// out.
		String[] more = { "blackbox/27/01/01/00/20270101_000500_PM.avi", "blackbox/27/01/01/00/note.txt", "setup/20270102_000000_DN.avi" };
		for (String f : more) {
			new File(card, f).getParentFile().mkdirs();
			new File(card, f).createNewFile();
		}
		// Sorted newest first by the date and time in each name, 20270101 before the 20261217
		// files. Sizes are the file lengths, so the file created empty shows 0.
		assertEquals("20270101_000500_PM.avi 0, 20261217_112000_PS.avi 1500, 20261217_110000_PM.avi 2500, "
				+ "20261217_104500_DS.avi 2000, 20261217_103015_DN.avi 3000", names(reader.readFile()));
	}

	/**
	 * Joins each name and size, comma separated, so a single assertion checks both content and
	 * order.
	 */
	private static String names(ArrayList<LocalFileInfo> list) {
		StringBuilder s = new StringBuilder();
		for (LocalFileInfo info : list) {
			s.append(s.length() > 0 ? ", " : "").append(info.getFileName()).append(' ').append(info.getFileSize());
		}
		return s.toString();
	}
}
