package net.calmelor.intercom;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays the app's short raw sounds, such as "domofon_open" (res/raw/domofon_open) after a door
 * opens. Each play uses its own MediaPlayer, released when the sound ends or fails.
 */
public class SoundModule {
    private static final String TAG = SoundModule.class.getSimpleName();

    public SoundModule() {
    }

    /**
     * Plays R.raw.name. A name with no raw resource, or a sound that cannot be prepared, is
     * logged and skipped.
     */
    public void play(String name) {
        Context context = MainApplication.getInstance().getApplicationContext();
        int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (resId == 0) {
            Log.w(TAG, "No raw sound named " + name);
            return;
        }
        MediaPlayer player = MediaPlayer.create(context, resId);
        if (player == null) {
            Log.w(TAG, "Cannot play sound " + name);
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.release();
                return true;
            }
        });
        player.start();
    }
}
