package app.status;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import app.data.SystemsDatabase;
import app.services.InfusionController;
import app.vantage.model.VantageSystem;

/**
 * Status line view showing the controller link of the system the activity opened: connected or
 * not, and whether through the local or the remote address. Refreshed every second while shown.
 */
public class PingStatusView extends TextView implements Runnable {

    private final VantageSystem system;

    public PingStatusView(Context context) {
        super(context);
        // A missing extra gives -1. When no system is found, the view always shows "Not
        // connected". The context must be an Activity.
        system = SystemsDatabase.getInstance().getSystem(((Activity) context).getIntent().getIntExtra("systemId", -1));
        setPadding(16, 0, 16, 0);
    }

    public void start() {
        // Drops any pending tick so that calling start twice never runs two refresh loops.
        removeCallbacks(this);
        run();
    }

    @Override
    public void run() {
        // Reads the controller's static link state on each tick and never changes it.
        if (!InfusionController.connected || system == null) {
            setTextColor(Color.RED);
            setText("Not connected");
        } else if (InfusionController.lastConnectedPrimary) {
            setTextColor(Color.GREEN);
            setText("Local " + system.getLocalIP() + ":" + system.getLocalPort());
        } else {
            setTextColor(Color.YELLOW);
            setText("Remote " + system.getRemoteURL() + ":" + system.getRemotePort());
        }
        // Reschedules itself every 1000 ms until the view is detached.
        postDelayed(this, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop. Without this, the posted runnable would keep ticking and hold the view.
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }
}
