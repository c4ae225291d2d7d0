/*
 * Stand-in for org.videolan.libvlc.IVLCVout (libVLC for Android), which no registry serves.
 * It declares only the video-output members the app calls. The implementation behind it
 * (inside the MediaPlayer stand-in) records the video view, window size and listeners and
 * reports surface creation and destruction from the view's SurfaceHolder; it renders nothing.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {

    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                              int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView videoView);

    void setWindowSize(int width, int height);

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void attachViews(OnNewVideoLayoutListener layoutListener);

    void detachViews();
}
