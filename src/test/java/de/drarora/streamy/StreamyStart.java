/*
 * Drives the app screen by screen. It resolves the launcher activity through the package manager,
 * builds each activity through its lifecycle, pumps the main looper for RUN_MILLIS and renders the
 * decor view to a PNG. It then takes the next activity the app asked to start from the shadow
 * application, stopping when none was started or the intent has no component.
 */
package de.drarora.streamy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part. With the stand-ins running, it launches StreamyApplication and
 * the launcher intent's activity as Android would, follows every activity the app starts, lets the
 * app's code run for a while and writes a PNG of each screen to target/screens/. Not part of the
 * normal test run (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamyStart {
    /**
     * Can be overridden with the system property streamy.runMillis, which is read once when the
     * class loads; it defaults to 8 000 ms per screen.
     */
    private static final long RUN_MILLIS = Long.getLong("streamy.runMillis", 8_000L);

    @Test
    public void start() throws Exception {
        StandIns.start();
        File screens = new File("target/screens");
        screens.mkdirs();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // The resolved class name is set on the launch intent itself, so the first activity
        // receives the same action and category as a real launch would.
        Intent next = launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The counter prefixes each file name, so the files sort in the order the screens
        // appeared: the first starts with 1-, the second with 2-.
        for (int screen = 1; next != null && next.getComponent() != null; screen++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            long end = System.currentTimeMillis() + RUN_MILLIS;
            // Wall-clock loop with short sleeps: work that background threads post to the main
            // looper is picked up by the next idle pass.
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            write(activity, new File(screens, screen + "-" + type.getSimpleName() + ".png"));
            System.out.println("screen " + screen + ": " + type.getSimpleName());
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }

    private static void write(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Fixed 1280x720 exact specs give every screenshot the same landscape size, whatever
        // Robolectric's default display is.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
