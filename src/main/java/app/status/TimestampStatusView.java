package app.status;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Status line view showing the time, refreshed every second while it is shown.
 */
public class TimestampStatusView extends TextView implements Runnable {

    public TimestampStatusView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setPadding(16, 0, 16, 0);
    }

    public void start() {
        removeCallbacks(this);
        run();
    }

    @Override
    public void run() {
        setText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()));
        postDelayed(this, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }
}
