/*
 * Lays out a background image with the same overflow rule as the text widgets: the left and top
 * margins are the element's position, and any part past the screen edge becomes a negative right
 * or bottom margin. applyLayout reloads the image from disk on each call.
 */
package app.overlay.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import app.media.xml.PageLoader;

import java.io.File;

import www.lifetronic.it.sweethome.activities.VantageActivity;

/**
 * Plain view whose background is an image file from the images directory, placed at scaled
 * coordinates.
 */
public class ThemeBackgroundView extends View {

    private int width, height;

    private int themeElementX, themeElementY;

    /**
     * A file name joined onto VantageActivity.imagesDir.
     */
    private String themeBackground;

    public ThemeBackgroundView(Context context) {
        super(context);
    }

    /**
     * Example: themeElementY 500, height 200, screen height 600 gives a bottom margin of -100,
     * scaled along with the other margins.
     */
    public void applyLayout(float scale) {

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (width * scale), (int) (height * scale));

        int posX, posY, marginX = 0, marginY = 0;

        if (themeElementX + width > PageLoader.getScreenSize().getWidth()) {

            posX = themeElementX;
            marginX = -(themeElementX + width - PageLoader.getScreenSize().getWidth());

        } else {

            posX = themeElementX;
        }

        if (themeElementY + height > PageLoader.getScreenSize().getHeight()) {

            posY = themeElementY;
            marginY = -(themeElementY + height - PageLoader.getScreenSize().getHeight());

        } else {

            posY = themeElementY;
        }

        layoutParams.setMargins((int) (posX * scale), (int) (posY * scale), (int) (marginX * scale), (int) (marginY * scale));

        // The file name is resolved under the images directory. If the file cannot be decoded,
        // createFromPath returns null and the background is cleared.
        setBackground(Drawable.createFromPath(VantageActivity.imagesDir + File.separator + themeBackground));

        // Layout params are set after the background, so both take effect on the next layout pass.
        super.setLayoutParams(layoutParams);
    }

    /**
     * Only stores the value; applyLayout uses it for the layout params.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public void setThemeBackground(String themeBackground) {
        this.themeBackground = themeBackground;
    }

    public void setThemeElementX(int themeElementX) {
        this.themeElementX = themeElementX;
    }

    public void setThemeElementY(int themeElementY) {
        this.themeElementY = themeElementY;
    }

    /**
     * Only stores the value; it is used when applyLayout builds the layout params.
     */
    public void setWidth(int width) {
        this.width = width;
    }
}
