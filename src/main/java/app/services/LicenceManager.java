/*
 * Keeps the licence state in step with a licensing server. A loop started by startVerifyThread
 * asks the server for a device id until SecureStore holds one, and checks the stored licence code
 * every ten seconds. Successful replies refresh the offline allowance and the allowed system
 * count, while rejections delete the licence. When the server can't be reached, checkTimestamp
 * records the time of the first failure and deletes the licence once the stored allowance, in
 * seconds, has passed. activateLicence validates user input, posts an activation request and
 * stores the returned code.
 */
package app.services;

import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.data.SecureStore;
import app.data.SystemsDatabase;
import app.media.EmailValidator;

import java.io.IOException;

import www.lifetronic.it.sweethome.R;

public class LicenceManager {

    @Nullable
    private static LicenceManager instance;
    private final String tag = "LicenceManager";
    /**
     * Set true as soon as a local code is found, before the server has answered, and after a
     * successful activation. Set false when no code is stored or deleteLicence runs.
     */
    public static Boolean licenced = false;

    /**
     * Read by LicenceThread on every pass, so a listener set later is used from the next check. It
     * may be null, and then errors are only logged.
     */
    private ErrorListener errorListener;
    /**
     * getInstance fills this with an unstarted HandlerThread, so startVerifyThread finds it not
     * alive and replaces it with a plain Thread running LicenceThread.
     */
    @Nullable
    private static Thread verifyThread;

    /**
     * onDataError reports input rejected before any request is sent. onConnectionError reports a
     * non-2xx reply or a network failure. onActivationError reports an already active ticket or a
     * server rejection. onSuccess runs after the code is stored. Network results arrive on
     * OkHttp's callback thread, not the main thread.
     */
    public interface ActivationCallback {
        void onSuccess(String title, String message);

        void onDataError(String errorTitle, String errorMessage);

        void onConnectionError(String errorTitle, String errorMessage);

        void onActivationError(String errorTitle, String errorMessage);
    }

    private LicenceManager() {
    }

