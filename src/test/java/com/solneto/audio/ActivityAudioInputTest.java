/*
 * Tests the audio input screen: it connects a speaker, opens the screen and waits for the ad
 * loading text to go away. The tests then check the ad image, the mode sent to the speaker, the
 * volume slider and its reaction to mute. openScreen polls because the ad is loaded on another
 * thread: it sleeps and drains the main looper up to 200 times, about 5 s, until the loading view
 * is gone.
 */
package com.solneto.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.actions.ibluz.manager.Speaker;
import com.solneto.AppTestBase;
import com.solneto.enke.R;
import com.solneto.utils.Const;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import standin.AdServer;

public class ActivityAudioInputTest extends AppTestBase {

    private ActivityAudioInput openScreen() throws Exception {
        connectSpeaker("00:11:22:33:44:55");
        ActivityAudioInput screen = Robolectric.buildActivity(ActivityAudioInput.class).setup().get();
        View loading = screen.findViewById(R.id.tv_adv_loading);
        for (int i = 0; i < 200 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(View.GONE, loading.getVisibility());
        return screen;
    }

    @Test
    public void showsServedAdAndSendsVolumeOnRelease() throws Exception {
        // AdServer listens at Const.SERVICE_URL, so that URL must name this machine for the
        // screen's request to reach it.
        assertTrue(Const.SERVICE_URL.startsWith("http://127.0.0.1:"));
        HttpServer server = AdServer.start(Const.SERVICE_URL);
        ActivityAudioInput screen;
        try {
            screen = openScreen();
        } finally {
            // The server can stop once loading has finished, because the ad has already been
            // fetched.
            server.stop(0);
        }
        assertNotNull(((ImageView) screen.findViewById(R.id.iv_container_adv)).getDrawable());
        // Opening the screen is expected to switch the speaker to mode 3.
        assertTrue(speakerLog().contains("setMode 3"));

        SeekBar volume = screen.findViewById(R.id.sb_audio_sound_progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(volume).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(volume);
        // Two changes happen during one drag, and only the final value may be sent, on release. So
        // the log must hold exactly one setVolume, and it is 20.
        drag.onProgressChanged(volume, 12, true);
        drag.onProgressChanged(volume, 20, true);
        drag.onStopTrackingTouch(volume);
        // The command arrives off the main thread, so the test waits up to about 2 s for it before
        // idling.
        for (int i = 0; i < 200 && !speakerLog().contains("setVolume 20"); i++) Thread.sleep(10);
        idle();
        assertEquals(1, Collections.frequency(speakerLog(), "setVolume 20"));
        assertEquals(1, speakerLog().stream().filter(c -> c.startsWith("setVolume")).count());
        assertEquals(20, volume.getProgress());

        // A mute from the speaker side must disable the slider once the main looper runs.
        Speaker.setMute(true);
        idle();
        assertFalse(volume.isEnabled());
    }

    @Test
    public void withoutAdServerLoadingTextHides() throws Exception {
        ActivityAudioInput screen = openScreen();
        assertNull(((ImageView) screen.findViewById(R.id.iv_container_adv)).getDrawable());
    }
}
