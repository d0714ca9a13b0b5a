/*
 * Drives a full app start by hand. The launch screen is built, then a loop idles the main looper
 * and turns each activity request into a real activity. The loop ends once no new screen has come
 * for a while, and the last screen is then drawn to a PNG. print and collect walk the visible view
 * tree for its texts, and save renders the decor view with native graphics at the configured
 * 360×640dp xhdpi size.
 */
package com.pelderix.joyride;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does and plays the phone's part: idles the main looper while the
 * server (started by hand, see README) answers, starts each activity the app asks for, prints each
 * screen with its visible texts and saves the last one to target/screenshots/last.png. Run by
 * RunApp; not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The same action and category as a launcher tap, so StartupActivity sees a normal launch.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), StartupActivity.class);
        Activity screen = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
        print(screen);
        // The first screen has 10 s to lead somewhere.
        long quietUntil = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < quietUntil) {
            shadowOf(Looper.getMainLooper()).idle();
            // The oldest started-activity intent comes off Robolectric's list, or null if there is
            // none.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ResolveInfo info = next == null ? null
                    : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
            // Only intents the package manager resolves are started; others are printed.
            if (info != null) {
                @SuppressWarnings("unchecked")
                Class<Activity> cls = (Class<Activity>) Class.forName(info.activityInfo.name);
                screen = Robolectric.buildActivity(cls, next).setup().get();
                print(screen);
                // Each new screen sets the quiet window to 5 s from now.
                quietUntil = System.currentTimeMillis() + 5000;
            } else if (next != null) {
                System.out.println("asked for: " + next);
            }
            // The pause lets the server threads answer between idles.
            Thread.sleep(50);
        }
        // This is the screen that was current when the quiet window ran out.
        save(screen);
    }

    private static void print(Activity activity) {
        // The looper is idled first so posted layout and text updates are in the tree.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("screen: " + activity.getClass().getSimpleName() + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must be laid out, since createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/last.png");
        // target/screenshots is created if missing, and an existing last.png is overwritten.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