    /**
     * Synchronized on the instance, like activateLicence, so the loop's local checks and an
     * activation don't interleave. The server reply arrives later on another thread, outside the
     * lock.
     */
    private synchronized void checkLicence(@Nullable final ErrorListener errorListener) {

        String newId = SecureStore.getInstance().getRefreshToken();
        String licence = SecureStore.getInstance().getCode();

        // With no stored code there is nothing to verify, so no request is sent.
        if (licence == null || licence.isEmpty()) {
            Log.d(tag, "The Local Licence does not exist.");
            licenced = false;
            return;
        }
        // The flag is set before the server answers. Only a rejection, the third status or an
        // expired offline allowance clears it again.
        licenced = true;
        Log.d(tag, "The Local Licence exist.");

        ServerController.getInstance().checkLicence(licence, newId, new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A non-2xx reply is only logged. It leaves the code, the expiry and the failure
                // time untouched, and it doesn't count toward the offline limit.
                if (response.isSuccessful()) {

                    JsonObject json = new Gson().fromJson(response.body().string(), JsonObject.class);
                    // The status value selects one of three outcomes. Any other value changes
                    // nothing.
                    String status = json.get("5F241C8C8F985B3C51E05D39CF030F4C").getAsString();

                    if (status.equalsIgnoreCase("D0749AABA8B833466DFCBB0428E4F89C")) {

                        // The expiry stored here is the number of seconds checkTimestamp allows
                        // between the first failure and deletion. Resetting the failure time means
                        // the countdown starts over at the next network failure.
                        Long maxTimeWithoutConnection = json.get("25416034FA27A01A448BFE8A1960CD33").getAsLong();
                        SecureStore.getInstance().setExpiry(maxTimeWithoutConnection);
                        int maxSystems = json.get("8F2DF7FF28B45F078AD51954F6E3E94E").getAsInt();
                        SystemsDatabase.getInstance().setSystemCount(maxSystems);
                        Log.d(tag, "STATUS -> SUCCESS " + "Max time without connection = " + maxTimeWithoutConnection + ", Number of systems = " + maxSystems);
                        resetFailTimestamp();

                    } else if (status.equalsIgnoreCase("B9E14D9B2886BCFF408B85AEFA780419")) {

                        // The licence is deleted locally, and the server's message goes to the
                        // listener if one is set.
                        Log.d(tag, "STATUS -> FAILED");
                        String errorMessage = json.get("48F8F095E6976A1A9CAC762F8B31BFA3").getAsString();
                        deleteLicence();
                        if (errorListener != null) {
                            errorListener.onError("Licence error", errorMessage);
                        }
                    } else if (status.equalsIgnoreCase("8C1EAB93370BC329E2F57DD2AEF9B103")) {

                        // This status deletes the licence without notifying the listener.
                        Log.d(tag, "STATUS -> BRASALO");
                        deleteLicence();
                    }
                } else {
                    Log.d(tag, response.message());
                }

            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Only a failure to reach the server, not an error status, goes through the
                // offline-time check.
                Log.d(tag, e.getMessage());
                checkTimestamp(errorListener);
            }
        });
    }


    /**
     * Requests a device id only while none is stored. Once one is saved, every later call returns
     * at once. A failed or non-2xx request leaves the id null, and the next loop pass tries again.
     */
    private void registerNewId() {
        if (SecureStore.getInstance().getRefreshToken() != null) {
            Log.d(tag, "Couldn't set the new id because it already set and exist. newId = " + SecureStore.getInstance().getRefreshToken());
            return;
        }
        ServerController.getInstance().getNewId(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String resp = "";
                if (response.isSuccessful()) {

                    JsonObject json = new Gson().fromJson(response.body().string(), JsonObject.class);

                    String newId = json.get("16A8F1F2174C21E0855FBEC57651895C").getAsString();
                    SecureStore.getInstance().setRefreshToken(newId);

                    resp = "newId returned from the server:" + newId;

                } else {
                    resp = response.message();
                }

                Log.d(tag, resp);

            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d(tag, "onFailure " + e.getMessage());
            }
        });
    }

    /**
     * Runs after each network failure of a licence check. A failure time in the future means the
     * device clock was moved back, and the licence is deleted. Otherwise the licence is deleted
     * once the elapsed seconds exceed the stored expiry.
     */
    private void checkTimestamp(@Nullable ErrorListener errorListener) {

        // A stored time of 0 means no failure has been recorded, so the first failure only stamps
        // the current time in milliseconds and deletes nothing.
        if (SecureStore.getInstance().getTokenTimestamp() == 0L) {
            Log.d(tag, "Failed timestamp setted");
            SecureStore.getInstance().setTokenTimestamp(System.currentTimeMillis());
            return;
        }

        if (SecureStore.getInstance().getTokenTimestamp() != 0L) {

            // Both times are compared in whole seconds. A failure time within the current second
            // matches neither branch, and nothing happens.
            if (SecureStore.getInstance().getTokenTimestamp() / 1000 > System.currentTimeMillis() / 1000) {
                Log.d(tag, "The user modify the current date.");
                if (errorListener != null) {
                    errorListener.onError("Licence error", "Current date on this device is changed");
                }
                deleteLicence();
            } else if (System.currentTimeMillis() / 1000 > SecureStore.getInstance().getTokenTimestamp() / 1000) {

                // The logged day count is the elapsed seconds divided by 86,400 and rounded. For
                // example, 129,600 s gives 1.5, which is logged as 2.
                Log.d(tag, "Days passed without licence -> " +
                        (Math.round((System.currentTimeMillis() / 1000 - SecureStore.getInstance().getTokenTimestamp() / 1000) / (86400.0f))) +
                        "   Days passed in seconds -> " + (System.currentTimeMillis() / 1000 - SecureStore.getInstance().getTokenTimestamp() / 1000));

                // Example: failure stamped at 1,000,000,000 ms with expiry 86,400. A failure at
                // 1,090,000,000 ms gives 1,090,000 − 1,000,000 = 90,000 s, which is more than
                // 86,400, so the licence is deleted.
                if ((System.currentTimeMillis() / 1000 - SecureStore.getInstance().getTokenTimestamp() / 1000) > SecureStore.getInstance().getExpiry()) {
                    if (errorListener != null) {
                        errorListener.onError("Licence error", "Licence expired");
                    }
                    deleteLicence();
                }
            }
        }

    }

    /**
     * Clears the code, the failure time and the expiry, so the next pass finds no code and skips
     * the server check. The device id is kept for a later activation.
     */
    private void deleteLicence() {
        Log.d(tag, "Delete the licence, locally");
        SecureStore.getInstance().clearCode();
        SecureStore.getInstance().setTokenTimestamp(0L);
        SecureStore.getInstance().setExpiry(0L);
        licenced = false;
    }

    /**
     * The first call also stores an unstarted HandlerThread in verifyThread. startVerifyThread
     * relies on that value for its isAlive check.
     */
    public static LicenceManager getInstance() {
        if (instance == null) {
            instance = new LicenceManager();
            verifyThread = new HandlerThread("VerifyLicenceThread");
        }
        return instance;
    }

    /**
     * Turns a missing short code into an empty string, so the comparison in activateLicence never
     * compares against null.
     */
    private String getTicket() {
        String ticket = SecureStore.getInstance().getShortCode();
        if (ticket == null) {
            ticket = "";
        }
        return ticket;
    }

    /**
     * Puts the failure time back to 0, which checkTimestamp reads as no failure recorded. A null
     * stored time is left as it is.
     */
    private void resetFailTimestamp() {
        if (SecureStore.getInstance().getTokenTimestamp(
        ) == null) {
            return;
        }
        SecureStore.getInstance().setTokenTimestamp(0L);
        Log.d(tag, "Reset of fail timestamp.");
    }

    /**
     * Inputs are checked in this order: ticket, email, device id, then email format. The first
     * problem is reported through onDataError, and no request is sent. The device id comes from
     * registerNewId, so activation keeps failing with a data error until the loop has obtained
     * one.
     */
    public synchronized void activateLicence(Context context, String email, @NonNull String ticket, final ActivationCallback callback) {
        String userEmail = email;
        String newId = SecureStore.getInstance().getRefreshToken();
        // The device kind comes from a boolean resource and is reported as Tablet or Phone.
        String deviceName = context.getResources().getBoolean(R.bool.isTablet) ? "Tablet" : "Phone";
        String model = Build.MODEL;
        String version = String.valueOf(Build.VERSION.RELEASE);
        String os = "1";

        Log.d(tag, ticket + ", " + userEmail + ", " + deviceName + ", " + newId + ", " + model + ", " + version + ", " + os);

        if (ticket == null || ticket.equals("")) {
            Log.d(tag, "The ticket field is empty");
            callback.onDataError("Data error", "The ticket field is empty");
            return;

        } else if (userEmail == null || userEmail.equals("")) {
            Log.d(tag, "The email address field is empty");
            callback.onDataError("Data error", "The email address field is empty");
            return;

        } else if (newId == null || newId.equals("")) {
            Log.d(tag, "Id not setted. Can't connect to the server, check connection");
            callback.onDataError("Data error", "Id not setted. Can't connect to the server, check connection");
            return;

        } else if (!EmailValidator.isValid(email)) {
            Log.d(tag, "The Email address is not valid, check email");
            callback.onDataError("Data error", "The Email address is not valid, check email");
            return;
        }

        // Activating the ticket that is already stored is refused while licensed. A different
        // ticket still goes to the server.
        if (licenced && getTicket().equals(ticket)) {
            callback.onActivationError("Activation error", "Licence already Activated");
            return;
        }

        ServerController.getInstance().activateLicence(userEmail, deviceName, model, version, os, ticket, newId, new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                if (response.isSuccessful()) {

                    JsonObject json = new Gson().fromJson(response.body().string(), JsonObject.class);
                    String status = json.get("5F241C8C8F985B3C51E05D39CF030F4C").getAsString();

                    // On success, the code, the offline allowance, the system count and the email
                    // (through setToken) are stored before licenced is set and onSuccess runs. The
                    // next loop pass then verifies the new code.
                    if (status.equalsIgnoreCase("D0749AABA8B833466DFCBB0428E4F89C")) {

                        String licenceString = json.get("8F4C2D88C365421904ECCFC782750D28").getAsString();
                        Long maxTimeWithoutConnection = json.get("25416034FA27A01A448BFE8A1960CD33").getAsLong();
                        int maxSystems = json.get("8F2DF7FF28B45F078AD51954F6E3E94E").getAsInt();

                        SecureStore.getInstance().setCode(licenceString);
                        SecureStore.getInstance().setExpiry(maxTimeWithoutConnection);
                        SystemsDatabase.getInstance().setSystemCount(maxSystems);
                        SecureStore.getInstance().setToken(userEmail);

                        licenced = true;
                        Log.d(tag, "ActivateLicenceRequest successfully: "
                                + "Ticket = " + SecureStore.getInstance().getShortCode() + ", " + "maxTimeWithoutConnection = " + maxTimeWithoutConnection + ", " + "maxSystems = " + maxSystems);
                        callback.onSuccess("Activation success", "Successful Activation");

                    }
                    // This is a separate if, not an else-if. A status matching neither value
                    // produces no callback at all.
                    if (status.equalsIgnoreCase("B9E14D9B2886BCFF408B85AEFA780419")) {

                        String errorMessage = json.get("48F8F095E6976A1A9CAC762F8B31BFA3").getAsString();
                        Log.d(tag, "Activation error " + errorMessage);
                        callback.onActivationError("Activation error", errorMessage);
                    }
                } else {
                    // A non-2xx reply is reported exactly like a network failure.
                    Log.d(tag, "Connection is refused from the server" + response.message());
                    callback.onConnectionError("Activation error", "Can't connect to the server, check connection");
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d(tag, "Can't connect to the server, check connection" + e.getMessage());
                callback.onConnectionError("Activation error", "Can't connect to the server, check connection");
            }
        });
    }


    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Starts the loop only when the current thread is not alive, so repeated calls while it runs
     * do nothing. After the loop has ended, the next call starts a fresh one.
     */
    public void startVerifyThread() {

        if (!verifyThread.isAlive()) {
            LicenceManager.LicenceThread licenced = new LicenceManager.LicenceThread();
            verifyThread = new Thread(licenced);
            verifyThread.start();
        }
    }

    /**
     * An inner class, so it calls the manager's private methods and reads errorListener directly.
     * Each pass requests a device id if one is missing, checks the licence, then sleeps ten
     * seconds.
     */
    private class LicenceThread implements Runnable {

        @Override
        public void run() {

            // Loops until interrupted. The interrupt takes effect at the sleep, and a pending
            // interrupt ends the loop at the next sleep.
            while (true) {
                try {
                    registerNewId();
                    checkLicence(errorListener);
                    Thread.sleep(DateUtils.SECOND_IN_MILLIS * 10);
                } catch (InterruptedException e) {
                    Log.d(tag, "The LicenceManagerThread is interrupted");
                    return;
                }
            }
        }
    }

    /**
     * Receives licence errors from checkLicence and checkTimestamp on OkHttp's callback thread,
     * not the main thread.
     */
    public interface ErrorListener {
        void onError(String errorTitle, String errorMessage);
    }


}
