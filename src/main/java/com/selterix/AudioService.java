package com.selterix;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the local audio file named by the extra PATH and stops itself when it ends. It also keeps
 * the playlist that playback belongs to, which the playlist managers report through the static
 * hooks.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.selterix.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.selterix.extra.PATH";

    // the playlist that playback belongs to
    private static volatile Playlist playlist;
    private static AudioService running;

    MediaPlayer player;

    /**
     * Called by a playlist manager once it loaded a playlist: playback now belongs to it.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Called by a playlist manager once it expanded a playlist, with the playlist as it was before
     * the expansion. Playback of that playlist stops, since its track list was replaced.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        if (expanded != null && expanded == playlist) {
            playlist = null;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (running != null) {
                    running.stopSelf();
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            release();
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                player.setOnPreparedListener(MediaPlayer::start);
                player.setOnCompletionListener(mp -> stopSelf());
                player.prepareAsync();
            } catch (IOException | RuntimeException ex) {
                ex.printStackTrace();
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
