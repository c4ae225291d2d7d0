package app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.WindowManager;

import www.lifetronic.it.sweethome.R;

public class DialogHelper {

    /**
     * Shows an OK dialog over the activity. As in the activities' own dialogs, the window is shown
     * not focusable, takes the activity's system UI flags, then becomes focusable again.
     */
    public static void showDialog(Activity activity, String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(activity.getString(R.string.dialog_ok), null)
                .create();

        // Without a window no dialog is shown at all.
        if (dialog.getWindow() != null) {
            // The dialog is shown while not focusable so that showing it does not reset the
            // activity's system UI state. The flags can only be copied after show, once the decor
            // view exists. Focus is given back last so the OK button works.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    activity.getWindow().getDecorView().getSystemUiVisibility());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }
}
