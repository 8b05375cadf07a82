/*
 * Stand-in for the speaker SDK's U-disk music interface (not served by any registry). Written
 * from this app's calls; see README, "stubs/".
 */
package com.actions.ibluz.manager;

public interface IMusicManager {

    int getPListSize();

    /** start is 1-based. */
    void getPList(int start, int count, BluzManagerData.OnPListEntryReadyListener listener);

    /** index is 1-based. */
    void select(int index);

    void play();

    void pause();

    void next();

    void previous();

    void setLoopMode(int loop);

    int getDuration();

    int getCurrentPosition();

    void setOnMusicUIChangedListener(BluzManagerData.OnMusicUIChangedListener listener);

    void setOnMusicEntryChangedListener(BluzManagerData.OnMusicEntryChangedListener listener);
}
