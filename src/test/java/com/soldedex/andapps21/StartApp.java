package com.soldedex.andapps21;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run by scripts/start.sh (not part of the test run): the launcher lists the
 * podcasts, each listed screen is opened and its episodes printed, and screenshots of the
 * launcher, a podcast screen and an episode screen are written under target/screenshots.
 * The podcast host stand-in must be served on its port (the script does it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class StartApp {
    @Test
    public void start() throws IOException {
        AppRunner runner = new AppRunner();
        ActivityController<MainActivity> launcher = runner.launcher();
        ListView list = AppRunner.list(launcher.get());
        System.out.println("Launcher lists:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        screenshot(launcher.get(), "launcher");

        for (int i = 0; i < list.getCount(); i++) {
            String title = (String) list.getItemAtPosition(i);
            Activity screen = runner.open(launcher, title);
            runner.await(() -> !AppRunner.rows(screen).isEmpty());
            System.out.println(title + ":");
            for (String row : AppRunner.rows(screen)) {
                System.out.println("  " + row.split(" \\| ")[0]);
            }
            if (i == 0) {
                screenshot(screen, "podcast");
                AppRunner.row(screen, 0).performClick();
                Intent episode = shadowOf(screen).getNextStartedActivity();
                screenshot(runner.start(episode).get(), "episode");
            }
        }
        runner.close();
    }

    /** Draws the activity's window into target/screenshots/name.png. */
    private static void screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 400, 700);
        Bitmap bitmap = Bitmap.createBitmap(400, 700, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
