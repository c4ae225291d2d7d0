/*
 * Manages locally stored control systems: it fetches per-system files from the server, unpacks a
 * downloaded archive into a per-system folder, and checks that folder before use. Download and
 * sync both start in fetchConfiguration, which reads the stored credentials and asks
 * ServerController for a file key. That key builds a download URL whose body is either a JSON
 * configuration copied onto the VantageSystem record or a zip archive handed to extractSystem.
 * Per-system folder lookups go through getSystemDir, and the static database field they read is
 * set only by the constructor, so getInstance must have run once before any static method touches
 * the disk. Results come back through the nested callback interfaces rather than through return
 * values.
 */
package app.services;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.data.SecureStore;
import app.data.SystemsDatabase;
import app.vantage.model.VantageSystem;
import app.media.ZipExtractor;
import app.media.xml.PageXmlExporter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class SystemsManager {
    private static SystemsManager instance;
    /**
     * Shared by the static helpers below, although only the constructor assigns it; it stays null
     * until getInstance has been called once.
     */
    private static SystemsDatabase database;

    private SystemsManager() {
        database = SystemsDatabase.getInstance();
    }

    /**
     * Lazily creates the single instance on the first call, and that first call is also what fills
     * the static database field.
     */
    public static SystemsManager getInstance() {
        if (instance == null) instance = new SystemsManager();
        return instance;
    }

    /**
     * Asks the server whether graphics changed since the system's last sync, and calls onComplete
     * only when the reply holds the expected marker value. It returns without a request when the
     * stored code or the refresh token is null or empty. A non-success reply is closed and
     * dropped.
     */
    public static void checkUpdate(int systemId, final CompletionCallback callback) {
        final SecureStore store = SecureStore.getInstance();
        String refreshToken = store.getRefreshToken();
        String cacheID = store.getCode();
        if (cacheID == null || cacheID.isEmpty() || refreshToken == null || refreshToken.isEmpty()) return;
        VantageSystem system = SystemsDatabase.getInstance().getSystem(systemId);
        ServerController.getInstance().checkGraphics(store.getShortCode(), systemId, refreshToken, system.getLastSync(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }
                // Compares one field of the reply against a fixed value; any other value leaves
                // the callback uncalled.
                JsonObject json = new Gson().fromJson(response.body().string(), JsonObject.class);
                if (json.get("5F241C8C8F985B3C51E05D39CF030F4C").getAsString().equals("D0749AABA8B833466DFCBB0428E4F89C"))
                    callback.onComplete();
            }
        });
    }

    /**
     * Works depth-first, removing children before their parent, because File.delete does not
     * remove a non-empty directory.
     */
    private static void deleteRecursively(File file) {
        if (!file.exists()) return;
        if (file.isDirectory())
            for (File child : file.listFiles()) {
                if (child.isDirectory()) deleteRecursively(child);
                else child.delete();
            }
        file.delete();
    }

    /**
     * Returns true when the resolved system folder existed and deletion was attempted; a failure
     * to delete any single entry is not reported.
     */
    public static boolean deleteSystem(int systemId) {
        File systemDir = getSystemDir(systemId);
        if (systemDir.exists()) {
            deleteRecursively(systemDir);
            return true;
        }
        return false;
    }

    /**
     * Gives null instead of throwing for a missing element, an empty string, or any element Gson
     * cannot read as a primitive. A string other than "true" (ignoring case) converts to false.
     */
    private static Boolean toBoolean(JsonElement jsonElement) {
        try {
            if (jsonElement == null) return null;
            if (jsonElement.getAsString() == null || jsonElement.getAsString().isEmpty()) return null;
            return jsonElement.getAsBoolean();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Follows the same null rules as toBoolean. A numeric string converts, so "8080" gives 8080,
     * while "80a" fails inside getAsInt and the catch returns null.
     */
    private static Integer toInteger(JsonElement jsonElement) {
        try {
            if (jsonElement == null) return null;
            if (jsonElement.getAsString() == null || jsonElement.getAsString().isEmpty()) return null;
            return jsonElement.getAsInt();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the element's string form, with null standing for missing, empty or non-primitive
     * values, so callers can pass the result straight to a nullable setter.
     */
    private static String toText(JsonElement jsonElement) {
        try {
            if (jsonElement == null) return null;
            if (jsonElement.getAsString() == null || jsonElement.getAsString().isEmpty()) return null;
            return jsonElement.getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Needs both a stored short code and a refresh token; if either is null or empty,
     * onMissingCredentials fires and no request is made. Otherwise the getFileKey reply chooses
     * among onSuccess, onFailure and onNetworkError. onSuccess also passes the credentials back so
     * the caller can build the download URL.
     */
    private static void fetchConfiguration(final int systemId, String key, final ConfigCallback callback) {
        final SecureStore store = SecureStore.getInstance();
        final String refreshToken = store.getRefreshToken();

        final String shortCode = store.getShortCode();

        if (shortCode == null || shortCode.isEmpty() || refreshToken == null || refreshToken.isEmpty()) {
            callback.onMissingCredentials();
            return;
        }

        ServerController.getInstance().getFileKey(shortCode, systemId, refreshToken, key, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-success status, or a successful reply without the key field, ends in
                // onFailure below.
                if (response.isSuccessful()) {
                    JsonObject json = new Gson().fromJson(response.body().string(), JsonObject.class);
                    JsonElement keyObject = json.get("AC31F08860BE373EF50EED1D2EA38920");
                    if (keyObject != null) {
                        String fileKey = keyObject.getAsString();
                        if (fileKey != null) {
                            // Returns early so the closing lines run only on the failure path;
                            // body().string() has already read and closed the body here.
                            callback.onSuccess(shortCode, refreshToken, fileKey);
                            return;
                        }
                    }
                }
                response.close();
                callback.onFailure();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onNetworkError();
            }
        });
    }

    /**
     * Downloads the JSON configuration for systemId and copies its fields onto the stored
     * VantageSystem. Runs on the HTTP callback thread, so the URLConnection below blocks that
     * thread.
     */
    public static void syncSystem(final int systemId, final SyncCallback finished, final StepCallback step) {
        // onStart fires before the credentials are checked, so a caller may see onStart followed
        // only by one of the finished callbacks, with no further step event.
        step.onStart();
        fetchConfiguration(systemId, "D08E68EA80BC3BF47A03757579C11900", new ConfigCallback() {
            @Override
            public void onSuccess(String shortCode, String refreshToken, String fileKey) {
                try {
                    step.onRequest();
                    URL url = new URL(ServerController.getInstance().buildDownloadUrl(shortCode, systemId, refreshToken, fileKey));
                    Log.d("SystemsManager", url.toString());
                    URLConnection ucon = url.openConnection();
                    ucon.connect();
                    InputStreamReader reader = new InputStreamReader((InputStream) ucon.getContent());
                    // The whole body is parsed before the stored record is read, so a malformed
                    // reply changes nothing stored.
                    JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
                    reader.close();
                    // A null system or a body that is not a JSON object ends in
                    // NullPointerException or a Gson exception; both are caught below.
                    VantageSystem controlSystem = SystemsDatabase.getInstance().getSystem(systemId);
                    // Each setter receives null when the key is absent or blank, so a key left out
                    // of the reply clears the stored value rather than keeping the old one.
                    controlSystem.setSystemName(toText(json.get("SystemName")));
                    controlSystem.setLocalIP(toText(json.get("LocalIP")));
                    controlSystem.setLocalPort(toInteger(json.get("LocalPort")));
                    controlSystem.setRemoteURL(toText(json.get("RemoteURL")));
                    controlSystem.setRemotePort(toInteger(json.get("RemotePort")));
                    controlSystem.setSecurityCheck(toBoolean(json.get("SecurityCheck")));
                    controlSystem.setVariableId(toInteger(json.get("VariableVID")));
                    controlSystem.setVariableValue(toText(json.get("VariableValue")));
                    controlSystem.setRememberLastPage(toBoolean(json.get("RememberLastPage")));
                    controlSystem.setAutoUpdate(toBoolean(json.get("GraphicsAutoUpdate")));
                    SystemsDatabase.getInstance().updateSystem(controlSystem);
                    step.onSuccess();
                } catch (IOException e) {
                    finished.onFailure();
                } catch (NullPointerException | NumberFormatException | JsonParseException | IllegalStateException e) {
                    step.onError();
                }
            }

            @Override
            public void onFailure() {
                finished.onFailure();
            }

            @Override
            public void onNetworkError() {
                finished.onNetworkError();
            }

            @Override
            public void onMissingCredentials() {
                finished.onMissingCredentials();
            }
        });
    }

    /**
     * Fetches the file key for the system archive, checks the HTTP status of the download URL,
     * then streams the archive into extractSystem with the zero-based systemId. Any exception that
     * reaches this level, including one thrown inside an extraction callback, ends in
     * connectCallback.onFailure.
     */
    public static void downloadSystem(final int systemId, final ConnectCallback connectCallback, final ExtractCallback extractCallback) {
        fetchConfiguration(systemId, "6F49448C79D7D58C6E60CF7129B84D1C", new ConfigCallback() {
            @Override
            public void onSuccess(String shortCode, String refreshToken, String fileKey) {
                try {
                    URL url = new URL(ServerController.getInstance().buildDownloadUrl(shortCode, systemId, refreshToken, fileKey));
                    // This first connection only reads the status code and is closed at once; the
                    // archive itself comes from a second request through url.openStream.
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    int response = connection.getResponseCode();
                    connection.disconnect();
                    if (response != 200 && response != 404) {
                        connectCallback.onNetworkError();
                    }
                    // try-with-resources closes the buffered stream, and with it the underlying
                    // connection stream, whether extraction succeeds or throws.
                    try (InputStream archive = new BufferedInputStream(url.openStream())) {
                        extractSystem(archive, systemId, extractCallback);
                    }
                } catch (Exception e) {
                    connectCallback.onFailure();
                }
            }

            @Override
            public void onFailure() {
                connectCallback.onFailure();
            }

            @Override
            public void onNetworkError() {
                connectCallback.onNetworkError();
            }

            @Override
            public void onMissingCredentials() {
                connectCallback.onMissingCredentials();
            }
        });
    }

    /**
     * Checks only the database record, not the folder on disk.
     */
    private boolean hasSystem(int systemId) {
        VantageSystem system = database.getSystem(systemId);
        return system != null;
    }

    /**
     * Takes the zero-based id and looks for the folder numbered one higher, so id 0 checks
     * System1.
     */
    private static boolean hasSystemDir(int systemId) {
        return getSystemDir(systemId + 1).exists();
    }

    /**
     * Creates the systems folder when it is missing and reports false, so a missing folder and an
     * empty folder both count as having no systems.
     */
    private static boolean hasSystemsFolder() {
        if (database.getSystemsDir().exists()) return database.getSystemsDir().listFiles().length > 0;
        database.getSystemsDir().mkdirs();
        return false;
    }

    /**
     * Returns null when either the system folder or its LcdConfig.xml is missing, so a non-null
     * result always names an existing file.
     */
    public static File getLcdConfigFile(int systemId) {
        File path = getSystemDir(systemId);
        if (path.exists()) {
            File lcdConfig = new File(path, "LcdConfig.xml");
            if (lcdConfig.exists()) return lcdConfig;
        }
        return null;
    }

    /**
     * Looks up Optimized/<requestId>.xml, so requestId 12 maps to Optimized/12.xml. It returns
     * null when any level of that path is missing.
     */
    public static File getOptimizedFile(int systemId, int requestId) {
        File path = getSystemDir(systemId);
        if (path.exists()) {
            File optimizedDir = new File(path, "Optimized");
            if (optimizedDir.exists()) {
                File requestFile = new File(optimizedDir, String.valueOf(requestId) + ".xml");
                if (requestFile.exists()) return requestFile;
            }
        }
        return null;
    }

    /**
     * Unlike the other getters, it creates the Optimized folder on demand. It returns null only
     * when the system folder itself is absent.
     */
    public static File getOptimizedDir(int systemId) {
        File path = getSystemDir(systemId);
        if (path.exists()) {
            File optimizedDir = new File(path, "Optimized");
            if (optimizedDir.exists()) return optimizedDir;
            optimizedDir.mkdirs();
            return optimizedDir;
        }
        return null;
    }

    /**
     * Returns null when the folder is absent; isSystemValid treats that null as a failed check.
     */
    public static File getImagesDir(int systemId) {
        File path = getSystemDir(systemId);
        if (path.exists()) {
            File imagesDir = new File(path, "Images");
            if (imagesDir.exists()) return imagesDir;
        }
        return null;
    }

    /**
     * Returns null when the folder is absent. extractSystem creates Fonts after unzipping, so a
     * freshly extracted system returns a folder here.
     */
    public static File getFontsDir(int systemId) {
        File path = getSystemDir(systemId);
        if (path.exists()) {
            File fontsDir = new File(path, "Fonts");
            if (fontsDir.exists()) return fontsDir;
        }
        return null;
    }

    /**
     * Builds <systemsDir>/System<id> with an English locale so the digits stay ASCII. If that
     * folder exists, the first child whose name starts with "system" in any case replaces it, so
     * an archive that unpacked into System2/System2_Home yields the inner folder. File.list gives
     * no fixed order, so when several children match, which one is picked is not defined.
     */
    private static File getSystemDir(int systemId) {
        File path = new File(database.getSystemsDir(), String.format(Locale.ENGLISH, "System%d", systemId));
        if (path.exists())
            for (String folder : path.list()) {
                if (folder.toLowerCase().startsWith("system")) {
                    path = new File(path, folder);
                    break;
                }
            }
        return path;
    }

    /**
     * id is the zero-based system id; folders are numbered id + 1 while PageXmlExporter receives id.
     * Callbacks fire in order onStart, onPrepare, onExtracting, onExtracted, onFontsReady,
     * onOptimizing, onFinish unless extraction fails.
     */
    public static void extractSystem(InputStream inputStream, int id, ExtractCallback callback) {
        // onStart fires before the null check, so a null stream produces onStart and then onError.
        callback.onStart();
        int systemId = id + 1;
        if (inputStream == null) {
            callback.onError();
            return;
        }

        // An earlier copy is removed before unzipping, so files from a previous archive cannot
        // remain next to the new ones.
        File systemDir = getSystemDir(systemId);
        if (systemDir.exists()) deleteSystem(systemId);
        systemDir.mkdirs();

        callback.onPrepare();

        try {
            callback.onExtracting();
            ZipExtractor.unzip(inputStream, systemDir);
            Log.d("SystemsManager", "Zip extracted into " + systemDir.getPath());
            callback.onExtracted();

        } catch (FileNotFoundException e) {
            Log.e("SystemsManager", e.getMessage());
            callback.onFileNotFound();
            return;
        } catch (IOException e) {
            Log.e("SystemsManager", e.getMessage());
            callback.onError();
            return;
        }

        // Created when the archive has no Fonts folder, so getFontsDir finds one afterwards.
        File fontsDir = new File(systemDir.getPath(), "Fonts");
        if (!fontsDir.exists()) fontsDir.mkdir();

        callback.onFontsReady();
        callback.onOptimizing();

        // An export failure reports through onOptimizeError but does not stop onFinish, and the
        // extracted files stay in place.
        try {
            PageXmlExporter.exportPages(id);
        } catch (Exception e) {
            callback.onOptimizeError();
            e.printStackTrace();
        }

        callback.onFinish();
    }

    /**
     * Expects the one-based folder number. A system counts as usable only when it has both
     * LcdConfig.xml and an Images folder.
     */
    private boolean isSystemValid(int systemId) {
        return getLcdConfigFile(systemId) != null && getImagesDir(systemId) != null;
    }

    /**
     * Takes the zero-based id. It returns false without a callback for id -1 or for an id missing
     * from the database. Otherwise each false result comes with onInvalid and a reason, and true
     * comes with onValid. The callback may be null.
     */
    public static boolean validateSystem(int id, ValidationCallback callback) {
        if (id == -1) return false;
        if (!getInstance().hasSystem(id)) return false;
        if (hasSystemsFolder()) {

            Log.d("SystemsManager", "Systems folder exist");
            if (!hasSystemDir(id)) {
                if (callback != null) {
                    // id 0 produces "System1 folder not exist", which matches the one-based folder
                    // numbering.
                    String message = String.format(Locale.ENGLISH, "System%d folder not exist", id + 1);
                    callback.onInvalid(message);
                }
                return false;
            }

            if (!getInstance().isSystemValid(id + 1)) {
                if (callback != null) {
                    String message = String.format(Locale.ENGLISH, "System%d folder is not valid", id + 1);
                    callback.onInvalid(message);
                }
                return false;
            }

            Log.d("SystemsManager", "Norvale system checked!");
            if (callback != null) callback.onValid();
            return true;
        } else {
            if (callback != null) callback.onInvalid("Systems folder does not exist");
        }
        return false;
    }

    /**
     * Reports extraction progress in the order given on extractSystem. onFileNotFound and onError
     * end the run early, while onOptimizeError is followed by onFinish.
     */
    public interface ExtractCallback {
        void onStart();

        void onPrepare();

        void onExtracting();

        void onExtracted();

        void onFontsReady();

        void onOptimizing();

        void onFinish();

        void onFileNotFound();

        void onError();

        void onOptimizeError();
    }

    /**
     * Step events of syncSystem: onStart always fires, onRequest follows once a file key is in
     * hand, and onSuccess or onError reports the download and copy.
     */
    public interface StepCallback {
        void onStart();

        void onRequest();

        void onSuccess();

        void onError();
    }

    /**
     * Internal result of fetchConfiguration; onSuccess carries the credentials that were used
     * together with the file key.
     */
    public interface ConfigCallback {
        void onSuccess(String shortCode, String refresh, String key);

        void onFailure();

        void onNetworkError();

        void onMissingCredentials();
    }

    public interface SyncCallback {
        void onFailure();

        void onNetworkError();

        void onMissingCredentials();
    }

    public interface ConnectCallback {
        void onFailure();

        void onNetworkError();

        void onMissingCredentials();
    }

    public interface CompletionCallback {
        void onComplete();
    }

    public interface ValidationCallback {
        void onValid();

        void onInvalid(String reason);
    }
}
