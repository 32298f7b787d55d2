/*
 * Runs the app end to end inside Robolectric and saves a picture of its first screen. The steps
 * must run in order: set up the environment, build the activity, run the queued services, drain
 * the looper, then draw.
 */
package ru.draritix.netmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

import ru.draritix.netmonitor.services.DataService;

/**
 * The start: Robolectric creates the Application from the manifest and launches its launcher
 * activity, with external storage mounted and the permissions granted as a user would, runs the
 * services that it starts and the main looper and writes the window to target/main-screen.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // The manifest's launcher intent is passed in, but the activity class is fixed to
        // MainActivity, so the intent supplies only its action and categories.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The host runs the services that the app starts.
        Intent service;
        // Each queued intent gets its own freshly created DataService and one startCommand with
        // flags 0 and start id 1. Services started while this loop runs are picked up by the same
        // loop.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(DataService.class, service).create().startCommand(0, 1);
        }
        // Drained after the services so that work posted by both the activity and the services is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size. A zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
