/*
 * Robolectric tests drive the SD card setup screens end to end. Each test puts files on the
 * emulated card, clicks AccountSetting's SD card button to get an intent, builds OptionActivity
 * from it and clicks through to each setting screen. It then reads the setup file back to check
 * what confirm wrote. The helpers share the card and ini fields, and the per-test setup clears the
 * static device model and marks storage mounted. SetupFile, MemoryInfo and the custom view are
 * also checked directly.
 */
package com.hd.mdvr.sdsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.hd.mdvr.R;
import com.hd.mdvr.accountsetting.AccountSetting;
import com.hd.mdvr.albasetup.AlbaOptionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class SdCardSetupTest {
	/**
	 * The emulated external storage directory under Robolectric; the tests write their card files
	 * here.
	 */
	private final File card = Environment.getExternalStorageDirectory();
	private final File ini = new File(card, "setup/setup.ini");

	@Before
	public void freshAppWithMountedStorage() {
		// deviceModel is static, so it is cleared to stop a value left by an earlier test in the
		// same JVM from carrying over.
		AccountSetting.deviceModel = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void insertCard() throws Exception {
		// Creates the setup folder if needed; REPLACE_EXISTING lets optionWith call this again
		// within one test.
		ini.getParentFile().mkdirs();
		// The sample path is relative, so it resolves against the working directory and the tests
		// must run from the project root.
		Files.copy(Paths.get("stubs/device/card/setup/setup.ini"), ini.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private String ini() throws Exception {
		// Decoded as US-ASCII for plain text compares; savingKeepsMultibyteText reads the bytes as
		// UTF-8 itself.
		return new String(Files.readAllBytes(ini.toPath()), StandardCharsets.US_ASCII);
	}

	static void idle() {
		// Runs the tasks posted to the main looper, so that work a screen posts after a selection
		// or a dialog click has run before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean alertSays(int message) {
		// The latest dialog shown anywhere, or null when none has been shown.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// True only when that dialog is still showing and its message equals the resource string;
		// a dismissed or different dialog gives false.
		return alert != null && alert.isShowing()
				&& alert.getContext().getString(message).equals(shadowOf(alert).getMessage().toString());
	}

	/** AccountSetting's "SD card setup", and the screen it opens. */
	private Intent sdCardSetup() {
		// setup() runs create, start and resume before the click.
		AccountSetting account = Robolectric.buildActivity(AccountSetting.class).setup().get();
		account.findViewById(R.id.sdcard_setup).performClick();
		// Null when the click started nothing, as in cardWithoutSetupFileSaysInsertCard.
		return shadowOf(account).getNextStartedActivity();
	}

	/**
	 * Clicks a button and builds the activity named by the intent it started, passing that intent
	 * so its extras reach the new screen. The cast to T is unchecked, so a wrong T fails only
	 * where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Activity from, int id) throws Exception {
		from.findViewById(id).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		T screen = (T) Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		// Lets whatever the new screen posted during setup run before the caller inspects it.
		idle();
		return screen;
	}

	private void confirm(Activity screen, int button) {
		// Clears earlier toasts so the assert below sees only this confirm's toast.
		ShadowToast.reset();
		OptionActivity.is_change = false;
		screen.findViewById(button).performClick();
		// A successful confirm must both finish the screen and toast the saved message.
		assertTrue(screen.isFinishing());
		assertEquals("Settings saved.", ShadowToast.getTextOfLatestToast());
	}

	/** Confirm with nothing changed writes nothing new. */
	private void confirmUnchanged(Activity screen, int button) throws Exception {
		// Snapshot taken before the click; the file must be identical afterwards and the static
		// flag still false.
		String before = ini();
		OptionActivity.is_change = false;
		screen.findViewById(button).performClick();
		assertEquals(before, ini());
		assertFalse(OptionActivity.is_change);
	}

	private static String text(Activity a, int id) {
		// The id must name a TextView or subclass on that screen, otherwise the cast throws.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithVersionOrSaysInsertCard() throws Exception {
		insertCard();
		// The intent is kept so the same screen can be built again once the file is gone.
		Intent intent = sdCardSetup();
		OptionActivity option = Robolectric.buildActivity(OptionActivity.class, intent).setup().get();
		assertEquals("SD card setup", text(option, R.id.titletextView));
		assertEquals("Firmware version v1.23", text(option, R.id.info_version));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);

		// With the setup file removed, the rebuilt screen shows the insert-card alert, and its
		// neutral button finishes the screen.
		ini.delete();
		option = Robolectric.buildActivity(OptionActivity.class, intent).setup().get();
		assertTrue(alertSays(R.string.INSERT_SDCARD));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(option.isFinishing());
	}

	@Test
	public void eachSettingShowsTheFileAndConfirmSavesIt() throws Exception {
		insertCard();
		OptionActivity option = Robolectric.buildActivity(OptionActivity.class, sdCardSetup()).setup().get();

		VideoSetup video = open(option, R.id.setup_video);
		Spinner frame = video.findViewById(R.id.framerate);
		assertEquals("30", frame.getSelectedItem());
		assertEquals(R.id.mirror_not_use, ((RadioGroup) video.findViewById(R.id.mirror_btn)).getCheckedRadioButtonId());
		// Position 9 of the frame rate list saves as FRAMERATE=10.
		frame.setSelection(9);
		((RadioGroup) video.findViewById(R.id.mirror_btn)).check(R.id.mirror_use);
		confirm(video, R.id.videoConfirmbutton);
		// The whole block is matched, so the order of the [CH1] keys matters too.
		assertTrue(ini().contains("[CH1]\nRESOLUTION=1280x720\nFRAMERATE=10\nQUALITY=HIGH\nMIRROR=ON\n"));

		AudioSetup audio = open(option, R.id.setup_audio);
		assertEquals(R.id.buzzer_use, ((RadioGroup) audio.findViewById(R.id.buzzer_btn)).getCheckedRadioButtonId());
		((RadioGroup) audio.findViewById(R.id.buzzer_btn)).check(R.id.buzzer_not_use);
		confirm(audio, R.id.voiceConfirmbutton);
		assertTrue(ini().contains("BUZZER=OFF\n"));

		SensorSetup sensor = open(option, R.id.setup_sensor);
		// The shown level is progress plus one: setting the bar to 7 below saves DRIVING_X=8.
		assertEquals("5", text(sensor, R.id.drive_up_down_txt));
		assertEquals("Medium", text(sensor, R.id.parking_motion_sensor_txt));
		((SeekBar) sensor.findViewById(R.id.drive_ud)).setProgress(7);
		((SeekBar) sensor.findViewById(R.id.motion_sensor)).setProgress(3);
		// The label follows setProgress at once; progress 3 reads High and, in
		// sensorLevelsAndMotionMapToTheBars, progress 1 reads Low.
		assertEquals("High", text(sensor, R.id.parking_motion_sensor_txt));
		confirm(sensor, R.id.sensorConfirmbutton);
		assertTrue(ini().contains("DRIVING_X=8\n") && ini().contains("[MOTION]\nTHRESHOLD=HIGH\n"));

		SpeedUnitSetup speed = open(option, R.id.setup_speed_unit);
		((RadioGroup) speed.findViewById(R.id.group_speed_unit)).check(R.id.speed_unit_mph);
		// The speed unit screen confirms through voiceConfirmbutton, the same id as the audio
		// screen.
		confirm(speed, R.id.voiceConfirmbutton);
		assertTrue(ini().contains("SPEED_UNIT=MPH\n"));

		CarNumberSetup number = open(option, R.id.setup_car_number);
		EditText edit = number.findViewById(R.id.edt_car_number);
		assertEquals("AB-1234", edit.getText().toString());
		// The field keeps at most ten characters: the eleven-character "XY-98765432" is cut to
		// "XY-9876543", and the appended "#" is not kept either.
		edit.setText("XY-98765432");
		edit.append("#");
		assertEquals("XY-9876543", edit.getText().toString());
		confirm(number, R.id.carNumberConfirmbutton);
		assertTrue(ini().contains("NUMBER=XY-9876543\n"));

		BlockVoltage voltage = open(option, R.id.setup_blockvoltage);
		Spinner volt = voltage.findViewById(R.id.block_voltg_spin);
		assertEquals("11.8 V", volt.getSelectedItem());
		assertEquals(2, ((Spinner) voltage.findViewById(R.id.block_time_spin)).getSelectedItemPosition());
		assertFalse(((CheckBox) voltage.findViewById(R.id.dischargecheck)).isChecked());
		// Position 3 saves 12.2 to THRESHOLD and to both the 12V and 24V keys.
		volt.setSelection(3);
		confirm(voltage, R.id.dischargeConfirmbutton);
		assertTrue(ini().contains("THRESHOLD=12.2\n12V=12.2\n24V=24.2\n"));

		// ShadowStatFs uses 4096-byte blocks, so 2097152 blocks make 8 GB in total and 1048576
		// free blocks make 4 GB, which gives "4 GB / 8 GB" below.
		ShadowStatFs.registerStats(new File(card, "setup"), 2097152, 1048576, 1048576);
		StorageSetup storage = open(option, R.id.setup_storage);
		assertEquals(R.id.storage_mode_a, ((RadioGroup) storage.findViewById(R.id.storage_mode_group)).getCheckedRadioButtonId());
		// Memory info opens on top of the storage screen, and the storage screen's radio group is
		// still changed and confirmed afterwards.
		MemoryInfo memory = open(storage, R.id.storage_memory_info);
		assertEquals("4 GB / 8 GB", text(memory, R.id.memory_size_txt));
		assertEquals("Driving: 4 GB / Parking: 2 GB / Crash: 2 GB", text(memory, R.id.memory_mode_txt));
		((RadioGroup) storage.findViewById(R.id.storage_mode_group)).check(R.id.storage_mode_c);
		confirm(storage, R.id.storageConfirmbutton);
		assertTrue(ini().contains("MODE=C\n"));
		// Saving sets no result on the storage screen, so the code stays RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(storage).getResultCode());

		DateTime dateTime = open(option, R.id.setup_date_time);
		Spinner zone = dateTime.findViewById(R.id.date_zone_spin);
		assertEquals("GMT+0", zone.getSelectedItem());
		// The position is written as position minus 12: 12 - 5 = 7 saves TIMEZONE=-5.
		zone.setSelection(12 - 5);
		confirm(dateTime, R.id.dateConfirmbutton);
		assertTrue(ini().contains("TIMEZONE=-5\n"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dateTime).getResultCode());

		// Cancel discards a change: the recording switch is flipped, cancel finishes the screen,
		// and the file stays byte-for-byte the same.
		String before = ini();
		audio = open(option, R.id.setup_audio);
		((RadioGroup) audio.findViewById(R.id.voice_rec)).check(R.id.rec_not_use);
		audio.findViewById(R.id.voiceCancelbutton).performClick();
		assertTrue(audio.isFinishing());
		assertEquals(before, ini());
	}

	@Test
	public void ejectedCardClosesTheSettingScreen() throws Exception {
		insertCard();
		OptionActivity option = Robolectric.buildActivity(OptionActivity.class, sdCardSetup()).setup().get();
		SensorSetup sensor = open(option, R.id.setup_sensor);
		// Android hands a receiver that an activity registered that activity as its context.
		Intent eject = new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(card));
		// Finds the receiver by matching each registered filter against an eject intent for the
		// card's path; match returns a negative code when the filter does not match.
		for (ShadowApplication.Wrapper w : shadowOf(sensor.getApplication()).getRegisteredReceivers()) {
			if (w.intentFilter.match(sensor.getContentResolver(), eject, false, "test") >= 0)
				w.broadcastReceiver.onReceive(sensor, eject);
		}
		assertTrue(sensor.isFinishing());
		assertEquals(sensor.getString(R.string.INSERT_SDCARD), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void albatrossCardOpensItsKeyList() throws Exception {
		// A file named albatrossII.ini in the capital-S Setup folder gives the "alba2" extra
		// instead of opening OptionActivity.
		File alba = new File(card, "Setup/albatrossII.ini");
		alba.getParentFile().mkdirs();
		Files.write(alba.toPath(), "[VIDEO]\nRESOLUTION=720P\nFPS = 30\n[EVENT]\nFPS=5\n".getBytes());
		Intent intent = sdCardSetup();
		assertEquals("alba2", intent.getStringExtra("albatross"));
		AlbaOptionActivity screen = Robolectric.buildActivity(AlbaOptionActivity.class, intent).setup().get();
		ListView list = screen.findViewById(R.id.alba_list);
		// Section headers show as they are, and each key is indented four spaces with " = " around
		// the value: the file's "FPS = 30" and "FPS=5" both appear spaced.
		assertEquals("[VIDEO]", list.getItemAtPosition(0));
		assertEquals("    FPS = 30", list.getItemAtPosition(2));
		assertEquals("    FPS = 5", list.getItemAtPosition(4));
		// Clicking row 2 opens an edit dialog titled with the key and holding the current value.
		list.performItemClick(null, 2, 2);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		EditText value = (EditText) shadowOf(edit).getView();
		assertEquals("FPS", shadowOf(edit).getTitle());
		assertEquals("30", value.getText().toString());
		value.setText("15");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Only the clicked line changes. The text up to '=' is kept and the value replaced, so
		// "FPS = 30" becomes "FPS =15", while [EVENT]'s FPS=5 stays.
		assertEquals("[VIDEO]\nRESOLUTION=720P\nFPS =15\n[EVENT]\nFPS=5\n", new String(Files.readAllBytes(alba.toPath())));
		assertEquals("    FPS = 15", list.getItemAtPosition(2));

		alba.delete();
		// With the alba2 file gone, AlbatrossMini.ini gives the "albamini" extra.
		Files.write(new File(card, "Setup/AlbatrossMini.ini").toPath(), "[NET]\nMODE=AP\n".getBytes());
		intent = sdCardSetup();
		assertEquals("albamini", intent.getStringExtra("albatross"));
		screen = Robolectric.buildActivity(AlbaOptionActivity.class, intent).setup().get();
		assertEquals("    MODE = AP", ((ListView) screen.findViewById(R.id.alba_list)).getItemAtPosition(1));
	}

	@Test
	public void cardWithoutSetupFileSaysInsertCard() throws Exception {
		// The card holds only a blackbox folder, so no screen is started and AccountSetting shows
		// the insert-card alert.
		new File(card, "blackbox").mkdirs();
		assertTrue(sdCardSetup() == null);
		assertTrue(alertSays(R.string.INSERT_SDCARD));
	}

	/** A card whose setup.ini is the sample with these replacements (pairs), opened in OptionActivity. */
	private OptionActivity optionWith(String... replace) throws Exception {
		// Pairs are applied in order, each to every occurrence, so a later pair sees the earlier
		// results; an odd count throws on the last index.
		insertCard();
		String text = ini();
		for (int i = 0; i < replace.length; i += 2)
			text = text.replace(replace[i], replace[i + 1]);
		Files.write(ini.toPath(), text.getBytes(StandardCharsets.US_ASCII));
		return Robolectric.buildActivity(OptionActivity.class, sdCardSetup()).setup().get();
	}

	@Test
	public void setupFileReadsAndWritesKeysOfTheirSectionOnly() throws Exception {
		ini.getParentFile().mkdirs();
		// The file is written directly, with spaces around '=', a duplicate key and an unnumbered
		// [CH3] gap.
		Files.write(ini.toPath(), ("[SYSTEM]\nMODEL = 4CH-HD\n[CH1]\nFPS=30\n[CH3]\nFPS=5\n[MOTION]\nTHRESHOLD = LOW\n"
				+ "[BATTERY]\nTHRESHOLD=11.8\nTHRESHOLD=11.8\n").getBytes());
		SetupFile file = new SetupFile(ini.getParent(), "setup.ini");
		// The value is everything after '=', so " = LOW" gives " LOW" with its space, and the key
		// still matches despite the space before '='.
		assertEquals(" LOW", file.getINI("MOTION", "THRESHOLD"));
		assertEquals("11.8", file.getINI("BATTERY", "THRESHOLD"));
		// Reads stay inside the named section: [CH3]'s FPS, not [CH1]'s.
		assertEquals("5", file.getINI("CH3", "FPS"));
		assertEquals(null, new SetupFile(card.getPath(), "none.ini").getINI("SYSTEM", "MODEL"));
		assertTrue(file.checkSection("SYSTEM", "MODEL"));
		assertFalse(file.checkSection("WIFI", "TIMEOUT"));
		// True only when the key lies in that section; MODEL exists, but only in [SYSTEM].
		assertFalse(file.checkSection("CH1", "MODEL"));
		// 1 here although [CH3] exists; with [CH1] to [CH4] below it is 4.
		assertEquals(1, file.getMaxchannel());
		assertTrue(file.findSection("MOTION"));

		// Writes in place: both duplicate THRESHOLD lines in [BATTERY] become 12.2, " = LOW"
		// becomes " =HIGH", and BUZZER, which is absent from [SYSTEM], is not added.
		file.setINI("BATTERY", "THRESHOLD", "12.2");
		file.setINI("MOTION", "THRESHOLD", "HIGH");
		file.setINI("SYSTEM", "BUZZER", "ON");
		assertEquals("[SYSTEM]\nMODEL = 4CH-HD\n[CH1]\nFPS=30\n[CH3]\nFPS=5\n[MOTION]\nTHRESHOLD =HIGH\n"
				+ "[BATTERY]\nTHRESHOLD=12.2\nTHRESHOLD=12.2\n", ini());
		// This two-argument SetupFile leaves no wifisetup.ini, unlike the three-argument form in
		// SetupFileTest.
		assertFalse(new File(ini.getParent(), "wifisetup.ini").exists());
		Files.write(ini.toPath(), "[CH1]\n[CH2]\n[CH3]\n[CH4]\n".getBytes());
		// The same object sees the rewritten file, so the count comes from the file as it is at
		// call time.
		assertEquals(4, file.getMaxchannel());
	}

	@Test
	public void blockVoltageShows24VLabelsAndKeepsEachKeysValue() throws Exception {
		// Order matters here: THRESHOLD becomes 24.2 before "=11.8" is replaced, so only the other
		// keys become 12.2. CUTOFF=OFF checks the discharge box and disables the voltage spinner.
		OptionActivity option = optionWith("V12=1", "V12=0", "THRESHOLD=11.8", "THRESHOLD=24.2", "=11.8", "=12.2", "23.8", "24.2", "CUTOFF=ON", "CUTOFF=OFF");
		BlockVoltage voltage = open(option, R.id.setup_blockvoltage);
		Spinner volt = voltage.findViewById(R.id.block_voltg_spin);
		assertEquals("24.2 V", volt.getSelectedItem());
		assertTrue(((CheckBox) voltage.findViewById(R.id.dischargecheck)).isChecked());
		assertFalse(volt.isEnabled());
		confirmUnchanged(voltage, R.id.dischargeConfirmbutton);

		voltage = open(option, R.id.setup_blockvoltage);
		((Spinner) voltage.findViewById(R.id.block_voltg_spin)).setSelection(0);
		confirm(voltage, R.id.dischargeConfirmbutton);
		// With 24 V labels, position 0 saves 23.6 to THRESHOLD and 24V and 11.6 to 12V.
		assertTrue(ini().contains("THRESHOLD=23.6\n12V=11.6\n24V=23.6\n"));
	}

	@Test
	public void sensorLevelsAndMotionMapToTheBars() throws Exception {
		// Levels 1 and 10 are the ends of the range: progress is level minus one, so 1 gives 0 and
		// 10 gives 9. A motion value of OFF reads "Not used".
		OptionActivity option = optionWith("DRIVING_X=5", "DRIVING_X=1", "PARKING_Z=3", "PARKING_Z=10", "=NORMAL", "=OFF");
		SensorSetup sensor = open(option, R.id.setup_sensor);
		assertEquals(0, ((SeekBar) sensor.findViewById(R.id.drive_ud)).getProgress());
		assertEquals("1", text(sensor, R.id.drive_up_down_txt));
		assertEquals(9, ((SeekBar) sensor.findViewById(R.id.parking_fb)).getProgress());
		assertEquals("10", text(sensor, R.id.parking_front_back_txt));
		assertEquals("Not used", text(sensor, R.id.parking_motion_sensor_txt));
		confirmUnchanged(sensor, R.id.sensorConfirmbutton);

		sensor = open(option, R.id.setup_sensor);
		((SeekBar) sensor.findViewById(R.id.motion_sensor)).setProgress(1);
		assertEquals("Low", text(sensor, R.id.parking_motion_sensor_txt));
		confirm(sensor, R.id.sensorConfirmbutton);
		assertTrue(ini().contains("[MOTION]\nTHRESHOLD=LOW\n"));
	}

	@Test
	public void videoResolutionsFollowTheModel() throws Exception {
		// The 12V AHD model offers two resolutions, and [CH1] is changed to 704x480 so that it
		// differs from [CH2].
		OptionActivity option = optionWith("MODEL=4CH-HD", "MODEL=4CH-AHD-12V", "RESOLUTION=1280x720\nFRAMERATE=30", "RESOLUTION=704x480\nFRAMERATE=30");
		VideoSetup video = open(option, R.id.setup_video);
		Spinner resolution = video.findViewById(R.id.spin_resolution);
		assertEquals(2, resolution.getCount());
		assertEquals("704x480", resolution.getSelectedItem());
		((Spinner) video.findViewById(R.id.channel_spin)).setSelection(1);
		idle();
		assertEquals("1280x720", resolution.getSelectedItem());
		assertEquals("15", ((Spinner) video.findViewById(R.id.framerate)).getSelectedItem());
		resolution.setSelection(1);
		confirm(video, R.id.videoConfirmbutton);
		assertTrue(ini().contains("[CH1]\nRESOLUTION=704x480\n") && ini().contains("[CH2]\nRESOLUTION=704x480\n"));

		// The 5V AHD model offers three, and on channel position 2 it shows 704x480 with the
		// spinner disabled.
		option = optionWith("MODEL=4CH-HD", "MODEL=4CH-AHD-5V");
		video = open(option, R.id.setup_video);
		resolution = video.findViewById(R.id.spin_resolution);
		assertEquals(3, resolution.getCount());
		((Spinner) video.findViewById(R.id.channel_spin)).setSelection(2);
		idle();
		assertEquals("704x480", resolution.getSelectedItem());
		assertFalse(resolution.isEnabled());

		// The sample's 4CH-HD model offers one resolution and disables its label.
		video = open(optionWith(), R.id.setup_video);
		assertEquals(1, ((Spinner) video.findViewById(R.id.spin_resolution)).getCount());
		assertFalse(video.findViewById(R.id.text_resolution).isEnabled());

		// With the MODEL line removed there is still one resolution, and saving still writes
		// [CH1].
		video = open(optionWith("MODEL=4CH-HD\n", ""), R.id.setup_video);
		assertEquals(1, ((Spinner) video.findViewById(R.id.spin_resolution)).getCount());
		((Spinner) video.findViewById(R.id.framerate)).setSelection(9);
		confirm(video, R.id.videoConfirmbutton);
		assertTrue(ini().contains("[CH1]\nRESOLUTION=1280x720\nFRAMERATE=10\n"));
	}

	@Test
	public void aMissingOrBadValueClosesTheScreenSayingSo() throws Exception {
		// A bad level; a missing level (not the one read before it); a missing motion threshold
		// (not [BATTERY]'s below it); a missing vehicle number.
		String[][] cards = {{"DRIVING_X=5", "DRIVING_X=x"}, {"PARKING_Y=3\n", ""}, {"THRESHOLD=NORMAL\n", ""}, {"NUMBER=", "PLATE="}};
		for (String[] card : cards) {
			ShadowToast.reset();
			// Only the plate case opens the car number screen; the others open the sensor screen.
			Activity screen = open(optionWith(card), card[1].equals("PLATE=") ? R.id.setup_car_number : R.id.setup_sensor);
			// card[0] in the message names the case that failed.
			assertTrue(card[0], screen.isFinishing());
			assertEquals(screen.getString(R.string.FILE_READ_FAIL), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void savingKeepsMultibyteText() throws Exception {
		OptionActivity option = optionWith();
		// Non-ASCII text is appended as UTF-8 before the speed screen opens.
		Files.write(ini.toPath(), (ini() + "[NOTE]\nTEXT=\uC11C\uC6B8\n").getBytes(StandardCharsets.UTF_8));
		SpeedUnitSetup speed = open(option, R.id.setup_speed_unit);
		((RadioGroup) speed.findViewById(R.id.group_speed_unit)).check(R.id.speed_unit_mph);
		confirm(speed, R.id.voiceConfirmbutton);
		// Saving must leave those bytes intact when read back as UTF-8.
		assertTrue(new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8).endsWith("[NOTE]\nTEXT=\uC11C\uC6B8\n"));
	}

	@Test
	public void customViewKeepsItsDefaultSizeWhenUnbounded() {
		MyCustomView view = new MyCustomView(RuntimeEnvironment.getApplication());
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// With unspecified specs on both axes, the view falls back to getDip(10), truncated to
		// int.
		view.measure(unspecified, unspecified);
		assertEquals((int) view.getDip(10), view.getMeasuredWidth());
		assertEquals((int) view.getDip(10), view.getMeasuredHeight());
	}

	@Test
	public void versionTextTakesDigitsOneToThree() throws Exception {
		// Digits 1 to 3 of a five-digit value form the version: 98765 gives 8.76, as the sample's
		// 01234 gives 1.23, while a four-digit 0123 shows no number.
		assertEquals("Firmware version v8.76", text(optionWith("VERSION=01234", "VERSION=98765"), R.id.info_version));
		assertEquals("Firmware version v", text(optionWith("VERSION=01234", "VERSION=0123"), R.id.info_version));
	}
}
