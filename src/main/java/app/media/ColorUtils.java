/*
 * Turns a packed color whose lowest byte is red, then green, then blue, into an opaque Android
 * color.
 */
package app.media;

import android.graphics.Color;

public class ColorUtils {

    public static int toColor(Integer color) {
        int r = (color >> 0) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color >> 16) & 0xFF;
        return Color.rgb(r, g, b);
    }
}
