/*
 * Robolectric tests, with native graphics on a large landscape screen, of the camera, weather and
 * web-object widgets on page 2 of the test graphics. They also check WeatherService parsing and
 * its day-or-night rule directly. setUp gives each test a local controller server, a forecast
 * server and a small camera HTTP server, and tearDown stops them and clears the static connection
 * flag. openWidgetsPage installs the system with the camera and web addresses, makes page 2 the
 * remembered page and waits for it. The assertions then look up widgets by class in the page's
 * view tree and watch the requests the servers record.
 */
package www.lifetronic.it.sweethome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import app.data.AppSettings;
import app.data.SystemsDatabase;
import app.overlay.widgets.CameraView;
import app.overlay.widgets.VantageButton;
import app.overlay.widgets.WeatherWidget;
import app.services.InfusionController;
import app.services.WeatherService;
import app.ui.page.VantageFragment;
import app.vantage.model.VantageSystem;
import app.webview.WebObjectView;
import standin.ControllerServer;
import standin.ForecastServer;
import www.lifetronic.it.sweethome.activities.VantageActivity;

/** Issue 6: the camera, weather and web-object widgets of the test graphics' page 2. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1200dp-h720dp-land")
public class PageWidgetsTest {

    private ControllerServer controller;
    private ForecastServer forecast;
    /**
     * Answers every request with an empty body; its requests land in cameraRequests.
     */
    private ServerSocket camera;
    /**
     * Filled from the server thread while the test thread reads it.
     */
    private final List<String> cameraRequests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestApp.licensing();
        // a fresh process: no image loader yet, and the host creates its provider when the app starts
        TestApp.set("com.squareup.picasso.Picasso", "singleton", null);
        // The authority is the application id followed by the library's package, so the provider
        // registers as the app declares it.
        Robolectric.setupContentProvider(PicassoProvider.class, "www.lifetronic.it.sweethome.com.squareup.picasso");
        // Port 0 lets each server take a free port, which is read back through port().
        controller = ControllerServer.start(0);
        forecast = ForecastServer.start(0);
        // WeatherService reads its base address from this property, so it talks to the local
        // forecast server.
        System.setProperty("sweethome.forecast.url", "http://127.0.0.1:" + forecast.port() + "/");
        camera = serve(cameraRequests, uri -> "");
    }

    @After
    public void tearDown() throws Exception {
        // A static flag: clearing it keeps this test's link from leaking into the next test.
        InfusionController.connected = false;
        controller.stop();
        forecast.stop();
        camera.close();
    }

    /** A loopback HTTP server that records each request's path and query, as sent, and answers with the reply for it. */
    static ServerSocket serve(List<String> requests, Function<String, String> reply) throws Exception {
        // A free port, a backlog of 50, and loopback only.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                // Each connection is served once and then closed. Closing the server makes accept
                // throw, and the catch then lets the loop end.
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    // The request line is "METHOD target VERSION", so the second token is the path
                    // with its query, undecoded.
                    String uri = in.readLine().split(" ")[1];
                    while (!in.readLine().isEmpty()) continue;
                    synchronized (requests) {
                        requests.add(uri);
                    }
                    // The reply is chosen from the target, then sent as HTTP/1.0 with a
                    // Content-Length header.
                    byte[] body = reply.apply(uri).getBytes(StandardCharsets.UTF_8);
                    socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().write(body);
                } catch (Exception closed) {
                    // the test stopped the server
                }
            }
        });
        // A daemon thread, so a server left open does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /**
     * Reads a private field declared on the object's own class; fields of superclasses are not
     * found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private String cameraUrl() {
        return "http://127.0.0.1:" + camera.getLocalPort() + "/";
    }

    /** Installs the graphics with page 2 as the remembered page and opens the system on it. */
    private VantageActivity openWidgetsPage(String cameraAddress, boolean demo) throws Exception {
        // The camera address and the web page address go into the graphics as CAMERA_URL and
        // WEB_URL; the camera server also serves the web page.
        VantageSystem system = TestSystem.install(controller.port(), "CAMERA_URL", cameraAddress, "WEB_URL", cameraUrl() + "panel.html");
        system.setLastPageId(2);
        SystemsDatabase.getInstance().updateSystem(system);
        // Demo mode is turned on through the auto-start setting; otherwise an offline licence for
        // a full-length code is installed.
        AppSettings.getInstance().setAutoStart(demo);
        if (!demo) TestApp.offlineLicence("TESTCODE0123456789");
        VantageActivity activity = TestSystem.open();
        TestApp.await(() -> TestSystem.page(activity) != null);
        VantageFragment page = TestSystem.page(activity);
        // Checked again after the wait, since a different page could be showing or the activity
        // could be closing.
        assertTrue("page 2 on screen", page != null && page.getCurrentPageId() == 2 && !activity.isFinishing());
        return activity;
    }

    private static <T extends View> List<T> views(VantageActivity activity, Class<T> type) {
        return TestSystem.views(TestSystem.page(activity).getView(), type);
    }

    private static List<String> texts(View root) {
        return TestSystem.views(root, TextView.class).stream().map(t -> t.getText().toString()).collect(Collectors.toList());
    }

    @Test
    public void cameraShowsTheStreamAndThePadAndEachPressReachesTheCamera() throws Exception {
        VantageActivity activity = openWidgetsPage(cameraUrl() + "mjpg/video.mjpg", false);
        CameraView cameraView = views(activity, CameraView.class).get(0);

        SurfaceView stream = TestSystem.views(cameraView, SurfaceView.class).get(0);
        // The stream surface is laid out at 360 by 375.
        assertEquals(List.of(360, 375), List.of(stream.getLayoutParams().width, stream.getLayoutParams().height));
        List<VantageButton> pad = TestSystem.views(cameraView, VantageButton.class);
        // Seven pad buttons, each sending one request. The lists are compared sorted because the
        // separate connections can arrive in any order.
        assertEquals(7, pad.size());
        for (VantageButton button : pad) TestSystem.tap(activity, button);
        TestApp.await(() -> cameraRequests.size() == 7);
        String ptz = "/axis-cgi/com/ptz.cgi?";
        // Tilt up and down by 10 percent, pan both ways, home, and zoom both ways, all for camera
        // 2.
        assertEquals(List.of(ptz + "rtilt=-10%&camera=2", ptz + "rtilt=10%&camera=2", ptz + "rpan=10%&camera=2",
                ptz + "rpan=-10%&camera=2", ptz + "move=home&camera=2", ptz + "rzoom=-1000%&camera=2",
                ptz + "rzoom=1000%&camera=2").stream().sorted().collect(Collectors.toList()),
                cameraRequests.stream().sorted().collect(Collectors.toList()));

        // leaving the page releases the stream and its player, and coming back plays it again
        Object player = field(stream, "mediaPlayer");
        // The controller switches the display to page 1, so the stream hides and its player is
        // released.
        controller.send("S:PAGE 0 1");
        TestApp.await(() -> stream.getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, stream.getVisibility());
        assertEquals(true, field(player, "released"));
        controller.send("S:PAGE 0 3");
        TestApp.await(() -> stream.getVisibility() == View.VISIBLE);
        // After the second page message, page 2 is shown again and the stream is visible once
        // more.
        assertEquals(Integer.valueOf(2), TestSystem.page(activity).getCurrentPageId());
        assertEquals(View.VISIBLE, stream.getVisibility());
    }

    @Test
    public void cameraShowsTheInvalidAddressNoticeWithoutAnAddressAndTheDemoNoticeInDemoMode() throws Exception {
        // An empty camera address shows the invalid-address text; the activity is finished before
        // the next one opens.
        VantageActivity noAddress = openWidgetsPage("", false);
        assertTrue(texts(views(noAddress, CameraView.class).get(0)).contains(noAddress.getString(R.string.cameraInvalidIpAddress)));
        noAddress.finish();

        VantageActivity demo = openWidgetsPage(cameraUrl() + "mjpg/video.mjpg", true);
        CameraView cameraView = views(demo, CameraView.class).get(0);
        assertTrue(texts(cameraView).contains(demo.getString(R.string.demo_mode)));
        // In demo mode no stream surface is made and a pad press sends nothing; the 300 ms sleep
        // leaves time for any request to arrive.
        assertTrue(TestSystem.views(cameraView, SurfaceView.class).isEmpty());
        TestSystem.tap(demo, TestSystem.views(cameraView, VantageButton.class).get(0));
        Thread.sleep(300);
        assertTrue(cameraRequests.isEmpty());
    }

    @Test
    public void eachWeatherLayoutFillsItsLabelsFromTheForecastServiceAndLoadsItsIcons() throws Exception {
        VantageActivity activity = openWidgetsPage("", false);
        List<WeatherWidget> weather = views(activity, WeatherWidget.class);
        // The page holds the three weather layouts in this view order.
        WeatherWidget standard = weather.get(0), compact = weather.get(1), subcompact = weather.get(2);
        // Waits for the forecast replies to reach all three layouts before reading them.
        TestApp.await(() -> texts(standard).contains("Springfield") && texts(standard).contains("Low: 9°C")
                && texts(compact).contains("64°") && texts(subcompact).contains("18°"));

        // The third day row is labelled with the English weekday name of today plus three days.
        String dayAfterTomorrow = LocalDate.now().plusDays(3).getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        assertEquals(List.of("Feels like: 17.0°", "High: 21° / Low: 11°", "Sunrise: 06:45 AM", "Sunset: 07:58 PM", "18°C",
                "Partly cloudy", "Springfield", "Today", "High: 23°C", "Low: 12°C", "Sunny", "Tomorrow", "High: 19°C",
                "Low: 10°C", "Showers", dayAfterTomorrow, "High: 17°C", "Low: 9°C", "Cloudy"), texts(standard));
        // The compact layout shows only the temperature and the sky text.
        assertEquals(List.of("64°", "Partly cloudy"), texts(compact));
        // the image loader hands its results over in batches, 200 ms apart
        TestApp.await(() -> {
            // Each poll advances the main looper by 250 ms, longer than the loader's batch gap, so
            // every poll can deliver a batch.
            TestApp.idleFor(250);
            return weather.stream().allMatch(w -> TestSystem.views(w, ImageView.class).stream().allMatch(i -> i.getDrawable() != null));
        });
        for (WeatherWidget widget : weather) {
            for (ImageView icon : TestSystem.views(widget, ImageView.class)) assertNotNull(icon.getDrawable());
        }
        // At least one icon was fetched from the forecast server's image path.
        assertTrue(forecast.requests().stream().anyMatch(r -> r.path.equals("/Images/48/Day_weather_6.png")));
    }

    @Test
    public void webObjectLoadsItsUrlAndIgnoresTouchesWhenNotClickable() throws Exception {
        VantageActivity activity = openWidgetsPage("", false);
        WebView web = TestSystem.views(views(activity, WebObjectView.class).get(0), WebView.class).get(0);

        // The web object loads WEB_URL at a width of 450.
        assertEquals(cameraUrl() + "panel.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(450, web.getLayoutParams().width);
        // The touch listener returns true for a press, which consumes it before the WebView's own
        // touch handling sees it.
        assertTrue(shadowOf(web).getOnTouchListener().onTouch(web, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    /** Runs one WeatherService call against a server giving this reply and collects what reaches the callback. */
    private List<String> forecastReply(String xml, boolean conditions) throws Exception {
        List<String> got = new ArrayList<>();
        // Each call uses its own server giving this reply, and the server is closed in finally
        // whatever the outcome.
        ServerSocket server = serve(new ArrayList<>(), uri -> xml);
        System.setProperty("sweethome.forecast.url", "http://127.0.0.1:" + server.getLocalPort() + "/");
        try {
            if (conditions) {
                WeatherService.getInstance().getCurrentConditions("ST501", "C", new WeatherService.ConditionsCallback() {
                    public void onSuccess(WeatherService.CurrentConditions c) { got.add(c.getTemperature()); }
                    public void onError(String message) { got.add(message); }
                });
            } else {
                WeatherService.getInstance().getForecast("1001", "F", new WeatherService.ForecastCallback() {
                    public void onSuccess(WeatherService.DailyForecast d) { got.add(d.getDayNumber() + " " + d.getHighTemp()); }
                    public void onError(String message) { got.add(message); }
                });
            }
            // Stops waiting at the first parse error or at a delivered value of 21.
            TestApp.await(() -> got.contains("Fail to parse response") || got.contains("21"));
            return got;
        } finally {
            server.close();
        }
    }

    @Test
    public void weatherServiceReportsAReplyWithoutConditionsAndStopsAtABadDayNumber() throws Exception {
        // A reply with CurrentConditions gives its temperature; a reply without it reports a parse
        // failure.
        assertEquals(List.of("21"), forecastReply("<R><CurrentConditions TemperatureC=\"21\"/></R>", true));
        assertEquals(List.of("Fail to parse response"), forecastReply("<R><Other/></R>", true));
        // Day 1 is delivered, the non-numeric day number stops parsing with an error, and day 3 is
        // never delivered.
        assertEquals(List.of("1 70", "Fail to parse response"), forecastReply("<R><DayForecast DayNum=\"1\" HiF=\"70\" SkyValue=\"3\"/>"
                + "<DayForecast DayNum=\"two\" HiF=\"71\" SkyValue=\"3\"/><DayForecast DayNum=\"3\" HiF=\"72\" SkyValue=\"3\"/></R>", false));
    }

    /** getDayOrNight at this local time of day (the default time zone is moved so that now is that time). */
    private static String dayOrNightAt(String time) {
        TimeZone zone = TimeZone.getDefault();
        try {
            long now = System.currentTimeMillis();
            long wanted = java.time.LocalTime.parse(time).toSecondOfDay() * 1000L;
            // The offset is the wanted time of day minus the UTC time of day now, so local time
            // now reads as wanted. For example, at 10:00:00 UTC with 06:44:30 wanted, the offset
            // is 24,270,000 − 36,000,000 = −11,730,000 ms.
            TimeZone.setDefault(new SimpleTimeZone((int) (wanted - Math.floorMod(now, 86400000L)), "test"));
            return WeatherService.getInstance().getDayOrNight("06:45 AM", "07:58 PM");
        } finally {
            // Restores the default zone even if the call throws, so later tests see the real zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dayOrNightIsDayOnlyStrictlyBetweenSunriseAndSunset() {
        // Thirty seconds either side of sunrise at 06:45 and of sunset at 19:58 (07:58 PM).
        assertEquals("Night", dayOrNightAt("06:44:30"));
        assertEquals("Day", dayOrNightAt("06:45:30"));
        assertEquals("Day", dayOrNightAt("19:57:30"));
        assertEquals("Night", dayOrNightAt("19:58:30"));
    }
}
