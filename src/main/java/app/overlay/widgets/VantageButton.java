/*
 * A page-driven overlay button built on RelativeLayout. Setters first fill in its size, position,
 * texts, font, colours, background image names and icon. bindLayout then inflates the child
 * layout, places the button scaled to the screen and picks the pressed or default look by
 * comparing its target page with the initial page. It then lays out the icon and the label and
 * installs the touch handler, which swaps looks, calls the press and release listeners and sends
 * BTNPRESS/BTNRELEASE commands carrying the button's id. Image names are resolved inside
 * VantageActivity.imagesDir.
 */
package app.overlay.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.services.InfusionController;
import app.media.SoundPlayer;
import app.media.FontManager;
import app.data.AppSettings;
import app.media.ColorUtils;
import app.media.xml.PageLoader;

import java.io.File;

import www.lifetronic.it.sweethome.R;
import www.lifetronic.it.sweethome.activities.VantageActivity;

public class VantageButton extends RelativeLayout {
    private Context context;
    private View rootView;
    private TextView labelView;
    private ImageView iconView;
    /**
     * Called at the start of every touch-down, before the selected check, so it fires for a
     * selected button too.
     */
    public interface PressListener {
        void onPress();
    }
    /**
     * Receives gotoPageId on ACTION_UP only; the id is null when no target page was set.
     */
    public interface ReleaseListener {
        void onRelease(Integer pageId);
    }
    private PressListener pressListener;
    private ReleaseListener releaseListener;
    /**
     * Unscaled width and height in page units; bindLayout multiplies them by the scale and
     * compares them, unscaled, with the PageLoader screen size.
     */
    private Size size;
    private String navUrl;
    /**
     * Commands are sent only when this is set and positive.
     */
    private Integer vid;
    /**
     * Set by the first bindLayout, so positioning and styling run once however often bindLayout is
     * called.
     */
    private boolean initialized = false;
    /**
     * Kept by setPressedState and reapplied at the end of bindLayout.
     */
    private boolean pressed = false;
    /**
     * True when gotoPageId equals the page bindLayout was given; such a button keeps its pressed
     * look through touches.
     */
    private boolean selected = false;
    private String iconName;
    private String iconStateName;
    /**
     * Both iconX and iconY equal to -1 select the iconAttribute preset instead of explicit
     * coordinates.
     */
    private Float iconX;
    private Float iconY;
    private Integer iconAttribute;
    private Integer gotoPageId;
    /**
     * Unscaled top-left corner in page units, set through setButtonPosition.
     */
    Integer buttonLeft, buttonTop;
    String buttonText1;
    String buttonText2;
    /**
     * Raw comma-separated fields from setFont; setupButtonText reads indexes 0, 1, 3 and 4.
     */
    String[] fontParts;
    Float textX, textY;
    Integer textAttribute;
    /**
     * Values as returned by ColorUtils.toColor; a null colour leaves the label colour unchanged.
     */
    Integer colorDefault, colorPressed, colorDismissed;
    String defaultGraphic;
    String pressedGraphic;

    public VantageButton(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Only the image header is read because inJustDecodeBounds is set, so no pixels are allocated;
     * a missing or undecodable file yields the sizes BitmapFactory reports for failure.
     */
    private Size decodeImageSize(String fileName) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(VantageActivity.imagesDir + File.separator + fileName, opts);
        return new Size(opts.outWidth, opts.outHeight);
    }

