/*
 * Shows a static single-line label whose text, font, size, color, alignment and position come from
 * values stored by setters and applied in applyLayout. Its steps match the clock widget's, but the
 * alignment codes come in groups of four and an unknown code falls through with no change. The
 * typeface style is picked once, and "true" is also accepted as a bold or italic flag. setText
 * shows the text right away as well as storing it.
 */
package app.overlay.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.media.ColorUtils;
import app.media.FontManager;
import app.media.xml.PageLoader;

@SuppressLint("AppCompatCustomView")
public class StyledTextView extends TextView {

    private String text;

    private int width, height;

    private int textX, textY;

    private Integer decimalColor;

    private String[] fontParams;

    /**
     * Alignment code matched by the switch in applyLayout.
     */
    private int textAttribute;

    public StyledTextView(Context context) {
        super(context);
    }

    public void applyLayout(final float scale) {

        if (text == null) {
            // With no text, nothing is laid out: no size, font or layout params are applied.
            return;
        }

        // For example, scale 2 gives textScale 2.66, so a font size of 10 becomes 26.6 px.
        final float textScale = 1.33F * scale;

        super.setSingleLine();
        super.setText(text);

        // fontParams must already be set with at least five comma-separated fields, because
        // indexes 1, 3 and 4 are read.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Integer.parseInt(fontParams[1]) * textScale));

        if (decimalColor != null) {
            // A null color keeps the TextView's current text color.
            super.setTextColor(ColorUtils.toColor(decimalColor));
        }

        // Italic takes precedence over bold
        super.setTypeface(FontManager.loadFont(getContext(), fontParams[0]),
                fontParams[4].equals("Italic") || fontParams[4].equals("true") ? Typeface.ITALIC :
                        fontParams[3].equalsIgnoreCase("BOLD") || fontParams[3].equals("true") ? Typeface.BOLD : Typeface.NORMAL
        );

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (width * scale), (int) (height * scale));

        // Codes come in runs of four, for example 88 to 91 for center right; there is no default
        // branch, so an unknown code keeps the current alignment and gravity.
        switch (textAttribute) {

            case 88: // center right
            case 89:
            case 90:
            case 91:
                super.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                super.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                break;

            case 40: // top left
            case 41:
            case 42:
            case 43:
                super.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                super.setGravity(Gravity.START | Gravity.TOP);
                break;

            case 80: // center center
            case 81:
            case 82:
            case 83:
                super.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                super.setGravity(Gravity.CENTER);
                break;

            case 48: // top center
            case 49:
            case 50:
            case 51:
                super.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                super.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                break;

            case 56: // top right
            case 57:
            case 58:
            case 59:
                super.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                super.setGravity(Gravity.TOP | Gravity.END);
                break;

            case 120 : // bottom right
            case 121:
            case 122:
            case 123:
                super.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                super.setGravity(Gravity.BOTTOM | Gravity.END);
                break;

            case 112: // bottom center
            case 113:
            case 114:
            case 115:
                super.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                super.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                break;

            case 104: // bottom left
            case 105:
            case 106:
            case 107:
                super.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                super.setGravity(Gravity.BOTTOM | Gravity.START);
                break;

            case 72: // center left
            case 73:
            case 74:
            case 75:
                super.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                super.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;
        }

        int posX, posY, marginX = 0, marginY = 0;

        // Example: textX 100, width 300, screen width 350 gives a right margin of -50, while the
        // left margin stays textX.
        if (textX + width > PageLoader.getScreenSize().getWidth()) {

            posX = textX;
            marginX = -(textX + width - PageLoader.getScreenSize().getWidth());

        } else {

            posX = textX;
        }

        if (textY + height > PageLoader.getScreenSize().getHeight()) {

            posY = textY;
            marginY = -(textY + height - PageLoader.getScreenSize().getHeight());

        } else {

            posY = textY;
        }

        // The margins are scaled, but the overflow was computed in unscaled units against the
        // screen size.
        layoutParams.setMargins((int) (posX * scale), (int) (posY * scale), (int) (marginX * scale), (int) (marginY * scale));

        super.setLayoutParams(layoutParams);
    }

    public void setDecimalColor(Integer decimalColor) {
        this.decimalColor = decimalColor;
    }

    public void setFontParams(String fontParams) {
        this.fontParams = fontParams.split(",");
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    public void setText(String text) {
        this.text = text;
        // The text is stored for applyLayout and also shown at once.
        super.setText(text);
    }

    public void setTextAttribute(int textAttribute) {
        this.textAttribute = textAttribute;
    }

    public void setTextX(int textX) {
        this.textX = textX;
    }

    public void setTextY(int textY) {
        this.textY = textY;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }
}
