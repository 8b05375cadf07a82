/*
 * Exercises phone music playback: ActivitySong in mode 3 lists songs from a fake media store and
 * drives the PlayerService that setUpPhone binds. The provider serves two songs, and
 * ShadowMediaPlayer is given each path's length, so durations and progress can be checked as text
 * and bar positions. Tests cover list taps, next and previous with wrap-around, repeat and shuffle
 * modes, media button keys, audio focus loss and regain, a missing Bluetooth LE feature and a
 * speaker disconnect.
 */
package com.solneto.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solneto.AppTestBase;
import com.solneto.enke.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class PhoneMusicTest extends AppTestBase {

    /** The phone's media store with two songs: 01:40 and 03:20. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Rows are fixed and ignore uri, selection and sort; values are positional, so the
            // app's projection must name exactly four columns in the order these values fit, or
            // MatrixCursor rejects the row.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"First", "Ann", 100000, "/music/first.mp3"});
            cursor.addRow(new Object[]{"Second", "Bob", 200000, "/music/second.mp3"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private PlayerService service;

    @Before
    public void setUpPhone() {
        // Registered under the media store's authority, so the app's media store queries land in
        // this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Each MediaInfo gives a path its duration and a 0 ms preparation delay; 100000 and 200000
        // ms print as 01:40 and 03:20.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/first.mp3"), new ShadowMediaPlayer.MediaInfo(100000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/second.mp3"), new ShadowMediaPlayer.MediaInfo(200000, 0));
        service = bindPlayerService();
    }

    private ActivitySong openPhoneMusic(boolean ble) {
        // The feature is set before the screen is built, since the screen checks it as it starts
        // and closes without it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        // ModeIndex 3 is the phone-music mode, the same value the main menu's btpush row sends.
        Intent intent = new Intent(app, ActivitySong.class).putExtra("ModeIndex", 3);
        return Robolectric.buildActivity(ActivitySong.class, intent).setup().get();
    }

    @Test
    public void tappedSongPlaysAndNextWrapsAndMediaKeysAct() {
        ActivitySong screen = openPhoneMusic(true);
        ListView list = screen.findViewById(R.id.lv_main_song_list);
        TextView duration = screen.findViewById(R.id.tv_play_duration);
        assertEquals(2, list.getAdapter().getCount());

        // Item 1 is the second song, 200000 ms long.
        shadowOf(list).performItemClick(1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getCurrentPosition());
        assertEquals("03:20", duration.getText().toString());

        screen.findViewById(R.id.btn_song_next).performClick();
        // From the last of two songs, next wraps to song 0, and the duration text follows to
        // 01:40.
        idleFor(600);
        assertEquals(0, service.getCurrentPosition());
        assertEquals("01:40", duration.getText().toString());
        // The progress bar runs against the new song's length: 50 s of 100 s is half way.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(PlayerService.ACTION_UPDATE_PROGRESS).putExtra(PlayerService.ACTION_UPDATE_PROGRESS, 50000));
        idle();
        SeekBar progress = screen.findViewById(R.id.sb_song_play_progress);
        assertEquals(progress.getMax() / 2, progress.getProgress());

        // Next from song 0 moves to song 1 and playback continues.
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, service.getCurrentPosition());
        assertTrue(service.isPlaying());
        // The headset hook key pauses a song that is playing.
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(service.isPlaying());
    }

    private void mediaKey(int code) {
        // Sent as a global broadcast holding only a key-down event, not through
        // LocalBroadcastManager.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        idleFor(600);
    }

    @Test
    public void withoutBluetoothLeScreenToastsAndCloses() {
        ActivitySong screen = openPhoneMusic(false);
        // Without the feature the screen shows the ble_not_supported toast and finishes itself.
        assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void serviceModesWrapRepeatAndShuffleInRange() {
        service.play(0, 0);
        // With two songs, previous from 0 wraps to 1 and next from 1 wraps back to 0.
        service.playLast();
        assertEquals(1, service.getCurrentPosition());
        service.playNext();
        assertEquals(0, service.getCurrentPosition());

        service.setCurrentMode(PlayerService.MODE_ONE_LOOP);
        service.playNext();
        service.playLast();
        // In single-repeat mode both next and previous stay on song 0.
        assertEquals(0, service.getCurrentPosition());

        service.setCurrentMode(PlayerService.MODE_SHUFFLE);
        for (int i = 0; i < 20; i++) {
            service.playNext();
            // Twenty shuffled picks all stay inside the two-song list.
            assertTrue(service.getCurrentPosition() == 0 || service.getCurrentPosition() == 1);
        }
    }

    @Test
    public void progressComesAfterSlowPrepareAndRegainedFocusAndDestroyGivesFocusBack() {
        final List<Integer> progress = new ArrayList<Integer>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra(PlayerService.ACTION_UPDATE_PROGRESS, 0));
            }
        }, new IntentFilter(PlayerService.ACTION_UPDATE_PROGRESS));
        // The second song takes 1.5 s to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/second.mp3"), new ShadowMediaPlayer.MediaInfo(200000, 1500));
        // play(1, 0) starts the slow second song; 5 s covers its 1.5 s preparation, so progress
        // must be broadcast once preparation ends.
        service.play(1, 0);
        idleFor(5000);
        assertFalse(progress.isEmpty());

        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // The listener from the service's latest focus request, so the test can act as the system
        // taking focus away and giving it back.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idleFor(2000);
        // Cleared after the loss so only broadcasts sent after focus returns are counted.
        progress.clear();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idleFor(3000);
        assertFalse(progress.isEmpty());

        service.onDestroy();
        // onDestroy abandons focus with the same listener it requested focus with.
        assertSame(focus, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void playbackStopsWhenSpeakerDisconnects() {
        service.play(1, 0);
        idle();
        assertTrue(service.isPlaying());
        // A local ACTION_DISCONNECTED broadcast on its own is enough to stop playback.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_DISCONNECTED"));
        idle();
        assertFalse(service.isPlaying());
    }
}
