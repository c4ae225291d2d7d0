/*
 * Builds the HTTP requests for the licensing server and sends them through one shared OkHttp
 * client, and pingUrl sends a separate plain GET. Each request method sends form fields (as a
 * POST) to a fixed script under the base address from licensingUrl, except getNewId, a GET without
 * parameters. Each call is enqueued, so these methods return at once and the caller's Callback
 * gets the reply on OkHttp's background thread. buildDownloadUrl sends nothing and returns an
 * address with its parameters in the query string.
 */
package app.services;

import android.util.Log;

import androidx.annotation.Nullable;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.data.AppSettings;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ServerController {

    @Nullable
    private static ServerController instance;

    /**
     * A single client serves every request, so connections and threads are pooled across them.
     */
    private OkHttpClient client;

    private ServerController() {
        client = new OkHttpClient();
    }

    /**
     * The licensing server's address; the system property sweethome.licensing.url points the app
     * at another one, such as a stand-in on this machine.
     */
    private static String licensingUrl() {
        // The property is read on every call, so setting it later redirects the requests built
        // after that.
        return System.getProperty("sweethome.licensing.url", "https://licensing.example/api/");
    }

    public static ServerController getInstance() {
        if (instance == null) {
            instance = new ServerController();
        }

        return instance;
    }

    /**
     * Does nothing while auto-start is set. Only "http" and "https" send the GET, and any other
     * scheme value is ignored. Only the response code is read. Errors, including a malformed URL,
     * are only logged.
     */
    public static void pingUrl(final String url, final String scheme) {
        if (AppSettings.getInstance().isAutoStart()) {
            return;
        }
        try {
            Log.d("ServerController", "Send request " + url);
            URL requestUrl = new URL(url);

            // The scheme is lowercased first, so "HTTPS" matches too. An https URL paired with
            // "http" still works, because HttpsURLConnection extends HttpURLConnection. An http
            // URL paired with "https" fails the cast and is only logged.
            switch (scheme.toLowerCase()) {
                case "http":
                    HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();
                    con.setRequestMethod("GET");
                    // getResponseCode is the call that sends the request and waits for the reply.
                    // The body is never read.
                    con.getResponseCode();
                    con.disconnect();
                    break;
                case "https":
                    HttpsURLConnection conhttps = (HttpsURLConnection) requestUrl.openConnection();
                    conhttps.setRequestMethod("GET");
                    conhttps.getResponseCode();
                    conhttps.disconnect();
                    break;
            }
        } catch (Exception e) {
            Log.d("ServerController", e.getMessage());
        }
    }

    /**
     * Called by LicenceManager.activateLicence, which checks that the ticket, email and device id
     * are non-empty before calling it.
     */
    void activateLicence(String email, String deviceName, String model, String version, String os, String ticket, String newId, Callback callback) {

        FormBody body = new FormBody.Builder()
                .add("ticket", ticket)
                .add("newId", newId)
                .add("userEmail", email)
                .add("model", deviceName)
                .add("deviceName", model)
                .add("version", version)
                .add("os", os)
                .build();
        Request requestLicence = new Request.Builder()
                .url(licensingUrl() + "activatelicence.php")
                .post(body)
                .build();
        client.newCall(requestLicence).enqueue(callback);
    }

    /**
     * systemIndex is sent as its decimal string and timestamp through String.valueOf, so a null
     * index throws before any request is made.
     */
    void checkGraphics(String ticket, Integer systemIndex, String newId, long timestamp, Callback callback) {
        FormBody body = new FormBody.Builder()
                .add("ticket", ticket)
                .add("newId", newId)
                .add("index", systemIndex.toString())
                .add("timestamp", String.valueOf(timestamp))
                .build();
        Request requestLicence = new Request.Builder()
                .url(licensingUrl() + "checknewgraphics.php")
                .post(body)
                .build();
        client.newCall(requestLicence).enqueue(callback);
    }

    /**
     * Posts the stored code and device id. LicenceManager's loop calls this on every pass while a
     * code is stored.
     */
    void checkLicence(String licenceString, String newId, Callback callback) {
        FormBody body = new FormBody.Builder()
                .add("licenceString", licenceString)
                .add("newId", newId)
                .build();
        Request requestLicence = new Request.Builder()
                .url(licensingUrl() + "checklicence.php")
                .post(body)
                .build();
        client.newCall(requestLicence).enqueue(callback);
    }

    /**
     * Same ticket, device id and index fields as checkGraphics, plus a target field. A null index
     * throws before any request is made.
     */
    void getFileKey(String ticket, Integer systemIndex, String newId, String target, Callback callback) {
        FormBody body = new FormBody.Builder()
                .add("ticket", ticket)
                .add("newId", newId)
                .add("index", systemIndex.toString())
                .add("target", target)
                .build();
        Request requestLicence = new Request.Builder()
                .url(licensingUrl() + "getfilekey.php")
                .post(body)
                .build();
        client.newCall(requestLicence).enqueue(callback);
    }

    /**
     * Values are inserted into the query string as given. For example, ticket AB12, newId x9,
     * index 2 and key k give the base address followed by
     * downloadsystemfile.php?ticket=AB12&newId=x9&index=2&key=k.
     */
    String buildDownloadUrl(String ticket, Integer systemIndex, String newId, String fileKey) {
        return licensingUrl() + "downloadsystemfile.php?ticket=" + ticket + "&newId=" + newId + "&index=" + systemIndex + "&key=" + fileKey;
    }

    /**
     * The builder has no body, so OkHttp sends a GET with no parameters. The reply carries the new
     * device id that registerNewId stores.
     */
    void getNewId(Callback callback) {
        Request requestLicence = new Request.Builder()
                .url(licensingUrl() + "getnewid.php")
                .build();
        client.newCall(requestLicence).enqueue(callback);
    }

    /**
     * The value passed as systemNumber goes out in the ticket form field, and PushNotification
     * passes the stored short code here.
     */
    void registerDeviceToken(final String deviceToken, final String systemNumber, Callback callback) {

        FormBody body = new FormBody.Builder()
                .add("ticket", systemNumber)
                .add("deviceToken", deviceToken)
                .build();
        Request requestToken = new Request.Builder()
                .url(licensingUrl() + "registerdevicetoken.php")
                .post(body)
                .build();
        client.newCall(requestToken).enqueue(callback);
    }
}
