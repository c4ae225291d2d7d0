/*
 * Callers set the file name, position and size through the setters and then call layoutForScale,
 * which loads the drawable from disk and installs RelativeLayout parameters built from those
 * values; nothing is shown or positioned until that call.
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
 * View that shows an image file from the images directory as its background, sized and placed in
 * unscaled units multiplied by scale.
 */
public class BitmapView extends View {
    private String bitmapBackground;
    private int width, height, bitmapX, bitmapY;

    public BitmapView(Context context) {
        super(context);
    }

    /**
     * Size and margins are the stored unscaled values times scale, truncated to int. The fit test
     * compares unscaled position plus size with PageLoader's screen size. The left and top margins
     * are bitmapX and bitmapY in both branches, and any overflow becomes a negative right or
     * bottom margin. Example: screen width 1280, bitmapX 1200 and width 200 overflow by 120, so
     * scale 1.5 gives width 300, left margin 1800 and right margin -180.
     */
    public void layoutForScale(float scale) {

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams((int) (width * scale), (int) (height * scale));

        // Adjust position if it doesn't fit on screen

        float xMargin, xDifference = 0, yMargin, yDifference = 0;
        if (bitmapX + width > PageLoader.getScreenSize().getWidth()) {
            xMargin = bitmapX;
            xDifference =
                    -(bitmapX + width - PageLoader.getScreenSize().getWidth());
        } else {
            xMargin = bitmapX;
        }
        if (bitmapY + height > PageLoader.getScreenSize().getHeight()) {
            yMargin = bitmapY;
            yDifference =
                    -(bitmapY + height - PageLoader.getScreenSize().getHeight());
        } else {
            yMargin = bitmapY;
        }
        layoutParams.setMargins((int) (xMargin * scale), (int) (yMargin * scale),
                (int) (xDifference * scale), (int) (yDifference * scale));
        // The drawable is read from disk again on every call, and bitmapBackground must be set
        // first or the path ends in the text "null".
        setBackground(Drawable.createFromPath(VantageActivity.imagesDir + File.separator +
                bitmapBackground));
        setLayoutParams(layoutParams);
    }

    public void setBitmapBackground(String bitmapBackground) {
        this.bitmapBackground = bitmapBackground;
    }

    public void setBitmapX(int bitmapX) {
        this.bitmapX = bitmapX;
    }

    public void setBitmapY(int bitmapY) {
        this.bitmapY = bitmapY;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
