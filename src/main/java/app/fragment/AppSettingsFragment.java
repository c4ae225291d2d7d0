/*
 * Shows the app's preferences as switches and two groups of selectable text tiles, mirroring and
 * editing the shared AppSettings object. onCreateView inflates the layout, then initViews looks up
 * every control and copies the current settings into it, and only afterwards does bindListeners
 * attach handlers, so the initial setChecked calls run before any listener exists and write
 * nothing back. Each switch change and each tile click writes the new value into AppSettings at
 * once, and tile handlers also repaint their group so one tile looks selected. One instance is
 * shared through getInstance.
 */
package app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import app.data.AppSettings;

import vn.luongvo.widget.iosswitchview.SwitchView;

import www.lifetronic.it.sweethome.R;

public class AppSettingsFragment extends Fragment {

    /**
     * Layout root from the latest onCreateView; initViews looks every control up inside it.
     */
    private View rootView;
    private SwitchView shakeBackSwitch;
    private SwitchView showConnectionTypeSwitch;
    private SwitchView showBatteryStatusSwitch;
    private SwitchView demoModeSwitch;
    private SwitchView noAutoLockSwitch;
    private SwitchView enableSoundClickSwitch;
    private TextView standardModeView;
    private TextView pinchToZoomView;
    private TextView stretchedModeView;
    private TextView offAutoUpdateAllView;
    private TextView onAutoUpdateAllView;
    private TextView onAutoUpdateSingleView;
    private String logTag = "AppSettingsFragment";

    /**
     * Held statically, so the same fragment object, and the views it last inflated, stay reachable
     * between uses.
     */
    private static AppSettingsFragment instance = null;


