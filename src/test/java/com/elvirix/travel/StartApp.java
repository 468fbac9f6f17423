/*
 * Plays an app start for a person to look at: it grants every permission the manifest requests,
 * puts the device on Wi-Fi and launches the launcher activity. It then runs the first activity
 * that one started, lets ten seconds of looper time pass for it, and for eight real seconds hosts
 * whatever the home activity starts for a result. Finally it lays the home window out at 480 by
 * 800, prints its visible texts and images and saves a drawing of it.
 */
package com.elvirix.travel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvirix.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (not a test): runs the manifest's launcher activity under Robolectric against the stub server,
 * as a user opens the app, prints what the home screen shows and writes a PNG of it to target/start.png.
 * Run by: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		Server.wifi();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity home = Robolectric.buildActivity(Server.activityClass(launch), launch).setup().get();
		System.out.println("Started " + launch.getComponent().getClassName());
		Intent splashIntent = null; // the first activity the launcher activity started (the newest comes first)
		// Drains the queue, so the last intent taken is the earliest one started.
		for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
			splashIntent = next;
		}
		Activity splash = Robolectric.buildActivity(Server.activityClass(splashIntent), splashIntent).setup().get();
		// Advances the looper's clock, running tasks posted with delays of up to ten seconds
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		System.out.println("  " + splash.getClass().getSimpleName() + " shown, closed: " + splash.isFinishing());
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			Server.await(() -> true);
			// Returns null while nothing is waiting for a result, so the loop simply tries again
			// on its next pass.
			Activity done = Server.runForResult(home);
			if (done != null) {
				System.out.println("  ran " + done.getClass().getSimpleName() + " for a result");
			}
			Thread.sleep(100);
		}
		Server.await(() -> true);

		View root = home.getWindow().getDecorView();
		// Exact specs force the 480 by 800 size, and layout places the views, so the drawing
		// matches the bitmap's size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("The home screen shows:");
		print(root, "  ");
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without an id print with an empty name.
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + "text " + name + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			System.out.println(indent + "image " + name + ": " + ((ImageView) view).getDrawable().getClass().getSimpleName());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Children keep the parent's indent, so the listing comes out flat.
				print(group.getChildAt(i), indent);
			}
		}
	}
}
