/*
 * Stand-in for the speaker SDK's manager (not served by any registry): sends the app's commands
 * to the simulated speaker (Speaker) and reports back through the listeners that the app set,
 * posted to the main looper. Written from this app's calls; see README, "stubs/".
 */
package com.actions.ibluz.manager;

import android.content.Context;

import com.actions.ibluz.factory.IBluzDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluzManager {

    private static final int KEY_SLEEP = buildKey(4, 129);
    private static final int KEY_CHALLENGE = buildKey(3, 132);
    private static final int KEY_ANSWER = buildKey(5, 132);

    BluzManagerData.OnHotplugChangedListener hotplugListener;
    BluzManagerData.OnGlobalUIChangedListener globalUIListener;
    BluzManagerData.OnMusicUIChangedListener musicUIListener;
    BluzManagerData.OnMusicEntryChangedListener musicEntryListener;
    private BluzManagerData.OnCustomCommandListener customCommandListener;
    private BluzManagerData.OnDAEChangedListener daeListener;
    private IMusicManager musicManager;
    private IAlarmManager alarmManager;

    /**
     * This stub ignores the context and the device and works on Speaker's static state directly,
     * whereas the SDK manager reaches the speaker through the connector it is given.
     */
    public BluzManager(Context context, IBluzDevice device, BluzManagerData.OnManagerReadyListener listener) {
        Speaker.managers.add(this);
        postReady(listener);
    }

    /** One key for each (type, command) pair. */
    public static int buildKey(int type, int command) {
        return (type << 16) | (command & 0xFFFF);
    }

    private static void postReady(final BluzManagerData.OnManagerReadyListener listener) {
        if (listener != null) Speaker.post(new Runnable() {
            @Override
            public void run() {
                listener.onReady();
            }
        });
    }

    /** The new listener is told the present U-disk, line-in and card state. */
    public void setOnHotplugChangedListener(BluzManagerData.OnHotplugChangedListener listener) {
        hotplugListener = listener;
        Speaker.reportHotplug(listener);
    }

    public void setOnGlobalUIChangedListener(BluzManagerData.OnGlobalUIChangedListener listener) {
        globalUIListener = listener;
    }

    public void setOnCustomCommandListener(BluzManagerData.OnCustomCommandListener listener) {
        customCommandListener = listener;
    }

    public void setOnDAEChangedListener(BluzManagerData.OnDAEChangedListener listener) {
        daeListener = listener;
    }

    public void setMode(int mode) {
        Speaker.setMode(mode);
    }

    public void setVolume(int volume) {
        Speaker.log("setVolume " + volume);
        Speaker.volume = volume;
        Speaker.muted = false;
        Speaker.reportVolume();
    }

    public void setDAEEQMode(final int mode) {
        Speaker.log("setDAEEQMode " + mode);
        final BluzManagerData.OnDAEChangedListener l = daeListener;
        if (l != null) Speaker.post(new Runnable() {
            @Override
            public void run() {
                l.onDAEModeChanged(mode);
            }
        });
    }

    public void setDAEEQParam(int[] bands) {
        Speaker.eqBands = Arrays.copyOf(bands, 7);
        Speaker.log("setDAEEQParam " + Arrays.toString(Speaker.eqBands));
    }

    /**
     * The sleep key keeps its minutes (arg2). The challenge is always refused: its answer's arg1
     * is one less than what MathUtil.verifyData takes.
     */
    public void sendCustomCommand(int key, final int arg1, final int arg2, byte[] extra) {
        Speaker.log("sendCustomCommand " + key + " " + arg1 + " " + arg2);
        if (key == KEY_SLEEP) {
            Speaker.sleepMinutes = arg2;
        } else if (key == KEY_CHALLENGE) {
            final BluzManagerData.OnCustomCommandListener l = customCommandListener;
            if (l != null) Speaker.post(new Runnable() {
                @Override
                public void run() {
                    l.onReady(KEY_ANSWER, arg1 << arg2, 0, new byte[0]);
                }
            });
        }
    }

    /** Whether the U-disk's content changed since the last time this was asked. */
    public boolean isContentChanged() {
        boolean changed = Speaker.contentChanged;
        Speaker.contentChanged = false;
        return changed;
    }

    public IMusicManager getMusicManager(BluzManagerData.OnManagerReadyListener listener) {
        if (musicManager == null) musicManager = new MusicManager();
        postReady(listener);
        return musicManager;
    }

    public IAlarmManager getAlarmManager(BluzManagerData.OnManagerReadyListener listener) {
        if (alarmManager == null) alarmManager = new AlarmManager();
        postReady(listener);
        return alarmManager;
    }

    public void release() {
        Speaker.managers.remove(this);
        hotplugListener = null;
        globalUIListener = null;
        musicUIListener = null;
        musicEntryListener = null;
        customCommandListener = null;
        daeListener = null;
    }

    private class MusicManager implements IMusicManager {
        @Override
        public int getPListSize() {
            return Speaker.songs.size();
        }

        @Override
        public void getPList(int start, int count, final BluzManagerData.OnPListEntryReadyListener listener) {
            Speaker.log("getPList " + start + " " + count);
            final List<BluzManagerData.PListEntry> page = new ArrayList<BluzManagerData.PListEntry>();
            for (int i = start - 1; i < Math.min(start - 1 + count, Speaker.songs.size()); i++) {
                BluzManagerData.PListEntry entry = new BluzManagerData.PListEntry();
                entry.name = Speaker.songs.get(i).name;
                entry.artist = Speaker.songs.get(i).artist;
                page.add(entry);
            }
            // A page takes the speaker a while to send over Bluetooth.
            Speaker.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReady(page);
                }
            }, 50);
        }

        @Override
        public void select(int index) {
            Speaker.log("select " + index);
            if (index >= 1 && index <= Speaker.songs.size()) Speaker.play(index);
        }

        @Override
        public void play() {
            Speaker.log("play");
            Speaker.resume();
        }

        @Override
        public void pause() {
            Speaker.log("pause");
            Speaker.pause();
        }

        @Override
        public void next() {
            Speaker.log("next");
            int n = Speaker.songs.size();
            if (n > 0) Speaker.play(Speaker.current % n + 1);
        }

        @Override
        public void previous() {
            Speaker.log("previous");
            int n = Speaker.songs.size();
            if (n > 0) Speaker.play(Speaker.current <= 1 ? n : Speaker.current - 1);
        }

        @Override
        public void setLoopMode(final int loop) {
            Speaker.log("setLoopMode " + loop);
            final BluzManagerData.OnMusicUIChangedListener l = musicUIListener;
            if (l != null) Speaker.post(new Runnable() {
                @Override
                public void run() {
                    l.onLoopChanged(loop);
                }
            });
        }

        @Override
        public int getDuration() {
            return Speaker.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return Speaker.getPosition();
        }

        @Override
        public void setOnMusicUIChangedListener(BluzManagerData.OnMusicUIChangedListener listener) {
            musicUIListener = listener;
        }

        @Override
        public void setOnMusicEntryChangedListener(BluzManagerData.OnMusicEntryChangedListener listener) {
            musicEntryListener = listener;
        }
    }

    private class AlarmManager implements IAlarmManager {
        @Override
        public List<BluzManagerData.AlarmEntry> getList() {
            List<BluzManagerData.AlarmEntry> list = new ArrayList<BluzManagerData.AlarmEntry>();
            for (BluzManagerData.AlarmEntry entry : Speaker.alarms) list.add(copy(entry));
            return list;
        }

        @Override
        public void set(BluzManagerData.AlarmEntry entry) {
            if (released()) return;
            Speaker.log(String.format("setAlarm %d %02d:%02d %s %s", entry.index, entry.hour, entry.minute,
                    entry.title, entry.state ? "on" : "off"));
            int at = find(entry.index);
            if (at >= 0) Speaker.alarms.set(at, copy(entry));
            else Speaker.alarms.add(copy(entry));
        }

        @Override
        public void remove(BluzManagerData.AlarmEntry entry) {
            if (released()) return;
            Speaker.log("removeAlarm " + entry.index);
            int at = find(entry.index);
            if (at >= 0) Speaker.alarms.remove(at);
        }

        @Override
        public List<BluzManagerData.RingEntry> getRingList() {
            return new ArrayList<BluzManagerData.RingEntry>(Speaker.rings);
        }

        @Override
        public void setOnAlarmUIChangedListener(BluzManagerData.OnAlarmUIChangedListener listener) {
        }

        /** A released manager no longer reaches the speaker. */
        private boolean released() {
            return !Speaker.managers.contains(BluzManager.this);
        }

        private int find(int index) {
            for (int i = 0; i < Speaker.alarms.size(); i++) {
                if (Speaker.alarms.get(i).index == index) return i;
            }
            return -1;
        }

        private BluzManagerData.AlarmEntry copy(BluzManagerData.AlarmEntry entry) {
            BluzManagerData.AlarmEntry c = new BluzManagerData.AlarmEntry();
            c.index = entry.index;
            c.hour = entry.hour;
            c.minute = entry.minute;
            c.title = entry.title;
            c.state = entry.state;
            c.repeat = entry.repeat.clone();
            c.ringType = entry.ringType;
            c.ringId = entry.ringId;
            return c;
        }
    }
}