    /**
     * Paints a tile in the unselected style: white fill with accent-coloured text, the inverse of
     * setSelected.
     */
    private void setUnselected(TextView view) {
        view.setBackgroundColor(getResources().getColor(android.R.color.white));
        view.setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * Selected style swaps the colours: accent fill with white text.
     */
    private void setSelected(TextView view) {
        view.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        view.setTextColor(getResources().getColor(android.R.color.white));
    }

    /**
     * Each switch writes straight to the AppSettings setter paired with the getter initViews reads
     * it from.
     */
    private void bindListeners() {

        shakeBackSwitch.setOnCheckedChangeListener((switchView, isChecked) -> {
            Log.d(logTag, isChecked ? "shakeback enabled" : "shakeback disabled");
            AppSettings.getInstance().setShakeBackEnabled(isChecked);
        });

        showConnectionTypeSwitch.setOnCheckedChangeListener((switchView, isChecked) -> {
            Log.d(logTag, isChecked ? "showConnectionType enabled" : "showConnectionType disabled");
            AppSettings.getInstance().setConnectionTypeShown(isChecked);
        });

        showBatteryStatusSwitch.setOnCheckedChangeListener((switchView, isChecked) -> {
            Log.d(logTag, isChecked ? "showBatteryStatus enabled" : "showBatteryStatus disabled");
            AppSettings.getInstance().setBatteryStatusShown(isChecked);
        });

        demoModeSwitch.setOnCheckedChangeListener((switchView, isChecked) -> {
            Log.d(logTag, isChecked ? "demoMode enabled" : "demoMode disabled");
            // The demo-mode switch is stored through the autoStart flag, the same flag initViews
            // reads for it.
            AppSettings.getInstance().setAutoStart(isChecked);
        });

        noAutoLockSwitch.setOnCheckedChangeListener((switchView, isChecked) -> {
            Log.d(logTag, isChecked ? "displayNoSleepMode enabled" : "displayNoSleepMode disabled");
            AppSettings.getInstance().setKeepScreenOn(isChecked);
        });

        enableSoundClickSwitch.setOnCheckedChangeListener((switchView, isChecked) -> {
            Log.d(logTag, isChecked ? "enableSoundOnClick enabled" : "enableSoundOnClick disabled");
            AppSettings.getInstance().setClickSoundEnabled(isChecked);
        });

        // The three view-mode tiles and the three auto-update tiles each act as one group; every
        // handler selects its own tile, unselects the other two and saves the choice.
        standardModeView.setOnClickListener(this::onStandardClicked);
        pinchToZoomView.setOnClickListener(this::onPinchToZoomClicked);
        stretchedModeView.setOnClickListener(this::onStretchedClicked);

        offAutoUpdateAllView.setOnClickListener(this::onOffAutoUpdateAllClicked);
        onAutoUpdateAllView.setOnClickListener(this::onOnAutoUpdateAllClicked);
        onAutoUpdateSingleView.setOnClickListener(this::onOnAutoUpdateSingleClicked);
    }

    /**
     * Lazily creates one shared fragment per process; callers reuse the same object, so view
     * fields are replaced on each onCreateView call.
     */
    public static AppSettingsFragment getInstance() {
        if(instance == null) {
            instance = new AppSettingsFragment();
        }
        return instance;
    }

    /**
     * Must run after rootView is inflated; it binds the fields and copies saved state into them.
     * It only ever selects tiles and never unselects them, so unselected tiles keep whatever style
     * the layout gives them.
     */
    private void initViews() {
        shakeBackSwitch = rootView.findViewById(R.id.SW_shake_back);
        showConnectionTypeSwitch = rootView.findViewById(R.id.SW_show_connection_type);
        showBatteryStatusSwitch = rootView.findViewById(R.id.SW_show_battery_status);
        demoModeSwitch = rootView.findViewById(R.id.SW_demo_mode);
        noAutoLockSwitch = rootView.findViewById(R.id.SW_no_auto_lock);

        standardModeView = rootView.findViewById(R.id.view_mode_standard);
        pinchToZoomView = rootView.findViewById(R.id.view_mode_pinch_to_zoom);
        stretchedModeView = rootView.findViewById(R.id.view_mode_stretched);

        offAutoUpdateAllView = rootView.findViewById(R.id.off_auto_update_all);
        onAutoUpdateAllView = rootView.findViewById(R.id.on_auto_update_all);
        onAutoUpdateSingleView = rootView.findViewById(R.id.on_auto_update_single_system);

        enableSoundClickSwitch = rootView.findViewById(R.id.SW_enable_sound_click);

        // Switches are checked before bindListeners runs, so these calls do not feed back into
        // AppSettings.
        shakeBackSwitch.setChecked(AppSettings.getInstance().isShakeBackEnabled());
        showConnectionTypeSwitch.setChecked(AppSettings.getInstance().isConnectionTypeShown());
        showBatteryStatusSwitch.setChecked(AppSettings.getInstance().isBatteryStatusShown());
        demoModeSwitch.setChecked(AppSettings.getInstance().isAutoStart());
        noAutoLockSwitch.setChecked(AppSettings.getInstance().isKeepScreenOn());

        enableSoundClickSwitch.setChecked(AppSettings.getInstance().isClickSoundEnabled());

        // View mode comes from two flags: stretched selects stretched, pinchToZoom selects
        // pinch-to-zoom, neither selects standard. If both are true, two tiles end up selected.
        if (AppSettings.getInstance().isStretched()) setSelected(stretchedModeView);
        if (AppSettings.getInstance().isPinchToZoom()) setSelected(pinchToZoomView);
        if (!AppSettings.getInstance().isStretched() && !AppSettings.getInstance().isPinchToZoom()) setSelected(standardModeView);

        // Auto-update mode is an int: 0 selects the auto-update-all tile, 1 the off tile, 2 the
        // single-system tile. Any other value leaves no tile in this group selected; for example
        // mode 3 matches none of the three tests.
        if (AppSettings.getInstance().getAutoUpdateMode() == 0) setSelected(onAutoUpdateAllView);
        if (AppSettings.getInstance().getAutoUpdateMode() == 1) setSelected(offAutoUpdateAllView);
        if (AppSettings.getInstance().getAutoUpdateMode() == 2) setSelected(onAutoUpdateSingleView);
    }

    /**
     * Standard is stored as both flags false, the case initViews falls through to when neither
     * flag is set.
     */
    private void onStandardClicked(View v) {
        setSelected(standardModeView);
        setUnselected(pinchToZoomView);
        setUnselected(stretchedModeView);
        AppSettings.getInstance().setStretched(false);
        AppSettings.getInstance().setPinchToZoom(false);
    }

    /**
     * Sets only pinchToZoom, so only pinch-to-zoom reads back as selected.
     */
    private void onPinchToZoomClicked(View v) {
        setSelected(pinchToZoomView);
        setUnselected(standardModeView);
        setUnselected(stretchedModeView);
        AppSettings.getInstance().setPinchToZoom(true);
        AppSettings.getInstance().setStretched(false);
    }

    /**
     * Sets only the stretched flag, which initViews reads back for this tile.
     */
    private void onStretchedClicked(View v) {
        setSelected(stretchedModeView);
        setUnselected(standardModeView);
        setUnselected(pinchToZoomView);
        AppSettings.getInstance().setStretched(true);
        AppSettings.getInstance().setPinchToZoom(false);
    }

    /**
     * Writes mode 1, which initViews maps back to this off tile on the next inflation.
     */
    private void onOffAutoUpdateAllClicked(View v) {
        setSelected(offAutoUpdateAllView);
        setUnselected(onAutoUpdateAllView);
        setUnselected(onAutoUpdateSingleView);
        AppSettings.getInstance().setAutoUpdateMode(1);
    }

    /**
     * Writes mode 0, the value initViews checks first.
     */
    private void onOnAutoUpdateAllClicked(View v) {
        setSelected(onAutoUpdateAllView);
        setUnselected(onAutoUpdateSingleView);
        setUnselected(offAutoUpdateAllView);
        AppSettings.getInstance().setAutoUpdateMode(0);
    }

    /**
     * Writes mode 2, matching the single-system tile in initViews.
     */
    private void onOnAutoUpdateSingleClicked(View v) {
        setSelected(onAutoUpdateSingleView);
        setUnselected(onAutoUpdateAllView);
        setUnselected(offAutoUpdateAllView);
        AppSettings.getInstance().setAutoUpdateMode(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_app_settings, container, false);

        // Adds edge bounce to the scroll view; the cast requires the layout's scroll_view to be a
        // ScrollView.
        OverScrollDecoratorHelper.setUpOverScroll((ScrollView) rootView.findViewById(R.id.scroll_view));

        // initViews must come before bindListeners: the listener lambdas use the fields it
        // assigns, and setting switch states first keeps that setup from triggering saves.
        initViews();
        bindListeners();

        return rootView;
    }
}
