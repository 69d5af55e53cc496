/*
 * Plays a raw sound resource through the single MediaPlayer held in AppState, which stopSound also
 * uses. playSound does nothing while that player is still playing. Otherwise it releases any old
 * player, creates and starts a new one, and vibrates for 200 ms. stopSound releases the player and
 * sets the field to null so the next play starts fresh. Exceptions in either method are printed,
 * not thrown.
 */
package cool.pang.running_router.util;

import android.content.Context;
import android.media.MediaPlayer;

import cool.pang.running_router.type.AppState;

/**
 * 描述：铃声工具类
 */

public class SoundPlayer {

    public static void playSound(Context context, int raw) {
        try {
            if (AppState.mediaPlayer == null || !AppState.mediaPlayer.isPlaying()) {
                if (AppState.mediaPlayer != null) {
                    AppState.mediaPlayer.stop();
                    AppState.mediaPlayer.release();
                }

                AppState.mediaPlayer = MediaPlayer.create(context, raw);
                AppState.mediaPlayer.start();

                VibrateUtils.vibrate(context, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopSound() {
        try {
            if (AppState.mediaPlayer != null) {
                AppState.mediaPlayer.stop();
                AppState.mediaPlayer.release();
                AppState.mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
