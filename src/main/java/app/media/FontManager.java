/*
 * Resolves a typeface by name and caches each one it finds in a static map. It tries the bundled
 * asset fonts/NAME.ttf first, then NAME.ttf in the activity's font directory. A name found in
 * neither place gets the platform default typeface and is not cached, so later calls try again.
 * loadFont stores its context in a static field that both lookups read, so it must run before
 * them.
 */
package app.media;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import www.lifetronic.it.sweethome.activities.VantageActivity;

public class FontManager {

    private static String TAG = "FontManager";

    /**
     * Names that have already shown the warning dialog, so each name warns at most once per
     * process.
     */
    private static ArrayList<String> warnedFonts = new ArrayList<>();
    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    private static Context context;

    private static Typeface defaultTypeface() {
        return Typeface.DEFAULT;
    }

    public static Typeface loadFont(Context context, String fontName) {
        // Set before any lookup, because loadFontFromAssets and the warning dialog read the static
        // field.
        FontManager.context = context;

        if (fontCache.containsKey(fontName)) {
            return fontCache.get(fontName);
        }

        Typeface tf = loadFontFromAssets(fontName);

        if (tf == null)
            tf = loadFontFromFile(fontName);

        if (tf != null) {
            fontCache.put(fontName, tf);
            Log.d(TAG, "Loaded font " + fontName + " in RAM");
        }
        return tf == null ? defaultTypeface() : tf;
    }

    private static Typeface loadFontFromFile(String fontName) {
        // Without a font directory the file lookup returns null silently and shows no dialog.
        if (VantageActivity.fontsDir == null)
            return null;

        File fontFile = new File(VantageActivity.fontsDir, String.format("%s.ttf", fontName));
        try {
            return Typeface.createFromFile(fontFile);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            if (!warnedFonts.contains(fontName)) {
                // The stored context is cast to VantageActivity, so loadFont must be given that
                // activity for the warning to show.
                DialogHelper.showDialog(
                        (VantageActivity) context, "Warning",
                        String.format("Can't find font, %s.ttf. Loaded default font.", fontName)
                );
                warnedFonts.add(fontName);
            }
            return null;
        }
    }

    private static Typeface loadFontFromAssets(String fontName) {
        try {
            // For the name Title this opens the asset fonts/Title.ttf; any failure returns null so
            // the file lookup runs next.
            return Typeface.createFromAsset(context.getAssets(), String.format("%s%s%s.ttf", "fonts", File.separator, fontName));
        } catch (Exception e) {
            return null;
        }
    }

}
