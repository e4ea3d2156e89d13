package com.hd.mdvr.device;

import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystemEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the vehicle video recorder (the device itself can't be had here). It plays the
 * recorder on this machine: an FTP server (MockFtpServer's FakeFtpServer) serving a copy of a card
 * folder (/blackbox/YY/MM/DD/HH/*.avi, /setup/setup.ini) with the empty login the app sends,
 * uploads, and SITE TIME; and a TCP listener on the live port for the live viewer's stand-in.
 *
 * Live protocol: the client sends "LOGIN user password channel"; the recorder answers "OK" when
 * the user is admin and the password is its Wi-Fi password, else "FAIL" and closes. After OK each
 * "FRAME" line is answered with the next frame number.
 *
 * Run: DeviceStandIn SSID PASSWORD [CARD_FOLDER [FTP_PORT [LIVE_PORT]]]
 */
public class DeviceStandIn {

	public static final String SAMPLE_CARD = "stubs/device/card";

	public final String ssid;
	public final String password;
	private final FakeFtpServer ftp = new FakeFtpServer();
	private final UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
	private final ServerSocket live;
	private volatile long clock = -1;

	public DeviceStandIn(String ssid, String password, File card, int ftpPort, int livePort) throws IOException {
		this.ssid = ssid;
		this.password = password;
		fileSystem.setCreateParentDirectoriesAutomatically(true);
		load(card, "");
		ftp.setFileSystem(fileSystem);
		ftp.setServerControlPort(ftpPort);
		ftp.addUserAccount(new UserAccount("", "", "/"));
		ftp.setCommandHandler("USER", new AbstractFakeCommandHandler() {
			@Override
			protected void handle(Command command, Session session) {
				login(getServerConfiguration().getUserAccount(""), session, 230, "user.loggedIn");
			}
		});
		ftp.setCommandHandler("SITE", new AbstractFakeCommandHandler() {
			@Override
			protected void handle(Command command, Session session) {
				String[] args = String.join(" ", command.getParameters()).trim().split("\\s+");
				if (args.length == 2 && args[0].equalsIgnoreCase("TIME") && args[1].matches("\\d+")) {
					clock = Long.parseLong(args[1]);
					System.out.println("device: clock set to " + clock + " (epoch seconds)");
					sendReply(session, 200);
				} else {
					sendReply(session, 501);
				}
			}
		});
		live = new ServerSocket(livePort, 8, InetAddress.getLoopbackAddress());
	}

	private void load(File dir, String path) throws IOException {
		File[] children = dir.listFiles();
		fileSystem.add(new DirectoryEntry(path.isEmpty() ? "/" : path));
		if (children == null) {
			return;
		}
		for (File child : children) {
			String childPath = path + "/" + child.getName();
			if (child.isDirectory()) {
				load(child, childPath);
			} else {
				FileEntry entry = new FileEntry(childPath);
				entry.setContents(Files.readAllBytes(child.toPath()));
				fileSystem.add(entry);
			}
		}
	}

	public DeviceStandIn start() {
		ftp.start();
		Thread t = new Thread(this::acceptLive, "device-live");
		t.setDaemon(true);
		t.start();
		System.out.println("device " + ssid + ": FTP on 127.0.0.1:" + getFtpPort() + ", live on 127.0.0.1:" + getLivePort());
		return this;
	}

	public void stop() {
		ftp.stop();
		try {
			live.close();
		} catch (IOException ignored) {
		}
	}

	public int getFtpPort() {
		return ftp.getServerControlPort();
	}

	public int getLivePort() {
		return live.getLocalPort();
	}

	/** The last time that SITE TIME set, in epoch seconds; -1 when none was set. */
	public long getClock() {
		return clock;
	}

	/** The bytes of a file on the recorder's card, or null when there is none. */
	public byte[] readFile(String path) throws IOException {
		FileSystemEntry entry = fileSystem.getEntry(path);
		if (!(entry instanceof FileEntry)) {
			return null;
		}
		try (InputStream in = ((FileEntry) entry).createInputStream()) {
			return in.readAllBytes();
		}
	}

	private void acceptLive() {
		while (!live.isClosed()) {
			try {
				Socket s = live.accept();
				Thread t = new Thread(() -> serveLive(s), "device-live-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serveLive(Socket s) {
		try (Socket socket = s;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
			String[] login = String.valueOf(in.readLine()).split(" ");
			if (login.length != 4 || !login[0].equals("LOGIN") || !login[1].equals("admin") || !login[2].equals(password)) {
				out.println("FAIL");
				return;
			}
			out.println("OK");
			System.out.println("device: live channel " + login[3]);
			long frame = 0;
			for (String line; (line = in.readLine()) != null && line.equals("FRAME"); ) {
				out.println(frame++);
			}
		} catch (IOException ignored) {
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: DeviceStandIn SSID PASSWORD [CARD_FOLDER [FTP_PORT [LIVE_PORT]]]");
			System.exit(2);
		}
		File card = new File(args.length > 2 ? args[2] : SAMPLE_CARD);
		int ftpPort = args.length > 3 ? Integer.parseInt(args[3]) : 2121;
		int livePort = args.length > 4 ? Integer.parseInt(args[4]) : 5445;
		new DeviceStandIn(args[0], args[1], card, ftpPort, livePort).start();
		Thread.currentThread().join();
	}
}
