/*
 * Walks the app's start path under Robolectric: the splash screen, its notification-permission
 * answer, and the screens that follow. Each test resets the app and starts the licensing server.
 * It then answers the splash's permission request directly through onRequestPermissionsResult and
 * follows the activities started in turn with TestApp helpers.
 */
package www.lifetronic.it.sweethome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import www.lifetronic.it.sweethome.activities.ChooseSystemActivity;
import www.lifetronic.it.sweethome.activities.OPModeActivity;
import www.lifetronic.it.sweethome.activities.SplashScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestApp.licensing();
    }

    @Test
    public void splashOpensChooseSystemWhichOpensOperatorModeWhenNoSystemIsValid() {
        // setup() takes the activity through create, start and resume, so the version label is
        // already filled in.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals("v. 5.0.6", ((TextView) splash.findViewById(R.id.app_version)).getText().toString());

        // Request code 2 is the one the splash answers to here; after a grant it moves on once
        // about a second of looper time has passed.
        splash.onRequestPermissionsResult(2, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        TestApp.idleFor(1000);
        assertTrue(splash.isFinishing());

        // With no valid system, choose-system passes straight on to operator mode, whose title
        // shows the ticket-activation string.
        TestApp.follow(ChooseSystemActivity.class);
        OPModeActivity opMode = TestApp.follow(OPModeActivity.class);
        assertEquals(opMode.getString(R.string.ticket_activation),
                ((TextView) opMode.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void refusedNotificationsShowANoticeWhoseOkOpensChooseSystemOnce() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        splash.onRequestPermissionsResult(2, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.dialog_permission_notification_denied_title), shadowOf(notice).getTitle());

        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both the click's work and a further second of delay are run, so a start from either one
        // would be counted; exactly one choose-system start must result.
        TestApp.idle();
        TestApp.idleFor(1000);
        int chooseScreens = 0;
        // Drains every started intent and counts only those aimed at ChooseSystemActivity.
        for (Intent started; (started = TestApp.nextStarted()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(ChooseSystemActivity.class.getName())) chooseScreens++;
        }
        assertEquals(1, chooseScreens);
    }
}
