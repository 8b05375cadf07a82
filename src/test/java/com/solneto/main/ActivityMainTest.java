/*
 * Checks the main menu screen: which of its ten rows show before and after verification and as
 * storage and line-in come and go, which screen each row opens, and how the sleep dialog sends and
 * stores a choice. Row visibility is packed into a bit mask, bit i for ROWS[i], so one number
 * covers every row. Plug and pull events are made on Speaker and take effect once idle() runs the
 * queued callbacks. Started activities are read back from Robolectric's record rather than
 * launched.
 */
package com.solneto.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.Speaker;
import com.solneto.AppTestBase;
import com.solneto.enke.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ActivityMainTest extends AppTestBase {

    /**
     * The order here fixes each row's bit in shownMask; reordering it changes every expected mask
     * below.
     */
    private static final int[] ROWS = {R.id.rl_main_led, R.id.rl_main_sleep, R.id.rl_main_btpush, R.id.rl_main_udisk,
            R.id.rl_main_radio, R.id.rl_main_alarm, R.id.rl_main_audio, R.id.rl_main_btconnect, R.id.rl_main_fiber,
            R.id.rl_main_sdcard};

    private static int shownMask(ActivityMain activity) {
        int mask = 0;
        for (int i = 0; i < ROWS.length; i++) {
            if (activity.findViewById(ROWS[i]).getVisibility() == View.VISIBLE) mask |= 1 << i;
        }
        return mask;
    }

    private ActivityMain verifiedMenu() {
        connectSpeaker("00:11:22:33:44:55");
        Intent intent = new Intent(app, ActivityMain.class).putExtra("isVerified", true);
        return Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
    }

    @Test
    public void menuShowsRestrictedMaskUntilVerifiedAndFollowsHotplug() {
        // Built with no speaker connected and no isVerified extra.
        ActivityMain unverified = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // 132 is bits 2 and 7 (4 + 128): only the btpush and btconnect rows show.
        assertEquals(132, shownMask(unverified));

        Speaker.plugUdisk(new Speaker.Song("a", "b", 1000));
        Speaker.plugLinein();
        ActivityMain menu = verifiedMenu();
        idle();
        // 206 is bits 1, 2, 3, 6 and 7 (2 + 4 + 8 + 64 + 128): the sleep, btpush, udisk, audio and
        // btconnect rows.
        assertEquals(206, shownMask(menu));
        TextView udisk = menu.findViewById(R.id.tv_txt_udisk);
        assertEquals(Color.parseColor("#000000"), udisk.getCurrentTextColor());

        Speaker.pullUdisk();
        Speaker.pullLinein();
        Speaker.plugCard();
        idle();
        assertEquals(Color.parseColor("#666666"), udisk.getCurrentTextColor());
        assertFalse(menu.findViewById(R.id.rl_main_udisk).isEnabled());
        // 654 keeps bit 3, so the udisk row stays visible though disabled and grey, drops bit 6
        // for the audio row and adds bit 9 for the sdcard row.
        assertEquals(206 - 64 + 512, shownMask(menu));
    }

    @Test
    public void rowsOpenTheirScreens() {
        ActivityMain menu = verifiedMenu();
        menu.findViewById(R.id.rl_main_btpush).performClick();
        // Each getNextStartedActivity call removes the intent it returns, so every later check
        // sees only the intent from the click just before it.
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals("com.solneto.song.ActivitySong", next.getComponent().getClassName());
        // Phone music and U-disk both open ActivitySong and differ only in the ModeIndex extra, 3
        // and 1.
        assertEquals(3, next.getIntExtra("ModeIndex", -1));
        menu.findViewById(R.id.rl_main_udisk).performClick();
        assertEquals(1, shadowOf(menu).getNextStartedActivity().getIntExtra("ModeIndex", -1));
        int[] rows = {R.id.btn_main_equalizer, R.id.rl_main_audio, R.id.rl_main_btconnect, R.id.rl_main_alarm};
        String[] screens = {"com.solneto.equalizer.ActivityEqualizer", "com.solneto.audio.ActivityAudioInput",
                "com.solneto.btconnect.ActivityBTConnect", "com.solneto.alarm.ActivityAlarmList"};
        for (int i = 0; i < rows.length; i++) {
            menu.findViewById(rows[i]).performClick();
            assertEquals(screens[i], shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(speakerLog().contains("connect 00:11:22:33:44:55"));
    }

    private Dialog openSleepDialog(ActivityMain menu) {
        menu.findViewById(R.id.rl_main_sleep).performClick();
        // The dialog Robolectric saw shown last, here the one the sleep row just opened.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void sleepDialogSendsMinutesOnOkAndKeepsRowOnCancel() {
        ActivityMain menu = verifiedMenu();
        Dialog dialog = openSleepDialog(menu);
        dialog.findViewById(R.id.rl_dialog_sleep_60m).performClick();
        dialog.findViewById(R.id.btn_dialog_ok).performClick();
        // The sleep key is buildKey(4, 129), with arg1 0 and the chosen minutes, 60, as arg2.
        assertTrue(speakerLog().contains("sendCustomCommand " + BluzManager.buildKey(4, 129) + " 0 60"));
        // The 60-minute row is stored as index 2 in the Sleep_Data preferences.
        assertEquals(2, app.getSharedPreferences("Sleep_Data", Context.MODE_PRIVATE).getInt("sleep_index", -1));

        int sent = speakerLog().size();
        dialog = openSleepDialog(menu);
        // On reopening, the dialog ticks the choice stored by the earlier OK.
        assertTrue(((CheckBox) dialog.findViewById(R.id.cb_dialog_sleep_60m)).isChecked());
        dialog.findViewById(R.id.rl_dialog_sleep_120m).performClick();
        dialog.findViewById(R.id.btn_dialog_cancel).performClick();
        // Cancel sends nothing, so the log has not grown, and the stored index stays 2 despite the
        // 120-minute tap.
        assertEquals(sent, speakerLog().size());
        assertEquals(2, app.getSharedPreferences("Sleep_Data", Context.MODE_PRIVATE).getInt("sleep_index", -1));
    }
}
