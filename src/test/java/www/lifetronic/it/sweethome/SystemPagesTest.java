/*
 * Opens a configured Vantage system under Robolectric, with native graphics in a 1200 by 720
 * landscape window, and checks what its pages do. They run against a ControllerServer that records
 * the command lines it receives and can push status lines back. Each test resets the app, starts
 * the licensing and controller servers, and installs a test system pointed at the controller's
 * port; some tests pass extra text pairs to install to change one setting of the installed
 * graphics. Helpers find views on the current page, tap buttons, drag sliders, pinch and send
 * battery broadcasts, while TestApp.await and idleFor poll and advance the main looper.
 */
package www.lifetronic.it.sweethome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import app.data.AppSettings;
import app.data.SecureStore;
import app.data.SystemsDatabase;
import app.overlay.widgets.BitmapView;
import app.overlay.widgets.DateTimeView;
import app.overlay.widgets.SliderTrack;
import app.overlay.widgets.StyledTextView;
import app.overlay.widgets.ThemeBackgroundView;
import app.overlay.widgets.VantageButton;
import app.overlay.widgets.VantageSlider;
import app.services.InfusionController;
import app.services.KeepAliveWriter;
import app.services.LicenceManager;
import app.status.PingStatusView;
import app.ui.page.VantageFragment;
import app.vantage.model.VantageSystem;
import standin.ControllerServer;
import standin.LicensingServer;
import www.lifetronic.it.sweethome.activities.OPModeActivity;
import www.lifetronic.it.sweethome.activities.VantageActivity;

