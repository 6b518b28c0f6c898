package com.selterix;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric as the host: it launches the launcher
 * activity, lets the services it starts run, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerStart {

    @Test
    public void start() {
        AndroidSystem.app();
        Audioplayer_1588684687_4806c04aa2 player =
                Robolectric.buildActivity(Audioplayer_1588684687_4806c04aa2.class).setup().get();
        AndroidSystem.settle();
        player.grid.measure(0, 0);
        player.grid.layout(0, 0, 1080, 1920);
        System.out.println(player.getTitle());
        for (int i = 0; i < player.grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) player.grid.getChildAt(i)).getText());
        }
    }
}
