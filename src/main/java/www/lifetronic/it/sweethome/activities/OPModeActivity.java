/*
 * Operator-mode screen that swaps three settings fragments into one container through the bottom
 * navigation bar. Leaving it, through the exit button, back or finish, is refused until at least
 * one system exists in SystemsDatabase. While the window has focus, a handler hides the system UI
 * every second. On each resume a LicenceManager error listener is attached; it refreshes the
 * ticket activation fragment if that is showing and then shows a dialog. The static firstLaunch
 * flag makes the ticket tab the initial selection once per activity lifetime.
 */
package www.lifetronic.it.sweethome.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.data.AppSettings;
import app.data.SystemsDatabase;
import app.fragment.AppSettingsFragment;
import app.fragment.SystemSettingsFragment;
import app.fragment.TicketActivationFragment;
import app.media.DialogHelper;
import app.media.SoundPlayer;
import app.services.LicenceManager;

import www.lifetronic.it.sweethome.R;

public class OPModeActivity extends AppCompatActivity {

    /**
     * Shared by all instances. The first onResume clears it after selecting the ticket tab, and
     * onDestroy sets it again.
     */
    private static boolean firstLaunch = true;
    private final String tag = "OPModeActivity";

    private TextView titleView;
    /**
     * Only drives the periodic hide. Its callbacks are all dropped when focus is lost.
     */
    private Handler handler = new Handler();
    private BottomNavigationView bottomNav;

    /**
     * This and hideUiPeriodically schedule each other, hiding the UI every intervalMillis until
     * cancelScheduled clears the handler.
     */
    private void schedulePeriodicHide(int intervalMillis) {
        handler.postDelayed(() -> hideUiPeriodically(intervalMillis), intervalMillis);
    }

    private void hideUiPeriodically(int intervalMillis) {
        hideSystemUi();
        schedulePeriodicHide(intervalMillis);
    }

    /**
     * Close the activity because the settings section ended
     */
    private void onExitClicked(View view) {

        // Exit needs at least one system. Otherwise a warning plays and the user stays here.
        if(SystemsDatabase.getInstance().getSystems(false).size() >= 1) {
            onBackPressed();
        }else{
            showErrorWithSound(getString(R.string.dialog_warning_title), getString(R.string.dialog_warning_upload_at_least_one_graphics_message), R.raw.error_sound);
        }

    }

    private void showErrorOnFragment(String title, String message){

        if (getSupportFragmentManager().getBackStackEntryCount() >= 0) {
            // Looks at whatever fragment currently fills the container. Only the ticket activation
            // fragment gets its licence status refreshed before the dialog.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_layout_op_mode);

            if(fragment instanceof TicketActivationFragment){
                ((TicketActivationFragment) fragment).updateLicenceStatus();
            }
        }

        DialogHelper.showDialog(this,title,message);
    }

    private void showErrorOnUiThread(String title, String message) {
        runOnUiThread(() -> showErrorOnFragment(title, message));
    }

    private void showAlertDialog(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(getString(R.string.dialog_ok), null)
                .create();

        // Same non-focusable show sequence as the choose screen, so the dialog keeps the
        // activity's hidden system bars. Here it has no try/catch.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    private void showFragment(Fragment fragment) {
        // replace is committed without addToBackStack, so switching tabs leaves the back stack
        // empty and back does not step through tabs.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_layout_op_mode, fragment)
                .commit();
    }

    private void applyWindowFlags() {
        if (AppSettings.getInstance().isKeepScreenOn())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        hideSystemUi();
    }

    private void showErrorWithSound(String title, String message, int soundResId) {
        // Play sound
        SoundPlayer.play(this, soundResId);

        // Show dialog on UI thread
        runOnUiThread(() -> showAlertDialog(title, message));
    }

    private void cancelScheduled() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null); // Remove all scheduled callbacks and messages
    }

    /** Hide the UI of the system.**/
    public void hideSystemUi() {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * Set operating mode Activity ending animation
     */
    @Override
    public void finish() {
        // Any finish call, whether from back or elsewhere, is ignored while no system exists, so
        // the activity stays open.
        if(SystemsDatabase.getInstance().getSystems(false).size() > 0) {

            super.finish();
            // The flip pair matches the animation used to open this screen from
            // ChooseSystemActivity.
            overridePendingTransition(R.anim.flip_in, R.anim.flip_out);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(tag, "Started intent for " + requestCode + " and " + resultCode);
        // The success message appears only for request code 20 with RESULT_OK. Every other
        // combination shows the "not set" text.
        Toast.makeText(this, requestCode == 20 ? (resultCode == Activity.RESULT_OK? "Custom splash screen image replaced": "Image don't setted") : "Image don't setted", Toast.LENGTH_SHORT).show();
    }

    /***********************************************************************************************/
    /************************************ ON VIEW CREATED ******************************************/
    /***********************************************************************************************/

    /**
     * Go back to previous fragment or exit the OpMode activity
     */
    @Override
    public void onBackPressed() {
        // With an empty back stack, back leaves the activity only when a system exists. Otherwise
        // the top fragment entry is popped.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if(SystemsDatabase.getInstance().getSystems(false).size() > 0) {
                finish();
            }

        } else getSupportFragmentManager().popBackStack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_opmode);
        applyWindowFlags();

        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageButton exitButton = findViewById(R.id.toolbar_exit);
        titleView = findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);

        exitButton.setOnClickListener(this::onExitClicked);

        bottomNav = findViewById(R.id.navigationView);
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            // Each menu id shows its fragment's getInstance and sets the matching toolbar title.
            // An unknown id returns false, so that item is not selected.
            Fragment currentFragment = TicketActivationFragment.getInstance();

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item_ticket_activation:
                        currentFragment = TicketActivationFragment.getInstance();
                        showFragment(currentFragment);
                        titleView.setText(R.string.ticket_activation);
                        return true;
                    case R.id.item_app_settings:
                        currentFragment = AppSettingsFragment.getInstance();
                        showFragment(currentFragment);
                        titleView.setText(R.string.app_settings);
                        return true;
                    case R.id.item_systems_settings:
                        currentFragment = SystemSettingsFragment.getInstance();
                        showFragment(currentFragment);
                        titleView.setText(R.string.system_settings);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        firstLaunch = true;
        super.onDestroy();
    }

    /**
     * Keep the system UI hidden while the window has focus
     **/
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus starts a new hide loop, and losing focus cancels every pending run.
        if (hasFocus) schedulePeriodicHide(1000); // call schedulePeriodicHide when window gains focus
        else cancelScheduled(); // stop scheduling when window loses focus
    }

    @Override
    protected void onResume() {
        super.onResume();

        applyWindowFlags();

        //Attach error listener and start verify thread
        LicenceManager.getInstance().setErrorListener(this::showErrorOnUiThread);
        // The error listener is registered again on every resume, so licence errors go through
        // this screen's dialog.
        LicenceManager.getInstance().startVerifyThread();

        if (firstLaunch) {
            // setSelectedItemId fires the navigation listener, which loads the ticket activation
            // fragment and its title.
            bottomNav.setSelectedItemId(R.id.item_ticket_activation);
            firstLaunch = false;
        }
    }
}
