/*
 * Keeps one long-lived line-based TCP session to a controller, plus a separate session for
 * fetching its XML configuration, with all state held in static fields shared across threads. init
 * must run before getInstance returns anything. connectAsync runs connect on a new thread, which
 * opens a socket through openSocket (local address first, then remote URL), sends a STATUS request
 * for each entry of statusFields and passes every received line to the registered LineListener.
 * After a connection has existed, connect restarts itself through connectAsync when the stream
 * ends or fails, until disconnect interrupts it. fetchConfiguration opens port 2001, pings it with
 * a keep-alive command and delivers each complete configuration document to its callback.
 */
package app.services;

import android.content.Context;
import android.util.Log;

import app.data.SystemsDatabase;
import app.vantage.model.VantageSystem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Although an instance is built by init, every field is static, so a second init replaces the
 * settings and context seen by all threads.
 */
public class InfusionController {
    private static InfusionController instance;

    /**
     * Loaded by the constructor; openSocket reads hosts and ports from it on every attempt, so
     * reconnects pick up the current values.
     */
    private static VantageSystem settings;

    private static Context context;

    private static BufferedReader reader;

    private static PrintWriter writer;

    private static LineListener listener;

    private static Socket socket;

    private static Thread connectThread;

    private static Thread configThread;

    /**
     * Set only once connect has opened streams; disconnect does not reset it, so it decides
     * whether a later failure in connect retries or reports onFailed.
     */
    public static boolean connected = false;

    /**
     * True when the last socket came from the local IP branch of openSocket, false when it came
     * from the remote URL branch.
     */
    public static boolean lastConnectedPrimary = true;

    private static final long RETRY_DELAY_MS = 2000;

    // Mode 2 connects to the configuration port 2001 instead of the configured ports.
    private static Socket openSocket(final int mode) throws IOException {
        // Either port may be null; a branch runs when its host is non-empty and its port set, or
        // when a connection already exists on the primary.
        Integer primaryPort = InfusionController.settings.getLocalPort();
        Integer secondaryPort = InfusionController.settings.getRemotePort();
        if (mode == 2) {
            primaryPort = 2001;
            secondaryPort = 2001;
        }
        // The local address gets a 5 second connect timeout; any exception falls through to the
        // remote URL, which gets 10 seconds.
        if (((InfusionController.settings.getLocalIP() != null && !InfusionController.settings.getLocalIP().isEmpty())
                && primaryPort != null) || (connected && lastConnectedPrimary)) {
            try {
                final Socket s = new Socket();
                Log.d("InfusionController",
                        InfusionController.settings.getLocalIP() + ":" + primaryPort);
                s.setKeepAlive(true);
                s.connect(new InetSocketAddress(InfusionController.settings.getLocalIP(), primaryPort), 5000);
                lastConnectedPrimary = true;
                return s;
            } catch (final Exception exception) {
            }
        }
        if (((InfusionController.settings.getRemoteURL() != null && !InfusionController.settings.getRemoteURL().isEmpty())
                && secondaryPort != null) || (connected && lastConnectedPrimary)) {
            try {
                final Socket s = new Socket();
                Log.d("InfusionController",
                        InfusionController.settings.getRemoteURL() + ":" + secondaryPort);
                s.setKeepAlive(true);
                s.connect(new InetSocketAddress(InfusionController.settings
                        .getRemoteURL(), secondaryPort), 10000);
                lastConnectedPrimary = false;
                return s;
            } catch (final Exception exception) {
            }
        }
        // Reached only when neither branch returned a socket; both callers treat it as a
        // connection failure.
        throw new IOException();
    }

    public static void disconnect() {
        try {
            Log.d("InfusionController", "Connection closed");
            // Interrupting before closing matters: a thread blocked in readLine keeps the
            // interrupt flag, then the close makes readLine throw, and the retry sleep in connect
            // throws InterruptedException at once instead of reconnecting.
            if (InfusionController.connectThread != null)
                InfusionController.connectThread.interrupt();
            if (InfusionController.writer != null)
                InfusionController.writer.close();
            if (InfusionController.reader != null)
                InfusionController.reader.close();
        } catch (IOException e) {
        }
    }

    /**
     * connect sends one STATUS request per entry, in this order, after every successful connect.
     */
    public static final String[] statusFields = new String[] { "VARIABLE",
            "LOAD", "LED",
            "SLIDER", "FIELD",
            "TEMP", "TEXT",
            "THERMFAN", "THERMDAY","THERMOP",
            "PAGE"
    };

    public static InfusionController getInstance() {
        return instance;
    }

    /**
     * Until this runs, getInstance returns null.
     */
    public static void init(int systemId, Context context) {
        instance = new InfusionController(systemId, context);
    }

    private InfusionController(final int systemId, final Context ctx) {
        InfusionController.settings = SystemsDatabase.getInstance()
                .getSystem(systemId);
        InfusionController.context = ctx;
    }

