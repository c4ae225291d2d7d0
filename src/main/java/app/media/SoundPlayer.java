/*
 * Plays one of four bundled sounds, each backed by its own one-slot MediaPlayer array in a static
 * field. A call picks the array for the sound resource. If that slot holds no player, or one that
 * is not playing, the call releases the old player, creates a fresh one and starts it. If the
 * slot's player is still playing, the call does nothing. An optional volume is applied to both
 * channels. An optional loop duration in seconds loops the sound until a CountDownTimer, mapped to
 * that player in loopTimers, stops and releases it.
 */
package app.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.HashMap;

import www.lifetronic.it.sweethome.R;

public class SoundPlayer {

    /**
     * One slot per sound, matching the loop bound below, so a request for a sound that is still
     * playing is dropped.
     */
    private static MediaPlayer[] clickPlayers = new MediaPlayer[1];
    private static MediaPlayer[] errorPlayers = new MediaPlayer[1];
    private static MediaPlayer[] warningPlayers = new MediaPlayer[1];
    private static MediaPlayer[] infoPlayers = new MediaPlayer[1];

    private static final HashMap<CountDownTimer, MediaPlayer> loopTimers = new HashMap<>();

    public static void play(Context context, int sound) {
        // Passing -1 for both options means no looping and the player's default volume, because
        // both checks need values above 0.001.
        playWithOptions(context, sound, -1, -1);
    }

    public static void playWithOptions(Context context, int sound, float loop, float volume) {
        MediaPlayer[] audioPlayers;

        switch (sound) {
            case R.raw.click_sound:
                audioPlayers = clickPlayers;
                break;
            case R.raw.error_sound:
                audioPlayers = errorPlayers;
                break;
            case R.raw.info_sound:
                audioPlayers = infoPlayers;
                break;
            case R.raw.warning_sound:
                audioPlayers = warningPlayers;
                break;
            default:
                Log.e("SoundPlayer", "Cannot play sound. Sound passed doesn't exist.");
                return;
        }

        for (int i = 0; i < 1; i++) {
            boolean isPlaying = false;

            try {
                // isPlaying throws IllegalStateException for a player in an invalid state, and
                // such a player is treated as idle and replaced.
                if (audioPlayers[i] != null && audioPlayers[i].isPlaying())
                    isPlaying = true;
            } catch (IllegalStateException ignored) {
            }

            if (!isPlaying) {
                // The finished player is released before a new one takes its place.
                if (audioPlayers[i] != null)
                    audioPlayers[i].release();
                audioPlayers[i] = MediaPlayer.create(context, sound);

                // The 0.001 thresholds treat zero and negative values as unset.
                if (volume > 0.001)
                    audioPlayers[i].setVolume(volume, volume);

                if (loop > 0.001) {
                    // The tick interval equals the whole duration, so onTick has nothing to do;
                    // with loop 2.5 the timer runs 2500 ms and then calls onFinish once.
                    CountDownTimer timer = new CountDownTimer((long) (loop * 1000), (long) (loop * 1000)) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            MediaPlayer audioPlayer = loopTimers.get(this);
                            if (audioPlayer != null) {
                                // Only a player that is still playing is stopped and released; the
                                // map entry is removed either way.
                                if (audioPlayer.isPlaying()) {
                                    audioPlayer.stop();
                                    audioPlayer.release();
                                }
                                loopTimers.remove(this);
                            }
                        }
                    };
                    loopTimers.put(timer, audioPlayers[i]);
                    audioPlayers[i].setLooping(true);

                    audioPlayers[i].start();
                    timer.start();
                } else {
                    audioPlayers[i].start();
                }
                // Stops the slot search once a player has started.
                break;
            }
        }
    }

}
