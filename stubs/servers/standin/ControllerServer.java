/*
 * STAND-IN home-automation controller. It commands no machines: it only holds values in memory and
 * speaks the app's line protocol over plain TCP, as read from the app's code
 * (app/services/InfusionController.java, app/ui/page/VantageFragment.java, VantageButton,
 * VantageSlider, DateTimeView, activities/VantageActivity.java).
 *
 * Replaces: the controller the app connects to (primary/secondary host and port) and its
 * configuration port 2001 (the GetTime clock exchange).
 *
 * Run alone:   java stubs/servers/standin/ControllerServer.java [port] [kind:id=value ...]
 *              e.g. java stubs/servers/standin/ControllerServer.java 3001 VARIABLE:1=42 LED:3=0 'TEXT:7="Hi"'
 *              (default port 3001; config port 2001 when it is free)
 * In-process:  ControllerServer c = ControllerServer.start(0, 0); c.set("VARIABLE", 1, "42"); ... c.stop();
 *
 * Protocol (one command per line, replies are lines):
 *   STATUS <KIND>            subscribe this connection to S:<KIND> updates (no reply)
 *   GET<KIND> <id>           -> R:GET<KIND> <id> <value>, or R:ERROR GET<KIND> <id> when not held
 *   BTNPRESS <id>            toggles LED <id> (0 <-> 1; absent counts as 0) -> S:LED <id> <0|1>
 *                            to every connection subscribed to LED
 *   BTNRELEASE <id>          recorded only
 *   SLIDER <id> <value>      keeps SLIDER <id> = value -> S:SLIDER <id> <value> to SLIDER subscribers
 *   anything else            -> R:ERROR <line>
 *   set(kind, id, value) also sends S:<KIND> <id> <value> to subscribers of that kind.
 * Config port: each line "<IConfiguration><GetTime><call></call></GetTime></IConfiguration>" is
 * answered with the machine's local time as
 *   <IConfiguration>
 *   \t<GetTime>
 *   \t\t<return>yyyy-MM-ddTHH:mm:ss</return>
 *   \t</GetTime>
 *   </IConfiguration>
 * (one tag per line, tab indents only, so the app's tab-stripping join leaves no whitespace text).
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public final class ControllerServer {

    public static final int DEFAULT_PORT = 3001;
    public static final int DEFAULT_CONFIG_PORT = 2001;

    static final String GET_TIME_CALL = "<IConfiguration><GetTime><call></call></GetTime></IConfiguration>";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** One connected client of the command port. */
    private final class Client {
        final Socket socket;
        final Set<String> subscriptions = ConcurrentHashMap.newKeySet();

        Client(Socket socket) {
            this.socket = socket;
        }

        synchronized void sendLine(String line) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException gone) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final ServerSocket commandSocket;
    private final ServerSocket configSocket; // null when not listening
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<Socket> configClients = new CopyOnWriteArrayList<>();
    /** kind (upper case) -> id -> value */
    private final Map<String, Map<Integer, String>> values = new ConcurrentHashMap<>();
    private final List<String> received = new ArrayList<>();
    private volatile boolean running = true;

    private ControllerServer(ServerSocket commandSocket, ServerSocket configSocket) {
        this.commandSocket = commandSocket;
        this.configSocket = configSocket;
        daemon("controller-accept", () -> acceptLoop(commandSocket, false));
        if (configSocket != null) daemon("controller-config-accept", () -> acceptLoop(configSocket, true));
    }

    /** Command port on 127.0.0.1:port (0 = any free port), plus config port 2001 if it is free. */
    public static ControllerServer start(int port) {
        ServerSocket command = bind(port);
        ServerSocket config = null;
        try {
            config = new ServerSocket();
            config.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), DEFAULT_CONFIG_PORT));
        } catch (IOException busy) {
            closeQuietly(config);
            config = null;
        }
        return new ControllerServer(command, config);
    }

    /** Command port and config port on 127.0.0.1 (port 0 = any free port; configPort 0 = no config port). */
    public static ControllerServer start(int port, int configPort) {
        ServerSocket command = bind(port);
        ServerSocket config = null;
        if (configPort != 0) {
            try {
                config = bind(configPort);
            } catch (IllegalStateException e) {
                closeQuietly(command);
                throw e;
            }
        }
        return new ControllerServer(command, config);
    }

    public int port() {
        return commandSocket.getLocalPort();
    }

    /** The config port listened on, or -1 when there is none. */
    public int configPort() {
        return configSocket == null ? -1 : configSocket.getLocalPort();
    }

    public void stop() {
        running = false;
        closeQuietly(commandSocket);
        closeQuietly(configSocket);
        for (Client c : clients) c.close();
        for (Socket s : configClients) closeQuietly(s);
    }

    /** Sets a held value and sends S:<KIND> <id> <value> to connections subscribed to that kind. */
    public void set(String kind, int id, String value) {
        String k = kind.toUpperCase();
        values.computeIfAbsent(k, x -> new ConcurrentHashMap<>()).put(id, value);
        broadcast(k, "S:" + k + " " + id + " " + value);
    }

    /** The held value, or null. */
    public String get(String kind, int id) {
        Map<Integer, String> byId = values.get(kind.toUpperCase());
        return byId == null ? null : byId.get(id);
    }

    /** Pushes a line to every connected client of the command port. */
    public void send(String line) {
        for (Client c : clients) c.sendLine(line);
    }

    /** All command lines received on the command port so far, oldest first (a copy). */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits until exactly this line has been received; false on timeout. */
    public boolean awaitReceived(String line, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (!received.contains(line)) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                received.wait(left);
            }
            return true;
        }
    }

    public int clientCount() {
        return clients.size();
    }

    // ---- connections ----

    private void acceptLoop(ServerSocket server, boolean config) {
        while (running) {
            try {
                Socket s = server.accept();
                if (config) {
                    configClients.add(s);
                    daemon("controller-config-client", () -> serveConfig(s));
                } else {
                    Client c = new Client(s);
                    clients.add(c);
                    daemon("controller-client", () -> serveCommands(c));
                }
            } catch (IOException e) {
                if (!running || server.isClosed()) return;
            }
        }
    }

    private void serveCommands(Client client) {
        try (BufferedReader in = reader(client.socket)) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                synchronized (received) {
                    received.add(line);
                    received.notifyAll();
                }
                handle(client, line);
            }
        } catch (IOException ignored) {
            // connection dropped
        } finally {
            client.close();
        }
    }

    private void handle(Client client, String line) {
        String[] parts = line.split(" ", 3);
        String command = parts[0].toUpperCase();
        Integer id = parts.length > 1 ? parseId(parts[1]) : null;

        if (command.equals("STATUS") && parts.length == 2) {
            client.subscriptions.add(parts[1].toUpperCase());
        } else if (command.startsWith("GET") && command.length() > 3 && parts.length == 2 && id != null) {
            String kind = command.substring(3);
            String value = get(kind, id);
            client.sendLine(value == null ? "R:ERROR " + line : "R:" + command + " " + id + " " + value);
        } else if (command.equals("BTNPRESS") && parts.length == 2 && id != null) {
            synchronized (values) { // read-toggle-write as one step
                set("LED", id, "1".equals(get("LED", id)) ? "0" : "1");
            }
        } else if (command.equals("BTNRELEASE") && parts.length == 2 && id != null) {
            // recorded only
        } else if (command.equals("SLIDER") && parts.length == 3 && id != null) {
            set("SLIDER", id, parts[2].trim());
        } else {
            client.sendLine("R:ERROR " + line);
        }
    }

    private void broadcast(String kind, String line) {
        for (Client c : clients) {
            if (c.subscriptions.contains(kind)) c.sendLine(line);
        }
    }

    private void serveConfig(Socket socket) {
        try (socket; BufferedReader in = reader(socket)) {
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().equals(GET_TIME_CALL)) continue;
                String now = LocalDateTime.now().format(TIME);
                String reply = "<IConfiguration>\n"
                        + "\t<GetTime>\n"
                        + "\t\t<return>" + now + "</return>\n"
                        + "\t</GetTime>\n"
                        + "</IConfiguration>\n";
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException ignored) {
            // connection dropped
        } finally {
            configClients.remove(socket);
        }
    }

    // ---- helpers ----

    private static Integer parseId(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BufferedReader reader(Socket s) throws IOException {
        return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
    }

    private static ServerSocket bind(int port) {
        ServerSocket s = null;
        try {
            s = new ServerSocket();
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            return s;
        } catch (IOException e) {
            closeQuietly(s);
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port
                    + (e instanceof BindException ? " (in use?)" : ""), e);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** Reads "kind:id=value" (value may contain spaces and '='). */
    private void seed(String arg) {
        int colon = arg.indexOf(':');
        int eq = arg.indexOf('=', colon + 1);
        if (colon <= 0 || eq < 0) throw new IllegalArgumentException("expected kind:id=value, got " + arg);
        set(arg.substring(0, colon), Integer.parseInt(arg.substring(colon + 1, eq).trim()), arg.substring(eq + 1));
    }

    public static void main(String[] args) throws InterruptedException {
        int first = 0;
        int port = DEFAULT_PORT;
        if (args.length > 0 && args[0].matches("\\d+")) {
            port = Integer.parseInt(args[0]);
            first = 1;
        }
        ControllerServer c = start(port);
        for (int i = first; i < args.length; i++) c.seed(args[i]);
        System.out.println("ControllerServer (stand-in) on 127.0.0.1:" + c.port()
                + (c.configPort() > 0 ? ", config port " + c.configPort() : ", no config port (2001 busy)"));
        new CountDownLatch(1).await(); // serve until the process is killed
    }
}
