/*
 * Shows a single-line text that sizes, colors, aligns and positions itself from values stored by
 * its setters, then, when style is 0, turns into a live clock. The setters only record values;
 * applyLayout reads them all at once, so every value it uses must be set before it is called. The
 * clock is a main-thread Handler loop that formats device time plus timeOffset every updateRate
 * milliseconds. timeOffset is set from a server time answer fetched through InfusionController.
 * onDetachedFromWindow ends the loop.
 */
package app.overlay.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.media.ColorUtils;
import app.media.FontManager;
import app.media.xml.PageLoader;
import app.services.InfusionController;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

@SuppressLint("AppCompatCustomView")
public class DateTimeView extends TextView {

    private Integer VID;

    /**
     * Zero makes applyLayout start the live clock; any other value leaves the stored text static.
     */
    private Integer style;

    private int width, height;

    private int statusX, statusY;

    private Integer decimalColor;

    /**
     * Comma-separated font fields: index 0 font name, 1 integer size, 3 bold flag, 4 italic flag;
     * index 2 is not read here.
     */
    private String[] fontParams;

    /**
     * Alignment code matched by the switch in applyLayout.
     */
    private int statusAttribute;

    /**
     * Static, so one offset in milliseconds is shared by every instance and each completed sync
     * overwrites it for all clocks.
     */
    private static long timeOffset;

    private Context context;

    private String text, format;

    /**
     * Delay in milliseconds between clock ticks; it is unboxed in postDelayed, so it must be
     * non-null when style is 0.
     */
    private Integer updateRate;

    private Handler handler;

    public DateTimeView(Context context) {
        super(context);
        this.context = context;
    }

    // Converts a strftime-like "%X" pattern into a SimpleDateFormat pattern
    private String toJavaDateFormat(String format) {
        // Paired by index with formatTokens: "M" (minutes) becomes "mm", while "m" (month) becomes
        // "M".
        String[] javaTokens = {"EEEE", "MMMM", "d", "yyyy", "h", "mm", "ss", "aaa", "MMM", "yy", "M", "HH"};

        String[] formatTokens = {"A", "B", "d", "Y", "I", "M", "S", "p", "b", "y", "m", "H"};

        StringBuilder buffer = new StringBuilder();

        // Example "%H:%M": split gives "", "H:", "M"; the empty piece is skipped, "H:" becomes
        // "HH:" and "M" becomes "mm", giving "HH:mm".
        for (String s : format.split("%")) {

            if (s == null || s.equals("")) {
                continue;
            }

            // Every token the piece contains appends its own replaced copy of the whole piece, so
            // literal text after a token, such as ":", stays with it.
            for (int i = 0; i < 12; i++) {
                if (s.contains(formatTokens[i])) {
                    buffer.append(s.replace(formatTokens[i], javaTokens[i]));
                }
            }
        }

        return buffer.toString();
    }

