/*
 * Loads display pages from an XML page file and turns each on-screen object in a page into an
 * Android view. loadPageAsync stores the file and system id in static fields and starts a task. In
 * the background the task reads the display settings into static fields that the getters expose.
 * On completion it picks the remembered page or the default page and calls readPage. readPage
 * finds the matching Item and hands its ObjectList to parseObjects, which passes each object's
 * start tag to a type-specific parser; all of them share one XmlPullParser cursor, and each
 * consumes events up to its element's end tag. All loader state is static, so the context must be
 * set before loading, and overlapping loads share the same file and system id.
 */
package app.media.xml;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Size;
import android.view.View;

import app.services.SystemsManager;
import app.ui.page.VantageFragment;
import app.data.SystemsDatabase;
import app.vantage.model.VantageSystem;
import app.webview.WebObjectView;
import app.overlay.widgets.WeatherWidget;
import app.overlay.widgets.BitmapView;
import app.overlay.widgets.VantageButton;
import app.overlay.widgets.CameraView;
import app.overlay.widgets.SliderTrack;
import app.overlay.widgets.VantageSlider;
import app.overlay.widgets.DateTimeView;
import app.overlay.widgets.StyledTextView;
import app.overlay.widgets.ThemeBackgroundView;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * PageLoader's own fields and methods are all static and no instance is created, so one set of
 * settings and one current page file serve every caller in the process.
 */
public class PageLoader {

    /**
     * Set by setContext and passed to the constructor of every widget built by the parse methods;
     * it is null until setContext is called.
     */
    private static Context appContext;

    /**
     * Written by the PageLoadTask constructor. readPage passes it plus 1 to SystemsManager when
     * looking for a per-page file, and onPostExecute uses it unchanged to look up the system.
     */
    private static int systemId;
    // Display settings, read from the page file before a page is loaded
    private static Size screenSize;
    /**
     * The Integer settings stay null until parseSettings has read their tag, so the getters can
     * return null before loading or when a tag is absent; getDefaultPageId gives 0 instead.
     */
    private static Integer backlightTimeout;
    /**
     * Null when the BackgroundBitmap tag is empty or has not been read; otherwise it holds the
     * tag's raw text.
     */
    private static String backgroundBitmap;
    /**
     * False unless BackgroundPrefill holds text that reads as true when lower-cased.
     */
    private static boolean backgroundPrefill;
    private static Integer backgroundColor; // this is returned as an integer
    private static Integer defaultTextColor;
    private static String pageTransition;

    /**
     * Read through getDefaultPageId, which maps null to 0; onPostExecute opens this page when no
     * remembered page applies.
     */
    private static Integer defaultPageId;

    /**
     * True only when ReturnToDefaultPage is exactly "TRUE" in upper case, so "true" or "True" give
     * false.
     */
    private static boolean returnToDefaultPage;

