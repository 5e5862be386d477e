package com.welsanix;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

/**
 * The start command (see README): starts the app the way Android does, through the manifest's
 * launcher intent (with -Dlink=... as its data), runs the main looper, prints the activity shown
 * with its visible texts and writes a screenshot to -Dscreenshot (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** Launches the manifest's launcher activity, optionally with a link as its data. */
	static Activity launch(String link) throws Exception {
		// Returns once the activity is set up and the main looper has run idle.
		return launcher(link).get();
	}

	static ActivityController<? extends Activity> launcher(String link) throws Exception {
		// Host's part: SDK 35 asks its package manager whether a local activity (the app's
		// activity groups) belongs to the SDK sandbox, which Robolectric cannot answer; that
		// check is behind a platform flag, set off here as on devices without the sandbox.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl();
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.welsanix");
		// The link becomes the launch intent's data, as when the app is opened from a link.
		if (link != null)
			intent.setData(Uri.parse(link));
		// The launcher class is read from the manifest rather than named here, so changing the
		// launcher activity needs no test change.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = StandIns.started(Robolectric.buildActivity(launcher, intent).setup());
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static void visibleTexts(View view, List<String> texts) {
		// A hidden or gone view hides its whole subtree, and empty texts are skipped. Texts are
		// collected depth-first, each parent before its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				visibleTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	@Test
	public void start() throws Exception {
		// -Dlink is optional; without it the app starts as it does from the launcher.
		Activity activity = launch(System.getProperty("link"));
		Activity shown = activity;
		View root = shown.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		visibleTexts(root, texts);
		System.out.println("Shown: " + shown.getClass().getName());
		for (String text : texts)
			System.out.println("  " + text);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("screenshot", "target/screen.png"));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
