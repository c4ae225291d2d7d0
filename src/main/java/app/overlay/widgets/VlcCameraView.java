/*
 * Plays a network video stream through LibVLC onto this SurfaceView. The player can only be built
 * once both the view size recorded by setLayoutParams and the URL from setUrl are known, so layout
 * parameters must come first. After the VLC output attaches its views, onSurfacesCreated starts
 * playback. release tears down the player and the LibVLC instance, and a later play builds them
 * again.
 */
package app.overlay.widgets;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

class VlcCameraView extends SurfaceView implements IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener {
  private String url = null;
  private boolean useAndroidDisplay = true;

  private int surfaceWidth = 0;
  private int surfaceHeight = 0;
  private int videoWidth = 0;
  private int videoHeight = 0;

  private SurfaceHolder surfaceHolder;
  private LibVLC libVlc;
  private MediaPlayer mediaPlayer = null;

  public VlcCameraView(Context context) {
    super(context);
  }

  /**
   * When the size or URL is missing it only logs, leaving libVlc and mediaPlayer null. Otherwise
   * it creates LibVLC with RTSP over TCP, binds the output to this view at the recorded size,
   * registers this object for surface callbacks and loads the URL as the player's media.
   */
  private void initMediaPlayer() {
    if (surfaceWidth == 0 || surfaceHeight == 0) {
      Log.e("VLCCamera",
              "LayoutParams are not set when initMediaPlayer() is called. surfaceWidth: " + surfaceWidth + " surfaceHeight: " + surfaceHeight);
    } else if (url == null) {
      Log.e("VLCCamera", "Url is not set when initMediaPlayer() is called");
    } else {
      ArrayList<String> options = new ArrayList<>();
      options.add("--rtsp-tcp");
      // Nothing in this class changes useAndroidDisplay, so this option is always added.
      if (useAndroidDisplay) options.add("--vout=android-display");
      libVlc = new LibVLC(getContext(), options);

      surfaceHolder = getHolder();
      surfaceHolder.setKeepScreenOn(true);

      mediaPlayer = new MediaPlayer(libVlc);
      IVLCVout vout = mediaPlayer.getVLCVout();
      vout.setVideoView(this);
      vout.setWindowSize(surfaceWidth, surfaceHeight);
      vout.addCallback(this);
      vout.attachViews(this);

      Uri uri = Uri.parse(url);
      Media media = new Media(libVlc, uri);
      mediaPlayer.setMedia(media);
      // The player holds the media from here on.
      media.release();
    }
  }

  /**
   * Each call tries to build the player at once, so a URL set before the layout parameters only
   * logs an error, and play() tries again later.
   */
  public void setUrl(String url) {
    this.url = url;
    initMediaPlayer();
  }

  @Override
  public void setLayoutParams(ViewGroup.LayoutParams params) {
    super.setLayoutParams(params);

    // Records the requested size for the VLC window. The zero check in initMediaPlayer depends on
    // this override being called first.
    surfaceWidth = params.width;
    surfaceHeight = params.height;
  }

  /**
   * Builds the player on first use or after release; url and layout size must already be set,
   * since initMediaPlayer creates nothing without them.
   */
  public void play(){
    if (libVlc == null) initMediaPlayer();
    mediaPlayer.play();
  }

  public void release(){
    // A release before any player exists, or a second release, stops here.
    if (libVlc == null) return;

    IVLCVout vout = mediaPlayer.getVLCVout();
    vout.removeCallback(this);
    vout.detachViews();

    // State 3 is compared as a raw player-state number. When it matches, the player is stopped;
    // either way it is released, and play() makes a new one.
    if(mediaPlayer.getPlayerState() == 3)
      mediaPlayer.stop();
    mediaPlayer.release();
    mediaPlayer = null;
    surfaceHolder = null;
    libVlc.release();
    libVlc = null;
    videoWidth = 0;
    videoHeight = 0;
  }

  /**
   * Runs once the output surfaces exist after attachViews, so playback starts as soon as the view
   * can show frames.
   */
  @Override
  public void onSurfacesCreated(IVLCVout ivlcVout) {
    play();
  }

  @Override
  public void onSurfacesDestroyed(IVLCVout vlcVout) {
    // Nothing particular to do
  }

  @Override
  public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                               int sarNum, int sarDen) {
    Log.d("VLCCamera", "onNewVideoLayout - width: " + width +
            " height: " + height + " visibleWidth: " + visibleWidth +
            " visibleHeight: " + visibleHeight);
  }
}
