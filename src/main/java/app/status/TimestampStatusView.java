package app.status;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Status line view showing the time and the battery status (the level in percent, and "charging"
 * while plugged in) from the sticky battery-changed broadcast, refreshed every second while shown.
 */
public class TimestampStatusView extends TextView implements Runnable {

    public TimestampStatusView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setPadding(16, 0, 16, 0);
    }

    public void start() {
        // Drops any pending tick so that repeated starts share one loop.
        removeCallbacks(this);
        run();
    }

    @Override
    public void run() {
        String text = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        // A null receiver only returns the last sticky battery intent and registers nothing. The
        // result is null if none has been sent.
        Intent battery = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            // Integer percent is level times 100 over scale. For example, level 45 with scale 50
            // gives 90%. If the extras are missing, the defaults 0 and 100 give 0%.
            text += "  Battery " + battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100) + "%";
            // Any plug type counts as charging.
            if (battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) text += " charging";
        }
        setText(text);
        postDelayed(this, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the one-second loop so the runnable does not outlive the view.
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }
}
