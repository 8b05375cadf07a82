/*
 * Tests the alarm list and editor screens against a connected speaker, checking both what the
 * screens show and which entries the speaker's alarm manager holds. connect() runs first in each
 * test, so the speaker and its manager exist before any screen opens. store() puts entries
 * straight into the manager to set up a list. saveNew() drives the editor as a user would and
 * requires that saving closes it.
 */
package com.solneto.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.manager.IAlarmManager;
import com.actions.ibluz.manager.Speaker;
import com.solneto.AppTestBase;
import com.solneto.enke.R;
import com.solneto.utils.BaseTool;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

public class AlarmTest extends AppTestBase {

    /**
     * Read back after screen actions to see which alarms reached the speaker.
     */
    private IAlarmManager alarms;

    /** Behind the check, as the main menu leaves it: a connected speaker and its manager. */
    @Before
    public void connect() {
        connectSpeaker("00:11:22:33:44:55");
        // The order follows the app: connect first, then create the manager, then take its alarm
        // manager.
        BaseTool.getBluzManager(null, null, null);
        alarms = BaseTool.getmAlarmManager(null);
    }

    private void store(int... indexes) {
        for (int index : indexes) {
            BluzManagerData.AlarmEntry entry = new BluzManagerData.AlarmEntry();
            // Entries differ only in index and title; the index decides which slots the editor
            // treats as taken.
            entry.index = index;
            entry.title = "Alarm " + index;
            alarms.set(entry);
        }
    }

    private static ActivityAlarm openEditor(Intent intent) {
        return Robolectric.buildActivity(ActivityAlarm.class, intent).setup().get();
    }

    /**
     * ring is the spinner position; days are indexes into boxes, 0 for Sunday to 6 for Saturday,
     * so days 1 and 5 tick Monday and Friday.
     */
    private static void saveNew(int hour, int minute, String title, int ring, int... days) {
        ActivityAlarm editor = openEditor(null);
        TimePicker time = editor.findViewById(R.id.alarm_timepicker);
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        ((Spinner) editor.findViewById(R.id.alarmclock_type)).setSelection(ring);
        ((EditText) editor.findViewById(R.id.alarmclock_edittext)).setText(title);
        int[] boxes = {R.id.Sunday, R.id.Monday, R.id.Tuesday, R.id.Wednesday, R.id.Thursday, R.id.Friday, R.id.Saturday};
        for (int day : days) ((CheckBox) editor.findViewById(boxes[day])).setChecked(true);
        editor.findViewById(R.id.btn_alarm_save).performClick();
        // Saving is expected to finish the editor; a save that was refused would leave it open.
        assertTrue(editor.isFinishing());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void addedAlarmIsListedAndItsSwitchTurnsItOff() {
        // With these two rings added, spinner position 1 is expected to save ringType 3 with
        // ringId 2, the id given to Birds.
        Speaker.addRing("Bell", 1);
        Speaker.addRing("Birds", 2);
        ActivityController<ActivityAlarmList> controller = Robolectric.buildActivity(ActivityAlarmList.class).setup();
        ActivityAlarmList list = controller.get();
        list.findViewById(R.id.btn_alarm_list_add).performClick();
        assertEquals(ActivityAlarm.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        saveNew(7, 30, "Gym", 1, 1, 5);
        BluzManagerData.AlarmEntry saved = alarms.getList().get(0);
        assertEquals(3, saved.ringType);
        assertEquals(2, saved.ringId);

        // The list is expected to reload on resume, so the new alarm shows only after pause and
        // resume.
        controller.pause().resume();
        ListView lv = list.findViewById(R.id.lv_alarm_list);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("07:30", text(row, R.id.alarmTimeText));
        assertEquals("Gym", text(row, R.id.alarmDescriptionText));
        // The repeat text lists the ticked days in week order; trim drops the spacing at its
        // edges.
        assertEquals("周一  周五", text(row, R.id.alarmRepeatText).trim());
        CheckBox onOff = row.findViewById(R.id.alarmSwitchBox);
        assertTrue(onOff.isChecked());
        // The click must write state false to the speaker's entry, not just toggle the box.
        onOff.performClick();
        assertFalse(alarms.getList().get(0).state);

        // Tapping a row starts the editor with an intent for that alarm; building the editor from
        // that intent checks that it loads the saved time, title and days.
        shadowOf(lv).performItemClick(0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        ActivityAlarm editor = openEditor(edit);
        assertEquals(7, (int) ((TimePicker) editor.findViewById(R.id.alarm_timepicker)).getCurrentHour());
        assertEquals("Gym", ((EditText) editor.findViewById(R.id.alarmclock_edittext)).getText().toString());
        assertTrue(((CheckBox) editor.findViewById(R.id.Friday)).isChecked());
        // Saved untouched, the alarm keeps its ring.
        editor.findViewById(R.id.btn_alarm_save).performClick();
        assertEquals(2, alarms.getList().get(0).ringId);
    }

    @Test
    public void newAlarmTakesLowestFreeIndexDefaultTitleCurrentTimeAndOn() {
        // The speaker here lists no built-in ring; the alarm is saved all the same.
        store(1, 2, 4);
        Calendar now = Calendar.getInstance();
        ActivityAlarm editor = openEditor(null);
        assertEquals(now.get(Calendar.HOUR_OF_DAY), (int) ((TimePicker) editor.findViewById(R.id.alarm_timepicker)).getCurrentHour());
        editor.findViewById(R.id.btn_alarm_save).performClick();
        // With indexes 1, 2 and 4 taken, the new alarm gets 3, the lowest free one, and is read at
        // list position 3, after the three stored entries.
        BluzManagerData.AlarmEntry added = alarms.getList().get(3);
        assertEquals(3, added.index);
        // An untouched title field saves this default title.
        assertEquals("闹钟", added.title);
        assertTrue(added.state);
    }

    @Test
    public void afterReconnectAlarmsReachTheSpeaker() {
        // A disconnect releases the manager, as the connect screen does; the next connection makes a new one.
        BaseTool.releaseManager();
        // The save must reach the speaker through the manager created after reconnecting, and the
        // assertion reads through that new manager.
        connectSpeaker("00:11:22:33:44:55");
        BaseTool.getBluzManager(null, null, null);
        openEditor(null).findViewById(R.id.btn_alarm_save).performClick();
        assertEquals(1, BaseTool.getmAlarmManager(null).getList().size());
    }

    @Test
    public void addButtonHidesPastThreeAndLongPressDeletes() {
        store(1, 2, 3);
        ActivityController<ActivityAlarmList> controller = Robolectric.buildActivity(ActivityAlarmList.class).setup();
        ActivityAlarmList list = controller.get();
        View add = list.findViewById(R.id.btn_alarm_list_add);
        assertEquals(View.VISIBLE, add.getVisibility());
        store(4);
        // The add button's visibility is recomputed on resume, not when the manager changes, so
        // the fourth alarm hides it only after this.
        controller.pause().resume();
        assertEquals(View.GONE, add.getVisibility());

        ListView lv = list.findViewById(R.id.lv_alarm_list);
        // Position 1 is the second row, the entry with index 2, which the last assertion expects
        // to be gone.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting and reloading finish on the main looper, so it is drained before the rows are
        // counted.
        idle();
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals(View.VISIBLE, add.getVisibility());
        assertFalse(alarms.getList().stream().anyMatch(e -> e.index == 2));
    }
}
