/*
 * The simulated speaker behind the SDK stand-in: not part of the speaker's SDK. A try or a test
 * acts as the speaker through its public methods (plug or pull a U-disk, line-in or a card, give
 * rings, mute, fail connections); the SDK stand-in keeps the speaker's state here and reports
 * each change to the listeners that the app set. It holds only what it is given. Every command
 * the speaker receives is logged under TAG. See README, "stubs/".
 */
package com.actions.ibluz.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Speaker {

    public static final String TAG = "Speaker";

    /** A song on the U-disk; length in ms. */
    public static class Song {
        final String name;
        final String artist;
        final int length;

        public Song(String name, String artist, int length) {
            this.name = name;
            this.artist = artist;
            this.length = length;
        }
    }

    static final List<BluzManager> managers = new ArrayList<BluzManager>();
    static final List<Song> songs = new ArrayList<Song>();
    static final List<BluzManagerData.AlarmEntry> alarms = new ArrayList<BluzManagerData.AlarmEntry>();
    static final List<BluzManagerData.RingEntry> rings = new ArrayList<BluzManagerData.RingEntry>();
    static int volume;
    /** Sleep minutes and the seven EQ bands last sent. */
    static int sleepMinutes;
    static int[] eqBands = new int[7];
    static boolean muted;
    static boolean uhost, linein, card, contentChanged;
    /** 1-based index of the current song, 0 for none; playState 1 paused, 2 playing. */
    static int current, playState = 1;
    private static int position;
    private static long startedAt;
    private static int failureState, failuresLeft;

    private Speaker() {
    }

    /** Forgets everything: no media, no alarms or rings, no managers. */
    public static void reset() {
        managers.clear();
        songs.clear();
        alarms.clear();
        rings.clear();
        volume = sleepMinutes = current = position = failuresLeft = 0;
        eqBands = new int[7];
        playState = 1;
        muted = uhost = linein = card = contentChanged = false;
    }

    public static void plugUdisk(Song... list) {
        songs.clear();
        for (Song s : list) songs.add(s);
        uhost = true;
        contentChanged = true;
        reportHotplug();
    }

    public static void pullUdisk() {
        songs.clear();
        current = 0;
        playState = 1;
        uhost = false;
        contentChanged = true;
        reportHotplug();
    }

    /** The speaker switches to line-in (mode 3) and says so. */
    public static void plugLinein() {
        linein = true;
        reportHotplug();
        setMode(3);
    }

    public static void pullLinein() {
        linein = false;
        reportHotplug();
    }

    public static void plugCard() {
        card = true;
        reportHotplug();
    }

    public static void pullCard() {
        card = false;
        reportHotplug();
    }

    /** A ring built into the speaker (source 3). */
    public static void addRing(String name, int id) {
        BluzManagerData.RingEntry ring = new BluzManagerData.RingEntry();
        ring.source = 3;
        ring.name = name;
        ring.id = id;
        rings.add(ring);
    }

    public static void setMute(boolean mute) {
        muted = mute;
        reportVolume();
    }

    /** The next times connection attempts fail with state (4 audio, 14 data). */
    public static void failNextConnections(int state, int times) {
        failureState = state;
        failuresLeft = times;
    }

    /** For the connector: the failure state of this attempt, or 0 when it connects. */
    public static int nextConnectionFailure() {
        if (failuresLeft == 0) return 0;
        failuresLeft--;
        return failureState;
    }

    public static void log(String command) {
        Log.i(TAG, command);
    }

    /** Reports reach the app on the main looper, never inside the call that caused them. */
    public static void post(Runnable report) {
        post(report, 0);
    }

    static void post(Runnable report, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(report, delayMillis);
    }

    static void setMode(final int m) {
        log("setMode " + m);
        for (final BluzManager manager : new ArrayList<BluzManager>(managers)) {
            final BluzManagerData.OnGlobalUIChangedListener l = manager.globalUIListener;
            if (l != null) post(new Runnable() {
                @Override
                public void run() {
                    l.onModeChanged(m);
                }
            });
        }
    }

    static void reportVolume() {
        final int v = volume;
        final boolean mute = muted;
        for (BluzManager manager : new ArrayList<BluzManager>(managers)) {
            final BluzManagerData.OnGlobalUIChangedListener l = manager.globalUIListener;
            if (l != null) post(new Runnable() {
                @Override
                public void run() {
                    l.onVolumeChanged(v, mute);
                }
            });
        }
    }

    static void reportHotplug() {
        for (BluzManager manager : new ArrayList<BluzManager>(managers)) {
            reportHotplug(manager.hotplugListener);
        }
    }

    static void reportHotplug(final BluzManagerData.OnHotplugChangedListener l) {
        if (l == null) return;
        final boolean u = uhost, li = linein, c = card;
        post(new Runnable() {
            @Override
            public void run() {
                l.onUhostChanged(u);
                l.onLineinChanged(li);
                l.onCardChanged(c);
            }
        });
    }

    /** Plays song index (1-based) from its start. */
    static void play(int index) {
        current = index;
        position = 0;
        resume();
    }

    static void resume() {
        if (current == 0) return;
        startedAt = SystemClock.uptimeMillis();
        playState = 2;
        reportMusic();
    }

    static void pause() {
        position = getPosition();
        playState = 1;
        reportMusic();
    }

    static int getDuration() {
        return current == 0 ? 0 : songs.get(current - 1).length;
    }

    static int getPosition() {
        if (playState != 2) return position;
        return (int) Math.min(getDuration(), position + SystemClock.uptimeMillis() - startedAt);
    }

    static void reportMusic() {
        final int state = playState;
        final BluzManagerData.MusicEntry entry = new BluzManagerData.MusicEntry();
        if (current > 0) {
            entry.name = songs.get(current - 1).name;
            entry.artist = songs.get(current - 1).artist;
            entry.index = current;
        }
        for (BluzManager manager : new ArrayList<BluzManager>(managers)) {
            final BluzManagerData.OnMusicUIChangedListener ui = manager.musicUIListener;
            final BluzManagerData.OnMusicEntryChangedListener el = manager.musicEntryListener;
            post(new Runnable() {
                @Override
                public void run() {
                    if (ui != null) ui.onStateChanged(state);
                    if (el != null && entry.index > 0) el.onChanged(entry);
                }
            });
        }
    }
}
