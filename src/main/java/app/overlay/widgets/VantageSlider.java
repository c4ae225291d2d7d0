/*
 * Shows a draggable slider built from a background image and a thumb image, and sends the released
 * position to the controller as SLIDER followed by vid and value. The setters store size,
 * position, graphics and id, and start builds the layout once and attaches the drag handler.
 * During a drag, the thumb's margin inside the box is clamped to the travel range and mapped to a
 * value from 0 to 100, which is sent on release. setProgress moves the thumb from outside without
 * changing the value that a later release sends.
 */
package app.overlay.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.data.AppSettings;
import app.media.xml.PageLoader;
import app.services.InfusionController;

import java.io.File;

import www.lifetronic.it.sweethome.activities.VantageActivity;

@SuppressLint("AppCompatCustomView")
public class VantageSlider extends RelativeLayout {

    private final String tag = "VantageSlider";

    /**
     * Controller id. A null or -1 value stops any command being sent on release.
     */
    private Integer vid;
    private int width;
    private int height;
    private int sliderX;
    private int sliderY;
    private String sliderGraphic;
    private String thumbGraphic;

    /**
     * Picks the axis for both dragging and setProgress. The touch handler rewrites it from the box
     * and thumb sizes on every event.
     */
    private boolean vertical;

    private ImageView thumbView;
    private Bitmap thumbBitmap;


    /**
     * Raw screen coordinates and thumb margins captured on ACTION_DOWN. Moves are measured from
     * these, so the thumb keeps the finger's offset instead of jumping to its absolute position.
     */
    private float touchStartX;
    private float touchStartY;

    private int startLeftMargin;
    private int startTopMargin;

    /**
     * Makes start run only once: later calls return before building anything.
     */
    private boolean started;


    private final boolean interactive;



    /**
     * Last value set by a drag, from 0 to 100 along the axis and before the vertical inversion.
     * setProgress never updates it.
     */
    private int progressValue;
    private final boolean locked;
    private float scale;


