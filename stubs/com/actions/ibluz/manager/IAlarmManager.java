/*
 * Stand-in for the speaker SDK's alarm interface (not served by any registry). Written from this
 * app's calls; see README, "stubs/".
 */
package com.actions.ibluz.manager;

import java.util.List;

public interface IAlarmManager {

    List<BluzManagerData.AlarmEntry> getList();

    /** Adds the alarm, or replaces the one with the same index. */
    void set(BluzManagerData.AlarmEntry entry);

    void remove(BluzManagerData.AlarmEntry entry);

    List<BluzManagerData.RingEntry> getRingList();

    void setOnAlarmUIChangedListener(BluzManagerData.OnAlarmUIChangedListener listener);
}
