/*
 * Robolectric tests of licence activation and verification, run against a local licensing server
 * from TestApp that records each request. The first test drives the ticket-activation tab of
 * OPModeActivity. The others call LicenceManager and SecureStore directly, checking the order of
 * the form checks, the handling of a refused licence check, the offline timestamp and expiry
 * rules, and how a stored code is kept. setUp resets the app state and stores before each test,
 * and checkOffline repeats that reset for each pass it runs.
 */
package www.lifetronic.it.sweethome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.data.SecureStore;
import app.services.LicenceManager;
import standin.LicensingServer;
import www.lifetronic.it.sweethome.activities.OPModeActivity;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /**
     * Eighteen characters, the length SecureStore accepts; its last six, MNOPQR, are the short
     * code.
     */
    private static final String CODE = "ABCDEFGHIJKLMNOPQR";
    private static final String REFUSAL = "Licence refused by the stand-in licensing server";

    private LicensingServer licensing;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        licensing = TestApp.licensing();
        TestApp.stores();
    }

    @Test
    public void ticketActivationChecksTheFormThenShowsTheServersRefusal() throws Exception {
        OPModeActivity activity = Robolectric.buildActivity(OPModeActivity.class).setup().get();
        // The refresh token serves as the device id: the tab shows it as "id: " plus its value,
        // and the activation request sends it as newId.
        TestApp.await(() -> SecureStore.getInstance().getRefreshToken() != null);
        String id = SecureStore.getInstance().getRefreshToken();
        BottomNavigationView tabs = activity.findViewById(R.id.navigationView);
        // Passes through the app-settings tab before opening the ticket-activation tab, idling
        // after each switch so that the fragment is in place.
        tabs.setSelectedItemId(R.id.item_app_settings);
        TestApp.idle();
        tabs.setSelectedItemId(R.id.item_ticket_activation);
        TestApp.idle();
        assertEquals("id: " + id, ((TextView) activity.findViewById(R.id.TV_newId)).getText().toString());

        // An empty form is refused locally, with a data error and the error sound.
        activate(activity, "", "");
        assertDialog("Data error", "The ticket field is empty");
        assertTrue(TestApp.played("errorPlayers"));

        ((EditText) activity.findViewById(R.id.ET_Ticket)).setText("TICKET1");
        ((EditText) activity.findViewById(R.id.ET_Email)).setText("user@example.com");
        TestApp.idleFor(1000);
        Button activate = activity.findViewById(R.id.BTN_Activate);
        // Two clicks in a row must still send only one activatelicence request, as counted below.
        activate.performClick();
        activate.performClick();
        TestApp.await(() -> "Activation error".equals(titleOf(ShadowAlertDialog.getLatestAlertDialog())));
        assertDialog("Activation error", REFUSAL);
        assertEquals(1, licensing.requests().stream().filter(r -> r.path.endsWith("activatelicence.php")).count());
        LicensingServer.Request request = licensing.requests().stream().filter(r -> r.path.endsWith("activatelicence.php")).findFirst().get();
        assertEquals("TICKET1", request.params.get("ticket"));
        assertEquals(id, request.params.get("newId"));
        // After the refusal, the licence button still reads not verified and LicenceManager stays
        // unlicensed.
        assertEquals(activity.getString(R.string.licence_not_verified),
                ((Button) activity.findViewById(R.id.licence_verified)).getText().toString());
        assertFalse(LicenceManager.licenced);
    }

    @Test
    public void activationChecksRunInOrderTicketEmailDeviceIdThenEmailFormat() {
        List<String> errors = new ArrayList<>();
        LicenceManager.ActivationCallback callback = new LicenceManager.ActivationCallback() {
            public void onSuccess(String title, String message) { errors.add(message); }
            public void onDataError(String title, String message) { errors.add(message); }
            public void onConnectionError(String title, String message) { errors.add(message); }
            public void onActivationError(String title, String message) { errors.add(message); }
        };
        LicenceManager manager = LicenceManager.getInstance();
        // The arguments are email, then ticket. Each call breaks one more rule, so the messages
        // show which check comes first: empty ticket, empty email, missing device id, then a bad
        // email format.
        manager.activateLicence(RuntimeEnvironment.getApplication(), "bad", "", callback);
        manager.activateLicence(RuntimeEnvironment.getApplication(), "", "T", callback);
        manager.activateLicence(RuntimeEnvironment.getApplication(), "bad", "T", callback);
        SecureStore.getInstance().setRefreshToken("device-1");
        manager.activateLicence(RuntimeEnvironment.getApplication(), "bad", "T", callback);
        assertEquals(List.of("The ticket field is empty", "The email address field is empty",
                "Id not setted. Can't connect to the server, check connection",
                "The Email address is not valid, check email"), errors);
        // None of the four attempts reached the server.
        assertTrue(licensing.requests().isEmpty());
    }

    @Test
    public void aRefusedLicenceCheckDeletesTheCodeAndTellsTheScreenInFront() throws Exception {
        SecureStore.getInstance().setRefreshToken("device-1");
        SecureStore.getInstance().setCode(CODE);
        // Starting the activity with a stored code runs a licence check that sends the code as
        // licenceString.
        Robolectric.buildActivity(OPModeActivity.class).setup();
        TestApp.await(() -> "Licence error".equals(titleOf(ShadowAlertDialog.getLatestAlertDialog())));

        assertDialog("Licence error", REFUSAL);
        // The refusal clears the stored code.
        assertEquals("", SecureStore.getInstance().getCode());
        assertFalse(LicenceManager.licenced);
        assertEquals(CODE, licensing.requests().stream().filter(r -> r.path.endsWith("checklicence.php"))
                .findFirst().get().params.get("licenceString"));
    }

    @Test
    public void offlineTheFirstFailureStampsTheTimeAndALaterOnePastTheExpiryOrAStampAheadOfNowDeletes() throws Exception {
        long now = System.currentTimeMillis();
        // A stamp of 0 means no earlier failure: the pass records the current time, keeps the code
        // and reports nothing.
        List<String> errors = checkOffline(0L, 86400L, () -> SecureStore.getInstance().getTokenTimestamp() != 0L);
        assertTrue(SecureStore.getInstance().getTokenTimestamp() >= now);
        assertEquals(CODE, SecureStore.getInstance().getCode());
        assertTrue(errors.isEmpty());

        // A stamp 100,000 ms old with an expiry of 10 is past the expiry: the code is deleted, the
        // stamp is reset to 0 and "Licence expired" is reported.
        errors = checkOffline(now - 100_000L, 10L, () -> SecureStore.getInstance().getCode().isEmpty());
        assertEquals(List.of("Licence expired"), errors);
        assertEquals(0L, SecureStore.getInstance().getTokenTimestamp().longValue());
        assertFalse(LicenceManager.licenced);

        // A stamp one hour ahead of now is read as a changed device clock, and this also deletes
        // the code.
        errors = checkOffline(now + 3_600_000L, 86400L, () -> SecureStore.getInstance().getCode().isEmpty());
        assertEquals(List.of("Current date on this device is changed"), errors);
    }

    @Test
    public void aCodeIsKeptOnlyAtFullLengthAndItsTailIsTheShortCode() {
        SecureStore store = SecureStore.getInstance();
        // Seventeen characters are rejected outright, so neither a code nor a short code is
        // stored.
        store.setCode("ABCDEFGHIJKLMNOPQ");
        assertEquals("", store.getCode());
        assertEquals("", store.getShortCode());

        store.setCode(CODE);
        assertEquals(CODE, store.getCode());
        assertEquals("MNOPQR", store.getShortCode());

        // Clearing drops the full code but keeps the short code.
        store.clearCode();
        assertEquals("", store.getCode());
        assertEquals("MNOPQR", store.getShortCode());
    }

    /** Runs one verify pass with the licensing server unreachable. */
    private List<String> checkOffline(long stamp, long expiry, java.util.function.BooleanSupplier done) throws Exception {
        // Fresh app state for each pass, so the stamp and expiry set below are the only inputs
        // carried in.
        TestApp.reset();
        TestApp.stores();
        TestApp.offlineLicence(CODE);
        SecureStore.getInstance().setTokenTimestamp(stamp);
        SecureStore.getInstance().setExpiry(expiry);
        List<String> errors = new ArrayList<>();
        // Collects every message the verify pass reports. The pass runs on its own thread, so the
        // caller's condition decides when it is done.
        LicenceManager.getInstance().setErrorListener((title, message) -> errors.add(message));
        LicenceManager.getInstance().startVerifyThread();
        TestApp.await(done);
        assertTrue(done.getAsBoolean());
        return errors;
    }

    private static void activate(OPModeActivity activity, String ticket, String email) {
        ((EditText) activity.findViewById(R.id.ET_Ticket)).setText(ticket);
        ((EditText) activity.findViewById(R.id.ET_Email)).setText(email);
        TestApp.idleFor(1000);
        activity.findViewById(R.id.BTN_Activate).performClick();
        TestApp.idle();
    }

    private static void assertDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, titleOf(dialog));
        assertEquals(message, org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }

    /**
     * Null-safe because the await loops poll before any dialog exists.
     */
    private static String titleOf(AlertDialog dialog) {
        return dialog == null ? null : String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getTitle());
    }
}
