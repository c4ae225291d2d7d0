package www.lifetronic.it.sweethome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.data.AppSettings;
import app.data.NotificationStore;
import app.data.SecureStore;
import app.data.SystemsDatabase;
import app.services.InfusionController;
import app.services.SystemsManager;
import standin.LicensingServer;

/**
 * Test helper. Robolectric keeps the app's static fields from one test to the next, so reset()
 * brings the process-wide singletons back to a fresh install; the rest drives the main looper and
 * follows started activities as the system would.
 */
public final class TestApp {

    private static LicensingServer licensing;

    private TestApp() {
    }

    public static void reset() throws Exception {
        // A verify thread left by the last test is interrupted before the singletons are cleared.
        Thread verify = (Thread) get("app.services.LicenceManager", "verifyThread");
        if (verify != null) verify.interrupt();
        InfusionController.connected = false;
        InfusionController.disconnect();
        // Closed before the instance is dropped, so the next init opens the database afresh.
        if (SystemsDatabase.getInstance() != null) SystemsDatabase.getInstance().close();
        for (String singleton : new String[]{"app.data.AppSettings", "app.data.SystemsDatabase",
                "app.data.SecureStore", "app.data.NotificationStore", "app.services.SystemsManager",
                "app.services.LicenceManager", "app.services.ServerController", "app.services.PushNotification",
                "app.services.WeatherService", "app.services.InfusionController",
                "app.fragment.TicketActivationFragment", "app.fragment.AppSettingsFragment",
                "app.fragment.SystemSettingsFragment"}) {
            set(singleton, "instance", null);
        }
        set("app.services.LicenceManager", "licenced", false);
        set("app.services.InfusionController", "listener", null);
        set("app.services.InfusionController", "writer", null);
        set("app.services.InfusionController", "lastConnectedPrimary", true);
        set("app.media.xml.PageLoader", "defaultPageId", null);
        set("www.lifetronic.it.sweethome.activities.OPModeActivity", "firstLaunch", true);
        // Clearing slot 0 makes played() report only this test's sounds.
        for (String players : new String[]{"clickPlayers", "errorPlayers", "warningPlayers", "infoPlayers"}) {
            ((Object[]) get("app.media.SoundPlayer", players))[0] = null;
        }
        ((Map<?, ?>) get("de.adorsys.android.securestoragelibrary.SecurePreferences", "VALUES")).clear();
        if (licensing != null) licensing.stop();
        licensing = null;
        // Robolectric's MediaPlayer.create gives null for a sound it knows nothing of: the app's tones last 0.2 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /**
     * Stores a licence code and device id as an activated app holds them, with the licensing
     * server out of reach: the app keeps the licence within its offline window.
     */
    public static void offlineLicence(String code) throws Exception {
        // Binding port 0 yields a free port. Closing it leaves nothing listening, so connections
        // are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("sweethome.licensing.url", "http://127.0.0.1:" + closed.getLocalPort() + "/api/");
        }
        SecureStore.getInstance().setRefreshToken("device-1");
        SecureStore.getInstance().setCode(code);
    }

    /** Opens the stores as the splash screen does before any other screen, and gives the systems database. */
    public static SystemsDatabase stores() throws Exception {
        // Same order as the splash screen.
        AppSettings.init(RuntimeEnvironment.getApplication());
        SystemsDatabase.init(RuntimeEnvironment.getApplication());
        SecureStore.init(RuntimeEnvironment.getApplication());
        NotificationStore.init(RuntimeEnvironment.getApplication());
        SystemsManager.getInstance();
        return SystemsDatabase.getInstance();
    }

    /** Whether SoundPlayer has played the sound kept in the named player slot, e.g. "errorPlayers". */
    public static boolean played(String players) throws Exception {
        return ((Object[]) get("app.media.SoundPlayer", players))[0] != null;
    }

    /** Starts the licensing stand-in (stopped by the next reset) and points the app at it. */
    public static LicensingServer licensing() {
        // Port 0 lets the server take any free port.
        licensing = LicensingServer.start(0);
        System.setProperty("sweethome.licensing.url", "http://127.0.0.1:" + licensing.port() + "/api/");
        return licensing;
    }

    public static void idle() {
        // Runs the tasks due now without moving the clock. idleFor also advances it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Waits on this thread for work the app does on its own threads. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Tries at most 100 times, 50 ms apart, for about 5 s. It returns without failing on
        // timeout, so callers assert afterwards. Idling each round runs the results the app posts
        // to the main looper.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    public static Intent nextStarted() {
        // Removes the intent from the queue. Null when nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity the app asked for last, as the system would. */
    public static <T extends Activity> T follow(Class<T> type) {
        Intent intent = nextStarted();
        // Also fails when nothing was started.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Static fields only, as the target is null. Private ones are reachable through setAccessible.
     */
    static Object get(String type, String name) throws Exception {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Static final fields cannot be set this way: Field.set throws.
     */
    static void set(String type, String name, Object value) throws Exception {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
