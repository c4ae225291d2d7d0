package app.services;

import android.util.Log;

import androidx.annotation.Nullable;

import g.f_2;
import g.q;
import g.w;
import g.z;

import app.data.AppSettings;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Singleton holding one shared HTTP client. Every request is queued asynchronously, and the given
 * callback runs on the client's thread.
 */
public class ServerController {

    @Nullable
    private static ServerController instance;

    private w client;

    private ServerController() {
        client = new w();
    }

    public static ServerController getInstance() {
        if (instance == null) {
            instance = new ServerController();
        }

        return instance;
    }

    /**
     * Does nothing while auto-start is set. Only "http" and "https" open a connection, and any
     * other method value is ignored. No response is read. Errors, including a malformed URL, are
     * only logged.
     */
    public static void pingUrl(final String url, final String method) {
        if (AppSettings.getInstance().isAutoStart()) {
            return;
        }
        try {
            Log.d("ServerController", "Send request " + url);
            URL obj = new URL(url);

            switch (method.toLowerCase()) {
                case "http":
                    HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                    con.setRequestMethod("GET");
                    con.disconnect();
                    break;
                case "https":
                    HttpsURLConnection conhttps = (HttpsURLConnection) obj.openConnection();
                    conhttps.setRequestMethod("GET");
                    conhttps.disconnect();
                    break;
            }
        } catch (Exception e) {
            Log.d("ServerController", e.getMessage());
        }
    }

    /**
     * Sends a form-encoded POST to the activation endpoint with the device, ticket and id fields.
     */
    void activateLicence(String email, String deviceName, String model, String version, String os, String ticket, String newId, f_2 callback) {

        q body = new q.a_2()
                .a("ticket", ticket)
                .a("newId", newId)
                .a("userEmail", email)
                .a("model", deviceName)
                .a("deviceName", model)
                .a("version", version)
                .a("os", os)
                .b();
        z requestLicence = new z.a_2()
                .h("https://licensing.example/api/activatelicence.php")
                .f(body)
                .a();
        client.a(requestLicence).t(callback);
    }

    /**
     * The index and timestamp are sent as decimal strings. A null systemIndex throws before any
     * request.
     */
    void checkGraphics(String ticket, Integer systemIndex, String newId, long timestamp, f_2 callback) {
        q body = new q.a_2()
                .a("ticket", ticket)
                .a("newId", newId)
                .a("index", systemIndex.toString())
                .a("timestamp", String.valueOf(timestamp))
                .b();
        z requestLicence = new z.a_2()
                .h("https://licensing.example/api/checknewgraphics.php")
                .f(body)
                .a();
        client.a(requestLicence).t(callback);
    }

    void checkLicence(String licenceString, String newId, f_2 callback) {
        q body = new q.a_2()
                .a("licenceString", licenceString)
                .a("newId", newId)
                .b();
        z requestLicence = new z.a_2()
                .h("https://licensing.example/api/checklicence.php")
                .f(body)
                .a();
        client.a(requestLicence).t(callback);
    }

    void getFileKey(String ticket, Integer systemIndex, String newId, String target, f_2 callback) {
        q body = new q.a_2()
                .a("ticket", ticket)
                .a("newId", newId)
                .a("index", systemIndex.toString())
                .a("target", target)
                .b();
        z requestLicence = new z.a_2()
                .h("https://licensing.example/api/getfilekey.php")
                .f(body)
                .a();
        client.a(requestLicence).t(callback);
    }

    /**
     * Parameters are concatenated into the query string exactly as given.
     */
    String buildDownloadUrl(String ticket, Integer systemIndex, String newId, String fileKey) {
        return "https://licensing.example/api/downloadsystemfile.php?ticket=" + ticket + "&newId=" + newId + "&index=" + systemIndex + "&key=" + fileKey;
    }

    /**
     * A plain GET with no body. The reply carries the new device id.
     */
    void getNewId(f_2 callback) {
        z requestLicence = new z.a_2()
                .h("https://licensing.example/api/getnewid.php")
                .a();
        client.a(requestLicence).t(callback);
    }

    /**
     * The systemNumber argument is sent under the "ticket" field.
     */
    void registerDeviceToken(final String deviceToken, final String systemNumber, f_2 callback) {

        q body = new q.a_2()
                .a("ticket", systemNumber)
                .a("deviceToken", deviceToken)
                .b();
        z requestToken = new z.a_2()
                .h("https://licensing.example/api/registerdevicetoken.php")
                .f(body)
                .a();
        client.a(requestToken).t(callback);
    }
}
