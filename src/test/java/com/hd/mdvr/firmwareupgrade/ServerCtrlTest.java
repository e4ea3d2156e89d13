/*
 * Runs ServerCtrl's downloads against a local JDK HttpServer and records every message its work
 * posts to a main-looper Handler. The test covers fetching the update info text and downloading
 * firmware, whose percentages must rise to 100 and whose bytes must match. It also covers a
 * missing path for each call and a download stopped midway. The slow path sends half the body,
 * then waits on a latch, so stopDownFirmware is certainly called while the transfer is still in
 * progress.
 */
package com.hd.mdvr.firmwareupgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hd.mdvr.Host;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ServerCtrlTest {
	/**
	 * Data bundles of the handler's messages in arrival order. Each step clears the list before it
	 * starts.
	 */
	private final List<Bundle> got = new ArrayList<Bundle>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			got.add(msg.getData());
		}
	};


	/**
	 * DOWN_PER of the newest message, or 0 before any message has arrived; the waits below poll
	 * it.
	 */
	private int lastPer() {
		return got.isEmpty() ? 0 : got.get(got.size() - 1).getInt("DOWN_PER");
	}

	/**
	 * Declares the full length and writes the first half, flushing it so the client sees it before
	 * the latch opens. A latch created with count 0 lets the rest follow at once.
	 */
	private static void send(HttpExchange ex, byte[] body, CountDownLatch halfway) throws IOException {
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body, 0, body.length / 2);
		out.flush();
		try {
			halfway.await();
		} catch (InterruptedException e) {
			// If the server thread is interrupted, the body stays half sent.
			return;
		}
		out.write(body, body.length / 2, body.length - body.length / 2);
		out.close();
	}

	@Test
	public void fetchesUpdateInfoAndFirmwareWithProgressFailuresAndCancel() throws Exception {
		byte[] firmware = new byte[300000];
		new Random(1).nextBytes(firmware);
		// Port 0 makes the system choose a free port, which the next line reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		String info = "version=1.23.4567\npath=" + base + "/fw.bin\nsize=" + firmware.length + "\n";
		server.createContext("/update.txt", ex -> send(ex, info.getBytes(), new CountDownLatch(0)));
		server.createContext("/fw.bin", ex -> send(ex, firmware, new CountDownLatch(0)));
		CountDownLatch slow = new CountDownLatch(1);
		server.createContext("/slow.bin", ex -> send(ex, firmware, slow));
		server.start();
		try {
			ServerCtrl ctrl = new ServerCtrl();
			ctrl.DownUpdateInfo(handler, base + "/update.txt");
			Host.waitFor(() -> got.size() == 1);
			// DOWN_STATE 0 marks success, and DOWN_INFO carries the body unchanged.
			assertEquals(0, got.get(0).getInt("DOWN_STATE"));
			assertEquals(info, got.get(0).getString("DOWN_INFO"));

			got.clear();
			File dest = File.createTempFile("firmware", ".bin");
			ctrl.downFirmware(handler, base + "/fw.bin", firmware.length, dest.getPath());
			Host.waitFor(() -> lastPer() == 100);
			assertArrayEquals(firmware, Files.readAllBytes(dest.toPath()));
			// More than two reports, each higher than the last: progress arrives in several rising
			// steps, not just a start and an end.
			assertTrue(got.size() > 2);
			for (int i = 1; i < got.size(); i++)
				assertTrue(got.get(i - 1).getInt("DOWN_PER") < got.get(i).getInt("DOWN_PER"));

			got.clear();
			ctrl.DownUpdateInfo(handler, base + "/missing.txt");
			Host.waitFor(() -> got.size() == 1);
			// No context serves this path, so the fetch reports -1 in DOWN_STATE.
			assertEquals(-1, got.get(0).getInt("DOWN_STATE"));
			got.clear();
			ctrl.downFirmware(handler, base + "/missing.bin", 10, dest.getPath());
			// A failed firmware download reports its -1 through DOWN_PER instead.
			Host.waitFor(() -> lastPer() == -1);

			got.clear();
			ctrl.downFirmware(handler, base + "/slow.bin", firmware.length, dest.getPath());
			// The body is 300000 bytes, so the first half is 150000, or 50 percent. From there on,
			// the server is held on the latch.
			Host.waitFor(() -> lastPer() >= 50);
			// Stops before the latch releases the second half. After a short sleep and draining
			// the looper, no report may have reached 100.
			ctrl.stopDownFirmware();
			slow.countDown();
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(lastPer() < 100);
		} finally {
			// Stopped in finally, so a failed assertion still frees the port.
			server.stop(0);
		}
	}
}
