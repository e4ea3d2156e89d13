/*
 * Performs one app start and leaves what it produced in the console and in a PNG, with no asserts.
 * Native graphics mode lets draw() produce real pixels, and the qualifiers fix the screen size the
 * picture takes.
 */
package com.hd.mdvr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hd.mdvr.device.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a phone would, under Robolectric: the device stand-in on this machine, then the
 * launcher activity (IUMS_android_Activity, or the one named by -Dlauncher=MainActivity); lets the
 * splash pass, prints what the screen shows and saves its picture as target/screen.png.
 * Run: mvn -B test -Dtest=StartApp [-Dlauncher=MainActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		DeviceStandIn device = new DeviceStandIn("D15-DEMO", "12345678", new File(DeviceStandIn.SAMPLE_CARD),
				Integer.getInteger("mdvr.device.ftp.port"), 0).start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The name is resolved inside com.hd.mdvr, so -Dlauncher takes a simple class name.
		Class<?> launcher = Class.forName("com.hd.mdvr." + System.getProperty("launcher", "IUMS_android_Activity"));
		Activity screen = Robolectric.buildActivity(launcher.asSubclass(Activity.class)).setup().get();
		// 1500 ms of looper time lets the splash's delayed start run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(screen).getNextStartedActivity();
		// When the launcher started nothing, the launcher itself is the screen printed and saved.
		if (next != null) {
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		View root = screen.getWindow().getDecorView();
		print(root);
		// The bitmap takes the decor view's size after layout, so it holds the whole window.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/screen.png");
		device.stop();
	}

	/**
	 * Walks the view tree depth first and prints only shown TextViews with text; buttons and edit
	 * fields are TextViews too, so their labels appear.
	 */
	private static void print(View view) {
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
