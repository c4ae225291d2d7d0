/*
 * Keeps the push device token in a private preferences file opened under the same name as
 * AppSettings, behind a singleton that init must create before getInstance returns non-null.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import app.exception.NullContextException;

public class NotificationStore {
    private static NotificationStore instance;
    private final String storeName = "NotificationsData";
    private Context context;
    private SharedPreferences prefs;

    private NotificationStore(Context ctx) {
        context = ctx;
        // Same file name as AppSettings, so keys written here and there share one namespace.
        prefs = context.getSharedPreferences("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F31709", Context.MODE_PRIVATE);
    }

    public static synchronized NotificationStore getInstance() {
        return instance;
    }

    /**
     * A null Context throws; a second call keeps the first instance.
     */
    public static synchronized void init(Context ctx) throws NullContextException {
        if (ctx == null) {
            throw new NullContextException();
        }
        if (instance == null) {
            instance = new NotificationStore(ctx);
        }
    }

    /**
     * Returns null when no device token has been stored.
     */
    public String getDeviceToken() {
        return prefs.getString("A45F2B93356E3597D308F2A4BE6828F9", null);
    }

    /**
     * Storing null through putString removes the key, so a later getDeviceToken returns null.
     */
    public void setDeviceToken(String deviceToken) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("A45F2B93356E3597D308F2A4BE6828F9", deviceToken);
        editor.apply();
    }
}