    public VantageSlider(Context context) {
        super(context);
        interactive = true;
        locked = false;
        started = false;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setOnSlideTouch(float scale){
        // The listener reads thumbBitmap and the current layout params on every event, so it is
        // attached only after start has created both.
        thumbView.setOnTouchListener((v, event) -> {
            RelativeLayout.LayoutParams lp_position = (RelativeLayout.LayoutParams) thumbView.getLayoutParams();

            // Travel is the box size minus the thumb size. If the travel along y is greater, the
            // slider is treated as vertical, which overrides setVertical on each touch.
            float maxTravelX = width * scale - thumbBitmap.getWidth() * scale;
            float maxTravelY = height * scale - thumbBitmap.getHeight() * scale;

            // Example: a 300 by 60 box with a 60 by 60 thumb gives travel 240 across and 0 down,
            // so the slider counts as horizontal. Equal travel also counts as horizontal.
            if(maxTravelX < maxTravelY){
                vertical = true;
            } else {
                vertical = false;
            }

            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getRawX();
                        touchStartY = event.getRawY();

                        startLeftMargin = lp_position.leftMargin;
                        startTopMargin = lp_position.topMargin;

                        break;

                    case MotionEvent.ACTION_UP:
                        // Vertical value is inverted so that the top reads 100. Only the value sent
                        // is inverted, so a release with no move in between sends the same value.
                        int sentValue = progressValue;
                        if(vertical){
                            sentValue = 100 - progressValue;
                        }

                        // Auto-start mode also suppresses sending.
                        if(vid != null && vid != -1){
                            if(!AppSettings.getInstance().isAutoStart()){
                                InfusionController.sendCommand("SLIDER " + this.vid + " " + sentValue);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if(vertical){
                            // The new margin is the start margin plus the finger's travel since
                            // ACTION_DOWN, clamped to the range 0 to maxTravelY.
                            float top = startTopMargin + event.getRawY() - touchStartY;

                            if(top < 0){
                                top = 0;
                            } else if(top > maxTravelY){
                                top = maxTravelY;
                            }

                            lp_position.topMargin = (int) top;
                            // Multiplying by 101 lets the far end reach 100 after truncation, and
                            // the far end itself (200/200*101 = 101) is held at 100. Mid travel
                            // 100 gives 50.
                            progressValue = Math.min((int) (top / maxTravelY * 101), 100);

                        } else {
                            float left = startLeftMargin + event.getRawX() - touchStartX;

                            if(left < 0){
                                left = 0;
                            } else if(left > maxTravelX){
                                left = maxTravelX;
                            }

                            lp_position.leftMargin = (int) left;
                            progressValue = Math.min((int) (left / maxTravelX * 101), 100);
                        }
                        // The params are reassigned so the parent lays out the thumb again with
                        // its new margin.
                        thumbView.setLayoutParams(lp_position);

                        break;
                }

            } catch (Exception e) {
            }

            // Returning true on ACTION_DOWN is what makes Android deliver the later MOVE and UP
            // events to this listener.
            return true;
        });
    }

    /**
     * Later calls return at once, so a different scale passed afterwards is ignored.
     */
    public void start(float scale){
        if(started){
            return;
        }
        started = true;
        this.scale = scale;

        RelativeLayout.LayoutParams lp_slider = new RelativeLayout.LayoutParams((int) (width * scale), (int) (height * scale));

        float left;
        float right;
        float top;
        float bottom;

        // Same overflow rule as the other widgets: running past the screen edge turns into a
        // negative right or bottom margin equal to the overflow.
        if(sliderX + width > PageLoader.getScreenSize().getWidth()){
            left = sliderX;
            right = -((sliderX + width) - PageLoader.getScreenSize().getWidth());
        } else {
            left = sliderX;
            right = 0;
        }


        if(sliderY + height > PageLoader.getScreenSize().getHeight()){
            top = sliderY;
            bottom = -((sliderY + height) - PageLoader.getScreenSize().getHeight());
        } else {
            top = sliderY;
            bottom = 0;
        }

        lp_slider.setMargins((int) (left * scale), (int) (top * scale), (int) (right * scale), (int) (bottom * scale));

        File imagesDir = VantageActivity.imagesDir;

        // createFromPath returns null for a missing or undecodable file, and setBackground then
        // gets null, so no background is shown.
        Drawable background = Drawable.createFromPath(imagesDir + File.separator + sliderGraphic);

        Drawable thumbImage = Drawable.createFromPath(imagesDir + File.separator + thumbGraphic);

        // thumbView is created only when the thumb image loads. Without it the slider shows its
        // background only, with no thumb to touch or move. The image is cast to BitmapDrawable and
        // is assumed to be one.
        if(thumbImage != null){
            thumbView = new ImageView(getContext());

            thumbView.setImageDrawable(thumbImage);

            thumbBitmap = ((BitmapDrawable) thumbImage).getBitmap();

            RelativeLayout.LayoutParams lp_thumb = new RelativeLayout.LayoutParams((int) (thumbBitmap.getWidth() * scale), (int) (thumbBitmap.getHeight() * scale));
            thumbView.setLayoutParams(lp_thumb);

        }

        if (interactive && thumbView != null) {
            setOnSlideTouch(scale);
        }


        if (thumbView != null) addView(thumbView);

        //Loading slider
        super.setBackground(background);

        super.setLayoutParams(lp_slider);

        // The thumb starts at 0. That is leftmost when horizontal, and near the bottom when
        // vertical because of the inversion in setProgress.
        setProgress(0);
    }

    //Builders
    public Integer getVID() {
        return vid;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSliderX(int sliderX) {
        this.sliderX = sliderX;
    }

    public void setSliderY(int sliderY) {
        this.sliderY = sliderY;
    }

    public void setSliderGraphic(String sliderGraphic) {
        this.sliderGraphic = sliderGraphic;
    }

    public void setThumbGraphic(String thumbGraphic) {
        this.thumbGraphic = thumbGraphic;
    }

    public void setVID(Integer vid) {
        this.vid = vid;
    }


    public void setVertical(boolean vertical){
        this.vertical = vertical;
    }

    /**
     * Clamps the input to 0 to 100 and places the thumb using the same divisor of 101 as the drag
     * mapping. Example: maxTravelX 200 and progress 100 give 200 * 100 / 101 = 198.02, so the left
     * margin is 198.
     */
    public void setProgress(float progress){
        float div;

        // Without a thumb there is nothing to place.
        if (thumbView == null) return;

        if(progress > 100){
            progress = 100;
        }

        if(progress < 0){
            progress = 0;
        }

        RelativeLayout.LayoutParams lp_relative = (RelativeLayout.LayoutParams) thumbView.getLayoutParams();

        // Vertical progress is inverted, so 100 puts the thumb at top margin 0.
        if(vertical){
            float progressRelative;
            progressRelative = 100 - progress;
            // Uses the scale saved by start, together with the thumb bitmap that start loaded.
            float maxTravelY = height * scale - thumbBitmap.getHeight() * scale;
            div = progressRelative / 101;
            float top = maxTravelY * div;
            lp_relative.topMargin = (int) top;
        } else {
            float maxTravelX = width * scale - thumbBitmap.getWidth() * scale;
            div = progress / 101;
            float left = maxTravelX * div;
            lp_relative.leftMargin = (int) left;
        }

        thumbView.setLayoutParams(lp_relative);
    }


}