    /**
     * Runs on connectThread and blocks for the whole life of the socket.
     */
    private void connect(final ConnectionCallback callback) {
        if (callback != null)
            callback.onConnecting();
        Log.d("InfusionController", "Connection to vantage...");
        try {
            InfusionController.socket = openSocket(1);
            InfusionController.writer = new PrintWriter(
                    new BufferedWriter(new OutputStreamWriter(
                            InfusionController.socket.getOutputStream())), true);

            InfusionController.reader = new BufferedReader(
                    new InputStreamReader(InfusionController.socket
                            .getInputStream()));
            if (callback != null)
                callback.onConnected();
            Log.d("InfusionController", "Connected!");
            InfusionController.connected = true;
            for (String status : statusFields)
                sendCommand("STATUS " + status);

            // A SocketTimeoutException resumes reading; only end of stream leaves the loop, and
            // any other IOException goes to the outer catch.
            while (true) {
                String line;
                try {
                    while ((line = InfusionController.reader.readLine()) != null) {
                        if (InfusionController.listener != null)
                            InfusionController.listener.onLine(line);
                    }
                    break;
                } catch (SocketTimeoutException e) {
                }
            }
            // The stream ended: close this socket and reconnect.
            InfusionController.socket.close();
            // The reconnect passes null, so a reconnect never fires the callbacks and runs on a
            // fresh thread that replaces connectThread.
            connectAsync(null);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("InfusionController", "Connection failed");
            // A failure before the first successful connection reports onFailed and tears down.
            // Once connected has been set, the same failure retries after a pause instead, and the
            // flag is never cleared on that path; disconnect() interrupts the pause and ends the
            // retries.
            if (!InfusionController.connected) {
                if (callback != null)
                    callback.onFailed();
                disconnect();
                InfusionController.connected = false;
            } else {
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                    connectAsync(null);
                } catch (InterruptedException disconnected) {
                    // disconnect() ended the retries
                }
            }
        }
    }

    /**
     * Each call overwrites connectThread, so disconnect can only interrupt the most recently
     * started thread.
     */
    public void connectAsync(final ConnectionCallback callback) {
        connectThread = new Thread(() -> connect(callback));
        connectThread.start();
    }

    /**
     * Returns at once; the line is written on its own maximum-priority thread, is dropped if no
     * writer exists yet, and is flushed immediately because the writer auto-flushes.
     */
    public static void sendCommand(final String command) {
        Thread thread = new Thread(() -> {
            if (writer != null)
                writer.println(command);
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * A null id sends nothing.
     */
    public static void requestVariable(Integer id) {
        if (id != null) {
            sendCommand("GETVARIABLE " + id);
        }
    }

    /**
     * Called on the connect thread once for every line read.
     */
    public interface LineListener {
        void onLine(String line);
    }

    /**
     * Only the callback given to the first connectAsync call is used; onFailed fires only when no
     * connection has yet succeeded.
     */
    public interface ConnectionCallback {
        void onConnected();

        void onFailed();

        void onConnecting();
    }

    /**
     * Read again for each line, so a replacement takes effect from the next line received.
     */
    public static void setListener(LineListener newListener) {
        listener = newListener;
    }

    /**
     * At most one fetch runs at a time; a call made while one is alive returns and its callback is
     * never used.
     */
    public static void fetchConfiguration(final LineListener callback) {
        if (configThread != null && configThread.isAlive())
            return;
        configThread = new Thread(() -> {
            // This socket and its streams are local, so the fetch never touches the shared session
            // fields.
            Socket socket = null;
            try {
                socket = openSocket(2);
                final PrintWriter writer = new PrintWriter(
                        new BufferedWriter(new OutputStreamWriter(
                                socket.getOutputStream())), true);

                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream()));
                (new Thread(
                        new KeepAliveWriter(writer,
                                "<IConfiguration><GetTime><call></call></GetTime></IConfiguration>")))
                        .start();
                String line;
                // Example: lines "<IConfiguration>", "\t<A/>" and "</IConfiguration>" lose their
                // tabs and are joined with no line breaks into
                // "<IConfiguration><A/></IConfiguration>", which is delivered before the buffer is
                // cleared.
                String received="";
                while (true) {
                    try {
                        while (true) {
                            line = reader.readLine();
                            // The controller closed the connection: this reader ends.
                            if (line == null) return;
                            if (line != null) {
                                line = line.replaceAll("\t","");
                                received += line;

                                // The end tag must stand alone on its line once tabs are removed;
                                // surrounding spaces or other text would prevent delivery.
                                if (line.equals("</IConfiguration>")) {
                                    // The callback runs on the configuration thread, not the
                                    // caller's.
                                    callback.onLine(received);
                                    received = "";
                                }
                            }
                        }
                    } catch (final Exception exception) {
                        // A failed read fails again at once, so this reader ends too.
                        return;
                    }
                }
            } catch (final IOException e) {
            } finally {
                // Closing the socket also ends the keep-alive writer at its next write.
                try {
                    // Null when openSocket threw, so there is nothing to close.
                    if (socket != null) socket.close();
                } catch (final IOException ignored) {
                }
            }
        });
        configThread.start();
    }
}
