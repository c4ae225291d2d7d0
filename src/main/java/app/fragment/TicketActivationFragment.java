/*
 * Lets the user enter a ticket code and an email, send them to LicenceManager for activation, and
 * see whether the licence is verified. onCreateView inflates the layout, fills the fields from
 * SecureStore, paints the licence badge, then arms the activate button. A click disables the
 * button and starts an activation whose callback, whatever its outcome, hops to the UI thread,
 * plays a sound, shows a dialog and makes the button clickable again; only success also marks the
 * licence verified and registers the push token. One instance is shared through getInstance.
 */
package app.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import app.data.SecureStore;
import app.services.LicenceManager;
import app.services.PushNotification;
import app.media.SoundPlayer;

import www.lifetronic.it.sweethome.R;

public class TicketActivationFragment extends Fragment {
    private EditText ticketEditText;
    private EditText emailEditText;
    private Button activateButton;
    private TextView newIdTextView;
    /**
     * Kept so sendActivationRequest can take a Context from it; set in onCreateView.
     */
    private View rootView;
    private Button licenceButton;

    /**
     * Time of the last accepted click in elapsedRealtime milliseconds; starting at 0 lets the
     * first click through unless the device booted less than a second ago.
     */
    private long lastClickTime = 0;
    /**
     * Minimum gap between accepted clicks: a click at 5,000 ms after one at 4,400 ms gives 600,
     * under 1000, and is dropped.
     */
    private final int clickDelayMs = 1000;

    private static TicketActivationFragment instance = null;

    /**
     * Reads both fields at click time and hands them to LicenceManager; each of the four callback
     * methods posts its work through runOnUiThread, so view updates run on the UI thread whichever
     * thread invokes the callback.
     */
    private void sendActivationRequest() {
        final String ticketCode = ticketEditText.getText().toString();
        final String email = emailEditText.getText().toString();

        LicenceManager.getInstance().activateLicence(rootView.getContext(),
                email, ticketCode, new LicenceManager.ActivationCallback() {
                    @Override
                    public void onSuccess(String title, String description) {
                        getActivity().runOnUiThread(() -> showSuccess(title, description));
                    }

                    @Override
                    public void onDataError(String title, String description) {
                        getActivity().runOnUiThread(() -> showDataError(title, description));
                    }

                    @Override
                    public void onConnectionError(String title, String description) {
                        getActivity().runOnUiThread(() -> showConnectionError(title, description));
                    }

                    @Override
                    public void onActivationError(String title, String description) {
                        getActivity().runOnUiThread(() -> showActivationError(title, description));
                    }

                    // Success is the only outcome that repaints the licence badge and registers
                    // the device token before the dialog.
                    private void showSuccess(String title, String description) {
                        showVerified();
                        PushNotification.getInstance().registerDeviceToken();
                        showResult(title, description, R.raw.info_sound);
                        // Every outcome ends by re-enabling the button that the click handler
                        // disabled; without this one request would leave it locked.
                        activateButton.setClickable(true);
                    }

                    private void showDataError(String title, String description) {
                        showResult(title, description, R.raw.error_sound);
                        activateButton.setClickable(true);
                    }

                    private void showConnectionError(String title, String description) {
                        showResult(title, description, R.raw.error_sound);
                        activateButton.setClickable(true);
                    }

                    private void showActivationError(String title, String description) {
                        showResult(title, description, R.raw.error_sound);
                        activateButton.setClickable(true);
                    }
                });
    }

    public static TicketActivationFragment getInstance() {
        if (instance == null) {
            instance = new TicketActivationFragment();
        }
        return instance;
    }

    /**
     * Builds a dialog whose single neutral Ok button just dismisses it. If the dialog has no
     * window, nothing is shown.
     */
    private void showDialog(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton("Ok", null).create();
        if (alertDialog.getWindow() != null) {
            // Shown without focus so the activity's system UI visibility can be copied before focus is allowed
            alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            alertDialog.show();
            alertDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Badge for the licensed state: background, leading icon and text swap together;
     * showNotVerified is its mirror.
     */
    private void showVerified() {
        licenceButton.setBackground(getResources().getDrawable(R.drawable.verified_background));
        licenceButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_verified), null, null, null);
        licenceButton.setText(R.string.licence_verified);
        // Padding is applied after setBackground because a new background can replace the view's
        // padding with the drawable's own.
        licenceButton.setPadding(20, 0, 20, 0);
    }

    private void showNotVerified() {
        licenceButton.setBackground(getResources().getDrawable(R.drawable.not_verified_background));
        licenceButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_not_verified), null, null, null);
        licenceButton.setText(R.string.licence_not_verified);
        licenceButton.setPadding(20, 0, 20, 0);
    }

    /**
     * Each stored value fills its view only when non-null, so an empty store leaves the layout's
     * defaults. The ticket field takes the short code, the email field the stored token, and the
     * id label the refresh token with an "id: " prefix.
     */
    private void loadSavedValues() {
        String aShortCode = SecureStore.getInstance().getShortCode();
        if (aShortCode != null) {
            ticketEditText.setText(aShortCode);
        }

        String aToken = SecureStore.getInstance().getToken();
        if (aToken != null) {
            emailEditText.setText(aToken);
        }

        String anID = SecureStore.getInstance().getRefreshToken();
        if (anID != null) {
            newIdTextView.setText("id: " + anID);
        }

        // Badge state comes last and is read from LicenceManager's static flag, not from
        // SecureStore.
        updateLicenceStatus();
    }

    private void setupActivateButton() {
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore repeated clicks within the delay
                if (SystemClock.elapsedRealtime() - lastClickTime < clickDelayMs) {
                    return;
                }
                // The button is disabled before the request so a pending activation cannot be
                // started again; the timer check above drops rapid repeats as well.
                activateButton.setClickable(false);
                lastClickTime = SystemClock.elapsedRealtime();
                sendActivationRequest();
            }
        });
    }

    /**
     * The sound plays at once on the calling thread; the dialog is posted with runOnUiThread,
     * which runs it immediately when already on the UI thread.
     */
    private void showResult(String title, String description, int sound) {
        SoundPlayer.play(getContext(), sound);
        getActivity().runOnUiThread(() -> showDialog(title, description));
    }

    /**
     * Public, so callers outside the fragment can refresh the badge; it needs licenceButton to be
     * bound already.
     */
    public void updateLicenceStatus() {
        if (LicenceManager.licenced) {
            showVerified();
        } else {
            showNotVerified();
        }
    }

    /**
     * The scroll view may be absent from some layouts, hence the null check before setUpOverScroll.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_ticket_activation, container, false);
        // The local shadows the field; this assignment is what makes rootView available to
        // sendActivationRequest.
        this.rootView = rootView;

        final ScrollView scrollView = rootView.findViewById(R.id.scroll_view);
        if (scrollView != null) {
            OverScrollDecoratorHelper.setUpOverScroll(scrollView);
        }

        ticketEditText = rootView.findViewById(R.id.ET_Ticket);
        emailEditText = rootView.findViewById(R.id.ET_Email);
        activateButton = rootView.findViewById(R.id.BTN_Activate);
        newIdTextView = rootView.findViewById(R.id.TV_newId);
        licenceButton = rootView.findViewById(R.id.licence_verified);

        // Fields must be bound before loadSavedValues fills them and before the click handler,
        // which uses activateButton, is attached.
        loadSavedValues();
        setupActivateButton();

        return rootView;
    }
}
