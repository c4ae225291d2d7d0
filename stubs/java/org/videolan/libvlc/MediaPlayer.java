/*
 * Stand-in for org.videolan.libvlc.MediaPlayer (libVLC for Android), which no registry serves.
 * It records the media, the player state (0 idle, 3 playing, 5 stopped) and whether it has been
 * released, and owns one video output that records the attached SurfaceView, window size and
 * listeners. The output tells its callbacks when the view's surface is created or destroyed, and
 * when views are detached.
 * Nothing is decoded or rendered, so play() with a media set only moves the state to playing,
 * and OnNewVideoLayoutListener is never called.
 */
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaPlayer {

    private static final int STATE_IDLE = 0;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_STOPPED = 5;

    private final LibVLC libVlc;
    private final VideoOutput videoOutput = new VideoOutput();
    private Media media = null;
    private int state = STATE_IDLE;
    private boolean released = false;

    public MediaPlayer(LibVLC libVlc) {
        this.libVlc = libVlc;
    }

    public IVLCVout getVLCVout() {
        return videoOutput;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    /**
     * Moves to the playing state when a media is set; without a media nothing happens.
     */
    public void play() {
        // libVLC opens the media asynchronously and passes through the opening state before
        // reporting playing; this stub sets playing at once, with no intermediate state.
        if (media != null) {
            state = STATE_PLAYING;
        }
    }

    public void stop() {
        state = STATE_STOPPED;
    }

    public int getPlayerState() {
        return state;
    }

    public void release() {
        released = true;
    }

    private static final class VideoOutput implements IVLCVout {

        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private SurfaceView videoView = null;
        private OnNewVideoLayoutListener layoutListener = null;
        private int windowWidth = 0;
        private int windowHeight = 0;
        private boolean attached = false;
        private boolean surfacesCreated = false;

        private final SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                notifySurfacesCreated();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                notifySurfacesDestroyed();
            }
        };

        @Override
        public void setVideoView(SurfaceView videoView) {
            this.videoView = videoView;
        }

        @Override
        public void setWindowSize(int width, int height) {
            windowWidth = width;
            windowHeight = height;
        }

        @Override
        public void addCallback(Callback callback) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * Listens to the video view's surface. If the surface already exists, the callbacks are
         * told from the view's message queue, after the caller has finished its setup.
         */
        @Override
        public void attachViews(OnNewVideoLayoutListener layoutListener) {
            if (videoView == null) {
                throw new IllegalStateException("setVideoView must be called before attachViews");
            }
            if (attached) {
                return;
            }
            this.layoutListener = layoutListener;
            attached = true;
            SurfaceHolder holder = videoView.getHolder();
            holder.addCallback(holderCallback);
            Surface surface = holder.getSurface();
            if (surface != null && surface.isValid()) {
                videoView.post(this::notifySurfacesCreated);
            }
        }

        @Override
        public void detachViews() {
            if (!attached) {
                return;
            }
            videoView.getHolder().removeCallback(holderCallback);
            notifySurfacesDestroyed();
            attached = false;
            layoutListener = null;
        }

        private void notifySurfacesCreated() {
            if (!attached || surfacesCreated) {
                return;
            }
            surfacesCreated = true;
            for (Callback callback : callbacks) {
                callback.onSurfacesCreated(this);
            }
        }

        private void notifySurfacesDestroyed() {
            if (!surfacesCreated) {
                return;
            }
            surfacesCreated = false;
            for (Callback callback : callbacks) {
                callback.onSurfacesDestroyed(this);
            }
        }
    }
}
