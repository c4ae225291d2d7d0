package www.lifetronic.it.sweethome;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import standin.ControllerServer;
import standin.ForecastServer;
import standin.LicensingServer;
import www.lifetronic.it.sweethome.activities.SplashScreenActivity;

/**
 * The start: runs the app as its host does, from the launcher activity, with the stand-in servers
 * of stubs/ running. It answers the notification prompt as a user who allows it, starts each
 * activity the app asks for, saves a PNG of every screen under target/screens/ and prints the
 * names. Run it with the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets each server take any free port, so a busy fixed port cannot stop the run.
        // The chosen ports are printed below.
        LicensingServer licensing = LicensingServer.start(0);
        ForecastServer forecast = ForecastServer.start(0);
        ControllerServer controller = ControllerServer.start(0);
        // These are set before the launcher activity is built, so they are in place from the app's
        // first screen.
        System.setProperty("sweethome.licensing.url", "http://127.0.0.1:" + licensing.port() + "/api/");
        System.setProperty("sweethome.forecast.url", "http://127.0.0.1:" + forecast.port() + "/");
        System.out.println("Stand-ins: licensing " + licensing.port() + ", forecast " + forecast.port()
                + ", controller " + controller.port() + " (config " + controller.configPort() + ")");

        File screens = new File("target/screens");
        screens.mkdirs();
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The run stops when no activity was started, or after 10 screens, so an app that keeps
        // starting activities cannot loop forever.
        for (int step = 1; activity != null && step <= 10; step++) {
            // Runs pending main-thread work first, so the screen is captured after it has settled.
            shadowOf(Looper.getMainLooper()).idle();
            // The step number keeps a second visit to the same activity from overwriting the
            // first, e.g. 3-VantageActivity.png.
            File png = new File(screens, step + "-" + activity.getClass().getSimpleName() + ".png");
            save(activity.getWindow().getDecorView(), png);
            System.out.println("Screen " + step + ": " + activity.getClass().getSimpleName() + " -> " + png.getPath());
            // Advancing the clock 1.5 s lets work posted with a delay run. A next activity started
            // only after a delay is found only this way.
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (next != null && next.getComponent() == null) {
                // the permission prompt, answered above
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // The next activity is built from the started intent itself, so it receives that
            // intent's extras. Earlier activities are left as they are.
            activity = next == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // The servers are stopped only when the loop ends normally; an exception above skips these
        // lines.
        controller.stop();
        forecast.stop();
        licensing.stop();
    }

    private static void save(View root, File png) throws Exception {
        // createBitmap throws IllegalArgumentException when the decor view has zero width or
        // height, i.e. when it was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
