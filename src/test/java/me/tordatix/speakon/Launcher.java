/*
 * Starts the app from the activity the manifest marks MAIN/LAUNCHER, then keeps idling the main
 * looper and building each activity the current one starts, so screens that only route are
 * followed to wherever the app settles. The loop ends once the current activity is not finishing
 * and no new activity has appeared for 3 seconds, or after 60 seconds in all. The last activity's
 * decor view is then drawn into a bitmap and written as a PNG, and the first and last activity
 * names are printed.
 */
package me.tordatix.speakon;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a launcher does: resolves the MAIN/LAUNCHER activity from the manifest, lets it
 * route, prints the activity it ends on and saves a picture of that window to target/start.png.
 * Run with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first resolved activity; with no launcher entry get(0) throws and the test
        // fails.
        String name = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 60000;
        // A finishing activity keeps the loop going, so a screen that routes and closes is never
        // pictured; a switch at 2.5 s restarts the 3 s quiet window from then.
        while (System.currentTimeMillis() < deadline
                && (activity.isFinishing() || System.currentTimeMillis() - quietSince < 3000)) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Intents without an explicit component are skipped, since there is no class to build
            // from them.
            if (next != null && next.getComponent() != null) {
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has not been laid out to a nonzero size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + name + ", ended on " + activity.getClass().getName() + ", picture " + png.getAbsolutePath());
    }
}
