/*
 * Shows the version while the app's stores are initialized, asks for the permissions the Android
 * version calls for, and after a one-second delay opens ChooseSystemActivity and closes itself. On
 * API 23 to 28 it requests storage access, on API 33 and up notification access, and on other
 * versions nothing, so the next screen is scheduled straight from onCreate.
 * onRequestPermissionsResult decides when to move on; a denied notification permission first shows
 * a dialog whose dismissal schedules the next screen. Each resume also starts licence
 * verification, whose errors are shown as dialogs on the UI thread.
 */
package www.lifetronic.it.sweethome.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.services.LicenceManager;
import app.services.SystemsManager;
import app.data.AppSettings;
import app.data.SecureStore;
import app.data.NotificationStore;
import app.data.SystemsDatabase;
import app.exception.NullContextException;
import app.media.DialogHelper;

import www.lifetronic.it.sweethome.R;

public class SplashScreenActivity extends Activity {


    public void hideSystemUi() {
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void showErrorDialog(String errorTitle, String message) {
        DialogHelper.showDialog(this, errorTitle, message);
    }

    /**
     * Posts to the UI thread so the dialog can be built even when the listener is called from
     * another thread.
     */
    private void showErrorOnUiThread(String errorTitle, String message) {
        this.runOnUiThread(() -> showErrorDialog(errorTitle, message));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash_screen);
        TextView textView = this.findViewById(R.id.app_version);
        String versionText = String.format("v. %s", "5.0.6");
        textView.setText(versionText);

        // A NullContextException from any init call finishes the activity, but the permission
        // requests below still run.
        try {
            AppSettings.init(this.getApplicationContext());
            SystemsDatabase.init(this.getApplicationContext());
            SecureStore.init(this.getApplicationContext());
            NotificationStore.init(this.getApplicationContext());
            SystemsManager.getInstance();
        } catch (NullContextException e) {
            this.finish();
        }

        // Short-circuit: if the storage request is made, the notification request waits for its
        // result; the next screen is scheduled here only when no request was made.
        if(!this.requestStoragePermissions() && !this.requestNotificationPermission())
            this.openNextScreenDelayed();
    }

    /**
     * Uses request code 1; true means a result callback will follow.
     */
    private boolean requestStoragePermissions(){
        if(Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},1);
            return true;
        }
        return false;
    }

    /**
     * Uses request code 2; true means a result callback will follow.
     */
    private boolean requestNotificationPermission() {
        if(Build.VERSION.SDK_INT >= 33) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},2);
            return true;
        }
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean denied = false;

        switch (requestCode) {
            case 1:
                boolean granted = true;
                // granted ends as the result of the last permission checked; with empty results,
                // as on a cancelled request, it stays true.
                if (grantResults.length > 0 && permissions.length == grantResults.length) {
                    for (int i = 0; i < permissions.length; i++) {
                        granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    }
                }

                if (!granted && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // A refusal asks again while Android still shows the prompt; once it no longer
                    // does (refused for good), the splash moves on without storage.
                    this.requestStoragePermissions();
                    return;
                }

                // Storage requests only happen on API 23 to 28, where this returns false, so the
                // flow reaches the scheduling below.
                if (this.requestNotificationPermission())
                    return;
                break;

            case 2:
                if (grantResults.length > 0 && permissions.length == grantResults.length) {
                    for (int i = 0; i < permissions.length; i++) {
                        // Each denied entry shows a dialog and holds back scheduling here; the
                        // dialog's dismissal schedules the next screen instead.
                        if (permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            this.showDialog(this.getString(R.string.dialog_permission_notification_denied_title),
                                    this.getString(R.string.dialog_permission_notification_denied_message),
                                    (dialog, which) -> onPermissionDialogConfirm(dialog, which),
                                    dialog -> onPermissionDialogDismissed(dialog)
                            );

                            denied = true;
                        }
                    }
                }
                break;

            // Unknown request codes do not move on.
            default:
                return;
        }

        if(!denied)
            this.openNextScreenDelayed();
    }

    private void showDialog(String title, String message, DialogInterface.OnClickListener onClickListenerOk, DialogInterface.OnDismissListener onDismiss) {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .create();

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.dialog_ok), onClickListenerOk);
        dialog.setOnDismissListener(onDismiss);

        // Showing the window while it is not focusable, and copying the activity's system UI flags
        // before making it focusable again, keeps the bars hidden while the dialog is up.
        if(dialog.getWindow() != null){
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            dialog.getWindow().getDecorView().setSystemUiVisibility(this.getWindow().getDecorView().getSystemUiVisibility());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    private void onPermissionDialogDismissed(DialogInterface dialogInterface) {
        this.openNextScreenDelayed();
    }

    private void onPermissionDialogConfirm(DialogInterface dialogInterface, int i) {
        // Confirming closes the dialog, and its dismiss listener opens the next screen once.
        dialogInterface.dismiss();
    }

    /**
     * The Handler is bound to the thread that creates it, here the UI thread, so openChooseSystem
     * runs there after one second.
     */
    private void openNextScreenDelayed() {
        new Handler().postDelayed(this::openChooseSystem, 1000L);
    }

    /**
     * Finishing removes the splash screen, so going back does not return to it.
     */
    private void openChooseSystem() {
        Intent intent = new Intent(this, ChooseSystemActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    private void applyScreenSettings() {
        if (AppSettings.getInstance().isKeepScreenOn()) this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.hideSystemUi();
    }

    /**
     * Repeats the init calls on each resume, sets the licence error listener and starts a new
     * verify run; super.onResume is called last.
     */
    @Override
    protected void onResume() {
        try {
            AppSettings.init(this.getApplicationContext());
            SystemsDatabase.init(this.getApplicationContext());
            SecureStore.init(this.getApplicationContext());
            NotificationStore.init(this.getApplicationContext());
        } catch (NullContextException e) {
            this.finish();
        }

        this.applyScreenSettings();
        LicenceManager.getInstance().setErrorListener((title, message) -> showErrorOnUiThread(title, message));
        LicenceManager.getInstance().startVerifyThread();
        super.onResume();
    }
}
