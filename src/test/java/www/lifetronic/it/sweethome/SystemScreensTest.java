package www.lifetronic.it.sweethome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.data.AppSettings;
import app.data.SecureStore;
import app.data.SystemsDatabase;
import standin.LicensingServer;
import www.lifetronic.it.sweethome.activities.ChooseSystemActivity;
import www.lifetronic.it.sweethome.activities.OPModeActivity;
import www.lifetronic.it.sweethome.activities.SelectSystemActivity;
import www.lifetronic.it.sweethome.activities.VantageActivity;

/** The choose screen, the all-systems list and operator mode's tabs, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SystemScreensTest {

    private LicensingServer licensing;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        licensing = TestApp.licensing();
    }

    /**
     * Gives null when no dialog was shown, so assertions can compare a missing dialog without a
     * NullPointerException.
     */
    private static String message(AlertDialog dialog) {
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Consumes the next started intent, so two calls read two different starts. It fails unless
     * the start targets VantageActivity, and gives -1 when the intent carries no systemId extra.
     */
    private static int openedSystem() {
        Intent intent = TestApp.nextStarted();
        assertEquals(VantageActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("systemId", -1);
    }

    private static void touch(View view, long time, int action, float x, float y) {
        // A down event's time equals its down time; later actions are stamped 100 ms after it, so
        // moves and lifts look like they follow the press. The final 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + (action == MotionEvent.ACTION_DOWN ? 0 : 100), action, x, y, 0));
    }

    private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        // All three events share one down time. The move lands on the midpoint, so 150,50 to
        // 150,400 passes through 150,225. Idling afterwards runs handlers posted by the gesture
        // before the test checks what started.
        long time = SystemClock.uptimeMillis();
        touch(view, time, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, time, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        touch(view, time, MotionEvent.ACTION_UP, toX, toY);
        TestApp.idle();
    }

    private static String texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        // Casts every child to TextView, so it suits only groups made wholly of text views; an
        // index labelled "#", "A", "B" gives "# A B".
        for (int i = 0; i < group.getChildCount(); i++) texts.add(((TextView) group.getChildAt(i)).getText().toString());
        return String.join(" ", texts);
    }

    private static String rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Asks the adapter for each row's view instead of reading the ListView's children, so rows
        // not laid out or off screen are still included, section headers among them.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return String.join(" ", rows);
    }

    private static String slots(Activity choose) {
        StringBuilder slots = new StringBuilder();
        // Walks the four slots in layout order and keeps only visible ones, each as its texts plus
        // ";". Two shown systems give something like "E echo;D delta;", and hidden slots leave no
        // mark.
        for (int id : new int[]{R.id.System1, R.id.System2, R.id.System3, R.id.System4}) {
            ViewGroup slot = choose.findViewById(id);
            if (slot.getVisibility() == View.VISIBLE) slots.append(texts(slot)).append(";");
        }
        return slots.toString();
    }

    @Test
    public void oneValidSystemOpensAtOnceInDemoModeAndOtherwiseTheLicenceErrorShows() throws Exception {
        // One valid system and auto start off: the choose screen starts nothing and shows the
        // licence error instead.
        SystemsTest.systems("Home");
        Activity choose = Robolectric.buildActivity(ChooseSystemActivity.class).setup().get();
        assertNull(TestApp.nextStarted());
        assertEquals(choose.getString(R.string.LicenceErrorMessage), message(ShadowAlertDialog.getLatestAlertDialog()));

        AppSettings.getInstance().setAutoStart(true);
        // A new activity is needed because the decision to open a single system is taken while the
        // screen sets up, with no click involved.
        Robolectric.buildActivity(ChooseSystemActivity.class).setup();
        assertEquals(0, openedSystem());
    }

    @Test
    public void fiveValidSystemsShowTheFourMostRecentAndTheAllSystemsButton() throws Exception {
        // systems() gives system i last-use time i, so alpha (0) is oldest and echo (4) newest.
        SystemsDatabase db = SystemsTest.systems("alpha", "Beta", "2nd", "delta", "echo");
        AppSettings.getInstance().setAutoStart(true);
        Activity choose = Robolectric.buildActivity(ChooseSystemActivity.class).setup().get();
        // Slots run newest first: echo 4, delta 3, 2nd 2, Beta 1. Alpha at 0 is left out, and each
        // slot pairs the name's first character, upper-cased, with the name.
        assertEquals("E echo;D delta;2 2nd;B Beta;", slots(choose));
        assertEquals(View.VISIBLE, choose.findViewById(R.id.lastUsedLabel).getVisibility());
        assertEquals(View.VISIBLE, choose.findViewById(R.id.allSystems).getVisibility());

        ((ViewGroup) choose.findViewById(R.id.System4)).getChildAt(0).performClick();
        // The fourth slot holds Beta, id 1. Opening it raises its stored last use above echo's 4,
        // so Beta would now lead the recent list.
        assertEquals(1, openedSystem());
        assertTrue(db.getSystem(1).getLastUse() > 4);

        // Both the all-systems button and a downward swipe on the root view start
        // SelectSystemActivity. follow consumes each start, so the second check sees only the
        // swipe's.
        choose.findViewById(R.id.allSystems).performClick();
        TestApp.follow(SelectSystemActivity.class);
        swipe(choose.findViewById(R.id.rootView), 150, 50, 150, 400);
        TestApp.follow(SelectSystemActivity.class);
    }

    @Test
    public void holdingTwoSecondsOrSwipingLeftOpensOperatorMode() throws Exception {
        SystemsTest.systems("Home");
        View root = Robolectric.buildActivity(ChooseSystemActivity.class).setup().get().findViewById(R.id.rootView);
        long time = SystemClock.uptimeMillis();
        touch(root, time, MotionEvent.ACTION_DOWN, 150, 200);
        // At 1900 ms nothing has started. The next 100 ms completes the two-second hold, and
        // operator mode starts while the finger is still down; the lift that follows only ends
        // that gesture.
        TestApp.idleFor(1900);
        assertNull(TestApp.nextStarted());
        TestApp.idleFor(100);
        TestApp.follow(OPModeActivity.class);
        touch(root, time, MotionEvent.ACTION_UP, 150, 200);

        // A leftward swipe from x 300 to x 20, at constant y, also starts operator mode.
        swipe(root, 300, 200, 20, 200);
        TestApp.follow(OPModeActivity.class);
    }

    @Test
    public void allSystemsListHasLetterSectionsAnIndexAndASearch() throws Exception {
        SystemsTest.systems("alpha", "Beta", "2nd", "delta", "echo", "foxtrot", "golf", "hotel");
        SelectSystemActivity select = Robolectric.buildActivity(SelectSystemActivity.class).setup().get();
        ListView list = select.getListView();
        // Rows sort without regard to case, since alpha precedes Beta though 'B' sorts before 'a'
        // by code. A header row precedes each new first character, and 2nd falls under "#" ahead
        // of the letters.
        assertEquals("# 2nd A alpha B Beta D delta E echo F foxtrot G golf H hotel", rows(list));
        ViewGroup index = select.findViewById(R.id.sideIndex);
        // One index entry per section, so there is no C.
        assertEquals("# A B D E F G H", texts(index));

        long time = SystemClock.uptimeMillis();
        // The press at 2.5/8 of the height lands in the third of eight entries, B. The move far
        // above the index keeps that choice: position 4 is the B header, after "#", 2nd, A and
        // alpha.
        touch(index, time, MotionEvent.ACTION_DOWN, 10, index.getHeight() * 2.5f / 8);
        touch(index, time, MotionEvent.ACTION_MOVE, 10, -index.getHeight());
        TestApp.idle();
        assertEquals(4, list.getFirstVisiblePosition());

        EditText search = select.findViewById(R.id.select_systems_search_bar);
        // A query matching nothing leaves one row quoting it; "be" keeps only Beta, with its B
        // header as row 0.
        search.setText("zzz");
        assertEquals("System \"zzz\" not found", rows(list));
        search.setText("be");
        assertEquals("B Beta", rows(list));
        // Idling lays the filtered list out so child 1, the Beta row under its header, exists to
        // be clicked.
        TestApp.idle();
        list.getChildAt(1).performClick();
        assertNull(TestApp.nextStarted());
        assertEquals(select.getString(R.string.LicenceErrorMessage), message(ShadowAlertDialog.getLatestAlertDialog()));
        AppSettings.getInstance().setAutoStart(true);
        // The same tap, now with auto start on, opens Beta's id 1 instead of showing the licence
        // error.
        list.getChildAt(1).performClick();
        assertEquals(1, openedSystem());

        select.findViewById(R.id.select_systems_close_button).performClick();
        assertTrue(select.isFinishing());
    }

    @Test
    public void operatorModeTitleFollowsTheTabAndExitNeedsAValidSystem() throws Exception {
        // Only the stores are opened, so the single default row has no graphics and no system is
        // valid.
        TestApp.stores();
        OPModeActivity opMode = Robolectric.buildActivity(OPModeActivity.class).setup().get();
        TextView title = opMode.findViewById(R.id.toolbar_title);
        // Operator mode opens on the ticket activation tab, and the toolbar title follows each tab
        // clicked after it.
        assertEquals(opMode.getString(R.string.ticket_activation), title.getText().toString());
        opMode.findViewById(R.id.item_app_settings).performClick();
        assertEquals(opMode.getString(R.string.app_settings), title.getText().toString());
        opMode.findViewById(R.id.item_systems_settings).performClick();
        assertEquals(opMode.getString(R.string.system_settings), title.getText().toString());

        // With no valid system, exit keeps the activity open, shows the upload warning, and plays
        // the error sound. SoundPlayer's errorPlayers slot holds the player once the error sound
        // has played.
        opMode.findViewById(R.id.toolbar_exit).performClick();
        TestApp.idle();
        assertFalse(opMode.isFinishing());
        assertEquals(opMode.getString(R.string.dialog_warning_upload_at_least_one_graphics_message), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNotNull(((Object[]) TestApp.get("app.media.SoundPlayer", "errorPlayers"))[0]);

        // Installing a package into system 0 makes a valid system, and exit then finishes operator
        // mode.
        SystemsTest.extract(SystemsTest.graphicsPackage(), 0);
        opMode.findViewById(R.id.toolbar_exit).performClick();
        assertTrue(opMode.isFinishing());
    }

    @Test
    public void everyAppSettingIsSavedAndShowsAgainWhenTheTabReopens() throws Exception {
        TestApp.stores();
        OPModeActivity opMode = Robolectric.buildActivity(OPModeActivity.class).setup().get();
        int[] switches = {R.id.SW_shake_back, R.id.SW_show_connection_type, R.id.SW_show_battery_status, R.id.SW_demo_mode,
                R.id.SW_no_auto_lock, R.id.SW_enable_sound_click};
        // Each round picks one view-mode tile and one auto-update tile together.
        int[][] tiles = {{R.id.view_mode_stretched, R.id.on_auto_update_single_system}, {R.id.view_mode_pinch_to_zoom, R.id.off_auto_update_all},
                {R.id.view_mode_standard, R.id.on_auto_update_all}};
        AppSettings settings = AppSettings.getInstance();
        // Each round flips all six switches and picks its two tiles. It then leaves for ticket
        // activation and returns, so the tab rebuilds its views from the saved settings.
        for (int[] chosen : tiles) {
            opMode.findViewById(R.id.item_app_settings).performClick();
            TestApp.idle();
            for (int id : switches) opMode.findViewById(id).performClick();
            for (int id : chosen) opMode.findViewById(id).performClick();
            opMode.findViewById(R.id.item_ticket_activation).performClick();
            TestApp.idle();
            opMode.findViewById(R.id.item_app_settings).performClick();
            TestApp.idle();

            // Switches start off on a fresh install. Round one leaves them on, round two off,
            // round three on.
            boolean on = chosen != tiles[1]; // each round's clicks flip the switches
            for (int id : switches) assertEquals(on, ((Checkable) opMode.findViewById(id)).isChecked());
            for (int[] other : tiles) {
                // Only the round's chosen tiles show white text.
                for (int id : other) assertEquals(other == chosen, ((TextView) opMode.findViewById(id)).getCurrentTextColor() == Color.WHITE);
            }
            // When on, all six settings are true; when off, the conjunction only shows that at
            // least one is false.
            assertEquals(on, settings.isShakeBackEnabled() && settings.isConnectionTypeShown() && settings.isBatteryStatusShown()
                    && settings.isAutoStart() && settings.isKeepScreenOn() && settings.isClickSoundEnabled());
            assertEquals(chosen == tiles[0], settings.isStretched());
            assertEquals(chosen == tiles[1], settings.isPinchToZoom());
            // on_auto_update_single_system saves mode 2, off_auto_update_all mode 1,
            // on_auto_update_all mode 0.
            assertEquals(chosen == tiles[0] ? 2 : chosen == tiles[1] ? 1 : 0, settings.getAutoUpdateMode());
        }
    }

    @Test
    public void systemsTabListsEverySystemAndAnUpdateShowsTheRefusal() throws Exception {
        // The second row has no graphics and shows the default name "System 2".
        SystemsTest.systems("Home").setSystemCount(2);
        OPModeActivity opMode = Robolectric.buildActivity(OPModeActivity.class).setup().get();
        opMode.findViewById(R.id.item_systems_settings).performClick();
        TestApp.idle();
        RecyclerView rows = opMode.findViewById(R.id.recycler_view);
        assertEquals(2, rows.getChildCount());
        assertEquals("Home", ((TextView) rows.getChildAt(0).findViewById(R.id.system_name)).getText().toString());
        assertEquals("System 2", ((TextView) rows.getChildAt(1).findViewById(R.id.system_name)).getText().toString());

        // The refresh token arrives from the app's own thread; the update cannot ask for a file
        // key before it exists.
        TestApp.await(() -> SecureStore.getInstance().getRefreshToken() != null);
        SecureStore.getInstance().setCode("ABCDEFGHIJKLMNOPQR");
        rows.getChildAt(0).findViewById(R.id.system_update).performClick();
        String refusal = opMode.getString(R.string.dialog_graphics_not_found_message);
        // await gives up silently after 100 polls of 50 ms, so the next line asserts the same
        // condition to fail the test on timeout.
        TestApp.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> refusal.equals(message((AlertDialog) d))));
        assertTrue(ShadowDialog.getShownDialogs().stream().map(d -> message((AlertDialog) d)).anyMatch(refusal::equals));
        assertTrue(licensing.requests().stream().anyMatch(r -> r.path.endsWith("getfilekey.php") && "0".equals(r.params.get("index"))));
    }
}
