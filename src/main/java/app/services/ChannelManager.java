/*
 * Registers one notification channel of default importance with the system on Android 8.0 (API 26)
 * and later, and does nothing on older versions. Callers get the lazily created single instance
 * through getInstance and then call init with a Context.
 */
package app.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;

public class ChannelManager {

    @Nullable
    private static ChannelManager instance;

    private ChannelManager() {
    }

    /**
     * The channel id and name are fixed literals. Registering an id that already exists updates
     * that channel rather than adding a second one, so calling init more than once does not create
     * duplicates.
     */
    private void createChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "SweetHomeChannel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("sweethomeforvantage", name, importance);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ChannelManager getInstance() {
        if (instance == null) {
            instance = new ChannelManager();
        }
        return instance;
    }

    public void init(Context context) {
        createChannel(context);
    }
}