    @SuppressLint("SimpleDateFormat")
    private void syncServerTime() {

        // The reply is expected to be XML with IConfiguration as root, GetTime as its first child
        // and return as GetTime's first child.
        InfusionController.fetchConfiguration(response -> {

            try {

                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(response)));

                if (doc.getFirstChild().getNodeName().equals("IConfiguration")) {

                    // getFirstChild takes the first DOM node, so whitespace between tags makes
                    // this a text node and the name check fails.
                    Node getTimeNode = doc.getFirstChild().getFirstChild();

                    if (getTimeNode.getNodeName().equals("GetTime")) {

                        Node returnTimeNode = getTimeNode.getFirstChild();

                        if (returnTimeNode.getNodeName().equals("return")) {

                            // No zone is set on the parser, so the server text is read in the
                            // device's default time zone.
                            Date serverTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(returnTimeNode.getTextContent());

                            // Positive when the server clock is ahead of the device, for example
                            // 5000 if it is five seconds ahead.
                            timeOffset = serverTime.getTime() - System.currentTimeMillis();
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse error, or a node missing from the chain, leaves the previous offset in
                // place.
                e.printStackTrace();
            }
        });
    }

    public void applyLayout(final float scale) {

        if (text == null) {
            text = "";
        }

        // For example, scale 1.5 gives textScale 1.995, so a font size of 12 becomes about 23.9
        // px.
        final float textScale = 1.33F * scale;

        super.setSingleLine();
        // Throws if setFontParams was never called or the string has fewer than five fields.
        super.setTypeface(FontManager.loadFont(context, fontParams[0]));

        if (fontParams[3].equalsIgnoreCase("BOLD")) {
            super.setTypeface(super.getTypeface(), Typeface.BOLD);
        }

        // Italic is added to the style already set, so a bold font stays bold.
        if (fontParams[4].equals("Italic")) {
            super.setTypeface(super.getTypeface(), super.getTypeface().getStyle() | Typeface.ITALIC);
        }

        super.setText(text);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (width * scale), (int) (height * scale));

        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Integer.parseInt(fontParams[1]) * textScale));

        super.setTextColor(ColorUtils.toColor(decimalColor));

        // Each position has three accepted codes, for example 178, 179 and 180 for center right.
        switch (statusAttribute) {

            case 178: // center right
            case 179:
            case 180:
                super.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                super.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                break;

            case 82: // top left
            case 83:
            case 84:
                super.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                super.setGravity(Gravity.START | Gravity.TOP);
                break;

            case 162: // center center
            case 163:
            case 164:
                super.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                super.setGravity(Gravity.CENTER);
                break;

            case 98: // top center
            case 99:
            case 100:
                super.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                super.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                break;

            case 242: // bottom right
            case 243:
            case 244:
                super.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                super.setGravity(Gravity.BOTTOM | Gravity.END);
                break;

            case 226: // bottom center
            case 227:
            case 228:
                super.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                super.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                break;

            case 210: // bottom left
            case 211:
            case 212:
                super.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                super.setGravity(Gravity.BOTTOM | Gravity.START);
                break;

            case 146: // center left
            case 147:
            case 148:
                super.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                super.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;

            case 114: // top right
            case 115:
            case 116:
                super.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                super.setGravity(Gravity.TOP | Gravity.END);
                break;

            default:
                // An unknown code keeps the default alignment and paints the view red.
                super.setBackgroundColor(Color.RED);
                break;
        }

        int posX, posY, marginX = 0, marginY = 0;

        // Example: statusX 700, width 200, screen width 800 gives a right margin of -100; the left
        // margin is always statusX.
        if (statusX + width > PageLoader.getScreenSize().getWidth()) {

            posX = statusX;
            marginX = -(statusX + width - PageLoader.getScreenSize().getWidth());

        } else {

            posX = statusX;
        }

        if (statusY + height > PageLoader.getScreenSize().getHeight()) {

            posY = statusY;
            marginY = -(statusY + height - PageLoader.getScreenSize().getHeight());

        } else {

            posY = statusY;
        }

        // Position and overflow are worked out in unscaled units, and only the margins are scaled.
        layoutParams.setMargins((int) (posX * scale), (int) (posY * scale), (int) (marginX * scale), (int) (marginY * scale));

        super.setLayoutParams(layoutParams);

        // A null style throws here, so setStyle must be called first.
        if (style.equals(0)) {

            // The sync runs asynchronously, so the first ticks use whatever offset is already
            // stored, zero if none.
            syncServerTime();

            // The pattern is converted once per applyLayout call, not on every tick.
            SimpleDateFormat dateFormat = new SimpleDateFormat(toJavaDateFormat(format));

            handler = new Handler(Looper.getMainLooper());

            // post runs the first tick at once; each tick then reschedules itself.
            handler.post(new Runnable() {

                @Override
                public void run() {

                    Date date = new Date();

                    date.setTime(System.currentTimeMillis() + timeOffset);

                    String time = dateFormat.format(date);

                    // The qualified super call is needed because this class's setText(String) only
                    // stores the value and would not change the display.
                    DateTimeView.super.setText(time);

                    // The loop keeps going until onDetachedFromWindow removes its callbacks.
                    handler.postDelayed(this, updateRate);
                }
            });
        }
    }

    public Integer getStyle() {
        return style;
    }

    public Integer getVID() {
        return VID;
    }

    @Override
    protected void onDetachedFromWindow() {

        if (handler != null) {
            // Passing null removes every pending callback and message on this handler, which ends
            // the tick loop.
            handler.removeCallbacksAndMessages(null);
        }

        super.onDetachedFromWindow();
    }

    public void setDecimalColor(Integer decimalColor) {
        this.decimalColor = decimalColor;
    }

    public void setFontParams(String fontParams) {
        this.fontParams = fontParams.split(",");
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Only stores the value; applyLayout applies it through layout params.
     */
    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    public void setStatusAttribute(int statusAttribute) {
        this.statusAttribute = statusAttribute;
    }

    public void setStatusX(int statusX) {
        this.statusX = statusX;
    }

    public void setStatusY(int statusY) {
        this.statusY = statusY;
    }

    public void setStyle(Integer style) {
        this.style = style;
    }

    /**
     * Overloads setText for String arguments and only stores the value, which is shown when
     * applyLayout runs.
     */
    public void setText(String text) {
        this.text = text;
    }

    public void setUpdateRate(Integer updateRate) {
        this.updateRate = updateRate;
    }

    public void setVID(Integer VID) {
        this.VID = VID;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }
}