/** Issue 5: opening a system and using its pages, with the controller stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1200dp-h720dp-land")
public class SystemPagesTest {

    /**
     * Replaced by a new server on the same port in the reconnect tests, so tearDown stops
     * whichever server is current.
     */
    private ControllerServer controller;
    private LicensingServer licensing;
    /**
     * The installed system record; tests change it and call updateSystem so the next opening reads
     * the change.
     */
    private VantageSystem system;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        licensing = TestApp.licensing();
        // The server is started with 0 and its port is read back through port(), so the installed
        // system points at whatever port it got.
        controller = ControllerServer.start(0);
        system = TestSystem.install(controller.port());
    }

    @After
    public void tearDown() {
        // connected is static, so without this reset it would carry into the next test's opening.
        InfusionController.connected = false;
        controller.stop();
    }

    /** Opens the system with a licence kept in the offline window. */
    private VantageActivity openWithCode() throws Exception {
        // Openings without a stored code run in demo mode and never connect, as
        // demoModeLoadsWithoutTheControllerAndSaysSo shows; this code is what lets these openings
        // reach the controller.
        TestApp.offlineLicence("TESTCODE0123456789");
        return TestSystem.open();
    }

    /** Opens with a stored code and waits until the default page is on screen with its objects. */
    private VantageActivity openLicensed() throws Exception {
        VantageActivity activity = openWithCode();
        awaitPage(activity, 0);
        return activity;
    }

    private static void awaitPage(VantageActivity activity, int id) throws Exception {
        // The page fragment appears asynchronously, so this polls first, then asserts again so
        // that a timeout fails with a message and a closing activity also counts as failure.
        TestApp.await(() -> TestSystem.page(activity) != null && TestSystem.page(activity).getCurrentPageId() == id);
        VantageFragment page = TestSystem.page(activity);
        assertTrue("page " + id + " on screen, not closed", page != null && page.getCurrentPageId() == id && !activity.isFinishing());
    }

    private static List<String> dialogTitles() {
        List<String> titles = new ArrayList<>();
        // Every shown dialog is cast to AlertDialog; String.valueOf turns a null title into "null"
        // instead of failing.
        for (Dialog d : ShadowDialog.getShownDialogs()) titles.add(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
        return titles;
    }

    private static VantageButton button(VantageActivity activity, String text) {
        // Matches the first text line exactly; the first match in view order wins, and a missing
        // label fails the test here.
        for (VantageButton b : TestSystem.views(TestSystem.page(activity).getView(), VantageButton.class)) {
            if (text.equals(b.getButtonText1())) return b;
        }
        throw new AssertionError("no button " + text);
    }

    private static <T extends View> T view(VantageActivity activity, Class<T> type, int index) {
        return TestSystem.views(TestSystem.page(activity).getView(), type).get(index);
    }

    private static int thumbLeft(View thumb) {
        // The slider places its thumb by its left margin in a RelativeLayout, so that margin is
        // the thumb's offset along a horizontal track.
        return ((RelativeLayout.LayoutParams) thumb.getLayoutParams()).leftMargin;
    }

    @Test
    public void openingASystemConnectsSubscribesAndDrawsTheDefaultPage() throws Exception {
        VantageActivity activity = openLicensed();

        // Opening subscribes to each status field, then asks for the current value of each object
        // on the page: LED 5, temperature 7 and slider 9.
        for (String field : InfusionController.statusFields) assertTrue(controller.awaitReceived("STATUS " + field, 2000));
        assertTrue(controller.awaitReceived("GETLED 5", 2000));
        assertTrue(controller.awaitReceived("GETTEMP 7", 2000));
        assertTrue(controller.awaitReceived("GETSLIDER 9", 2000));
        assertEquals("Living room", view(activity, StyledTextView.class, 0).getText().toString());
        RelativeLayout.LayoutParams bitmap = (RelativeLayout.LayoutParams) view(activity, BitmapView.class, 0).getLayoutParams();
        assertEquals(List.of(30, 270, 180, 180), List.of(bitmap.leftMargin, bitmap.topMargin, bitmap.width, bitmap.height));
        assertEquals(Color.GREEN, ((ColorDrawable) view(activity, SliderTrack.class, 0).getBackground()).getColor());
        // The theme background spans the full 1200dp width set by the window qualifiers.
        assertEquals(1200, view(activity, ThemeBackgroundView.class, 0).getLayoutParams().width);
        // the clock: "%d/%m/%Y %H:%M" in Java's pattern letters
        String clock = view(activity, DateTimeView.class, 0).getText().toString();
        // Either the current minute or the previous one is accepted, since the minute may turn
        // between drawing the clock and reading it.
        assertTrue(clock, clock.equals(new SimpleDateFormat("d/M/yyyy HH:mm").format(new Date(System.currentTimeMillis() - 60000)))
                || clock.equals(new SimpleDateFormat("d/M/yyyy HH:mm").format(new Date())));
    }

    @Test
    public void ledButtonSendsPressAndReleaseClicksAndShowsTheStateTheControllerReports() throws Exception {
        // Click sound is on, so the tap also plays through SoundPlayer's clickPlayers.
        AppSettings.getInstance().setClickSoundEnabled(true);
        VantageActivity activity = openLicensed();
        VantageButton led = button(activity, "Light");
        TextView label = led.findViewById(R.id.BTN_text);

        // One tap sends a press and then a release for the button's object 5.
        TestSystem.tap(activity, led);
        assertTrue(controller.awaitReceived("BTNPRESS 5", 2000));
        assertTrue(controller.awaitReceived("BTNRELEASE 5", 2000));
        assertTrue(TestApp.played("clickPlayers"));
        // The label turns red only once the controller's LED state arrives, which happens
        // asynchronously.
        TestApp.await(() -> label.getCurrentTextColor() == Color.RED);
        assertEquals(Color.RED, label.getCurrentTextColor());
        ImageView icon = led.findViewById(R.id.BTN_icon);
        assertEquals(0xffffd000, ((BitmapDrawable) icon.getBackground()).getBitmap().getPixel(1, 1));

        // Pushing LED 5 as 0 from the controller turns the label white, so the colour follows
        // status lines, not only taps.
        controller.set("LED", 5, "0");
        TestApp.await(() -> label.getCurrentTextColor() == Color.WHITE);
        assertEquals(Color.WHITE, label.getCurrentTextColor());

        // the next click, once the first has played, releases the first click's player
        MediaPlayer first = (MediaPlayer) ((Object[]) TestApp.get("app.media.SoundPlayer", "clickPlayers"))[0];
        TestApp.idleFor(300);
        TestSystem.tap(activity, led);
        // END is the state a MediaPlayer enters after release(), so the first click's player has
        // been freed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void aCancelledPressReleasesTheButtonWithoutGoingToItsPage() throws Exception {
        VantageActivity activity = openLicensed();
        VantageButton next = button(activity, "Next page");
        for (VantageButton pressed : List.of(next, button(activity, "Light"))) {
            // A down and then a cancel, with no up, on both the navigation button and the LED
            // button.
            pressed.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            pressed.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        }
        // A cancel still sends the release, so the controller never sees the LED button left
        // pressed.
        assertTrue(controller.awaitReceived("BTNRELEASE 5", 2000));
        // the released graphic, not the pressed one
        assertEquals(0xff405070, ((BitmapDrawable) next.getBackground()).getBitmap().getPixel(1, 1));
        TestApp.idle();
        // Even after pending work has run, page 0 is still shown, so a cancelled press never
        // navigates.
        assertEquals(Integer.valueOf(0), TestSystem.page(activity).getCurrentPageId());
    }

    @Test
    public void navigationButtonShowsItsPageAndTheBackButtonReturns() throws Exception {
        VantageActivity activity = openLicensed();

        TestSystem.tap(activity, button(activity, "Next page"));
        awaitPage(activity, 1);
        // The page shown is saved as the system's last page, which later openings return to.
        assertEquals(Integer.valueOf(1), SystemsDatabase.getInstance().getSystem(0).getLastPageId());

        TestSystem.tap(activity, button(activity, "Back"));
        awaitPage(activity, 0);
    }

    @Test
    public void specialTargetsGoUpOpenTheWebAddressAndQuit() throws Exception {
        // Auto-start without a stored code opens in demo mode, where navigation buttons still
        // work.
        AppSettings.getInstance().setAutoStart(true);
        VantageActivity activity = TestSystem.open();
        awaitPage(activity, 0);
        TestSystem.tap(activity, button(activity, "Next page"));
        awaitPage(activity, 1);

        TestSystem.tap(activity, button(activity, "Web"));
        // The Web button starts an activity whose data is the configured address.
        assertEquals("http://127.0.0.1/help", TestApp.nextStarted().getDataString());
        TestSystem.tap(activity, button(activity, "Up"));
        awaitPage(activity, 0);
        TestSystem.tap(activity, button(activity, "Next page"));
        awaitPage(activity, 1);
        TestSystem.tap(activity, button(activity, "Quit"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFreshSystemOpensTheDefaultPageAndOneThatRemembersItsLastPageOpensThat() throws Exception {
        // The changed graphics make page 1 the default, and a fresh system with no last page opens
        // on it; once a last page of 0 is stored, that page wins over the default.
        system = TestSystem.install(controller.port(), "<DefaultPage>0<", "<DefaultPage>1<");
        AppSettings.getInstance().setAutoStart(true);
        VantageActivity fresh = TestSystem.open();
        awaitPage(fresh, 1);
        fresh.finish();

        system.setLastPageId(0);
        SystemsDatabase.getInstance().updateSystem(system);
        awaitPage(TestSystem.open(), 0);
    }

    @Test
    public void graphicsWithoutADefaultPageOrARichApplicationTypeOpenPageZeroWithAllItsObjects() throws Exception {
        // The graphics lose their DefaultPage element and gain an empty RichApplication; page 0
        // must still open with all its objects, the one slider included.
        TestSystem.install(controller.port(), "<DefaultPage>0</DefaultPage>", "", "<Bitmap>", "<RichApplication></RichApplication><Bitmap>");
        VantageActivity activity = openLicensed();
        assertEquals(1, TestSystem.views(TestSystem.page(activity).getView(), VantageSlider.class).size());
    }

    @Test
    public void aLabelIsBoldWhateverTheCaseOfBoldInItsFont() throws Exception {
        // The style part of the label's font string is changed to mixed case; the label must still
        // be bold.
        TestSystem.install(controller.port(), "Sans,16,0,BOLD", "Sans,16,0,Bold");
        VantageActivity activity = openLicensed();
        assertEquals(Typeface.BOLD, view(activity, StyledTextView.class, 0).getTypeface().getStyle());
    }

    @Test
    public void sliderSendsItsValueOnReleaseAndFollowsStatusLines() throws Exception {
        VantageActivity activity = openLicensed();
        View thumb = view(activity, VantageSlider.class, 0).getChildAt(0);

        thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 30, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 220, 30, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 220, 30, 0));
        // 190 of (440 - 60) * 1.5 = 570 pixels of travel
        assertTrue(controller.awaitReceived("SLIDER 9 33", 2000));
        // The thumb is then placed from the value, not where the finger stopped: 570 * 33 / 101 =
        // 186.2, truncated to a margin of 186.
        TestApp.await(() -> thumbLeft(thumb) == (int) (570 * 33 / 101f));

        // A status line moves the thumb the same way: 570 * 80 / 101 = 451.5, truncated to 451.
        controller.set("SLIDER", 9, "80");
        TestApp.await(() -> thumbLeft(thumb) == (int) (570 * 80 / 101f));
        assertEquals((int) (570 * 80 / 101f), thumbLeft(thumb));
    }

    private List<String> sliderValuesSent() {
        // Keeps only lines starting with "SLIDER ", so GETSLIDER requests are not counted.
        return controller.received().stream().filter(line -> line.startsWith("SLIDER ")).collect(Collectors.toList());
    }

    private static void drag(View thumb, float byY) {
        thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 30, 0));
        // A zero offset sends no move, so the gesture is a plain tap in place.
        if (byY != 0) thumb.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 30, 30 + byY, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 30, 30 + byY, 0));
    }

    @Test
    public void aVerticalSliderSendsZeroAtTheBottomAndTheSameValueOnATap() throws Exception {
        // The slider's geometry changes from a 440 by 60 horizontal bar to a 60 by 440 vertical
        // one.
        TestSystem.install(controller.port(), "Top=\"360\" Left=\"20\" Width=\"440\" Height=\"60\"", "Top=\"20\" Left=\"700\" Width=\"60\" Height=\"440\"");
        VantageActivity activity = openLicensed();
        View thumb = view(activity, VantageSlider.class, 0).getChildAt(0);

        // Dragging 800 pixels down runs past the bottom end, which sends 0.
        drag(thumb, 800);
        TestApp.await(() -> sliderValuesSent().size() == 1);
        // A tap with no move sends the current value again, unchanged.
        drag(thumb, 0);
        TestApp.await(() -> sliderValuesSent().size() == 2);
        assertEquals(List.of("SLIDER 9 0", "SLIDER 9 0"), sliderValuesSent());
    }

    @Test
    public void aSliderWhoseThumbImageIsMissingShowsWithoutAThumb() throws Exception {
        // The thumb image name is changed to a file that the graphics do not contain.
        TestSystem.install(controller.port(), "thumb.png", "missing.png");
        VantageActivity activity = openLicensed();
        assertTrue(controller.awaitReceived("GETSLIDER 9", 2000));
        controller.set("SLIDER", 9, "80");
        // The status line is handled on another thread; the sleep and idle let it arrive, and the
        // slider must still have no child view rather than failing on the missing thumb.
        Thread.sleep(300);
        TestApp.idle();
        assertEquals(0, view(activity, VantageSlider.class, 0).getChildCount());
    }

    @Test
    public void statusLinesUpdateValuesAskForFieldsAndSwitchThePage() throws Exception {
        VantageActivity activity = openLicensed();
        // The second DateTimeView on the page is the one showing the temperature value.
        DateTimeView value = view(activity, DateTimeView.class, 1);

        // An error reply to GETTEMP 7 comes first; a FIELD status line naming object 12 then makes
        // the app ask GETTEMP 12, while the value view still follows TEMP 7.
        controller.send("R:ERROR GETTEMP 7");
        controller.send("S:FIELD 3 \"Temperature\" 12");
        assertTrue(controller.awaitReceived("GETTEMP 12", 2000));
        controller.set("TEMP", 7, "21.5");
        TestApp.await(() -> "21.5".equals(value.getText().toString()));
        assertEquals("21.5", value.getText().toString());

        // page numbers on the controller count from one
        controller.send("S:PAGE 0 2");
        // So PAGE 2 in the status line shows page id 1.
        awaitPage(activity, 1);
    }

    @Test
    public void idleTimeoutReturnsToTheDefaultPageButNotOnceTheSystemIsLeft() throws Exception {
        TestApp.offlineLicence("TESTCODE0123456789");
        // launch() keeps the ActivityController so the test can pause and stop the activity later.
        ActivityController<VantageActivity> opened = TestSystem.launch();
        VantageActivity activity = opened.get();
        awaitPage(activity, 0);
        TestSystem.tap(activity, button(activity, "Next page"));
        awaitPage(activity, 1);

        // The return to the default page needs 30 s without input: at 29 s page 1 is still shown,
        // and one more second switches back.
        TestApp.idleFor(29000);
        assertEquals(Integer.valueOf(1), TestSystem.page(activity).getCurrentPageId());
        TestApp.idleFor(1000);
        assertEquals(Integer.valueOf(0), TestSystem.page(activity).getCurrentPageId());

        TestSystem.tap(activity, button(activity, "Next page"));
        awaitPage(activity, 1);
        // Once the activity is paused and stopped, a further 30 s must not switch away from page
        // 1.
        opened.pause().stop();
        TestApp.idleFor(30000);
        // Fragments are tagged with their page id; page 1 still being visible shows that no switch
        // happened.
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("1").isHidden());
    }

    private void securityCheck(int variableId) {
        // Requires a controller variable to equal 42 before the page opens, and stores this so the
        // next opening reads it.
        system.setSecurityCheck(true);
        system.setVariableId(variableId);
        system.setVariableValue("42");
        SystemsDatabase.getInstance().updateSystem(system);
    }

    @Test
    public void wrongSecurityValueIsRefused() throws Exception {
        securityCheck(3);
        // Variable 3 holds 41 on the controller, not the expected 42.
        controller.set("VARIABLE", 3, "41");

        VantageActivity activity = TestSystem.open();
        TestApp.await(() -> dialogTitles().contains("Security check failed"));
        assertTrue(dialogTitles().contains("Security check failed"));
        // Two seconds after the refusal the activity closes, and operator mode follows without any
        // page ever being created.
        TestApp.idleFor(2000);
        assertTrue(activity.isFinishing());
        TestApp.follow(OPModeActivity.class);
        assertNull(TestSystem.page(activity));
    }

    @Test
    public void securityCheckPassesOnTheSystemsValueAndAnErrorReplyLeavesItToTheTimeouts() throws Exception {
        securityCheck(3);
        // With the matching value the check passes and page 0 opens.
        controller.set("VARIABLE", 3, "42");
        VantageActivity passed = openWithCode();
        assertTrue(controller.awaitReceived("GETVARIABLE 3", 2000));
        awaitPage(passed, 0);
        passed.finish();

        // Variable 4 is never set on the controller, which answers the request with an error
        // reply.
        securityCheck(4);
        VantageActivity activity = TestSystem.open();
        assertTrue(controller.awaitReceived("GETVARIABLE 4", 2000));
        TestApp.idle();
        assertEquals("Security check...", ((TextView) activity.findViewById(R.id.TV_loading_message)).getText().toString());
        // No refusal comes for 7.9 s; at 8 s the timeout reports the variable as missing, and 2 s
        // later the activity gives way to operator mode.
        TestApp.idleFor(7900);
        assertTrue(dialogTitles().toString(), !dialogTitles().contains("Security check failed"));
        TestApp.idleFor(100);
        assertEquals("Can't find the vid inside the controller configuration.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        TestApp.idleFor(2000);
        TestApp.follow(OPModeActivity.class);
        assertNull(TestSystem.page(activity));
    }

    @Test
    public void failedConnectionShowsTheRetryDialogAndRetryConnects() throws Exception {
        int port = controller.port();
        // The first connection attempt fails because the server is stopped, while its port is kept
        // for the restart.
        controller.stop();
        VantageActivity activity = openWithCode();
        String title = activity.getString(R.string.dialog_connection_failed_title);
        TestApp.await(() -> dialogTitles().contains(title));
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(retry).getTitle());

        // A server on the same port is back before Retry is pressed, so the retried connection
        // reaches it and page 0 opens.
        controller = ControllerServer.start(port, 0);
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitPage(activity, 0);
    }

    @Test
    public void connectsToTheRemoteAddressWhenTheLocalOneFailsAndShowsTheLinkStatus() throws Exception {
        ControllerServer closed = ControllerServer.start(0, 0);
        // Starting and then stopping a server yields a port with no listener, used as the failing
        // local address.
        closed.stop();
        system.setLocalPort(closed.port());
        system.setRemoteURL("127.0.0.1");
        system.setRemotePort(controller.port());
        SystemsDatabase.getInstance().updateSystem(system);
        // Showing the connection type adds a status view that names the address in use.
        AppSettings.getInstance().setConnectionTypeShown(true);

        VantageActivity activity = openLicensed();
        assertTrue(controller.awaitReceived("STATUS LED", 2000));
        ViewGroup statuses = activity.findViewById(R.id.statuses);
        // The status names the remote address and port, showing the fallback from the local
        // address was taken.
        assertEquals("Remote 127.0.0.1:" + controller.port(), ((PingStatusView) statuses.getChildAt(0)).getText().toString());
    }

    @Test
    public void aDroppedControllerIsTriedAgainAfterAPauseUntilItIsBack() throws Exception {
        openLicensed();
        int port = controller.port();
        controller.stop();
        Thread.sleep(500);
        Object retrying = TestApp.get("app.services.InfusionController", "connectThread");
        Thread.sleep(1000);
        // The same thread object a second later shows one thread keeps retrying through its
        // pauses.
        assertSame(retrying, TestApp.get("app.services.InfusionController", "connectThread"));

        controller = ControllerServer.start(port, 0);
        // Once a server is back on the port, the retrying thread connects and subscribes within 4
        // s.
        assertTrue(controller.awaitReceived("STATUS LED", 4000));
    }

    private static List<Thread> keepAliveWriters() {
        // A thread counts as a writer if any frame of its stack belongs to KeepAliveWriter.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(t -> Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals(KeepAliveWriter.class.getName())))
                .map(t -> t.getKey()).collect(Collectors.toList());
    }

    @Test
    public void theClocksTimeExchangeEndsWithItsConnection() throws Exception {
        openLicensed();
        TestApp.await(() -> !keepAliveWriters().isEmpty());
        Thread exchange = (Thread) TestApp.get("app.services.InfusionController", "configThread");
        controller.stop();
        // Waits up to 2 s for the time-exchange thread to end after the connection closes.
        exchange.join(2000);
        // woken from its 10 s wait, the keep-alive writes once more and finds the connection closed
        for (Thread writer : keepAliveWriters()) {
            writer.interrupt();
            writer.join(2000);
            // A writer still alive 2 s after the interrupt would outlive its connection.
            assertFalse(writer.isAlive());
        }
    }

    private static void battery(int level, int plugged) {
        // A sticky broadcast stays available to receivers registered later; a scale of 100 makes
        // the level a percentage.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    @Test
    public void batteryStatusShowsTheLevelAndChargingAndFollowsChanges() throws Exception {
        AppSettings.getInstance().setAutoStart(true);
        AppSettings.getInstance().setBatteryStatusShown(true);
        // Sent before opening, so the status view reads this level when its receiver registers.
        battery(57, 0);
        VantageActivity activity = TestSystem.open();
        awaitPage(activity, 0);
        TextView status = (TextView) ((ViewGroup) activity.findViewById(R.id.statuses)).getChildAt(0);
        // The status is the time, two spaces, then the battery level; unplugged adds no suffix.
        assertTrue(status.getText().toString(), status.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d  Battery 57%"));

        // Plugging into AC adds "charging" after the new level within one second.
        battery(58, BatteryManager.BATTERY_PLUGGED_AC);
        TestApp.idleFor(1000);
        assertTrue(status.getText().toString(), status.getText().toString().endsWith("Battery 58% charging"));
    }

    /** Two fingers about (900, 420) in the window, an empty part of the page: put down spans[0] apart, moved through the other spans, lifted. */
    private static void pinch(VantageActivity activity, float... spans) {
        // The second finger's action carries pointer index 1 shifted into the pointer-index bits.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        fingers(activity, MotionEvent.ACTION_DOWN, 1, spans[0]);
        fingers(activity, MotionEvent.ACTION_POINTER_DOWN | second, 2, spans[0]);
        for (int i = 1; i < spans.length; i++) fingers(activity, MotionEvent.ACTION_MOVE, 2, spans[i]);
        fingers(activity, MotionEvent.ACTION_POINTER_UP | second, 2, spans[spans.length - 1]);
        fingers(activity, MotionEvent.ACTION_UP, 1, spans[spans.length - 1]);
    }

    private static void fingers(VantageActivity activity, int action, int count, float span) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Both fingers stay centred on x 900 and y 420, span apart, so the focus is fixed while
        // only the span changes.
        at[0].x = 900 - span / 2;
        at[1].x = 900 + span / 2;
        at[0].y = at[1].y = 420;
        // Advances the looper's clock by 100 ms, so each event gets a later uptimeMillis
        // timestamp.
        TestApp.idleFor(100);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchZoomsThePageAboutTheFingersOnlyInPinchToZoomMode() throws Exception {
        AppSettings.getInstance().setAutoStart(true);
        VantageActivity activity = TestSystem.open();
        awaitPage(activity, 0);
        View display = TestSystem.page(activity).getView().findViewById(R.id.display);
        pinch(activity, 200, 260, 520);
        // With pinch-to-zoom off, the same gesture leaves the scale at 1.
        assertEquals(1f, display.getScaleX(), 0);

        AppSettings.getInstance().setPinchToZoom(true);
        int[] at = new int[2];
        display.getLocationInWindow(at);
        pinch(activity, 200, 260, 520);
        assertEquals(2f, display.getScaleX(), 0.01f);
        assertEquals(2f, display.getScaleY(), 0.01f);
        // The point under the fingers, in the display's own coordinates, must map to itself, so
        // the zoom is centred on the fingers.
        float[] focus = {900 - at[0], 420 - at[1]};
        display.getMatrix().mapPoints(focus);
        assertEquals(900 - at[0], focus[0], 1);
        assertEquals(420 - at[1], focus[1], 1);
        // Pinching back through the spans in reverse returns to scale 1 with no leftover shift.
        pinch(activity, 600, 520, 260);
        assertEquals(1f, display.getScaleX(), 0.01f);
        assertEquals(0f, display.getTranslationX(), 1);
    }

    @Test
    public void graphicsUpdateCheckAsksTheLicensingServerAndOffersNoUpdate() throws Exception {
        // A refresh token and a code are both stored, so the update check is sent to the licensing
        // server.
        SecureStore.getInstance().setRefreshToken("device-1");
        SecureStore.getInstance().setCode("TESTCODE0123456789");
        VantageActivity activity = TestSystem.open();
        TestApp.await(() -> licensing.requests().stream().anyMatch(r -> r.path.endsWith("checknewgraphics.php")));
        // The request carries index 0; the server offers no update, so no update dialog follows.
        assertEquals("0", licensing.requests().stream().filter(r -> r.path.endsWith("checknewgraphics.php")).findFirst().get().params.get("index"));
        TestApp.idleFor(500);
        assertFalse(dialogTitles().contains(activity.getString(R.string.dialog_update_graphics_title)));
    }

    private long graphicsChecks() {
        return licensing.requests().stream().filter(r -> r.path.endsWith("checknewgraphics.php")).count();
    }

    @Test
    public void graphicsAutoUpdateOffAsksNothingAndOnForASingleSystemFollowsItsFlag() throws Exception {
        AppSettings.getInstance().setAutoStart(true);
        SecureStore.getInstance().setRefreshToken("device-1");
        LicenceManager.getInstance().startVerifyThread();
        // the licence check found no code and sleeps 10 s, so the code stored now stays for the three openings
        Thread verify = (Thread) TestApp.get("app.services.LicenceManager", "verifyThread");
        // TIMED_WAITING means the first licence check has already run, so the code stored next is
        // not seen by it.
        TestApp.await(() -> verify.getState() == Thread.State.TIMED_WAITING);
        SecureStore.getInstance().setCode("TESTCODE0123456789");
        system.setAutoUpdate(true);
        SystemsDatabase.getInstance().updateSystem(system);

        AppSettings.getInstance().setAutoUpdateMode(1);
        TestSystem.open();
        AppSettings.getInstance().setAutoUpdateMode(2);
        TestSystem.open();
        // Opening with the flag on in mode 1 and then in mode 2 yields exactly one check between
        // them.
        TestApp.await(() -> graphicsChecks() == 1);
        system.setAutoUpdate(false);
        SystemsDatabase.getInstance().updateSystem(system);
        AppSettings.getInstance().setAutoUpdateMode(0);
        TestSystem.open();
        // With the flag off, mode 0 still asks once, which makes the count 2.
        TestApp.await(() -> graphicsChecks() == 2);
        // The sleep lets any late check arrive, so the count is confirmed to stay at 2.
        Thread.sleep(300);
        assertEquals(2, graphicsChecks());
    }

    @Test
    public void demoModeLoadsWithoutTheControllerAndSaysSo() throws Exception {
        AppSettings.getInstance().setAutoStart(true);
        VantageActivity activity = TestSystem.open();
        awaitPage(activity, 0);

        // Without a stored code the opening shows the demo dialog; a tap then reaches no
        // controller and opens no connection to it.
        assertTrue(dialogTitles().contains("Demo mode enabled"));
        TestSystem.tap(activity, button(activity, "Light"));
        TestApp.idleFor(500);
        assertEquals(0, controller.clientCount());
        assertTrue(controller.received().isEmpty());
    }

    @Test
    @Config(qualifiers = "w720dp-h1200dp-port")
    public void shakeLeavesThePageWhenShakeToExitIsOnButAJogInPortraitDoesNot() throws Exception {
        AppSettings.getInstance().setAutoStart(true);
        AppSettings.getInstance().setShakeBackEnabled(true);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The shadow sensor manager has no accelerometer until one is added.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        VantageActivity activity = TestSystem.open();
        awaitPage(activity, 0);

        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Gravity alone, and then a mild jog along z, leave the activity open; only an x reading
        // of 25 finishes it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        assertFalse(activity.isFinishing());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 11f}).build());
        assertFalse(activity.isFinishing());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{25, 0, 9.8f}).build());
        assertTrue(activity.isFinishing());
    }
}
