/*
 * Drives the push-message service under Robolectric and checks its two effects: storing and
 * registering a new device token, and posting notifications. Each test starts from a reset app and
 * a fresh licensing server, and builds the service through its create step. Results are read back
 * through the NotificationManager and its Robolectric shadow, which keeps every posted
 * notification and created channel. message() builds the incoming messages, and assertLevel checks
 * the colour, title and text of one posted notification.
 */
package www.lifetronic.it.sweethome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.data.NotificationStore;
import app.data.SecureStore;
import app.data.SystemsDatabase;
import app.vantage.model.VantageSystem;
import standin.LicensingServer;
import www.lifetronic.it.sweethome.activities.VantageActivity;
import www.lifetronic.it.sweethome.services.MyFirebaseMessagingService;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Records each request the app sends to it; token registration is checked through requests().
     */
    private LicensingServer licensing;
    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        licensing = TestApp.licensing();
        TestApp.stores();
        // create() runs the service's onCreate, so it is in the state the platform would hand
        // messages to.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aNewTokenIsStoredAndRegisteredOnlyWithALicenceCode() throws Exception {
        // No licence code is stored yet, so the token is only saved locally; the count of exactly
        // one request below relies on this call sending nothing.
        service.onNewToken("tok-1");
        assertEquals("tok-1", NotificationStore.getInstance().getDeviceToken());

        SecureStore.getInstance().setCode("ABCDEFGHIJKLMNOPQR");
        service.onNewToken("tok-2");
        // Registration happens off the calling thread, so the test polls until the server has seen
        // a request.
        TestApp.await(() -> !licensing.requests().isEmpty());
        List<LicensingServer.Request> requests = licensing.requests();
        assertEquals(1, requests.size());
        assertEquals("/api/registerdevicetoken.php", requests.get(0).path);
        assertEquals("tok-2", requests.get(0).params.get("deviceToken"));
        // The ticket sent is the last six characters of the stored 18-character code:
        // ABCDEFGHIJKLMNOPQR gives MNOPQR.
        assertEquals("MNOPQR", requests.get(0).params.get("ticket"));
    }

    @Test
    public void eachLevelPostsOnItsChannelWithItsColourTitleAndBody() {
        service.onMessageReceived(message("alarm", null, "Fire", "Kitchen smoke", null));
        service.onMessageReceived(message("warning", null, "Door", "Front door open", null));
        // A message with no level falls back to the info channel, as the third assertLevel below
        // shows.
        service.onMessageReceived(message(null, null, "Hello", "All fine", null));

        // toMap throws on a duplicate key, so this also proves that the three messages landed on
        // three different channels.
        Map<String, Notification> byChannel = shadowOf(notifications).getAllNotifications().stream()
                .collect(Collectors.toMap(Notification::getChannelId, n -> n));
        Context context = RuntimeEnvironment.getApplication();
        assertLevel(byChannel.get("sweethomeforvantage-alarm"), context.getColor(R.color.colorNorificationAlarm), "Fire", "Kitchen smoke");
        assertLevel(byChannel.get("sweethomeforvantage-warning"), context.getColor(R.color.colorNorificationWarning), "Door", "Front door open");
        assertLevel(byChannel.get("sweethomeforvantage-info"), context.getColor(R.color.colorNorificationInfo), "Hello", "All fine");
        // Channel ids are the common prefix plus the level; all three exist and, by the count,
        // there are no others.
        for (String level : new String[]{"info", "warning", "alarm"}) {
            assertNotNull(notifications.getNotificationChannel("sweethomeforvantage-" + level));
        }
        assertEquals(3, notifications.getNotificationChannels().size());
    }

    @Test
    public void messagesWithoutTitleBodyOrNotificationPostNothingAndAPayloadIdReplaces() {
        // An empty body, an empty title, or no notification part at all each post nothing.
        service.onMessageReceived(message("info", null, "Title", "", null));
        service.onMessageReceived(message("info", null, "", "Body", null));
        service.onMessageReceived(new RemoteMessage(new HashMap<>(), null));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // The notificationId is used as the posted id, so the second message with 7 replaces the
        // first instead of adding a second notification.
        service.onMessageReceived(message("info", "7", "First", "one", null));
        service.onMessageReceived(message("info", "7", "Second", "two", null));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Second", shadowOf(notifications).getNotification(7).extras.getString(Notification.EXTRA_TITLE));

        // A non-numeric id still posts, here as a second notification, and a channel named in the
        // message overrides the level's channel.
        service.onMessageReceived(message("info", "x", "Third", "three", "custom-channel"));
        assertEquals(2, shadowOf(notifications).size());
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n -> "custom-channel".equals(n.getChannelId())));
    }

    @Test
    public void aSystemPageRegistersTheDefaultChannel() throws Exception {
        VantageSystem system = SystemsDatabase.getInstance().getSystem(0);
        system.setLocalIP("127.0.0.1");
        // The socket closes when the try block ends, so the system points at a freed port where
        // nothing listens and no controller is reached.
        try (ServerSocket closed = new ServerSocket(0)) {
            system.setLocalPort(closed.getLocalPort());
        }
        SystemsDatabase.getInstance().updateSystem(system);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VantageActivity.class).putExtra("systemId", 0);
        Robolectric.buildActivity(VantageActivity.class, intent).create().start();
        // Opening a system page on its own creates the default channel, the one without a level
        // suffix, with no message received.
        assertNotNull(notifications.getNotificationChannel("sweethomeforvantage"));
    }

    /**
     * A null level or id is left out of the data map rather than stored as null, so callers can
     * exercise the missing-field paths.
     */
    private static RemoteMessage message(String level, String id, String title, String body, String channel) {
        Map<String, String> data = new HashMap<>();
        if (level != null) data.put("level", level);
        if (id != null) data.put("notificationId", id);
        return new RemoteMessage(data, new RemoteMessage.Notification(title, body, channel));
    }

    private static void assertLevel(Notification notification, int colour, String title, String body) {
        assertEquals(colour, notification.color);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
