/*
 * Stand-in for the speaker SDK's listener interfaces and entries (not served by any registry).
 * Written from this app's calls; see README, "stubs/".
 */
package com.actions.ibluz.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class BluzManagerData {

    public interface OnManagerReadyListener {
        void onReady();
    }

    public interface OnHotplugChangedListener {
        void onUhostChanged(boolean pluggedIn);

        void onLineinChanged(boolean pluggedIn);

        void onCardChanged(boolean pluggedIn);
    }

    public interface OnGlobalUIChangedListener {
        void onEQChanged(int eqMode);

        void onVolumeChanged(int volume, boolean mute);

        void onModeChanged(int mode);

        void onBatteryChanged(int capacity, boolean charging);
    }

    public interface OnCustomCommandListener {
        void onReady(int what, int arg1, int arg2, byte[] extra);
    }

    public interface OnDAEChangedListener {
        void onDAEOptionChanged(int daeOption);

        void onDAEModeChanged(int daeMode);
    }

    /** state: 1 paused, 2 playing; loop: 0 all, 1 single, 3 shuffle. */
    public interface OnMusicUIChangedListener {
        void onLoopChanged(int loop);

        void onStateChanged(int state);
    }

    public interface OnMusicEntryChangedListener {
        void onChanged(MusicEntry entry);
    }

    public interface OnPListEntryReadyListener {
        void onReady(List<PListEntry> entries);
    }

    public interface OnAlarmUIChangedListener {
        void onStateChanged(int state);
    }

    public static class PListEntry {
        public String name;
        public String artist;

        @Override
        public String toString() {
            return name + " - " + artist;
        }
    }

    /** index is 1-based. */
    public static class MusicEntry {
        public String name;
        public String artist;
        public int index;

        @Override
        public String toString() {
            return index + ": " + name + " - " + artist;
        }
    }

    /** source 3 is a ring built into the speaker. */
    public static class RingEntry {
        public int source;
        public String name;
        public int id;
    }

    /** repeat[0] is Sunday, repeat[6] Saturday. */
    public static class AlarmEntry implements Parcelable {
        public int index;
        public int hour;
        public int minute;
        public String title;
        public boolean state;
        public boolean[] repeat = new boolean[7];
        public int ringType;
        public int ringId;

        public AlarmEntry() {
        }

        private AlarmEntry(Parcel in) {
            index = in.readInt();
            hour = in.readInt();
            minute = in.readInt();
            title = in.readString();
            state = in.readInt() != 0;
            in.readBooleanArray(repeat);
            ringType = in.readInt();
            ringId = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(index);
            out.writeInt(hour);
            out.writeInt(minute);
            out.writeString(title);
            out.writeInt(state ? 1 : 0);
            out.writeBooleanArray(repeat);
            out.writeInt(ringType);
            out.writeInt(ringId);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<AlarmEntry> CREATOR = new Creator<AlarmEntry>() {
            @Override
            public AlarmEntry createFromParcel(Parcel in) {
                return new AlarmEntry(in);
            }

            @Override
            public AlarmEntry[] newArray(int size) {
                return new AlarmEntry[size];
            }
        };
    }
}