    /**
     * Streams pageFile with a pull parser and assigns each recognised settings tag to its static
     * field as the tag is met; unknown tags are passed over. A field is assigned only when its tag
     * is seen, so a value from an earlier file stays when a later file omits that tag. Any
     * exception ends the scan, and the fields set before it keep their values.
     */
    private static void parseSettings() {
        XmlPullParserFactory pullParserFactory;
        // try-with-resources closes the stream on every exit, including the early return at
        // DefaultPage and the path through the catch.
        try (FileInputStream in = new FileInputStream(pageFile)) {
            pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            // The encoding is fixed to UTF-8 here, while readPage passes null and lets the parser
            // detect it.
            parser.setInput(in, "utf-8");
            int type;
            type = parser.getEventType();
            // Walks the file event by event until DefaultPage returns early or the document ends.
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        // Only START_TAG events are examined. nextText leaves the cursor on the
                        // matching end tag, so the next call below moves past it.
                        switch (parser.getName()) {
                            case "ReturnToDefaultPage":
                                final String ret = parser.nextText();
                                returnToDefaultPage = ret.equals("TRUE");
                                break;
                            case "BacklightTimeout":
                                final String timeout = parser.nextText();
                                // An empty BacklightTimeout gives 0 and a missing tag leaves the
                                // field null; non-numeric text throws and stops the scan.
                                if (timeout == null || timeout.equals("")) {
                                    backlightTimeout = 0;
                                } else {
                                    backlightTimeout = Integer.parseInt(timeout);
                                }
                                break;
                            case "BackgroundBitmap":
                                final String bg_bitmap = parser.nextText();
                                if (bg_bitmap == null || bg_bitmap.equals("")) {
                                    backgroundBitmap = null;
                                } else {
                                    backgroundBitmap = bg_bitmap;
                                }
                                break;
                            case "BackgroundPrefill":
                                final String bg_prefill = parser.nextText();
                                if (bg_prefill == null || bg_prefill.equals("")) {
                                    backgroundPrefill = false;
                                } else {
                                    // Lower-casing makes "TRUE" and "True" count as true; any text
                                    // other than "true" in some letter case gives false.
                                    backgroundPrefill = Boolean.parseBoolean(bg_prefill.toLowerCase());
                                }
                                break;
                            case "BackgroundPrefillColor":
                                final String color = parser.nextText();
                                // The colour must be written as a decimal integer, for example
                                // "16777215". Hex text such as "#FFFFFF" throws and ends the scan.
                                if (color == null || color.equals("")) {
                                    backgroundColor = 0;
                                } else {
                                    backgroundColor = Integer.parseInt(color);
                                }
                                break;
                            case "ScreenSize":
                                // Both attributes must be present and numeric. A missing attribute
                                // comes back as null, and Integer.parseInt throws on it. Size
                                // takes the width first, so Width="800" Height="480" gives
                                // 800x480.
                                final int height = Integer.parseInt(parser.getAttributeValue("", "Height"));
                                final int width = Integer.parseInt(parser.getAttributeValue("", "Width"));
                                screenSize = new Size(width, height);
                                break;
                            case "DefaultPage":
                                // The default page ends the settings that are read here
                                final String default_page_id = parser.nextText();
                                if (default_page_id == null || default_page_id.equals("")) {
                                    defaultPageId = 0;
                                } else {
                                    defaultPageId = Integer.parseInt(default_page_id);
                                }
                                return;
                            case "DefaultTextColor":
                                final String defaultTextColorString = parser.nextText();
                                if (defaultTextColorString == null || defaultTextColorString.equals("")) {
                                    // White text default
                                    defaultTextColor = 0xFFFFFF;
                                } else {
                                    defaultTextColor = Integer.parseInt(defaultTextColorString);
                                }
                                break;
                            case "PageTransition":
                                final String transition = parser.nextText();
                                // Only the exact text "None" clears the transition. An empty tag
                                // is kept as an empty string, not as null.
                                if (transition == null || transition.equals("None")) {
                                    pageTransition = null;
                                } else {
                                    pageTransition = transition;
                                }
                                break;

                        }
                }
                // next is called after every event, including after nextText has already moved the
                // cursor to the end tag.
                type = parser.next();
            }
        } catch (Exception e) {
            // Errors are only printed, so the caller cannot tell a partial read from a full one.
            e.printStackTrace();
        }
    }

    /**
     * Entered with the parser on a RichApplication start tag whose Type is Weather. The outer walk
     * takes the widget's Top and Left from Location. On Config, an inner walk reads the weather
     * settings until the Config end tag. The outer walk stops on the RichApplication end tag and
     * leaves it as the current event for parseObjects. On any exception the widget built so far is
     * returned.
     */
    private static WeatherWidget parseWeatherConfig(final XmlPullParser parser) {
        int type;
        final WeatherWidget weatherWidget = new WeatherWidget(appContext);

        try {
            type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {

                if (parser.getName() == null) {
                    // Text events have no name and are stepped past here; type is refreshed at the
                    // bottom of the loop.
                    parser.next();
                } else {
                    switch (type) {
                        case XmlPullParser.START_TAG:
                            switch (parser.getName()) {
                                // A Location outside Config carries Top and Left attributes for
                                // placement. A Location inside Config is handled by the inner
                                // switch, and its text goes to setLocation.
                                case "Location":
                                    final int top = Integer.parseInt(parser.getAttributeValue("", "Top"));
                                    final int left = Integer.parseInt(parser.getAttributeValue("", "Left"));
                                    weatherWidget.setWeatherY(top);
                                    weatherWidget.setWeatherX(left);
                                    break;
                                case "Config":
                                    // The inner walk starts on the Config start tag itself, which
                                    // matches no inner case, and then steps through the Config
                                    // children one event at a time.
                                    while (type != XmlPullParser.END_DOCUMENT) {
                                        if (parser.getName() == null) {
                                            parser.next();
                                        } else {
                                            switch (type) {
                                                case XmlPullParser.START_TAG:
                                                    switch (parser.getName()) {
                                                        case "Location":
                                                            weatherWidget.setLocation(parser.nextText());
                                                            break;
                                                        case "Forecast":
                                                            // Forecast must be an integer; any other text
                                                            // throws, and the widget is returned with the
                                                            // settings read so far.
                                                            weatherWidget.setForecast(Integer.parseInt(parser.nextText()));
                                                            break;
                                                        case "Scale":
                                                            weatherWidget.setScale(parser.nextText());
                                                            break;
                                                        case "Layout":
                                                            weatherWidget.setLayout(parser.nextText());
                                                            break;
                                                        case "IconSize":
                                                            weatherWidget.setIconSize(parser.nextText());
                                                            break;
                                                        case "WeatherCurForecastBackground":
                                                            // Only the third path segment is kept
                                                            // The value must have at least three "/"-separated
                                                            // segments, e.g. "a/b/c.png" keeps "c.png". Fewer
                                                            // segments throw, and the widget is returned with
                                                            // only the settings read before that point.
                                                            weatherWidget.setCurrentBackground(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "WeatherDayForecastBackground":
                                                            // The same third-segment rule as the
                                                            // current-forecast background applies here.
                                                            weatherWidget.setDayBackground(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "Font1":
                                                            // readFontParams reads the attributes of the current
                                                            // Font start tag and does not move the parser.
                                                            weatherWidget.setSTANDARD_1(readFontParams(parser));
                                                            break;
                                                        case "Font2":
                                                            weatherWidget.setSTANDARD_2(readFontParams(parser));
                                                            break;
                                                        case "Font3":
                                                            weatherWidget.setSTANDARD_3(readFontParams(parser));
                                                            break;
                                                        case "Font4":
                                                            weatherWidget.setSTANDARD_4(readFontParams(parser));
                                                            break;
                                                        case "Font5":
                                                            weatherWidget.setSTANDARD_5(readFontParams(parser));
                                                            break;
                                                        case "FontCompactTemp":
                                                            weatherWidget.setCOMPACT_TEMP(readFontParams(parser));
                                                            break;
                                                        case "FontCompactDesc":
                                                            weatherWidget.setCOMPACT_DESC(readFontParams(parser));
                                                            break;
                                                        case "FontSubcompactTemp":
                                                            weatherWidget.setSUB_COMPACT_TEMP(readFontParams(parser));
                                                            break;
                                                        case "FontSubcompactDesc":
                                                            weatherWidget.setSUB_COMPACT_DESC(readFontParams(parser));
                                                            break;
                                                    }

                                            }
                                            // Leaving at the Config end tag hands control back to
                                            // the outer walk, which can still meet a Location
                                            // placed after Config.
                                            if (type == XmlPullParser.END_TAG && parser.getName().equals("Config")) {
                                                break;
                                            }
                                            parser.next();
                                        }
                                        type = parser.getEventType();
                                    }
                            }
                    }
                    // The RichApplication end tag is left as the current event, so the next call
                    // in parseObjects moves past it.
                    if (type == XmlPullParser.END_TAG && parser.getName().equals("RichApplication")) {
                        break;
                    }
                    parser.next();
                }
                type = parser.getEventType();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return weatherWidget;
        }
        return weatherWidget;
    }

    /**
     * Stores the context used to construct every widget; it should be set before loadPageAsync or
     * readPage builds any views.
     */
    public static void setContext(final Context context) {
        appContext = context;
    }

    /**
     * Package-visible wrapper used by the background task; it reads whatever file pageFile holds
     * at the time of the call.
     */
    static void loadSettings() {
        parseSettings();
    }

    /**
     * Returns SystemsManager's file for the given system and page. readPage falls back to pageFile
     * when this returns null.
     */
    private static File getPageFile(int id, int pageId) {
        return SystemsManager.getOptimizedFile(id, pageId);
    }

    public static Integer getBacklightTimeout() {
        return backlightTimeout;
    }

    public static String getBackgroundBitmap() {
        return backgroundBitmap;
    }

    public static boolean isBackgroundPrefill() {
        return backgroundPrefill;
    }

    /**
     * Holds the decimal value from BackgroundPrefillColor; it is 0 for an empty tag and null
     * before that tag is read.
     */
    public static Integer getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Tries to read the button's first text as an XML fragment. If the root element is named
     * webobject in any letter case, a WebObjectView is built from its url, clickable and
     * transparent attributes and placed over the button's rectangle. Text that is not well-formed
     * XML, such as a plain label like "Lights", throws and yields null, and so does a different
     * root; in both cases the button stays a button.
     */
    private static View buildWebObject(final VantageButton button) {
        try {
            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(button.getButtonText1())));
            // The first child node is cast to Element. If that node is not an element, the cast
            // throws and the method returns null.
            Element root = (Element) doc.getFirstChild();

            switch (doc.getFirstChild().getNodeName().toLowerCase()) {
                case "webobject":
                    final WebObjectView webobject_view = new WebObjectView(appContext);
                    final String attr_url = root.getAttribute("url");
                    // Boolean.parseBoolean gives true only for "true" in any case. DOM
                    // getAttribute returns an empty string for a missing attribute, which gives
                    // false. For example, <WebObject url="x" clickable="TRUE"/> is clickable and
                    // not transparent.
                    final Boolean attr_clickable = Boolean.parseBoolean(root.getAttribute("clickable"));
                    final Boolean attr_transparent = Boolean.parseBoolean(root.getAttribute("transparent"));
                    // The web object takes over the button's size and position
                    webobject_view.setWidth(button.getSize().getWidth());
                    webobject_view.setHeight(button.getSize().getHeight());
                    webobject_view.setWebObjectX(button.getButtonLeft());
                    webobject_view.setWebObjectY(button.getButtonTop());
                    webobject_view.setUrl(attr_url);
                    webobject_view.setClickable(attr_clickable);
                    webobject_view.setTransparency(attr_transparent);
                    return webobject_view;
            }
        } catch (Exception e) {
        }
        // Reached for any root other than webobject and after any exception.
        return null;
    }

    /**
     * Without a DefaultPage setting the default page is 0, as with an empty one.
     */
    public static Integer getDefaultPageId() {
        return defaultPageId == null ? 0 : defaultPageId;
    }

    /**
     * Reads the current start tag's attributes into a five-slot array in the order Font, Size,
     * Bold, Italic, Color. The first four are raw attribute values and are null when absent. Color
     * keeps characters 2 to 7 of its attribute behind a hash, so "FF336699" becomes "#336699". A
     * Color attribute that is missing or shorter than 8 characters throws, and the exception
     * reaches the calling widget parser.
     */
    private static String[] readFontParams(final XmlPullParser parser) {

        final String[] params = new String[5];
        // Font
        params[0] = parser.getAttributeValue("", "Font");
        // Size
        params[1] = parser.getAttributeValue("", "Size");
        // Bold
        params[2] = parser.getAttributeValue("", "Bold");
        // Italic
        params[3] = parser.getAttributeValue("", "Italic");
        // Color
        final String argb_color_hex = "#" + parser.getAttributeValue("", "Color").substring(2, 8);
        params[4] = argb_color_hex;

        return params;
    }

    /**
     * Null until a ScreenSize tag has been read.
     */
    public static Size getScreenSize() {
        return screenSize;
    }

    /**
     * Entered on a Button start tag. Each pass advances one event and skips text, and the walk
     * ends at the Button end tag. Child tags set the button's position, colours, text, graphics
     * and navigation. Any exception, such as a non-numeric value, returns the button with the
     * settings read before it.
     */
    private static View parseButton(final XmlPullParser parser) {
        int type;
        final VantageButton button = new VantageButton(appContext);
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                type = parser.getEventType();
                String name = parser.getName();
                // Ignore any text markers.
                if (type == XmlPullParser.TEXT) {
                    continue;
                }
                // Nested end tags are passed over, and only the Button end tag ends the walk. Tags
                // read with nextText have already consumed their own end tag.
                if (type == XmlPullParser.END_TAG) {
                    if (name.equals("Button")) {
                        break;
                    } else {
                        continue;
                    }
                } else if (type == XmlPullParser.START_TAG) {
                    switch (name) {
                        // The outer Button start tag is never seen here because the walk begins
                        // with next, so this case only covers a nested Button tag, which changes
                        // nothing.
                        case "Button":

                            break;
                        case "Location":
                            final int top = Integer.parseInt(parser.getAttributeValue("", "Top"));
                            final int left = Integer.parseInt(parser.getAttributeValue("", "Left"));
                            final int w = Integer.parseInt(parser.getAttributeValue("", "Width"));
                            final int h = Integer.parseInt(parser.getAttributeValue("", "Height"));
                            // setButtonPosition takes top before left, the reverse of x then y.
                            button.setButtonPosition(top, left);
                            button.setSize(w, h);
                            break;
                        case "Color":
                            // Colours are decimal integers; hex text throws and ends the button
                            // parse.
                            button.setColorDefault(Integer.parseInt(parser.nextText()));
                            break;
                        case "Color2":
                            button.setColorPressed(Integer.parseInt(parser.nextText()));
                            break;
                        case "Color3":
                            button.setColorDismissed(Integer.parseInt(parser.nextText()));
                            break;
                        case "TextAttributes":
                            button.setTextAttribute(Integer.parseInt(parser.nextText()));
                            break;
                        case "Text":
                            button.setButtonText1(parser.nextText());
                            // A label that describes a web object replaces the button entirely.
                            // Returning here leaves the parser inside the Button element.
                            // parseObjects then reads the remaining child tags and ignores them
                            // unless their names match one of its object cases.
                            View wv = buildWebObject(button);
                            if (wv != null) {
                                return wv;
                            }
                            break;
                        case "Text2":
                            button.setButtonText2(parser.nextText());
                            break;
                        case "Font":
                            button.setFont(parser.nextText());
                            break;
                        case "WidgetVid":
                            button.setVID(Integer.parseInt(parser.nextText()));
                            break;
                        case "TextX":
                            button.setTextX(Float.parseFloat(parser.nextText()));
                            break;
                        case "TextY":
                            button.setTextY(Float.parseFloat(parser.nextText()));
                            break;
                        case "ButtonGraphic":
                            String default_bg = parser.nextText();
                            if (!default_bg.equals("")) {
                                button.setButtonBackgroundDefaultGraphic(default_bg);
                                // Pressed graphic: "_2" inserted before the extension
                                int extensionStart = default_bg.length() - 4;
                                button.setButtonBackgroundPressedGraphic(default_bg.substring(0, extensionStart) + "_2" + default_bg.substring(extensionStart));
                            }
                            break;
                        case "IconGraphic":
                            String iconGraphic = parser.nextText();
                            if (!iconGraphic.equals("")) {
                                button.setIcon(iconGraphic);
                                // Pressed icon: "_2" inserted before the extension
                                int extensionStart = iconGraphic.length() - 4;
                                button.setIconStateButton(iconGraphic.substring(0, extensionStart) + "_2" + iconGraphic.substring(extensionStart));
                            }
                            break;
                        case "GraphicAttributes":
                            button.setIconAttribute(Integer.parseInt(parser.nextText()));
                            break;
                        case "IconX":
                            button.setIconX(Float.parseFloat(parser.nextText()));
                            break;
                        case "IconY":
                            button.setIconY(Float.parseFloat(parser.nextText()));
                            break;
                        case "NavUrl":
                            button.setNavUrl(parser.nextText());
                            break;
                        case "GotoPage":
                            // Keywords become the fixed codes in the switch: negative numbers for
                            // navigation actions and 0 for HOME, so "HOME" and "0" give the same
                            // id. NONE leaves null, and setGotoPageId then receives null. Any
                            // other text is parsed as a page id, so "12" gives 12. An unknown word
                            // such as "MENU" throws and ends the button parse.
                            final String page = parser.nextText();
                            Integer ref_page = null;
                            switch (page) {
                                case "NONE":
                                    break;
                                case "BACK":
                                    ref_page = -1;
                                    break;
                                case "UP":
                                    ref_page = -2;
                                    break;
                                case "PREVIOUS":
                                    ref_page = -3;
                                    break;
                                case "NEXT":
                                    ref_page = -4;
                                    break;
                                case "QUIT":
                                    ref_page = -5;
                                    break;
                                case "MINIMIZE":
                                    ref_page = -6;
                                    break;
                                case "WEBBROWSER":
                                    ref_page = -7;
                                    break;
                                case "HOME":
                                    ref_page = 0;
                                    break;
                                default:
                                    ref_page = Integer.parseInt(page);
                                    break;
                            }
                            button.setGotoPageId(ref_page);
                            break;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Reached after the Button end tag or after an exception.
        return button;
    }

    public static boolean isReturnToDefaultPage() {
        return returnToDefaultPage;
    }

    /**
     * Starts on the Bitmap start tag, which matches no case, and advances one event per pass until
     * the Bitmap end tag, which stays as the current event. Location sets position and size. A
     * non-empty Graphic sets the image name, and an empty one leaves the view's own default.
     */
    private static BitmapView parseBitmap(final XmlPullParser parser) {
        final BitmapView bitmapView = new BitmapView(appContext);
        try {
            int type;
            while (true) {
                type = parser.getEventType();
                if (type == XmlPullParser.END_DOCUMENT) {
                    return bitmapView;
                }

                // A null name marks a text event. It is skipped before the end-tag check, which
                // calls equals on the name.
                if (parser.getName() == null) {
                    parser.next();
                    continue;
                }

                if (type == XmlPullParser.START_TAG) {
                    switch (parser.getName()) {
                        case "Location":
                            final int top = Integer.parseInt(parser.getAttributeValue("", "Top"));
                            final int left = Integer.parseInt(parser.getAttributeValue("", "Left"));
                            final int width = Integer.parseInt(parser.getAttributeValue("", "Width"));
                            final int height = Integer.parseInt(parser.getAttributeValue("", "Height"));
                            bitmapView.setBitmapY(top);
                            bitmapView.setBitmapX(left);
                            bitmapView.setWidth(width);
                            bitmapView.setHeight(height);
                            break;
                        case "Graphic":
                            final String bitmapBackground = parser.nextText();
                            if (!bitmapBackground.equals("")) {
                                bitmapView.setBitmapBackground(bitmapBackground);
                            }
                            break;
                    }
                }
                if (type == XmlPullParser.END_TAG && parser.getName().equals("Bitmap")) {
                    break;
                }
                parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return bitmapView;
        }
        return bitmapView;
    }

    /**
     * Uses the same event walk as parseBitmap but ends at the ThemeElement end tag. Location
     * places and sizes the view, and only a non-empty Graphic is applied.
     */
    private static ThemeBackgroundView parseThemeElement(final XmlPullParser parser) {
        int type;
        final ThemeBackgroundView themeBackgroundView = new ThemeBackgroundView(appContext);
        try {
            while (true) {
                type = parser.getEventType();
                if (type == XmlPullParser.END_DOCUMENT) {
                    return themeBackgroundView;
                }
                if (parser.getName() == null) {
                    parser.next();
                    continue;
                }

                if (type == XmlPullParser.START_TAG) {
                    switch (parser.getName()) {
                        case "Location":
                            final int top = Integer.parseInt(parser.getAttributeValue("", "Top"));
                            final int left = Integer.parseInt(parser.getAttributeValue("", "Left"));
                            final int width = Integer.parseInt(parser.getAttributeValue("", "Width"));
                            final int height = Integer.parseInt(parser.getAttributeValue("", "Height"));
                            themeBackgroundView.setThemeElementY(top);
                            themeBackgroundView.setThemeElementX(left);
                            themeBackgroundView.setWidth(width);
                            themeBackgroundView.setHeight(height);
                            break;
                        case "Graphic":
                            final String themeBackground = parser.nextText();
                            if (!themeBackground.equals("")) {
                                themeBackgroundView.setThemeBackground(themeBackground);
                            }
                            break;
                    }
                }
                if (type == XmlPullParser.END_TAG && parser.getName().equals("ThemeElement")) {
                    break;
                }
                parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return themeBackgroundView;
        }
        return themeBackgroundView;
    }

    /**
     * Follows the same two-level walk as parseWeatherConfig. Location outside Config places and
     * sizes the view, the Config children set connection settings and image names, and the walk
     * stops on the RichApplication end tag. Each image value keeps only its third slash-separated
     * segment, so "a/b/up.png" gives "up.png". A value with fewer than three segments throws, and
     * the view is returned with the settings read before it.
     */
    private static CameraView parseCamera(final XmlPullParser parser) {
        int type;
        final CameraView cameraView = new CameraView(appContext);
        try {
            type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {

                if (parser.getName() == null) {
                    parser.next();
                } else {
                    switch (type) {
                        case XmlPullParser.START_TAG:
                            switch (parser.getName()) {
                                case "Location":
                                    final int top = Integer.parseInt(parser.getAttributeValue("", "Top"));
                                    final int left = Integer.parseInt(parser.getAttributeValue("", "Left"));
                                    final int w = Integer.parseInt(parser.getAttributeValue("", "Width"));
                                    final int h = Integer.parseInt(parser.getAttributeValue("", "Height"));
                                    cameraView.setCameraY(top);
                                    cameraView.setCameraX(left);
                                    cameraView.setWidth(w);
                                    cameraView.setHeight(h);
                                    break;
                                case "Config":
                                    while (type != XmlPullParser.END_DOCUMENT) {
                                        if (parser.getName() == null) {
                                            parser.next();
                                        } else {
                                            switch (type) {
                                                case XmlPullParser.START_TAG:
                                                    switch (parser.getName()) {
                                                        case "IpAddress":
                                                            // Connection values and credentials are passed on as
                                                            // raw tag text.
                                                            cameraView.setIpAddress(parser.nextText());
                                                            break;
                                                        case "CameraType":
                                                            cameraView.setCameraType(parser.nextText());
                                                            break;
                                                        case "TiltPan":
                                                            // Only "true" in some letter case enables the
                                                            // feature; any other text disables it.
                                                            cameraView.setTiltPanEnabled(Boolean.parseBoolean(parser.nextText()));
                                                            break;
                                                        case "Zoom":
                                                            cameraView.setZoomEnabled(Boolean.parseBoolean(parser.nextText()));
                                                            break;
                                                        case "Channel":
                                                            cameraView.setChannel(parser.nextText());
                                                            break;
                                                        case "Name":
                                                            cameraView.setUsername(parser.nextText());
                                                            break;
                                                        case "Password":
                                                            cameraView.setPassword(parser.nextText());
                                                            break;
                                                        case "TiltUpReleased":
                                                            cameraView.setTiltUpImage(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "TiltUpPressed":
                                                            cameraView.setTiltUpImagePressed(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "TiltDownReleased":
                                                            cameraView.setTiltDownImage(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "TiltDownPressed":
                                                            cameraView.setTiltDownImagePressed(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "PanLeftReleased":
                                                            cameraView.setPanLeftImage(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "PanLeftPressed":
                                                            cameraView.setPanLeftImagePressed(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "PanRightReleased":
                                                            cameraView.setPanRightImage(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "PanRightPressed":
                                                            cameraView.setPanRightImagePressed(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "CenterReleased":
                                                            cameraView.setCenterButtonImage(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "CenterPressed":
                                                            cameraView.setCenterButtonImagePressed(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "ZoomInReleased":
                                                            cameraView.setZoomInImage(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "ZoomInPressed":
                                                            cameraView.setZoomInImagePressed(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "ZoomOutReleased":
                                                            cameraView.setZoomOutImage(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "ZoomOutPressed":
                                                            cameraView.setZoomOutImagePressed(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "TiltUpIcon":
                                                            cameraView.setTiltUpIcon(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "TiltDownIcon":
                                                            cameraView.setTiltDownIcon(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "PanRightIcon":
                                                            cameraView.setPanRightIcon(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "PanLeftIcon":
                                                            cameraView.setPanLeftIcon(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "CenterIcon":
                                                            cameraView.setCenterIcon(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "ZoomInIcon":
                                                            cameraView.setZoomInIcon(parser.nextText().split("/")[2]);
                                                            break;
                                                        case "ZoomOutIcon":
                                                            cameraView.setZoomOutIcon(parser.nextText().split("/")[2]);
                                                            break;
                                                    }

                                            }
                                            // The Config end tag hands control back to the outer
                                            // walk, which continues until RichApplication closes.
                                            if (type == XmlPullParser.END_TAG && parser.getName().equals("Config")) {
                                                break;
                                            }
                                            parser.next();
                                        }
                                        type = parser.getEventType();
                                    }
                            }
                    }
                    if (type == XmlPullParser.END_TAG && parser.getName().equals("RichApplication")) {
                        break;
                    }
                    parser.next();
                }
                type = parser.getEventType();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return cameraView;
        }
        return cameraView;
    }

    /**
     * Entered on the Slider start tag. Reads Location, WidgetVid, the two graphics and the
     * orientation until the Slider end tag, which stays as the current event.
     */
    private static VantageSlider parseSlider(final XmlPullParser parser) {
        int type;
        final VantageSlider slider = new VantageSlider(appContext);
        try {
            type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {

                if (parser.getName() == null) {
                    parser.next();
                } else {
                    if (type == XmlPullParser.START_TAG) {
                        switch (parser.getName()) {
                            case "Location":
                                final int top = Integer.parseInt(parser.getAttributeValue("", "Top"));
                                final int left = Integer.parseInt(parser.getAttributeValue("", "Left"));
                                final int width = Integer.parseInt(parser.getAttributeValue("", "Width"));
                                final int height = Integer.parseInt(parser.getAttributeValue("", "Height"));
                                slider.setSliderY(top);
                                slider.setSliderX(left);
                                slider.setWidth(width);
                                slider.setHeight(height);
                                break;
                            case "WidgetVid":
                                slider.setVID(Integer.parseInt(parser.nextText()));
                                break;
                            case "SliderGraphic":
                                slider.setSliderGraphic(parser.nextText());
                                break;
                            case "SliderThumb":
                                slider.setThumbGraphic(parser.nextText());
                                break;
                            case "Orientation":
                                // Only the exact text "Vertical" makes the slider vertical; any
                                // other value, including "vertical", gives a horizontal slider.
                                slider.setVertical(parser.nextText().equals("Vertical"));
                        }
                    }
                    if (type == XmlPullParser.END_TAG && parser.getName().equals("Slider")) {
                        break;
                    }
                    parser.next();
                }
                type = parser.getEventType();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return slider;
        }
        return slider;
    }

    /**
     * Builds a SliderTrack from a Line element. Location gives place and size, Color is a decimal
     * integer and LineThickness an integer. The walk stops on the Line end tag.
     */
    private static SliderTrack parseLine(final XmlPullParser parser) {
        int type;
        final SliderTrack sliderTrack = new SliderTrack(appContext);
        try {
            type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {

                if (parser.getName() == null) {
                    parser.next();
                } else {
                    if (type == XmlPullParser.START_TAG) {
                        switch (parser.getName()) {
                            case "Location":
                                final int top = Integer.parseInt(parser.getAttributeValue("", "Top"));
                                final int left = Integer.parseInt(parser.getAttributeValue("", "Left"));
                                final int width = Integer.parseInt(parser.getAttributeValue("", "Width"));
                                final int height = Integer.parseInt(parser.getAttributeValue("", "Height"));
                                sliderTrack.setLineY(top);
                                sliderTrack.setLineX(left);
                                sliderTrack.setWidth(width);
                                sliderTrack.setHeight(height);
                                break;
                            case "Color":
                                sliderTrack.setDecimalColor(Integer.parseInt(parser.nextText()));
                                break;
                            case "LineThickness":
                                sliderTrack.setThickness(Integer.parseInt(parser.nextText()));
                        }
                    }
                    if (type == XmlPullParser.END_TAG && parser.getName().equals("Line")) {
                        break;
                    }
                    parser.next();
                }
                type = parser.getEventType();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return sliderTrack;
        }
        return sliderTrack;
    }

    /**
     * Builds a DateTimeView from a Status element and stops on the Status end tag. Numeric
     * children are decimal integers, while Font and FormatString go to the view as raw text. The
     * name is read once per pass and reused for the end check.
     */
    private static DateTimeView parseStatus(final XmlPullParser parser) {
        int type;
        final DateTimeView statusView = new DateTimeView(appContext);
        try {
            while (true) {
                type = parser.getEventType();

                if (type == XmlPullParser.END_DOCUMENT) {
                    return statusView;
                }
                String name = parser.getName();

                // A null name marks a text event; stepping past it here keeps the end check from
                // calling equals on null.
                if (name == null) {
                    parser.next();
                    continue;
                }

                if (type == XmlPullParser.START_TAG) {
                    switch (name) {
                        case "Location":
                            final int top = Integer.parseInt(parser.getAttributeValue("", "Top"));
                            final int left = Integer.parseInt(parser.getAttributeValue("", "Left"));
                            final int width = Integer.parseInt(parser.getAttributeValue("", "Width"));
                            final int height = Integer.parseInt(parser.getAttributeValue("", "Height"));
                            statusView.setStatusY(top);
                            statusView.setStatusX(left);
                            statusView.setWidth(width);
                            statusView.setHeight(height);
                            break;
                        case "Color":
                            statusView.setDecimalColor(Integer.parseInt(parser.nextText()));
                            break;
                        case "Font":
                            statusView.setFontParams(parser.nextText());
                            break;
                        case "WidgetVid":
                            statusView.setVID(Integer.parseInt(parser.nextText()));
                            break;
                        case "StatusAttributes":
                            statusView.setStatusAttribute(Integer.parseInt(parser.nextText()));
                            break;
                        case "UpdateRate":
                            statusView.setUpdateRate(Integer.parseInt(parser.nextText()));
                            break;
                        case "Style":
                            statusView.setStyle(Integer.parseInt(parser.nextText()));
                            break;
                        case "FormatString":
                            statusView.setFormat(parser.nextText());
                            break;
                    }
                }
                if (type == XmlPullParser.END_TAG && name.equals("Status")) {
                    break;
                }
                parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return statusView;
        }
        return statusView;
    }


    /**
     * Entered on the outer Text start tag of a Text object. The first Text start tag only clears
     * needs_text. The next Text start tag is the nested content tag, read with nextText, which
     * also consumes its end tag. The first Text end tag the walk then sees is the outer one, and
     * it ends the walk, so <Text><Location .../><Text>Hi</Text></Text> yields the text "Hi".
     */
    private static StyledTextView parseText(final XmlPullParser parser) {
        int type;
        final StyledTextView textView = new StyledTextView(appContext);
        // The Text object's own tag comes first; a nested Text tag holds the content.
        boolean needs_text = true;
        // Set once the nested content has been read.
        boolean input_completed = false;
        try {
            type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (parser.getName() == null) {
                    parser.next();
                } else {
                    String name = parser.getName();

                    if (type == XmlPullParser.START_TAG) {
                        switch (name) {
                            case "Location":
                                final int top = Integer.parseInt(parser.getAttributeValue("", "Top"));
                                final int left = Integer.parseInt(parser.getAttributeValue("", "Left"));
                                final int width = Integer.parseInt(parser.getAttributeValue("", "Width"));
                                final int height = Integer.parseInt(parser.getAttributeValue("", "Height"));
                                textView.setTextY(top);
                                textView.setTextX(left);
                                textView.setWidth(width);
                                textView.setHeight(height);
                                break;
                            case "Color":
                                textView.setDecimalColor(Integer.parseInt(parser.nextText()));
                                break;
                            case "Text":
                                if (!needs_text) {
                                    textView.setText(parser.nextText());
                                    input_completed = true;
                                } else {

                                    needs_text = false;
                                }
                                break;
                            case "TextAttributes":
                                textView.setTextAttribute(Integer.parseInt(parser.nextText()));
                                break;
                            case "Font":
                                textView.setFontParams(parser.nextText());
                                break;
                        }
                    }

                    if (type == XmlPullParser.END_TAG) {
                        // Once the outer tag has cleared needs_text, any Text end tag seen here
                        // ends the object. The nested end tag never reaches this check because
                        // nextText consumed it.
                        if (parser.getName().equals("Text") && !needs_text) {
                            break;
                        } else if (parser.getName().equals("Text") && input_completed) {
                            needs_text = true;
                        }
                    }
                    parser.next();
                }
                type = parser.getEventType();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return textView;
        }
        return textView;
    }

    /**
     * Finds the Item whose PageId matches pageId and stores its navigation ids and title on a new
     * fragment. It then parses the next ObjectList into the fragment's views and returns the
     * fragment. Items with other ids are passed over. The method returns null when no match is
     * followed by an ObjectList, when the file cannot be opened, or when any error escapes the
     * walk.
     */
    public static VantageFragment readPage(int pageId) {

        final VantageFragment page = new VantageFragment();
        // A per-page override file is used when there is one, else the main page file.
        File file = getPageFile(systemId + 1, pageId);
        if (file == null) {
            file = pageFile;
        }


        // Check ms time
        long startTime = System.currentTimeMillis();
        int type;
        XmlPullParserFactory pullParserFactory;
        // The stream is closed on every exit, including the return once the page is parsed.
        try (FileInputStream in = new FileInputStream(file)) {
            pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            pullParserFactory.setValidating(false);
            XmlPullParser parser = pullParserFactory.newPullParser();
            // Namespace processing is off, so tag names are matched on their raw text.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the document.
            parser.setInput(in, null);
            // next reports only START_TAG, END_TAG, TEXT and END_DOCUMENT. After end-tag and text
            // events are skipped, the name is therefore never null.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                type = parser.getEventType();

                String name = parser.getName();

                if (type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT) {
                    continue;
                }
                if ((name.equals("Item") || name.equals("ObjectList")) && type == XmlPullParser.START_TAG) {
                    switch (name) {
                        case "Item":
                            // Every Item met before the wanted one must carry a numeric PageId; a
                            // missing or bad value throws and the method returns null.
                            final int in_page_id = Integer.parseInt(parser.getAttributeValue("", "PageId"));

                            // Only reads one page for performance
                            if (in_page_id == pageId) {
                                // Missing or invalid ids stay null
                                Integer up_id = null;
                                try {
                                    up_id = Integer.parseInt(parser.getAttributeValue("", "UpPageId"));
                                } catch (Exception e) {
                                }

                                Integer down_id = null;
                                try {
                                    down_id = Integer.parseInt(parser.getAttributeValue("", "DownPageId"));
                                } catch (Exception e) {
                                }

                                Integer next_id = null;
                                try {
                                    next_id = Integer.parseInt(parser.getAttributeValue("", "NextPageId"));
                                } catch (Exception e) {
                                }

                                Integer prev_id = null;
                                try {
                                    prev_id = Integer.parseInt(parser.getAttributeValue("", "PrevPageId"));
                                } catch (Exception e) {
                                }

                                // The ids are stored in this pairing: up goes to back, down to
                                // previous, next to last and previous to first.
                                page.setBackPageId(up_id);
                                page.setPrevPageId(down_id);
                                page.setLastPageId(next_id);
                                page.setFirstPageId(prev_id);
                                // The Title attribute is passed to setPendingUrl; it is null when
                                // the attribute is absent.
                                final String page_title = parser.getAttributeValue("", "Title");
                                long endTime = System.currentTimeMillis();
                                long elapsed = endTime - startTime;
                                // The time logged runs from before the file was opened.
                                Log.d("DEBUGTIME", "Page found in a(ms) :" + elapsed);
                                page.setCurrentPageId(in_page_id);
                                page.setPendingUrl(page_title);
                            }
                            break;


                        case "ObjectList":
                            // An ObjectList is parsed only when getCurrentPageId is non-null, and
                            // this method sets that id only for the matching Item.
                            if (page.getCurrentPageId() != null) {
                                // The method returns as soon as the list is parsed, so Items later
                                // in the file are never read.
                                page.setPageViews(parseObjects(parser));
                                long endTime = System.currentTimeMillis();
                                long elapsed = endTime - startTime;
                                Log.d("DEBUGTIME", "Page parsed (ms) :" + elapsed);
                                return page;
                            }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when no matching Item with a following ObjectList was found, or after an
        // exception.
        return null;
    }

    /**
     * Walks the children of an ObjectList. Each recognised start tag goes to its parser, and the
     * returned view is added in file order. Each sub-parser consumes its element up to its end
     * tag, so the walk resumes after that element. The walk ends at an ObjectList or Item end tag,
     * an Item start tag, the end of the document or an exception, and the views gathered so far
     * are returned.
     */
    private static List<View> parseObjects(final XmlPullParser parser) {

        int type;

        long startTime = System.currentTimeMillis();
        final List<View> list = new ArrayList<>();
        // Counts buttons only and restarts at 0 for every list, so focus ids restart on each page.
        int focus_num = 0;
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                type = parser.getEventType();
                // ignore any text markers.
                if (type == XmlPullParser.TEXT) {
                    continue;
                }
                // An ObjectList or Item end tag closes the list; other end tags pass through and
                // are ignored by the start-tag check below.
                if ((name.equals("ObjectList") || name.equals("Item")) && type == XmlPullParser.END_TAG) {
                    break;
                }
                if (type == XmlPullParser.START_TAG) {
                    if (name.equals("Item")) {
                        // The next page starts here
                        break;
                    }

                    View view;
                    switch (name) {
                        case "Button":
                            // Only buttons take part in focus order. They get ids 0, 1, 2 in file
                            // order, and each one's next-up and next-down ids are its own id minus
                            // and plus 1; e.g. the second button gets id 1, up id 0 and down id 2.
                            view = parseButton(parser);
                            view.setId(focus_num);
                            if (focus_num != 0) {
                                view.setNextFocusUpId(focus_num - 1);
                            }
                            focus_num++;
                            // The id is incremented before the down link is set. With three
                            // buttons, the third has id 2 and down id 3.
                            view.setNextFocusDownId(focus_num);
                            break;
                        case "Bitmap":
                            view = parseBitmap(parser);
                            break;
                        case "ThemeElement":
                            view = parseThemeElement(parser);
                            break;
                        case "Text":
                            view = parseText(parser);
                            break;
                        case "Line":
                            view = parseLine(parser);
                            break;
                        case "Status":
                            view = parseStatus(parser);
                            break;
                        case "Slider":
                            view = parseSlider(parser);
                            break;

                        case "RichApplication":
                            // A missing Type attribute becomes an empty string, so it reaches the
                            // default case rather than throwing in the switch.
                            final String rich_app_type = Objects.toString(parser.getAttributeValue("", "Type"), "");

                            switch (rich_app_type) {
                                case "VideoCamera":
                                    view = parseCamera(parser);
                                    break;
                                case "Weather":
                                    view = parseWeatherConfig(parser);
                                    break;
                                default:
                                    // continue skips the add for unknown rich application types.
                                    // Their child tags are then met by this loop and ignored
                                    // unless their names match an object case.
                                    continue;
                            }
                            break;
                        default:
                            // Unknown tags, including the children of elements skipped here, add
                            // nothing to the list.
                            continue;
                    }

                    // parseButton can return a WebObjectView instead of a button; either one is
                    // added.
                    list.add(view);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        long endTime = System.currentTimeMillis();
        long elapsed = endTime - startTime;
        Log.d("Load ParseObjects: ", String.valueOf(elapsed));

        return list;
    }

    /**
     * Set by loadPageAsync and by the PageLoadTask constructor. parseSettings reads it, and
     * readPage uses it when there is no per-page file.
     */
    private static File pageFile;

    /**
     * Loads the settings off the main thread, then reads the opening page in onPostExecute and
     * passes it to the listener. The constructor writes the shared static fields, so they are
     * already set when the task is queued.
     */
    private static class PageLoadTask extends AsyncTask<Void, Void, Void> {
        private PageLoadListener listener;

        PageLoadTask(int systemId, File file, final PageLoadListener listener) {
            super();
            // These are static fields shared by every PageLoader call, so starting a second task
            // changes the file and system that a pending readPage will use.
            pageFile = file;

            PageLoader.systemId = systemId;

            this.listener = listener;

        }

        /**
         * Runs on a pool thread between onPreExecute and onPostExecute; only the static settings
         * fields are written here.
         */
        @Override
        protected Void doInBackground(Void... args) {
            // Reads the display settings from the page file.
            loadSettings();

            return null;
        }

        /**
         * Runs on the main thread before doInBackground, so onLoadStarted comes before any
         * parsing.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.onLoadStarted();
        }

        /**
         * Runs on the main thread, so readPage and every widget constructor run there as well. The
         * listener receives null when readPage finds no page.
         */
        @Override
        protected void onPostExecute(final Void param) {
            super.onPostExecute(null);

            // systemId here is the value set by the PageLoadTask constructor, so it picks the
            // same system the task was started for.
            VantageSystem system = SystemsDatabase.getInstance().getSystem(systemId);
            // A system that remembers its last page opens that page, else the default page
            if (system.getRememberLastPage() && system.getLastPageId() != null && system.getLastPageId() != -1) {
                // A stored id of -1 counts as no remembered page, the same as null.
                listener.onLoadFinished(readPage(system.getLastPageId()));
            } else {
                listener.onLoadFinished(readPage(getDefaultPageId()));
            }

        }

    }

    /**
     * Entry point: stores the file, then starts a PageLoadTask on AsyncTask's shared thread pool.
     * Loads started close together can overlap, and they all write the same static fields. The
     * listener gets onLoadStarted before the settings are read and onLoadFinished afterwards.
     */
    public static void loadPageAsync(final int systemId, final File file, final PageLoadListener listener) {
        // The same file is stored again by the task constructor.
        pageFile = file;
        new PageLoadTask(systemId, file, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Callbacks from PageLoadTask. Both run on the main thread, and onLoadStarted always comes
     * first.
     */
    public interface PageLoadListener {
        public void onLoadStarted();

        /**
         * The fragment is null when the wanted page could not be found or read.
         */
        public void onLoadFinished(VantageFragment vantageFragment);
    }

}