    /**
     * ACTION_DOWN, ACTION_UP and ACTION_CANCEL are consumed; any other action returns false. A
     * press fires the press listener even for a selected button, and a cancelled press releases
     * the button without going to its page.
     */
    private boolean handleTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (pressListener != null)
                    pressListener.onPress();
                // A selected button already shows the pressed look, so both the sound and the
                // restyle are skipped.
                if (selected == false) {
                    if (AppSettings.getInstance().isClickSoundEnabled())
                        SoundPlayer.play(context, R.raw.click_sound);
                    applyPressedStyle();
                }
                // The press command is not sent while the auto-start setting is on.
                if (vid != null && vid > 0 && !AppSettings.getInstance().isAutoStart())
                    InfusionController.sendCommand("BTNPRESS " + vid);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Both a release and a cancel restore the default look, except on a selected
                // button.
                if (selected == false) {
                    applyDefaultStyle();
                }
                if (releaseListener != null && e.getAction() == MotionEvent.ACTION_UP)
                    releaseListener.onRelease(gotoPageId);
                if (vid != null && vid > 0 && !AppSettings.getInstance().isAutoStart())
                    InfusionController.sendCommand("BTNRELEASE " + vid);
                return true;
        }

        return false;
    }

    private void setupButtonText(float scale) {
        // With no text at all the label keeps its inflated layout and font.
        if (buttonText1 == null && buttonText2 == null) return;

        labelView.setElevation(30);
        // fontParts is expected to hold at least five comma-separated fields: face name, size in
        // whole units, an unused third field, "BOLD" (in any case), and "Italic".
        labelView.setTypeface(FontManager.loadFont(context, fontParts[0]));

        // ITALIC is added to the style already set, so a bold and italic font keeps both.
        if (fontParts[3].equalsIgnoreCase("BOLD"))
            labelView.setTypeface(labelView.getTypeface(), Typeface.BOLD);
        if (fontParts[4].equals("Italic"))
            labelView.setTypeface(labelView.getTypeface(), labelView.getTypeface().getStyle() | Typeface.ITALIC);

        // Per-unit pixel factor: with scale 1.5 and font size 12, the pixel size is 12 × 1.33 ×
        // 1.5 = 23.94.
        float textSize = 1.33f * scale;
        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(labelView.getTypeface());
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(Integer.parseInt(fontParts[1]) * textSize);

        float textWidth, textHeight;

        // Three cases: two lines when both texts are non-empty, one line when just one is, and an
        // early return when both are empty.
        if (buttonText2.equals("") == false) {
            if (buttonText1.equals("") == false) {
                labelView.setLines(2);
                labelView.setText(String.format("%s\n%s", buttonText1, buttonText2));
                // Width is taken from whichever line measures wider, so the box fits the longer
                // line.
                textWidth = textPaint.measureText(
                        textPaint.measureText(buttonText1) >= textPaint.measureText(buttonText2) ? buttonText1 : buttonText2);
                // Ascent is negative, so -ascent + descent is one line height; two lines double
                // it.
                textHeight = (-textPaint.ascent() + textPaint.descent()) * 2;
            } else {
                labelView.setSingleLine();
                labelView.setText(String.format("%s", buttonText2));
                textWidth = textPaint.measureText(buttonText2);
                textHeight = -textPaint.ascent() + textPaint.descent();
            }
        } else {
            // Both texts empty: the label gets no text, size or layout params.
            if (buttonText1.equals("")) return;
            labelView.setSingleLine();
            labelView.setText(String.format("%s", buttonText1));
            textWidth = textPaint.measureText(buttonText1);
            textHeight = -textPaint.ascent() + textPaint.descent();
        }

        // One extra unit of textSize pads both dimensions, e.g. about 2 px at scale 1.5, so glyph
        // edges are not clipped.
        float overpad = 1.0f * textSize;
        textWidth += overpad;
        textHeight += overpad;
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Integer.parseInt(fontParts[1]) * textSize);
        // Width and height are rounded up so the box never ends up smaller than the measured text.
        RelativeLayout.LayoutParams textLayoutParams = new LayoutParams((int) Math.ceil(textWidth), (int) Math.ceil(textHeight));

        // Both coordinates equal to -1 select a preset from textAttribute; otherwise the explicit
        // coordinates are scaled and used as margins.
        if (textX == -1.0f && textY == -1.0f) {
            // Groups of four values map to a 3×3 grid: 40/48/56 open the top row, 72/80/88 the
            // middle row and 104/112/120 the bottom row, each going left, centre, right. Edge gaps
            // are a twelfth of the button size, read from rootView's scaled layout params set
            // earlier in bindLayout. Any other value sets no margins, leaving the label at the
            // top-left.
            switch (textAttribute) {
                case 40:
                case 41:
                case 42:
                case 43:
                    textLayoutParams.setMargins((int)(rootView.getLayoutParams().width / 12.0f),
                            (int) (rootView.getLayoutParams().height / 12.0f), 0, 0);
                    labelView.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
                    break;
                case 48:
                case 49:
                case 50:
                case 51:
                    // Centred horizontally: with button width 240 and text width 100 the left
                    // margin is (240 − 100) / 2 = 70.
                    textLayoutParams.setMargins(

                            (int)((rootView.getLayoutParams().width - textWidth) / 2.0f),
                            (int) (rootView.getLayoutParams().height / 12.0f), 0, 0);
                    labelView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                    break;
                case 56:
                case 57:
                case 58:
                case 59:
                    // Right edge gap: 240 − 100 − 240/12 = 120 for the example widths.
                    textLayoutParams.setMargins((int)(rootView.getLayoutParams().width - textWidth -
                            rootView.getLayoutParams().width / 12.0f),
                            (int) (rootView.getLayoutParams().height / 12.0f), 0, 0); // top right
                    labelView.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
                    break;
                case 72:
                case 73:
                case 74:
                case 75:
                    textLayoutParams.setMargins((int)(rootView.getLayoutParams().width / 12.0f),
                            (int) ((rootView.getLayoutParams().height - textHeight) / 2.0f), 0, 0); // middle left
                    labelView.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
                    break;
                case 80:
                case 81:
                case 82:
                case 83:
                    textLayoutParams.setMargins((int)((rootView.getLayoutParams().width - textWidth) / 2.0f),
                            (int) ((rootView.getLayoutParams().height - textHeight) / 2.0f), 0, 0);
                    labelView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                    break;
                case 88:
                case 89:
                case 90:
                case 91:
                    textLayoutParams.setMargins((int)(rootView.getLayoutParams().width - textWidth -
                            rootView.getLayoutParams().width / 12.0f),
                            (int) ((rootView.getLayoutParams().height - textHeight) / 2.0f), 0, 0);
                    labelView.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
                    break;
                case 104:
                case 105:
                case 106:
                case 107:
                    // Bottom row: the top margin is height − textHeight − height/12, so the gap
                    // below matches the side gaps.
                    textLayoutParams.setMargins((int)(rootView.getLayoutParams().width / 12.0f),
                            (int) (rootView.getLayoutParams().height - textHeight -
                                    rootView.getLayoutParams().height / 12.0f), 0, 0);
                    labelView.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
                    break;
                case 112:
                case 113:
                case 114:
                case 115:
                    textLayoutParams.setMargins((int)((rootView.getLayoutParams().width - textWidth) / 2.0f),
                            (int) (rootView.getLayoutParams().height - textHeight -
                                    rootView.getLayoutParams().height / 12.0f), 0, 0);
                    labelView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                    break;
                case 120:
                case 121:
                case 122:
                case 123:
                    textLayoutParams.setMargins((int)(rootView.getLayoutParams().width - textWidth -
                                    rootView.getLayoutParams().width / 12.0f),
                            (int) (rootView.getLayoutParams().height - textHeight -
                                    rootView.getLayoutParams().height / 12.0f), 0, 0);
                    labelView.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
                    break;
            }

        } else
            textLayoutParams.setMargins((int)(textX * scale), (int)(textY * scale), 0, 0);

        labelView.setLayoutParams(textLayoutParams);
    }

    private void setupIconButton(float scale) {
        // Elevation 20 sits under the label's 30, so text is drawn over the icon.
        iconView.setElevation(20);
        if (iconName == null)
            return;
        // The icon is sized from its image file's own dimensions, scaled, not from the button
        // size.
        Size iconSize = decodeImageSize(iconName);

        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                (int) (iconSize.getWidth() * scale), (int) (iconSize.getHeight() * scale)
        );
        if (iconY == -1.0f && iconX == -1.0f) {
            // Presets 10/12/14 form the top row, 18/20/22 the middle and 26/28/30 the bottom, each
            // going left, centre, right. The top row is offset by height/8, but bottom rows by
            // height/12. Other values set no margins, leaving the icon at the top-left.
            switch (iconAttribute) {
                case 10:
                    iconParams.setMargins((int)(rootView.getLayoutParams().width / 12.0f),
                            (int) (rootView.getLayoutParams().height / 8.0f), 0, 0);
                    // top left
                    break;
                case 12:
                    iconParams.setMargins((int)((rootView.getLayoutParams().width - iconSize.getWidth() * scale) / 2.0f),
                            (int) (rootView.getLayoutParams().height / 8.0f), 0, 0);
                    // top center
                    break;
                case 14:
                    // Right column: e.g. button width 240 and a scaled icon width 48 give 240 − 48
                    // − 20 = 172.
                    iconParams.setMargins((int)(rootView.getLayoutParams().width - iconSize.getWidth() * scale -
                            rootView.getLayoutParams().width / 12.0f),
                            (int) (rootView.getLayoutParams().height / 8.0f), 0, 0); // top right
                    break;
                case 18:
                    iconParams.setMargins((int)(rootView.getLayoutParams().width / 12.0f),
                            (int) ((rootView.getLayoutParams().height - iconSize.getHeight() * scale) / 2.0f), 0, 0); // middle left
                    break;
                case 20:
                    iconParams.setMargins((int)((rootView.getLayoutParams().width - iconSize.getWidth() * scale) / 2.0f),
                            (int) ((rootView.getLayoutParams().height - iconSize.getHeight() * scale) / 2.0f), 0, 0);
                    break;
                case 22:
                    iconParams.setMargins((int)(rootView.getLayoutParams().width - iconSize.getWidth() * scale -
                            rootView.getLayoutParams().width / 12.0f),
                            (int) ((rootView.getLayoutParams().height - iconSize.getHeight() * scale) / 2.0f), 0, 0); // middle right
                    break;
                case 26:
                    iconParams.setMargins((int)(rootView.getLayoutParams().width / 12.0f),
                            (int) (rootView.getLayoutParams().height - iconSize.getHeight() * scale -
                                    rootView.getLayoutParams().height / 12.0f), 0, 0);
                    break;
                case 28:
                    iconParams.setMargins((int)((rootView.getLayoutParams().width - iconSize.getWidth() * scale) / 2.0f),
                            (int) (rootView.getLayoutParams().height - iconSize.getHeight() * scale -
                                    rootView.getLayoutParams().height / 12.0f), 0, 0);
                    break;
                case 30:
                    iconParams.setMargins((int)(rootView.getLayoutParams().width - iconSize.getWidth() * scale -
                            rootView.getLayoutParams().width / 12.0f),
                            (int) (rootView.getLayoutParams().height - iconSize.getHeight() * scale -
                                    rootView.getLayoutParams().height / 12.0f), 0, 0);
                    break;
                default:

                    break;
            }
        } else
            iconParams.setMargins((int)(iconX * scale), (int)(iconY * scale), 0, 0);

        iconView.setLayoutParams(iconParams);
    }

    /**
     * With a state icon set, the icon background swaps between iconStateName (pressed) and
     * iconName (released); an image that fails to load leaves the current background.
     */
    public void setPressedState(boolean pressed) {
        this.pressed = pressed;
        if (iconStateName != null) {
            Drawable drawable = null;
            if (pressed) {
                drawable = Drawable.createFromPath(VantageActivity.imagesDir + File.separator + iconStateName);
                if (drawable != null)
                    iconView.setBackground(drawable);
            } else {
                drawable = Drawable.createFromPath(VantageActivity.imagesDir + File.separator + iconName);
                if (drawable != null)
                    iconView.setBackground(drawable);
            }
        }
        // Pressed state shows colorDismissed, not colorPressed; the camera pad has no colours to show.
        if ((pressed ? this.colorDismissed : this.colorDefault) == null) return;
        labelView.setTextColor(pressed ? this.colorDismissed : this.colorDefault);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void bindLayout(float scale, Integer initialPage) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into this button once; a later call finds the same views.
        if (rootView == null) rootView = inflater.inflate(R.layout.layout_vantage_button, this, true);

        // The views are looked up again on every call, including the calls that return early
        // below.
        labelView = rootView.findViewById(R.id.BTN_text);
        iconView = rootView.findViewById(R.id.BTN_icon);

        if (initialized)
            return;
        initialized = true;
        // Button size in pixels; the icon and text presets later read these params for their
        // margins.
        LayoutParams layoutParams = new LayoutParams(
                (int) (size.getWidth() * scale), (int) (size.getHeight() * scale)
        );

        float left = 0.f, top = 0.f, margin_right = 0.f, margin_bottom = 0.f;

        // A button that overflows the screen is placed by margins, otherwise by its X/Y position
        if (this.buttonLeft + this.size.getWidth() > PageLoader.getScreenSize().getWidth()) {
            left = this.buttonLeft;
            // Example: screen width 800, buttonLeft 700, width 200: the overflow is 100, so the
            // left margin is 700 and the right margin −100, both scaled.
            margin_right = -(this.buttonLeft + this.size.getWidth() - PageLoader.getScreenSize().getWidth());
        } else
            rootView.setX(this.buttonLeft * scale);

        if (this.buttonTop + this.size.getHeight() > PageLoader.getScreenSize().getHeight()) {
            top = this.buttonTop;
            margin_bottom = -(this.buttonTop + this.size.getHeight() - PageLoader.getScreenSize().getHeight());
        } else
            rootView.setY(this.buttonTop * scale);

        layoutParams.setMargins((int) (left * scale), (int) (top * scale), (int) (margin_right * scale), (int) (margin_bottom * scale));
        rootView.setLayoutParams(layoutParams);

        // Integer.equals keeps a null initialPage from selecting a button that has a target page.
        if (getGotoPageId() != null && getGotoPageId().equals(initialPage)) {
            selected = true;
            applyPressedStyle();
        } else {
            selected = false;
            applyDefaultStyle();
        }
        // Icon and text run after the root layout params are set, because their presets read
        // rootView's width and height.
        setupIconButton(scale);
        setupButtonText(scale);
        // Runs last, so a non-null colorDismissed or colorDefault overrides the label colour that
        // the selected or default style just set.
        setPressedState(pressed);
        // The listener is on the inflated root view, whose bounds follow the layout params set
        // above.
        rootView.setOnTouchListener((v, event) -> handleTouch(v, event));
    }

    /**
     * Shows the default image, or a transparent background when none is named; a file that fails
     * to decode keeps the previous background.
     */
    public void applyDefaultStyle() {
        if (defaultGraphic != null) {
            Drawable drawable = Drawable.createFromPath(VantageActivity.imagesDir + File.separator + defaultGraphic);
            if (drawable != null)
                rootView.setBackground(drawable);
        } else
            rootView.setBackgroundResource(android.R.color.transparent);

        if (labelView != null && colorDefault != null)
            labelView.setTextColor(colorDefault);
    }

    /**
     * Same as applyDefaultStyle but uses the pressed image and colorPressed.
     */
    public void applyPressedStyle() {
        if (pressedGraphic != null) {
            Drawable drawable = Drawable.createFromPath(VantageActivity.imagesDir + File.separator + pressedGraphic);
            if (drawable != null)
                rootView.setBackground(drawable);
        } else
            rootView.setBackgroundResource(android.R.color.transparent);

        if (labelView != null && colorPressed != null)
            labelView.setTextColor(colorPressed);
    }

    public Integer getButtonLeft() {
        return buttonLeft;
    }

    public String getButtonText1() {
        return buttonText1;
    }

    public Integer getButtonTop() {
        return buttonTop;
    }

    public Integer getGotoPageId() {
        return this.gotoPageId;
    }

    public String getNavUrl() {
        return navUrl;
    }

    public Size getSize() {
        return size;
    }

    public Integer getVID() {
        return this.vid;
    }

    public void setSize(int width, int height) {
        this.size = new Size(width, height);
    }

    /**
     * The order is top, then left, the reverse of the usual x/y order.
     */
    public void setButtonPosition(int top, int left) {
        this.buttonTop = top;
        this.buttonLeft = left;
    }

    /**
     * Focus changes restyle without checking selected, so losing focus also puts a selected button
     * back to its default look.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus) {
            applyPressedStyle();
        } else {
            applyDefaultStyle();
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    public void setButtonBackgroundDefaultGraphic(String defaultGraphic) {
        this.defaultGraphic = defaultGraphic;
    }

    public void setButtonBackgroundPressedGraphic(String pressedGraphic) {
        this.pressedGraphic = pressedGraphic;
    }

    public void setButtonText1(String t) {
        this.buttonText1 = t;
    }

    public void setButtonText2(String t) {
        this.buttonText2 = t;
    }

    /**
     * The colour is converted once here, so applyDefaultStyle and setPressedState use it directly.
     */
    public void setColorDefault(Integer c) {
        this.colorDefault = ColorUtils.toColor(c);
    }

    public void setColorDismissed(Integer c) {
        this.colorDismissed = ColorUtils.toColor(c);

    }

    public void setColorPressed(Integer c) {
        this.colorPressed = ColorUtils.toColor(c);
    }

    /**
     * Fields are not trimmed or counted here; setupButtonText parses field 1 as an integer and
     * reads up to index 4.
     */
    public void setFont(String font) {
        fontParts = font.split(",");
    }

    public void setGotoPageId(Integer gotoPageId) {
        this.gotoPageId = gotoPageId;
    }

    public void setReleaseListener(ReleaseListener releaseListener) {
        this.releaseListener = releaseListener;
    }

    public void setIcon(String iconName) {
        this.iconName = iconName;
    }

    public void setIconAttribute(Integer iconAttribute) {
        this.iconAttribute = iconAttribute;
    }

    public void setIconStateButton(String iconStateName) {
        this.iconStateName = iconStateName;
    }

    public void setIconX(Float iconX) {
        this.iconX = iconX;
    }

    public void setIconY(Float iconY) {
        this.iconY = iconY;
    }

    public void setNavUrl(String navUrl) {
        this.navUrl = navUrl;
    }

    public void setOnButtonPressedCallback(PressListener pressListener) {
        this.pressListener = pressListener;
    }

    public void setTextAttribute(Integer textAttribute) {
        this.textAttribute = textAttribute;
    }

    public void setTextX(Float textX) {
        this.textX = textX;
    }

    public void setTextY(Float textY) {
        this.textY = textY;
    }

    /**
     * Only ids above zero cause BTNPRESS/BTNRELEASE commands.
     */
    public void setVID(int vid) {
        this.vid = vid;
    }

}
