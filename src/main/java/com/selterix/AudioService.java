package com.selterix;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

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

    MediaPlayer player;

    /**
     * Called by a playlist manager once it loaded a playlist: playback now belongs to it.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Called by a playlist manager once it expanded a playlist's track list: playback now belongs
     * to the expanded playlist.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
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
