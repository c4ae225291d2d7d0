/*
 * Stand-in for vn.luongvo.widget.iosswitchview.SwitchView (the iOS-style switch view library),
 * which no registry serves. It is a plain android.widget.Switch: setChecked and
 * setOnCheckedChangeListener are the inherited CompoundButton members, so the listener receives
 * the CompoundButton and the new checked state. It does not draw the iOS look or animate.
 */
package vn.luongvo.widget.iosswitchview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchView extends Switch {

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
