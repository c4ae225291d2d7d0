/*
 * Persists the app's on/off display and behaviour flags and one integer update mode in a private
 * SharedPreferences file, behind a process-wide singleton. init must run with a non-null Context
 * before getInstance returns anything but null, and a second init keeps the first instance. Each
 * getter reads one key and falls back to false or 0 when nothing was stored. Each setter writes
 * that same key through apply, which updates the in-memory value at once and writes to disk later.
 * Constructing the instance also ensures a directory exists under the external storage root.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import app.exception.NullContextException;

import java.io.File;

public class AppSettings {
    /**
     * Stays null until init runs; getInstance never creates it.
     */
    private static AppSettings instance;
    private Context context;
    /**
     * Opened once in the constructor. NotificationStore opens a file under the same name, so the
     * keys of both classes share one preferences file.
     */
    private SharedPreferences prefs;
    /**
     * Subdirectory of the external storage root, created on first construction if it is missing.
     */
    private File splashDir;

    private AppSettings(Context c) {
        context = c;
        // MODE_PRIVATE keeps the file to this app. Changing the name here without changing
        // NotificationStore would split the two classes into separate files.
        prefs = context.getSharedPreferences("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F31709", Context.MODE_PRIVATE);
        splashDir = new File(Environment.getExternalStorageDirectory() + "/sweethome", "customImageSplashScreen");
        String message;
        // mkdirs also creates missing parents. A false result is only logged, so construction
        // still succeeds even when the directory could not be made.
        if (!splashDir.exists()) {
            if (splashDir.mkdirs()) {
                message = "Directory " + splashDir.getPath() + " created";
            } else {
                message = "Directory not created " + splashDir.getPath();
            }
        } else {
            message = "Directory already exist";
        }

        Log.d("AppSettings", message);
    }

    /**
     * Shares the class lock with init and returns null before init has run.
     */
    public static synchronized AppSettings getInstance() {
        return instance;
    }

    /**
     * A null Context throws before the singleton is touched. Once an instance exists, later calls
     * do nothing, so any Context passed to them is ignored.
     */
    public static synchronized void init(Context c) throws NullContextException {
        if (c == null) {
            throw new NullContextException();
        }
        if (instance == null) {
            instance = new AppSettings(c);
        }
    }

    /**
     * False when the key has never been written.
     */
    public boolean isAutoStart() {
        return prefs.getBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F31709219C3A41D1737589E9D4C670933179503F2A717EE140168E49636B3B31A96A51", false);
    }

    /**
     * Fixed at false; no stored value is consulted.
     */
    public boolean isDebugMode() {
        return false;
    }

    /**
     * apply queues the disk write and returns at once, and the in-memory value changes
     * immediately, so isAutoStart sees the new value on the next call.
     */
    public void setAutoStart(boolean b) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F31709219C3A41D1737589E9D4C670933179503F2A717EE140168E49636B3B31A96A51", b);
        editor.apply();
    }

    /**
     * Returns 0 when no mode has been stored yet.
     */
    public int getAutoUpdateMode() {
        return prefs.getInt("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F317092142e71700b56df5d931e3043d7f0214b4121c8ac8d4bb3432c975caba08976f", 0);
    }

    /**
     * Any int is stored as given; no range check is made. getAutoUpdateMode hands it back
     * unchanged.
     */
    public void setAutoUpdateMode(int mode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F317092142e71700b56df5d931e3043d7f0214b4121c8ac8d4bb3432c975caba08976f", mode);
        editor.apply();
    }

    /**
     * False until setKeepScreenOn stores true; the getter and setter must use the identical key
     * string, or reads silently fall back to the default.
     */
    public boolean isKeepScreenOn() {
        return prefs.getBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F317094355C12C4DC97F0C43684A6EEF0E2736E01338A40EA94160EFD1219A82848BD5", false);
    }

    public void setKeepScreenOn(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F317094355C12C4DC97F0C43684A6EEF0E2736E01338A40EA94160EFD1219A82848BD5", value);
        editor.apply();
    }

    public boolean isPinchToZoom() {
        // This key differs from the auto-update mode key only in a few middle characters. Storing
        // a boolean and an int under one key would make the other getter fail with a
        // ClassCastException, so keep the two strings distinct when editing.
        return prefs.getBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F317092142e71700b56df5d931e3043d7f0214b4121c8ac8d4bb9a48c975caba08976f", false);
    }

    public void setPinchToZoom(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F317092142e71700b56df5d931e3043d7f0214b4121c8ac8d4bb9a48c975caba08976f", value);
        editor.apply();
    }

    public boolean isShakeBackEnabled() {
        // Same pattern: the default false is returned until setShakeBackEnabled writes this key.
        return prefs.getBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F317096EADF9C106D3FE62EEB131EA4A55C090E4ECBF85F8CE42B5ED6E90F028B3C6C3", false);
    }

    public void setShakeBackEnabled(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F317096EADF9C106D3FE62EEB131EA4A55C090E4ECBF85F8CE42B5ED6E90F028B3C6C3", value);
        editor.apply();
    }

    public boolean isBatteryStatusShown() {
        // Read and written under one shared key string; the value stays false until the setter is
        // called.
        return prefs.getBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F317096A60A9BD4469B0657399389A4B5891223B6A9D3174B910D8BF08F8150A196BCF", false);
    }

    public void setBatteryStatusShown(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F317096A60A9BD4469B0657399389A4B5891223B6A9D3174B910D8BF08F8150A196BCF", value);
        editor.apply();
    }

    public boolean isConnectionTypeShown() {
        // False until setConnectionTypeShown stores a value under this key.
        return prefs.getBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F31709C40603FA8AD81666D3F28ADD69A5139EEFC2351F5FC90AA4BF9916FD7D8BCAE2", false);
    }

    public void setConnectionTypeShown(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F31709C40603FA8AD81666D3F28ADD69A5139EEFC2351F5FC90AA4BF9916FD7D8BCAE2", value);
        editor.apply();
    }

    public boolean isClickSoundEnabled() {
        // False until setClickSoundEnabled stores a value under this key.
        return prefs.getBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F31709C85CEF97CCF9889FF2BD973DC3370E68CC405B06C99B5CE64F8F5B7135231fdd", false);
    }

    public void setClickSoundEnabled(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F31709C85CEF97CCF9889FF2BD973DC3370E68CC405B06C99B5CE64F8F5B7135231fdd", value);
        editor.apply();
    }

    public boolean isStretched() {
        // The key mixes upper- and lower-case hex characters and is matched exactly, so the setter
        // must use the identical string.
        return prefs.getBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F317091219929bd7c1c9f41265f9b466be9f4bf449ee2142b8691a85067baafc698d39", false);
    }

    public void setStretched(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F317091219929bd7c1c9f41265f9b466be9f4bf449ee2142b8691a85067baafc698d39", value);
        editor.apply();
    }

    /**
     * Read-only here: this class offers no setter for the portrait flag.
     */
    public boolean isPortraitEnabled() {
        // Returns false unless some other writer stores this key into the same preferences file.
        return prefs.getBoolean("E9D1A30896C590135A26642D482DD044F46C7367E8466612756CB311A8F31709A6616A87C72F8766024FAC573963394436BF51F6CB92A9E1E564C57082622EC3", false);
    }
}
