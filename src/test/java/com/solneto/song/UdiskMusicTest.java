/*
 * Checks U-disk mode of ActivitySong: listing the disk's songs in pages, playing a tapped song,
 * emptying on pull, keeping the list per speaker, stopping and restarting paging, and the line-in
 * notice. Every test starts with Bluetooth LE reported present, the player service bound, a
 * speaker connected and seven songs plugged, one to seven minutes long. Commands the screen sends
 * are read from speakerLog, and paging is seen through its getPList entries. BluzManager's music
 * manager posts each page 50 ms after its request, so tests wait before counting rows.
 */
package com.solneto.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actions.ibluz.manager.Speaker;
import com.solneto.AppTestBase;
import com.solneto.enke.R;
import com.solneto.utils.BaseTool;
import com.solneto.utils.Preferences;
import com.solneto.view.DialogView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import org.robolectric.shadows.ShadowLog;

public class UdiskMusicTest extends AppTestBase {

    @Before
    public void plugUdisk() {
        // Without this feature ActivitySong toasts and finishes, as PhoneMusicTest shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        bindPlayerService();
        connectSpeaker("00:11:22:33:44:55");
        Speaker.Song[] songs = new Speaker.Song[7];
        // Song i+1 lasts i+1 minutes, so the third song is 180000 ms, shown as 03:00.
        for (int i = 0; i < songs.length; i++) songs[i] = new Speaker.Song("Song " + (i + 1), "Artist", 60000 * (i + 1));
        Speaker.plugUdisk(songs);
    }

    private ActivityController<ActivitySong> openUdisk() {
        Intent intent = new Intent(app, ActivitySong.class).putExtra("ModeIndex", 1);
        ActivityController<ActivitySong> controller = Robolectric.buildActivity(ActivitySong.class, intent).setup();
        // Gives paging time to finish; seven songs take two pages of 50 ms each.
        idleFor(1000);
        return controller;
    }

    private static ListView list(ActivitySong screen) {
        return screen.findViewById(R.id.lv_main_song_list);
    }

    private static boolean fetched() {
        return speakerLog().stream().anyMatch(c -> c.startsWith("getPList"));
    }

    @Test
    public void listsUdiskInPagesPlaysTappedSongAndEmptiesOnPull() {
        ActivitySong screen = openUdisk().get();
        ListView list = list(screen);
        assertEquals(7, list.getAdapter().getCount());
        // ModeIndex 1 goes out as setMode 2, and pages count from 1: five songs from song 1, then
        // the remaining two from song 6.
        assertTrue(speakerLog().containsAll(List.of("setMode 2", "getPList 1 5", "getPList 6 2")));

        shadowOf(list).performItemClick(2);
        idle();
        // List row 2 goes out as select 3, because the speaker numbers songs from 1.
        assertTrue(speakerLog().contains("select 3"));
        View row = list.getAdapter().getView(2, null, list);
        // The vertical line marks the row that is playing.
        assertEquals(View.VISIBLE, row.findViewById(R.id.view_item_vertical_line).getVisibility());
        assertEquals("03:00", ((TextView) screen.findViewById(R.id.tv_play_duration)).getText().toString());

        Speaker.pullUdisk();
        idle();
        // After a pull the list empties and the no-U-disk text shows.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_txt_no_udisk).getVisibility());
    }

    @Test
    public void listIsCachedForSameSpeakerAndFetchedForAnother() {
        openUdisk().pause().stop().destroy();
        assertTrue(fetched());

        // Clearing the log lets fetched() below see only the reopened screen's requests.
        ShadowLog.clear();
        ActivityController<ActivitySong> again = openUdisk();
        assertFalse(fetched());
        // No getPList went out, yet seven rows show: the list was kept for the same speaker.
        assertEquals(7, list(again.get()).getAdapter().getCount());
        again.pause().stop().destroy();

        // Connecting to a different address makes the next screen fetch the list again.
        BaseTool.getBluzConnector().connect(device("Other", "66:77:88:99:AA:BB"));
        idle();
        openUdisk();
        assertTrue(fetched());
    }

    @Test
    public void pagingStopsOnSwitchToPhoneAndResumeRestartsItOnce() {
        Speaker.Song[] songs = new Speaker.Song[200];
        for (int i = 0; i < songs.length; i++) songs[i] = new Speaker.Song("Song " + (i + 1), "Artist", 60000);
        Speaker.plugUdisk(songs);
        Intent intent = new Intent(app, ActivitySong.class).putExtra("ModeIndex", 1);
        ActivityController<ActivitySong> controller = Robolectric.buildActivity(ActivitySong.class, intent).setup();
        ActivitySong screen = controller.get();
        // At 5 songs and 50 ms a page, 300 ms is far short of the 40 pages that 200 songs need, so
        // paging is still running when the phone row is tapped.
        idleFor(300);
        screen.findViewById(R.id.rl_song_phone).performClick();
        idleFor(3000);
        // The phone here has no music, and no later U-disk page takes its place.
        assertEquals(0, list(screen).getAdapter().getCount());

        screen.findViewById(R.id.rl_song_udisk).performClick();
        idleFor(300);
        // Pausing and resuming restarts paging; 5 s later all 200 songs are listed and the list is
        // saved under uhost_plist.
        controller.pause().resume();
        idleFor(5000);
        assertEquals(200, list(screen).getAdapter().getCount());
        assertFalse(Preferences.getPreferences(app, "uhost_plist", "").isEmpty());
    }

    @Test
    public void lineInShowsNoticeDialog() {
        openUdisk();
        Speaker.plugLinein();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Line-in brings up the app's DialogView notice; setMyMessage replaces its message text,
        // and the cancel button closes it.
        assertTrue(dialog instanceof DialogView);
        assertEquals("温馨提示", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals("当前是LINEIN状态", ((TextView) dialog.findViewById(R.id.tv_dialog_message)).getText().toString());
        ((DialogView) dialog).setMyMessage("LINEIN");
        assertEquals("LINEIN", ((TextView) dialog.findViewById(R.id.tv_dialog_message)).getText().toString());
        dialog.findViewById(R.id.btn_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
    }
}
