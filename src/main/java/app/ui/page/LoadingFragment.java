package app.ui.page;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import www.lifetronic.it.sweethome.R;

/**
 * Loading screen that shows an optional "MESSAGE" argument and can report a press held for two
 * seconds.
 */
public class LoadingFragment extends Fragment {
    private View rootView;
    private HoldListener holdListener;


    public interface HoldListener {void onHold();}

    /**
     * Does nothing when no view is inflated yet, so the listener only attaches from onCreateView after
     * inflation.
     */
    private void attachHoldListener(HoldListener listener) {
        if(rootView != null) {
            rootView.setOnTouchListener(new View.OnTouchListener() {
                boolean held = false;
                Handler handler = new Handler();
                Runnable holdRunnable;
                {
                    holdRunnable = () -> {
                        notifyHold(listener);
                    };
                }
                private void notifyHold(HoldListener listener) {
                    // held is cleared on ACTION_UP and ACTION_CANCEL, so a release before the
                    // delay suppresses the callback even if it already fired late.
                    if(held) {
                        listener.onHold();
                    }
                }
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch(motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // notify only if still pressed after 2 seconds
                            held = true;
                            handler.postDelayed(holdRunnable, 2000);
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            held = false;
                            handler.removeCallbacks(holdRunnable);
                            break;
                    }
                    // Other actions fall through to the view's own handling; ACTION_DOWN returns
                    // true so later events of the gesture arrive.
                    return rootView.onTouchEvent(motionEvent);
                }
            });
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_loading, container, false);
        TextView messageView = rootView.findViewById(R.id.TV_loading_message);
        ImageView imageView = rootView.findViewById(R.id.IV_background_image);
        imageView.setAlpha(0.35f);
        String message = getArguments() != null ? getArguments().getString("MESSAGE") : null;
        if(message != null) {
            messageView.setText(message);
        } else {
            messageView.setText(R.string.loading);
        }
        // A listener set after onCreateView has run is never attached until the view is created again.
        if(holdListener != null) {
            attachHoldListener(holdListener);
        }
        return rootView;
    }

    public void setHoldListener(HoldListener listener) {
        this.holdListener = listener;
    }
}
