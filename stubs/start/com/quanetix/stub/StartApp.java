// The start: launches MainActivity under Robolectric, the app's host here, against the local stand-in
// server on stubs/data, prints the texts on screen and writes a PNG of it. Run through Maven:
//   mvn -q test -Dtest=StartApp [-Dtablet=true] [-Dshot=/tmp/screen.png]
// No key is saved: a new user sees the preview dialog.
package com.quanetix.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetix.android.MainActivity;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		if (Boolean.getBoolean("tablet")) {
			RuntimeEnvironment.setQualifiers("+sw600dp-w1024dp-h768dp");
		}
		Application app = RuntimeEnvironment.getApplication();
		StubServer server = StubServer.start(new File("stubs/data"));
		PropsLoader props = PropsLoader.getProperties(app);
		props.setProperty(Property.base_url, server.getBaseUrl());
		props.save(app);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("== screen: " + main.getClass().getSimpleName()
				+ (next == null ? "" : ", which started " + next.getComponent().getShortClassName()));
		printTexts(main.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View shot = main.getWindow().getDecorView();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			printTexts(dialog.getWindow().getDecorView());
			shot = dialog.getWindow().getDecorView();
		}
		Bitmap b = Bitmap.createBitmap(Math.max(1, shot.getWidth()), Math.max(1, shot.getHeight()), Bitmap.Config.ARGB_8888);
		shot.draw(new Canvas(b));
		String out = System.getProperty("shot", "target/screen.png");
		try (FileOutputStream f = new FileOutputStream(out)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		System.out.println("== picture: " + new File(out).getAbsolutePath());
		server.stop();
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i));
			}
		}
	}
}
