/*
 * Draws a solid-coloured bar for a slider track, sized and placed from unscaled page units when
 * scale is called. The longer side picks the orientation: wider than tall gives a horizontal bar,
 * and equal or taller gives a vertical one. All setters should run before scale, which reads every
 * field.
 */
package app.overlay.widgets;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import app.media.ColorUtils;
import app.media.xml.PageLoader;

public class SliderTrack extends View {

    private int width;
    private int height;
    private int lineX;
    private int lineY;
    private int thickness;
    private Integer decimalColor;



    public SliderTrack(Context context) {
        super(context);
    }

    public void scale(float scale){
        RelativeLayout.LayoutParams lp_filler;

        // Example: width 300, height 20, thickness 4 and scale 1.5 give a horizontal bar of 450 by
        // 6.
        if(width > height){
            //horizontal
            lp_filler = new RelativeLayout.LayoutParams((int) (width * scale), (int) (thickness * scale));
        } else {
            //vertical
            lp_filler = new RelativeLayout.LayoutParams((int) (thickness * scale), (int) (height * scale));
        }

        float left;
        float right;
        float top;
        float bottom;

        // Overflow past the right or bottom screen edge becomes a negative margin of the overflow
        // size. Example: lineX 1000 and width 400 on a 1280-wide screen give right = -120.
        if(lineX + width > PageLoader.getScreenSize().getWidth()){
            left = lineX;
            right = -((lineX + width) - PageLoader.getScreenSize().getWidth());
        } else {
            left = lineX;
            right = 0;
        }

        if(lineY + height > PageLoader.getScreenSize().getHeight()){
            top = lineY;
            bottom = -((lineY + height) - PageLoader.getScreenSize().getHeight());
        } else {
            top = lineY;
            bottom = 0;
        }

        lp_filler.setMargins((int) (left * scale), (int) (top * scale), (int) (right * scale), (int) (bottom * scale));

        setLayoutParams(lp_filler);

        setBackgroundColor(ColorUtils.toColor(decimalColor));

    }


    //Builders
    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setLineX(int lineX) {
        this.lineX = lineX;
    }

    public void setLineY(int lineY) {
        this.lineY = lineY;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    public void setDecimalColor(Integer color){
        this.decimalColor = color;
    }
}
