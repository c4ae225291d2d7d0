/*
 * Shows up to four stored systems as letter buttons and opens the one tapped once SystemsManager
 * validates it and the licence checks allow it. onResume initialises the data stores and refills
 * the list. When no systems exist it goes straight to operator mode; otherwise it starts the
 * licence verify thread and may open a lone system at once. The systems field is written by
 * refreshSystemList and read by onResume and the fling handler, so it is null until the first
 * resume. Touches on the root view feed both a fling detector and a two-second long-press timer,
 * and both lead to the other activities.
 */
package www.lifetronic.it.sweethome.activities;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.AppSettings;
import app.data.NotificationStore;
import app.data.SecureStore;
import app.data.SystemsDatabase;
import app.exception.NullContextException;
import app.media.DialogHelper;
import app.media.SoundPlayer;
import app.services.LicenceManager;
import app.services.SystemsManager;
import app.vantage.model.VantageSystem;

import java.util.List;

import www.lifetronic.it.sweethome.R;

public class ChooseSystemActivity extends AppCompatActivity {

    private final String tag = "ChooseSystemActivity";

    private List<VantageSystem> systems;
    /**
     * Created in onCreate. It receives every touch on the root view before the long-press logic,
     * and its return value is ignored.
     */
    GestureTouchListener gestureListener;

