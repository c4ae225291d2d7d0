/*
 * STAND-IN forecast service. Not the real service; the weather it reports is invented.
 *
 * Replaces: the forecast service that app/services/WeatherService.java calls at
 * http://forecast.norvale.example/ (caller: app/overlay/widgets/WeatherWidget.java).
 * Point the app at http://127.0.0.1:<port>/ instead.
 *
 * Run alone:   java stubs/servers/standin/ForecastServer.java [port] [dataFile]
 *              (default port 8091; default data file stubs/servers/standin/forecast-data.properties,
 *               looked up from the working directory, then next to this class on the classpath)
 * In-process:  ForecastServer s = ForecastServer.start(0);   or   start(0, Path.of("my-data.properties"))
 *
 * What it does, from the data file (locations, current conditions per station, 5-day forecasts):
 *   GET /Default.aspx?cmd=GetIds&Loc=<name>             -> <LocStaId LocationId=".." StationId=".."/>
 *        (unknown name: a reply without LocStaId)
 *   GET /Default.aspx?cmd=GetCurrentConditions&StationId=<id>
 *        -> <CurrentConditions TemperatureC TemperatureF HeatIndex IconId SkyDesc RelativeHumidity/>
 *        (unknown station: a reply without CurrentConditions)
 *   GET /Default.aspx?cmd=GetForecast&LocationId=<id>
 *        -> one <DayForecast DayNum HiC LoC HiF LoF SkyDesc Sunrise Sunset Dow SkyValue/> per day
 *        (unknown location: a reply without DayForecast)
 *   GET /Images/<folder>/<Day|Night>_weather_<iconId>.png -> a generated solid-colour square PNG
 *        (colour from the icon id, darker for Night; side = leading digits of <folder>, else 64 px)
 *   Fahrenheit values are computed from Celsius; Dow is computed from today's date.
 *   Other paths -> 404, unknown cmd -> 400. Every request is recorded; see requests().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class ForecastServer {

    public static final String DEFAULT_DATA_FILE = "stubs/servers/standin/forecast-data.properties";

    private static final Pattern ICON_PATH =
            Pattern.compile("/Images/([^/]+)/(Day|Night)_weather_([^/]+)\\.png");

    /** One recorded request: the path and its decoded query parameters. */
    public static final class Request {
        public final String path;
        public final Map<String, String> params;

        Request(String path, Map<String, String> params) {
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
        }
    }

    record Location(String name, String locationId, String stationId) {}

    record Station(String temperatureC, String heatIndex, String iconId, String skyDesc, String humidity) {}

    record Day(int dayNum, String hiC, String loC, String skyDesc, int skyValue, String sunrise, String sunset) {}

    private final List<Location> locations = new ArrayList<>();
    private final Map<String, Station> stations = new LinkedHashMap<>();
    private final Map<String, List<Day>> forecasts = new LinkedHashMap<>();

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Request> requests = new ArrayList<>();

    private ForecastServer(int port, Properties data) throws IOException {
        load(data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "forecast-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the default data file. */
    public static ForecastServer start(int port) {
        Path local = Path.of(DEFAULT_DATA_FILE);
        if (Files.isRegularFile(local)) return start(port, local);
        URL resource = ForecastServer.class.getResource("forecast-data.properties");
        if (resource == null) {
            throw new IllegalStateException("forecast data not found: no " + local.toAbsolutePath()
                    + " and no forecast-data.properties next to the class; use start(port, dataFile)");
        }
        try (InputStream in = resource.openStream()) {
            return start(port, readProperties(in));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the given data file. */
    public static ForecastServer start(int port, Path dataFile) {
        try (InputStream in = Files.newInputStream(dataFile)) {
            return start(port, readProperties(in));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dataFile, e);
        }
    }

    private static ForecastServer start(int port, Properties data) {
        try {
            ForecastServer s = new ForecastServer(port, data);
            // HttpServer's dispatcher thread takes its daemon flag from the thread that calls start().
            Thread starter = new Thread(s.server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start ForecastServer on port " + port, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while starting ForecastServer", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** All requests received so far, oldest first (a copy). */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    // ---- data file ----

    private static Properties readProperties(InputStream in) throws IOException {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private void load(Properties p) {
        Map<String, Map<String, String>> locs = new TreeMap<>();
        Map<String, Map<String, String>> stas = new TreeMap<>();
        Map<String, Map<Integer, String>> days = new TreeMap<>();
        for (String key : p.stringPropertyNames()) {
            String value = p.getProperty(key).trim();
            int lastDot = key.lastIndexOf('.');
            if (key.startsWith("location.") && lastDot > 9) {
                locs.computeIfAbsent(key.substring(9, lastDot), k -> new TreeMap<>()).put(key.substring(lastDot + 1), value);
            } else if (key.startsWith("station.") && lastDot > 8) {
                stas.computeIfAbsent(key.substring(8, lastDot), k -> new TreeMap<>()).put(key.substring(lastDot + 1), value);
            } else if (key.startsWith("forecast.") && lastDot > 9) {
                days.computeIfAbsent(key.substring(9, lastDot), k -> new TreeMap<>())
                        .put(Integer.parseInt(key.substring(lastDot + 1)), value);
            } else {
                throw new IllegalArgumentException("unexpected key in forecast data: " + key);
            }
        }
        locs.forEach((n, f) -> locations.add(new Location(
                need(f, "location." + n, "name"), need(f, "location." + n, "locationId"), need(f, "location." + n, "stationId"))));
        stas.forEach((id, f) -> stations.put(id, new Station(
                need(f, "station." + id, "temperatureC"), need(f, "station." + id, "heatIndex"),
                need(f, "station." + id, "iconId"), need(f, "station." + id, "skyDesc"),
                need(f, "station." + id, "humidity"))));
        days.forEach((locationId, byDay) -> {
            List<Day> list = new ArrayList<>();
            byDay.forEach((dayNum, line) -> {
                String[] v = line.split("\\|");
                if (v.length != 6) {
                    throw new IllegalArgumentException("forecast." + locationId + "." + dayNum
                            + " needs 6 fields: hiC | loC | skyDesc | skyValue | sunrise | sunset");
                }
                list.add(new Day(dayNum, v[0].trim(), v[1].trim(), v[2].trim(), Integer.parseInt(v[3].trim()),
                        v[4].trim(), v[5].trim()));
            });
            forecasts.put(locationId, list);
        });
    }

    private static String need(Map<String, String> fields, String prefix, String name) {
        String v = fields.get(name);
        if (v == null) throw new IllegalArgumentException("forecast data misses " + prefix + "." + name);
        return v;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
            synchronized (requests) {
                requests.add(new Request(path, params));
            }

            Matcher icon = ICON_PATH.matcher(path);
            if (icon.matches()) {
                send(ex, 200, "image/png", icon(icon.group(1), icon.group(2), icon.group(3)));
            } else if (path.equalsIgnoreCase("/Default.aspx")) {
                String cmd = params.getOrDefault("cmd", "");
                String xml;
                if (cmd.equalsIgnoreCase("GetIds")) xml = ids(params.getOrDefault("Loc", ""));
                else if (cmd.equalsIgnoreCase("GetCurrentConditions")) xml = conditions(params.getOrDefault("StationId", ""));
                else if (cmd.equalsIgnoreCase("GetForecast")) xml = forecast(params.getOrDefault("LocationId", ""));
                else {
                    send(ex, 400, "text/plain; charset=utf-8", text("Unknown cmd: " + cmd));
                    return;
                }
                send(ex, 200, "text/xml; charset=utf-8", text(xml));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", text("Not found: " + path));
            }
        } finally {
            ex.close();
        }
    }

    private String ids(String loc) {
        StringBuilder xml = new StringBuilder(header("GetIds"));
        for (Location l : locations) {
            if (l.name().equalsIgnoreCase(loc.trim())) {
                xml.append("  <LocStaId").append(attr("LocationId", l.locationId()))
                        .append(attr("StationId", l.stationId())).append(" />\n");
                break;
            }
        }
        return xml.append("</GetIds>\n").toString();
    }

    private String conditions(String stationId) {
        StringBuilder xml = new StringBuilder(header("GetCurrentConditions"));
        Station s = stations.get(stationId);
        if (s != null) {
            xml.append("  <CurrentConditions")
                    .append(attr("TemperatureC", s.temperatureC()))
                    .append(attr("TemperatureF", fahrenheit(s.temperatureC())))
                    .append(attr("HeatIndex", s.heatIndex()))
                    .append(attr("IconId", s.iconId()))
                    .append(attr("SkyDesc", s.skyDesc()))
                    .append(attr("RelativeHumidity", s.humidity()))
                    .append(" />\n");
        }
        return xml.append("</GetCurrentConditions>\n").toString();
    }

    private String forecast(String locationId) {
        StringBuilder xml = new StringBuilder(header("GetForecast"));
        LocalDate today = LocalDate.now();
        for (Day d : forecasts.getOrDefault(locationId, List.of())) {
            String dow = today.plusDays(d.dayNum() - 1).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
            xml.append("  <DayForecast")
                    .append(attr("DayNum", String.valueOf(d.dayNum())))
                    .append(attr("HiC", d.hiC()))
                    .append(attr("LoC", d.loC()))
                    .append(attr("HiF", fahrenheit(d.hiC())))
                    .append(attr("LoF", fahrenheit(d.loC())))
                    .append(attr("SkyDesc", d.skyDesc()))
                    .append(attr("Sunrise", d.sunrise()))
                    .append(attr("Sunset", d.sunset()))
                    .append(attr("Dow", dow))
                    .append(attr("SkyValue", String.valueOf(d.skyValue())))
                    .append(" />\n");
        }
        return xml.append("</GetForecast>\n").toString();
    }

    private static String header(String root) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + root + ">\n";
    }

    static String fahrenheit(String celsius) {
        return String.valueOf(Math.round(Double.parseDouble(celsius) * 9 / 5 + 32));
    }

    private static String attr(String name, String value) {
        StringBuilder sb = new StringBuilder(" ").append(name).append("=\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** A solid square PNG: hue from the icon id, darker at night, side from the folder's leading digits. */
    static byte[] icon(String folder, String dayOrNight, String iconId) throws IOException {
        Matcher digits = Pattern.compile("^(\\d+)").matcher(folder);
        int side = digits.find() ? Math.max(8, Math.min(256, Integer.parseInt(digits.group(1)))) : 64;
        float hue = Math.floorMod(iconId.hashCode() * 47, 360) / 360f;
        int rgb = Color.HSBtoRGB(hue, 0.6f, dayOrNight.equals("Night") ? 0.4f : 0.9f);
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), decode(eq < 0 ? "" : pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException badEscape) {
            return s;
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        ForecastServer s = args.length > 1 ? start(port, Path.of(args[1])) : start(port);
        System.out.println("ForecastServer (stand-in) on http://127.0.0.1:" + s.port() + "/");
        new CountDownLatch(1).await(); // serve until the process is killed
    }
}
