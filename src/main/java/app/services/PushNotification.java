/*
 * Shows incoming Firebase Cloud Messaging messages as system notifications and sends the device's
 * messaging token to the licensing server. showForegroundNotification reads the title, body and
 * channel id from the message's notification part, and the level and id from its data map. It
 * picks a color and large icon by level, makes sure the info, warning and alarm channels exist,
 * then posts the notification. saveDeviceToken stores the token, and registerDeviceToken sends it
 * only when a licence code, the token and the ticket are all stored. Building the singleton also
 * sends it when a token is already saved.
 */
package app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.data.NotificationStore;
import app.data.SecureStore;

import java.io.IOException;

import www.lifetronic.it.sweethome.R;

public class PushNotification {

    @Nullable
    private static PushNotification instance;
    private final String tag = "PushNotification";

    /**
     * Constructing the singleton makes one registration attempt when a token is saved, so the
     * first getInstance call may start a network request.
     */
    private PushNotification() {
        String deviceToken = NotificationStore.getInstance().getDeviceToken();

        if(deviceToken != null && !deviceToken.isEmpty()) {
            registerDeviceToken();
        }
    }

    /**
     * Looks up each of the three level channels by its resource id and creates only the missing
     * ones, so a channel already registered keeps its current settings. All three use high
     * importance, vibration and their own sound from the raw resources.
     */
    private void createChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel infoNotificationChannel = notificationManager.getNotificationChannel(context.getString(R.string.info_notification_channel_id));
            if(infoNotificationChannel == null) {
                createChannel(context, context.getString(R.string.info_notification_channel_id), context.getString(R.string.info_notification_channel_name), context.getString(R.string.info_notification_channel_description), NotificationManager.IMPORTANCE_HIGH, true, "info_sound");
            }
            NotificationChannel warningNotificationChannel = notificationManager.getNotificationChannel(context.getString(R.string.warning_notification_channel_id));
            if(warningNotificationChannel == null) {
                createChannel(context, context.getString(R.string.warning_notification_channel_id), context.getString(R.string.warning_notification_channel_name), context.getString(R.string.warning_notification_channel_description), NotificationManager.IMPORTANCE_HIGH, true, "warning_sound");
            }
            NotificationChannel alarmNotificationChannel = notificationManager.getNotificationChannel(context.getString(R.string.alarm_notification_channel_id));
            if(alarmNotificationChannel == null) {
                createChannel(context, context.getString(R.string.alarm_notification_channel_id), context.getString(R.string.alarm_notification_channel_name), context.getString(R.string.alarm_notification_channel_description), NotificationManager.IMPORTANCE_HIGH, true, "error_sound");
            }
        }
    }

    /**
     * Builds one channel with an optional vibration pattern and an optional sound, then registers
     * it with the system.
     */
    private void createChannel(Context context, String id, String name, String description, int importance, boolean vibration, @Nullable String sound) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            if(vibration) {
                channel.enableVibration(true);
                // Pattern values are milliseconds, starting with a pause: wait 100, vibrate 200,
                // wait 300, vibrate 400, wait 500.
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            }
            if(sound != null) {
                Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + sound);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                channel.setSound(soundUri, audioAttributes);
            }

            notificationManager.createNotificationChannel(channel);
        }
    }

    public static PushNotification getInstance() {
        if (instance == null) {
            instance = new PushNotification();
        }
        return instance;
    }

    /**
     * Returns without a request when the licence code, the saved token or the ticket is missing,
     * so the token is only sent for a licensed device. Calling it again once all three exist sends
     * it then.
     */
    public void registerDeviceToken() {
        String licence = SecureStore.getInstance().getCode();

        if (licence == null || licence.isEmpty()) {
            return;
        }

        String deviceToken = NotificationStore.getInstance().getDeviceToken();
        if (deviceToken == null) {
            return;
        }
        String ticket = SecureStore.getInstance().getShortCode();
        if(ticket == null || ticket.isEmpty()) {
            return;
        }

        ServerController.getInstance().registerDeviceToken(deviceToken, ticket, new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    Log.d(tag, "registerDeviceToken - Token successfully registered on the server" + response.message());
                } else {
                    Log.d(tag, "registerDeviceToken - Connection is refused from the server" + response.message());
                }
                // The body is never read, so the response is closed here to release its
                // connection.
                response.close();
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d(tag, "registerDeviceToken - Can't connect to the server, check connection" + e.getMessage());
            }
        });
    }

    /**
     * Only stores the token. It is sent at the next registerDeviceToken call, or when the
     * singleton is first built.
     */
    public void saveDeviceToken(String deviceToken) {
        NotificationStore.getInstance().setDeviceToken(deviceToken);
        Log.d(tag, "saveDeviceToken - Token locally saved");
    }

    /**
     * A message without a notification part is dropped, and so is one with a missing or empty
     * title or body.
     */
    public void showForegroundNotification(Context context, RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() == null) {
            Log.e(tag, "showForegroundNotification - remoteMessage.getNotification() is NULL");
            return;
        }

        String title = parseNotificationTitle(remoteMessage);
        String text = parseNotificationText(remoteMessage);
        // The channel id comes from the notification part, while the level and id come from the
        // data map.
        String channelId = parseNotificationChannelId(remoteMessage);
        String level = parseNotificationLevel(remoteMessage);
        String notificationIdPayload = parseNotificationId(remoteMessage);

        if (title == null || title.isEmpty() || text == null || text.isEmpty()) {
            Log.e(tag, "showForegroundNotification - Error while parsing remoteMessage notification. title=" + title + " body=" + text);
            return;
        }

        if (level == null) {
            level = "info";
        }
        // With no channel id in the message, the id is built from the level, info when none is given.
        if (channelId == null || channelId.isEmpty()) {
            channelId = "sweethomeforvantage-" + level;
        }
        // A missing id becomes "0". A zero, negative or non-numeric id is replaced further down by
        // a time-based id.
        int notificationId = 0;
        try {
            if (notificationIdPayload == null) {
                notificationIdPayload = "0";
            }
            // For example, "7" gives id 7, so a later message with id 7 replaces the earlier
            // notification instead of adding one.
            notificationId = Integer.parseInt(notificationIdPayload);
        } catch (NumberFormatException e) {
            // not a number: the id stays 0 and a time-based one is used below
        }

        int color;
        Drawable icon;

        // Any level other than alarm or warning, including the info default, gets the info color
        // and icon.
        switch (level) {
            case "alarm":
                color = context.getResources().getColor(R.color.colorNorificationAlarm);
                icon = context.getResources().getDrawable(R.drawable.ic_alarm);
                break;
            case "warning":
                color = context.getResources().getColor(R.color.colorNorificationWarning);
                icon = context.getResources().getDrawable(R.drawable.ic_warning);
                break;
            case "info":
            default:
                color = context.getResources().getColor(R.color.colorNorificationInfo);
                icon = context.getResources().getDrawable(R.drawable.ic_info);
                break;
        }

        Bitmap largeIcon;
        // The large icon has to be a Bitmap. A bitmap drawable is used as it is, and any other
        // drawable is drawn onto a new ARGB_8888 bitmap of its intrinsic size.
        if (icon instanceof BitmapDrawable) {
            largeIcon = ((BitmapDrawable) icon).getBitmap();
        } else if (icon != null) {
            largeIcon = Bitmap.createBitmap(icon.getIntrinsicWidth(),
                    icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(largeIcon);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        } else {
            largeIcon = null;
        }

        // Ensures the three level channels exist before posting, because on API 26 and later a
        // notification for an unregistered channel id is not shown.
        createChannels(context);
        // setPriority only takes effect below API 26. From API 26 on, the channel's importance
        // decides how the notification appears.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH);

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        // A resolved color of 0 is skipped, and the system's default accent is used instead.
        if (color != 0) {
            builder.setColor(color);
        }

        // Example: a missing id, "0", "-3" or "abc" all end up here and get the current time in
        // milliseconds cut to an int, which can itself be negative. Two such notifications share
        // an id only if they arrive in the same millisecond.
        if (notificationId <= 0) {
            notificationId = (int) System.currentTimeMillis();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());

    }

    /**
     * Called only after showForegroundNotification has confirmed that getNotification() is not
     * null.
     */
    @Nullable
    private String parseNotificationTitle(RemoteMessage remoteMessage) {
        return remoteMessage.getNotification().getTitle();
    }

    @Nullable
    private String parseNotificationText(RemoteMessage remoteMessage) {
        return remoteMessage.getNotification().getBody();
    }

    @Nullable
    private String parseNotificationChannelId(RemoteMessage remoteMessage) {
        return remoteMessage.getNotification().getChannelId();
    }

    /**
     * Read from the data map, so it is null unless the sender included this key.
     */
    @Nullable
    private String parseNotificationLevel(RemoteMessage remoteMessage) {
        return remoteMessage.getData().get("level");
    }

    @Nullable
    private String parseNotificationId(RemoteMessage remoteMessage) {
        // Read from the data map, so it is null unless the sender included this key.
        return remoteMessage.getData().get("notificationId");
    }

}