    private void enterImmersiveMode() {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * Fetch the systems
     * Enable the showAllSystems if those are more than 4
     * Fill the layout with the results
     */
    private void refreshSystemList() {
        // The getSystems(true) list is fetched first to decide whether the "show all" button and
        // label appear. When it has four or fewer entries, the list is replaced by
        // getSystems(false). For example, with 6 systems the true list is kept and only its first
        // four get buttons.
        systems = SystemsDatabase.getInstance().getSystems(true);
        Log.d(tag, systems.toString());

        ImageButton showAllSystems = findViewById(R.id.allSystems);
        TextView lastUsedLabel = findViewById(R.id.lastUsedLabel);
        LinearLayout system1Layout = findViewById(R.id.System1);
        LinearLayout system2Layout = findViewById(R.id.System2);
        LinearLayout system3Layout = findViewById(R.id.System3);
        LinearLayout system4Layout = findViewById(R.id.System4);
        // Every slot is hidden first, so slots left over from an earlier refresh do not stay
        // visible once the list shrinks.
        showAllSystems.setVisibility(View.GONE);
        lastUsedLabel.setVisibility(View.GONE);
        system1Layout.setVisibility(View.GONE);
        system2Layout.setVisibility(View.GONE);
        system3Layout.setVisibility(View.GONE);
        system4Layout.setVisibility(View.GONE);

        if(systems.size() > 4){
            showAllSystems.setVisibility(View.VISIBLE);
            lastUsedLabel.setVisibility(View.VISIBLE);
        }
        else systems = SystemsDatabase.getInstance().getSystems(false);

        // Iterate through systems and assign them to layouts
        for (int i = 0; i < systems.size(); i++) {
            // Only indices 0 to 3 map to a slot. Later systems fall to default, keep a null target
            // and are skipped.
            LinearLayout targetLayout = null;
            switch (i) {
                case 0: targetLayout = system1Layout; break;
                case 1: targetLayout = system2Layout; break;
                case 2: targetLayout = system3Layout; break;
                case 3: targetLayout = system4Layout; break;
                default: break;
            }

            if (targetLayout != null) {
                targetLayout.setVisibility(View.VISIBLE);
                // Each slot layout must have a Button at child 0 and a TextView at child 1, or
                // these casts throw.
                Button sysBtn = (Button) targetLayout.getChildAt(0);
                TextView systemLabel = (TextView) targetLayout.getChildAt(1);

                final VantageSystem system = systems.get(i);
                // The button shows the upper-cased first character of the name. This needs a
                // non-empty name, because charAt(0) throws on an empty one.
                sysBtn.setText(String.valueOf(system.getSystemName().charAt(0)).toUpperCase());
                systemLabel.setText(system.getSystemName());
                // The final local is captured per iteration, so each button opens its own system
                // rather than the last one.
                sysBtn.setOnClickListener(v -> openSystem(system, v));
            }
        }
    }

    /**
     * Validates a system
     * If the validation is successful open the system, otherwise show an error
     * It will also update the last used time of the system
     * @param system    The system to use
     * @param view      The clicked view
     */
    private void openSystem(VantageSystem system, View view) {
        // The last-use time is stored and persisted only on successful validation, before the
        // system opens. A failed validation just shows the returned message.
        SystemsManager.validateSystem(system.getId(), new SystemsManager.ValidationCallback() {
            @Override
            public void onValid() {
                system.setLastUse(System.currentTimeMillis());
                SystemsDatabase.getInstance().updateSystem(system);
                openVantageActivity(system.getId());
            }

            @Override
            public void onInvalid(String errorMessage) {
                DialogHelper.showDialog(ChooseSystemActivity.this, "Error", errorMessage);
            }
        });
    }

    private void onAllSystemsClicked(View view) {
        openSelectSystemActivity();
    }

    private void showError(String title, String message) { showErrorWithSound(title, message, R.raw.error_sound); }

    /**
     * Used as the LicenceManager error listener. It posts to the UI thread so it can be called
     * from any thread.
     */
    private void showErrorOnUiThread(String title, String message) {
        runOnUiThread(() -> showError(title, message));
    }

    private void showAlertDialog(String title, String message) {

        try {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setNeutralButton(getText(R.string.dialog_ok), null)
                    .create();

            if (dialog.getWindow() != null) {
                // The dialog is shown while non-focusable so it does not take focus and bring back
                // the system bars. The activity's immersive flags are then copied onto it, and the
                // flag is cleared so its button can be tapped.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                dialog.getWindow().getDecorView().setSystemUiVisibility(
                        getWindow().getDecorView().getSystemUiVisibility());
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }catch(Exception ignored){
            return;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachTouchHandler(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {

            // pressed records whether the finger is still down. The runnable opens operator mode
            // only if pressed is still true when it fires 2000 ms after ACTION_DOWN.
            boolean pressed = false;
            Handler handler = new Handler();

            Runnable enterOpModeRunnable=() -> enterOpMode();

            private void enterOpMode() {
                if (pressed) {
                    Log.d(tag, "Enter into OPMODE");
                    openOpModeActivity();
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every event goes to the fling detector first, so a swipe and a long press are
                // tracked from the same stream.
                if(gestureListener!=null){
                    gestureListener.onTouch(v,event);
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pressed = true;
                        handler.postDelayed(enterOpModeRunnable, 2000);
                        Log.d(tag, "ACTION_DOWN");
                        // Returning true on ACTION_DOWN keeps the following move and up events
                        // coming to this listener. Without it, the timer could never be cancelled.
                        return true;
                    // Releasing before the delay, or a cancelled gesture, cancels the pending switch.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        pressed = false;
                        handler.removeCallbacks(enterOpModeRunnable);
                        Log.d(tag, "ACTION_UP");
                        break;
                }

                // Every event other than ACTION_DOWN is also handed to the view's own
                // onTouchEvent.
                return view.onTouchEvent(event);
            }
        });
    }


    private void applyWindowFlags() {
        // AppSettings is checked for null because onCreate runs this before onResume calls
        // AppSettings.init.
        if (AppSettings.getInstance() != null && AppSettings.getInstance().isKeepScreenOn())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        enterImmersiveMode();
    }

    /**
     * The sound starts at once on the calling thread, while the dialog is posted to the UI thread.
     */
    private void showErrorWithSound(String title, String message, int soundResId) {
        // Play sound
        SoundPlayer.play(this, soundResId);

        // Show dialog on UI thread
        runOnUiThread(() -> showAlertDialog(title, message));
    }

    /** Animation go to SelectSystemActivity **/
    private void openSelectSystemActivity() {
        Intent intent = new Intent(this, SelectSystemActivity.class);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_from_top, R.anim.no_anim);
        startActivity(intent, options.toBundle());
    }

    /** Animation to OPModeActivity **/
    private void openOpModeActivity() {
        Intent intent = new Intent(this, OPModeActivity.class);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.flip_in, R.anim.flip_out);
        startActivity(intent, options.toBundle());
    }

    /** Animation to VantageActivity **/
    private void openVantageActivity(int systemId) {

        Intent intent = new Intent(this, VantageActivity.class);
        intent.putExtra("systemId", systemId);

        // Opening is blocked only when all three hold: not licensed, auto-start off, and no stored
        // code (null or empty). Any one of them lets the activity start.
        if(!LicenceManager.licenced && !AppSettings.getInstance().isAutoStart() && (SecureStore.getInstance().getCode() == null || SecureStore.getInstance().getCode().equals(""))) {
            showErrorWithSound(getString(R.string.LicenceErrorTitle), getString(R.string.LicenceErrorMessage), R.raw.error_sound);
        }else {
            ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_from_bottom, R.anim.no_anim);
            startActivity(intent, options.toBundle());
        }

    }
    /***********************************************************************************************/
    /************************************ ON VIEW CREATED ******************************************/
    /***********************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags are applied here and again at the end of onResume, so immersive mode is
        // restored each time the activity returns.
        applyWindowFlags();

        setContentView(R.layout.activity_choose_system);

        // Handle the SHOW ALL SYSTEMS button being clicked
        View rootView = findViewById(R.id.rootView);
        ImageButton showAllSystems = rootView.findViewById(R.id.allSystems);
        showAllSystems.setOnClickListener(this::onAllSystemsClicked);
        gestureListener = new GestureTouchListener(showAllSystems.getContext());
        // The long-press and fling handling sit on the whole root view, not on the individual
        // system buttons.
        attachTouchHandler(rootView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // The stores are initialised on every resume, before refreshSystemList reads
            // SystemsDatabase.
            AppSettings.init(getApplicationContext());
            SystemsDatabase.init(getApplicationContext());
            SecureStore.init(getApplicationContext());
            NotificationStore.init(getApplicationContext());
        }catch (NullContextException e){
            finish();
        }

        refreshSystemList();

        //If there isn't any system, go in operator mode
        if (systems.size() == 0) {
            openOpModeActivity();
            return;
        }

        //Attach error listener and start verify thread
        LicenceManager.getInstance().setErrorListener(this::showErrorOnUiThread);
        LicenceManager.getInstance().startVerifyThread();
        // The licence error can show here, and a single system may still open on the next line if
        // a code is stored or auto-start is on.
        if(!LicenceManager.licenced) {
            showErrorWithSound(getString(R.string.LicenceErrorTitle), getString(R.string.LicenceErrorMessage), R.raw.error_sound);
        }

        //If there is only one system and the licence checks pass, open it immediately
        if (systems.size() == 1 && (LicenceManager.licenced || (SecureStore.getInstance().getCode() != null && !SecureStore.getInstance().getCode().equals("")) || AppSettings.getInstance().isAutoStart()))
            openVantageActivity(systems.get(0).getId());

        applyWindowFlags();
    }

    /**
     * Turns raw touch events into fling decisions through a GestureDetector.
     */
    public class GestureTouchListener implements View.OnTouchListener {
        private final GestureDetector gestureDetector;

        private GestureTouchListener(Context ctx) {
            this.gestureDetector = new GestureDetector(ctx, new FlingListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // performClick runs for every event passed in, not just for completed taps.
            v.performClick();

            // Pass the touch event to the custom gesture detector
            return gestureDetector.onTouchEvent(event);
        }

        private final class FlingListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown keeps the detector tracking the gesture; otherwise
                // onFling is never reported.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;
                try {
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    // The dominant axis decides the gesture. Movement must exceed 100 px at more
                    // than 50 px/s. For example, a start x of 500 and end x of 350 gives diffX =
                    // -150, which opens operator mode. A rightward fling is consumed but does
                    // nothing.
                    if (Math.abs(diffX) > Math.abs(diffY)) {
                        if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 50f) {
                            if (!(diffX > 0f)) {
                                openOpModeActivity();
                            }
                            result = true;
                        }
                    } else if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 50f) {
                        // A downward fling opens the full system list only when the
                        // getSystems(true) result held more than four. Otherwise it is still
                        // reported as handled.
                        if (diffY > 0f) {
                            if (systems.size() > 4) {
                                openSelectSystemActivity();
                            }
                        }
                        result = true;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return result;
            }
        }
    }
}
