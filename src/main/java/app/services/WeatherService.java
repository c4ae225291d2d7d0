/*
 * Fetches weather data from a forecast web service and turns its XML replies into plain value
 * objects. getLocationIds resolves a free-text location to LocationId and StationId, the same
 * kinds of id that getForecast and getCurrentConditions put in their query strings. Each request
 * runs asynchronously through one shared OkHttpClient and reports back on OkHttp's callback
 * thread, not the caller's. Every reply is parsed with a DOM parser that rejects DOCTYPE
 * declarations where the platform allows it, and any parse or lookup error collapses into
 * onError("Fail to parse response"). getDayOrNight and getIconUrl together pick a day or night
 * icon path for an icon id.
 */
package app.services;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WeatherService {
    private static WeatherService instance;
    /**
     * Static but assigned in the constructor, so it is built once by the first getInstance call
     * and then shared by every request.
     */
    private static OkHttpClient httpClient;

    private WeatherService() {
        httpClient = new OkHttpClient();
    }

    /**
     * The forecast service's address; the system property sweethome.forecast.url points the app at
     * another one, such as a stand-in on this machine.
     */
    private static String forecastUrl() {
        return System.getProperty("sweethome.forecast.url", "http://forecast.norvale.example/");
    }

    /**
     * Lazy singleton; the first call also builds the HTTP client.
     */
    public static WeatherService getInstance() {
        if (instance == null) instance = new WeatherService();
        return instance;
    }

    /**
     * Joins the parts without encoding: folder "Set1", "Day" and icon "32" give
     * <base>Images/Set1/Day_weather_32.png. dayOrNight is expected in the Day or Night form that
     * getDayOrNight returns.
     */
    public static String getIconUrl(String imageFolderUrl, String dayOrNight, String iconId) {
        return forecastUrl() + "Images/" + imageFolderUrl + "/" + dayOrNight + "_weather_" + iconId + ".png";
    }

    public void getCurrentConditions(String stationId, final String scale, final WeatherService.ConditionsCallback callback) {
        // The changing cachebust value keeps intermediate caches from returning a stale reply.
        // stationId is appended without URL encoding.
        final String forecastUrl = forecastUrl() + "Default.aspx?cmd=GetCurrentConditions&StationId=" + stationId + "&cachebust=" + System.currentTimeMillis() + ".0f";
        Request request = new Request.Builder()
                .url(forecastUrl)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    try {
                        // Rejecting DOCTYPE keeps a reply from declaring entities that the parser
                        // would otherwise resolve.
                        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                        // not every platform parser supports this feature
                    }
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(new InputSource(response.body().byteStream()));
                    // Only the first CurrentConditions element is read. If there is none, elem is
                    // null and the resulting exception becomes the generic parse error.
                    Element elem = (Element) doc.getElementsByTagName("CurrentConditions").item(0);

                    String temperature = null;

                    // Only the exact strings "C" and "F" select a temperature. Any other scale,
                    // including lowercase, leaves it null while the other fields still fill.
                    if (scale.equals("C")) temperature = elem.getAttribute("TemperatureC");
                    if (scale.equals("F")) temperature = elem.getAttribute("TemperatureF");

                    // getAttribute returns an empty string, not null, for a missing attribute, so
                    // these fields come out empty when the service leaves them out.
                    String heatIndex = elem.getAttribute("HeatIndex");
                    String iconId = elem.getAttribute("IconId");
                    String skyDesc = elem.getAttribute("SkyDesc");
                    String humidity = elem.getAttribute("RelativeHumidity");

                    CurrentConditions conditions = new CurrentConditions(temperature, iconId, heatIndex, skyDesc, humidity);

                    callback.onSuccess(conditions);
                } catch (Exception e) {
                    callback.onError("Fail to parse response");
                } finally {
                    // Closing in finally releases the connection on every path, including parse
                    // failures.
                    response.close();
                }
            }
        });
    }

    public void getLocationIds(final String input, final LocationCallback callback) {
        // As with stationId above, the input is put into the query string without encoding, and a
        // cachebust value is added the same way.
        final String locationUrl = forecastUrl() + "Default.aspx?cmd=GetIds&Loc=" + input + "&cachebust=" + System.currentTimeMillis() + ".0f";
        final Request request = new Request.Builder()
                .url(locationUrl)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    try {
                        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                        // not every platform parser supports this feature
                    }
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(new InputSource(response.body().byteStream()));
                    // Only the first LocStaId element is used; a reply without one fails as a
                    // parse error.
                    Element elem = (Element) doc.getElementsByTagName("LocStaId").item(0);

                    String locationId = elem.getAttribute("LocationId");
                    String stationId = elem.getAttribute("StationId");

                    callback.onSuccess(locationId, stationId);
                } catch (Exception e) {
                    callback.onError("Fail to parse response");
                } finally {
                    response.close();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.getMessage());
            }
        });
    }

    public void getForecast(String locationId, final String scale, final ForecastCallback callback) {
        String forecastUrl = forecastUrl() + "Default.aspx?cmd=GetForecast&LocationId=" + locationId + "&cachebust=" + System.currentTimeMillis() + ".0f";
        Request request = new Request.Builder()
                .url(forecastUrl)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    try {
                        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                        // not every platform parser supports this feature
                    }
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(new InputSource(response.body().byteStream()));
                    NodeList nodeList = doc.getElementsByTagName("DayForecast");
                    // onSuccess fires once for each DayForecast element in document order, so a
                    // five-day reply gives five calls. A reply with no such element calls neither
                    // onSuccess nor onError.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element elem = (Element) nodeList.item(i);

                        // DayNum and SkyValue must parse as integers. If the third of five days
                        // holds a non-numeric value, the first two have already been delivered and
                        // the loop ends in onError.
                        int dayNumber = Integer.parseInt(elem.getAttribute("DayNum"));

                        String highTemp = null;
                        String lowTemp = null;

                        if (scale.equals("C")) {
                            highTemp = elem.getAttribute("HiC");
                            lowTemp = elem.getAttribute("LoC");
                        }

                        if (scale.equals("F")) {
                            highTemp = elem.getAttribute("HiF");
                            lowTemp = elem.getAttribute("LoF");
                        }

                        String skyDesc = elem.getAttribute("SkyDesc");
                        String sunrise = elem.getAttribute("Sunrise");
                        String sunset = elem.getAttribute("Sunset");
                        String dayName = elem.getAttribute("Dow");
                        int skyValue = Integer.parseInt(elem.getAttribute("SkyValue"));

                        DailyForecast dailyForecast = new DailyForecast(highTemp, lowTemp, skyDesc, sunrise, sunset, dayName, skyValue, dayNumber);
                        callback.onSuccess(dailyForecast);
                    }
                } catch (Exception e) {
                    callback.onError("Fail to parse response");
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Compares only the time of day. The pattern reads 12-hour times such as "06:45 AM" (KK takes
     * hours 0-11), and SimpleDateFormat places them on 1 January 1970. With sunrise "06:45 AM" and
     * sunset "07:30 PM", 13:00 gives Day and 21:00 gives Night. A time equal to sunrise or sunset
     * counts as Night because both comparisons are strict.
     */
    public String getDayOrNight(String sunRise, String sunSet) {
        String dayOrNight;
        SimpleDateFormat sdf = new SimpleDateFormat("KK:mm aa", Locale.ENGLISH);

        Date sunriseTime;

        try {
            sunriseTime = sdf.parse(sunRise);
        } catch (ParseException e) {
            // An unparseable sunrise falls back to 6:00 AM, and an unparseable sunset below falls
            // back to 7:00 PM.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 6);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.AM_PM, Calendar.AM);
            sunriseTime = calendar.getTime();
        }

        Date sunsetTime;
        try {
            sunsetTime = sdf.parse(sunSet);
        } catch (ParseException e) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 19);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.AM_PM, Calendar.PM);
            sunsetTime = calendar.getTime();
        }

        // Keeps the current hour, minute, second and millisecond but moves the date to 1 January
        // 1970, so the current time compares against the parsed times on the same day.
        Calendar currentLocationCalendar = Calendar.getInstance();

        currentLocationCalendar.set(Calendar.YEAR, 1970);
        currentLocationCalendar.set(Calendar.DAY_OF_MONTH, 1);
        currentLocationCalendar.set(Calendar.MONTH, 0);
        currentLocationCalendar.set(Calendar.HOUR_OF_DAY, currentLocationCalendar.get(Calendar.HOUR_OF_DAY));
        currentLocationCalendar.set(Calendar.MINUTE, currentLocationCalendar.get(Calendar.MINUTE));
        currentLocationCalendar.set(Calendar.SECOND, currentLocationCalendar.get(Calendar.SECOND));
        currentLocationCalendar.set(Calendar.MILLISECOND, currentLocationCalendar.get(Calendar.MILLISECOND));
        Date currentTime = currentLocationCalendar.getTime();

        if (currentTime.after(sunriseTime) && currentTime.before(sunsetTime)) dayOrNight = "Day";
        else dayOrNight = "Night";

        return dayOrNight;
    }

    public interface LocationCallback {
        void onSuccess(String locationId, String stationId);

        void onError(String message);
    }

    public interface ForecastCallback {
        void onSuccess(DailyForecast dailyForecast);

        void onError(String message);
    }

    public interface ConditionsCallback {
        void onSuccess(CurrentConditions conditions);

        void onError(String message);
    }

    /**
     * Holds the raw attribute strings, not numbers; temperature is null when the scale was neither
     * C nor F. It is an inner class with a private constructor, so only this service creates
     * instances.
     */
    public class CurrentConditions {

        private String temperature;
        private String iconId;
        private String heatIndex;
        private String skyDesc;
        private String humidity;

        private CurrentConditions(String temperature, String iconId, String heatIndex, String skyDesc, String humidity) {
            this.temperature = temperature;
            this.iconId = iconId;
            this.heatIndex = heatIndex;
            this.skyDesc = skyDesc;
            this.humidity = humidity;
        }


        public String getTemperature() {
            return temperature;
        }

        public String getIconId() {
            return iconId;
        }

        public String getHeatIndex() {
            return heatIndex;
        }

        public String getSkyDesc() {
            return skyDesc;
        }
    }

    /**
     * Holds one forecast day. Temperatures and times stay as the service's strings, while skyValue
     * and dayNumber were already parsed to int.
     */
    public class DailyForecast {

        private String highTemp;
        private String lowTemp;
        private String skyDesc;
        private String sunrise;
        private String sunset;
        private String dayName;
        private int skyValue;
        private int dayNumber;

        private DailyForecast(String highTemp, String lowTemp, String skyDesc, String sunrise, String sunset, String dayName, int skyValue, int dayNumber) {
            this.highTemp = highTemp;
            this.lowTemp = lowTemp;
            this.skyDesc = skyDesc;
            this.sunrise = sunrise;
            this.sunset = sunset;
            this.dayName = dayName;
            this.skyValue = skyValue;
            this.dayNumber = dayNumber;
        }


        public String getHighTemp() {
            return highTemp;
        }

        public String getLowTemp() {
            return lowTemp;
        }

        public String getSkyDesc() {
            return skyDesc;
        }

        public String getSunrise() {
            return sunrise;
        }

        public String getSunset() {
            return sunset;
        }

        public int getSkyValue() {
            return skyValue;
        }

        public String getDayName() {
            return dayName;
        }

        public int getDayNumber() {
            return dayNumber;
        }

        @Override
        public String toString() {
            return "StandardWeatherData{" +
                    "highTemp='" + highTemp + '\'' +
                    ", lowTemp='" + lowTemp + '\'' +
                    ", skyDesc='" + skyDesc + '\'' +
                    ", sunrise='" + sunrise + '\'' +
                    ", sunset='" + sunset + '\'' +
                    ", dayName='" + dayName + '\'' +
                    ", dayNumber=" + dayNumber +
                    ", skyValue=" + skyValue +
                    '}';
        }
    }
}
