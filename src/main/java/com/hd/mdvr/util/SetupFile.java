/*
 * Reads and rewrites one key of an INI-style text file, decoded and encoded as UTF-8. getINI scans
 * for the exact "[section]" header and returns the text after the first '=' of the first line in
 * that section whose trimmed key matches. setINI copies every line to a separate output file and
 * replaces the value of each matching line in that section. Both methods reuse the same instance
 * fields as scratch state and reset them at the start of each call.
 */
package com.hd.mdvr.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads and rewrites key=value lines of an INI-style file at mSDFilePath + mFilePath + "/" +
 * mFileName, as UTF-8.
 */
public class SetupFile {

	/**
	 * The three parts are joined with no added separator before mFilePath, so mSDFilePath must
	 * supply its own.
	 */
	private String mSDFilePath;
	private String mFileName;
	private String mFilePath;

	private String sSection;
	private String section;
	private String[] strArray;
	private String inResult;
	private String outResult;
	private boolean bFindsection = false;

	public SetupFile(String sdFilePath, String filePath, String fileName) {
		mSDFilePath = sdFilePath;
		mFileName = fileName;
		mFilePath = filePath;
	}

	/**
	 * Returns null when the file has no such section or key, or when reading fails. The value is
	 * neither trimmed nor unquoted: for the line "pwd = a=b", split gives "pwd ", " a", "b", and
	 * rejoining yields " a=b".
	 */
	public String getINI(String theSection, String theKey) {

		try {
			FileInputStream fis = new FileInputStream(mSDFilePath + mFilePath
					+ "/" + mFileName);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			String c = "";
			String t = null;
			sSection = "[" + theSection + "]";
			bFindsection = false;
			inResult = null;

			while ((c = in.readLine()) != null) {

				// Only a line that is exactly a bracketed header switches sections, so a header
				// with surrounding spaces is read as an ordinary line. Any other header ends the
				// search area.
				if (c.startsWith("[") && c.endsWith("]")) {
					section = c;
					bFindsection = section.equals(sSection);

				} else {
					if (bFindsection) {
						if (c.indexOf('=') == -1)
							continue;

						// A limit of -1 keeps trailing empty parts, so "key=" gives the value ""
						// rather than dropping it.
						strArray = c.split("=", -1);

						if (strArray.length > 0) {
							if (strArray[0].trim().equals(theKey)) {

								// the value is everything after the first '='
								t = "";
								for (int i = 1; i < strArray.length; i++) {
									t += (i > 1 ? "=" : "") + strArray[i];
								}

								inResult = t;
								break;
							}

						}
					}
				}

			}
			fis.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return inResult;
	}

	public String setINI(String theSection, String theKey, String num) {

		// The new value is always written after one space. For example, "ssid=old" with num "new"
		// becomes "ssid= new", which getINI then returns as " new".
		String vnum = " " + num;
		try {
			FileInputStream fis = new FileInputStream(mSDFilePath + mFilePath
					+ "/" + mFileName);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			// The edited copy goes to a file named wifisetup.ini in the same base path, and the
			// input file is left unchanged.
			FileOutputStream fos = new FileOutputStream(mSDFilePath + mFilePath
					+ "wifisetup.ini");
			String c = "";
			sSection = "[" + theSection + "]";
			bFindsection = false;
			outResult = "";

			while ((c = in.readLine()) != null) {

				if (c.startsWith("[") && c.endsWith("]")) {
					section = c;
					if (section.equals(sSection)) {

						bFindsection = true;
						String temp = c + "\n";
						fos.write(temp.getBytes("UTF-8"));
					} else {
						bFindsection = false;
						String temp = c + "\n";
						fos.write(temp.getBytes("UTF-8"));
					}

				} else {
					if (bFindsection && c.indexOf('=') != -1) {

						// Without a limit, trailing empty parts are dropped, so "key=" has length
						// 1 and takes the append branch: "key=" + " new".
						strArray = c.split("=");

						if (strArray.length > 0) {
							if (strArray[0].trim().equals(theKey)) {
								// an empty value has no second part to replace
								if (strArray.length > 1) {
									// Keeps the key and any spacing up to and including the first
									// '='.
									c = c.substring(0, c.indexOf('=') + 1) + vnum;
									strArray[1] = vnum;
								} else {
									c = c + vnum;
								}
								String temp = c + "\n";
								fos.write(temp.getBytes("UTF-8"));
								outResult = vnum;
								// Continues instead of breaking, so every matching line in the
								// section is rewritten.
								continue;
							}
						}
					}
					// Each line is written with "\n", whatever its original line ending was.
					String temp = c + "\n";
					fos.write(temp.getBytes("UTF-8"));
				}
			}
			fis.close();
			in.close();

			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// "" when no line matched.
		return outResult;
	}
}
