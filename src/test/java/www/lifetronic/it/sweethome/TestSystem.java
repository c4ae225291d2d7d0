package www.lifetronic.it.sweethome;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.data.SystemsDatabase;
import app.ui.page.VantageFragment;
import app.vantage.model.VantageSystem;
import www.lifetronic.it.sweethome.activities.VantageActivity;

/**
 * Test helper: installs the test graphics (src/test/resources/LcdConfig.xml and plain images) as
 * system 0 through the app's own extractSystem, opens it and finds and touches its views.
 */
final class TestSystem {

    /** name, width, height, colour of the plain images in the graphics */
    private static final String[] IMAGES = {"bg 800 480 ff182030", "theme 800 60 ff304060", "btn 200 80 ff405070",
            "btn_2 200 80 ff7080a0", "led 40 40 ff606060", "led_2 40 40 ffffd000", "bitmap 120 120 ff20a060",
            "track 440 60 ff505050", "thumb 60 60 ffe0e0e0", "pad 65 65 ff405070", "pad_2 65 65 ff7080a0",
            "arrow 24 24 ffe0e0e0", "wcur 116 70 ff304060", "wday 85 140 ff283850"};

    private TestSystem() {
    }

    /** Installs system 0 pointing at 127.0.0.1:port, with each given text of the fixture replaced by the next. */
    static VantageSystem install(int port, String... replacements) throws Exception {
        TestApp.stores();
        String xml = new String(TestSystem.class.getResourceAsStream("/LcdConfig.xml").readAllBytes(), StandardCharsets.UTF_8);
        // Replacements are read in pairs (old text, then new text), and String.replace changes
        // every occurrence. Each pair works on the result of the pairs before it. An odd count
        // throws ArrayIndexOutOfBoundsException on the last entry.
        for (int i = 0; i < replacements.length; i += 2) xml = xml.replace(replacements[i], replacements[i + 1]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip in try-with-resources writes its central directory before toByteArray
        // reads the bytes; without it the archive would be incomplete.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("LcdConfig.xml"));
            zip.write(xml.getBytes(StandardCharsets.UTF_8));
            for (String image : IMAGES) {
                // Each entry has four space-separated fields: name, width, height and ARGB colour
                // in hex. For example, "btn 200 80 ff405070" gives Images/btn.png, 200x80.
                String[] p = image.split(" ");
                zip.putNextEntry(new ZipEntry("Images/" + p[0] + ".png"));
                Bitmap bitmap = Bitmap.createBitmap(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Bitmap.Config.ARGB_8888);
                // The colour is parsed as a long because a value like ff182030 exceeds
                // Integer.MAX_VALUE. The int cast keeps the low 32 bits, so alpha stays ff
                // (opaque).
                bitmap.eraseColor((int) Long.parseLong(p[3], 16));
                // PNG is lossless, so Android ignores the quality argument of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, zip);
            }
        }
        SystemsTest.extract(bytes.toByteArray(), 0);
        VantageSystem system = SystemsDatabase.getInstance().getSystem(0);
        system.setLocalIP("127.0.0.1");
        system.setLocalPort(port);
        SystemsDatabase.getInstance().updateSystem(system);
        return system;
    }

    /** Opens system 0 as ChooseSystemActivity does. */
    static VantageActivity open() {
        return launch().get();
    }

    /** Opens system 0 and gives the activity's lifecycle, to leave it as the system would. */
    static ActivityController<VantageActivity> launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VantageActivity.class).putExtra("systemId", 0);
        return Robolectric.buildActivity(VantageActivity.class, intent).setup();
    }

    /** The page on screen, or null. */
    static VantageFragment page(VantageActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only a resumed, shown fragment with a view counts, so hidden or paused pages still
            // held by the manager are skipped. The first match in the manager's order wins.
            if (f instanceof VantageFragment && f.isResumed() && !f.isHidden() && f.getView() != null) return (VantageFragment) f;
        }
        return null;
    }

    /**
     * Depth-first search, root before its children, with children in index order. The root itself
     * is included when it matches.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** A finger put down on the view's centre and lifted, dispatched through the activity's window. */
    static void tap(VantageActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre is in window coordinates, since the events are dispatched through the
        // activity's window rather than to the view.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // Down and up come at the same point, 10 ms apart on the event clock, so they read as a
        // tap, not a drag. Both share downTime 0.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
