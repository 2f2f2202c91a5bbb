package com.jalsavan.edu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.GameServer;

/**
 * The start: launches the LAUNCHER activity under App, lets its clock run, follows each activity it
 * starts, and for each screen prints the texts it shows and saves a PNG of it under target/screens.
 * The stand-in game server runs beside it. With -Dstart.user=NAME the start first registers NAME
 * (password "secret1") and an opponent on the server, starts a game between them and stores NAME's
 * login, as a login on the login screen would. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		GameServer server = TestSupport.server();
		// Empty by default, which skips the setup and starts logged out.
		String user = System.getProperty("start.user", "");
		if (!user.isEmpty()) {
			TestSupport.loggedInAs(server, user);
			// The opponent must exist before startGame names it.
			server.createUser("opponent@example.com", WebApi.sha1Hash("secret2"), "opponent", LocalStorage.USER_GENDER_FEMALE);
			server.startGame(user, "opponent");
		}
		Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// At most 8 screens, so a chain of activities that keeps starting new ones still ends.
		for (int screen = 1; activity != null && screen <= 8; screen++) {
			Intent next = null;
			// Up to 100 ticks of 100 ms, giving each screen about 10 seconds of app time to start
			// the next one.
			for (int tick = 0; tick < 100 && next == null; tick++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				// The real sleep gives other threads time to run between clock steps.
				Thread.sleep(20);
				next = shadowOf(activity).getNextStartedActivity();
			}
			// Captured after the wait, so the screen shows what it looks like once its timers have
			// run.
			show(screen, activity);
			activity = next == null ? null
					: (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	private static void show(int screen, Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + screen + ": " + activity.getClass().getSimpleName());
		printTexts(decor);
		// At least 1x1, because createBitmap throws on a zero width or height, as for a view that
		// was never laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   saved " + file);
	}

	private static void printTexts(View view) {
		// Hidden views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field prints its hint in brackets, so the output still shows what the field
			// asks for.
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "";
			if (!shown.isEmpty()) System.out.println("   " + shown);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}
