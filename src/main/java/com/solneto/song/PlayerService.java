/*
 * Plays tracks from the MusicLoader list with a single MediaPlayer and reports state to the app
 * through local broadcasts. Clients bind, take the service from LocalBinder, and call play,
 * playNext, playLast, stop or changeProgress. play resets the player and prepares it
 * asynchronously; MPreparedListener then starts playback, seeks to the saved progress, and turns
 * on a Handler loop that broadcasts the position while playing. currentPosition and
 * currentProgress are shared by all these paths: stop saves the progress, and play, completion and
 * focus changes read it back. Audio focus is requested before each play and released on stop, and
 * the focus listener pauses, resumes or stops playback.
 */
package com.solneto.song;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.solneto.utils.LogUtil;
import com.solneto.utils.MathUtil;

import java.util.List;

/**
 * 功能：后台播放服务，支持通过广播进行Activity和Service之间的通信
 *
 */

public class PlayerService extends Service {

    private MediaPlayer mPlayer;
    /**
     * Index into musicList of the track that play last loaded; playNext, playLast and completion
     * all step from this value.
     */
    private int currentPosition;
    /**
     * Start offset in milliseconds that onPrepared seeks to; stop stores the player position here,
     * so a later play of the same track resumes there.
     */
    private int currentProgress;
    private List<MusicLoader.MusicInfo> musicList;
    /**
     * Changed only through setPlaying, which also broadcasts it; the progress loop ends once this
     * is false.
     */
    private boolean isPlaying;
    /**
     * Starts as 0, which is MODE_SEQUENCE; any value other than the three mode constants leaves
     * playNext and playLast with no branch to take, so they play nothing.
     */
    private int currentMode;
    public static final int MODE_SEQUENCE = 0;
    public static final int MODE_ONE_LOOP = 1;
    public static final int MODE_SHUFFLE = 3;
    private AudioManager am;
    /**
     * Replaced on each focus request, so stop and onDestroy abandon focus for the most recent
     * listener.
     */
    private MyOnAudioFocusChangeListener onFoucsChange;

    private static final String BASE = "cn.ek.";
    /**
     * Each action this class sends also serves as the extra key for its value, so receivers read
     * the extra under the same string they filtered on.
     */
    public static final String ACTION_UPDATE_PROGRESS = BASE + "UPDATE_PROGRESS";
    public static final String ACTION_UPDATE_CURRENT_MUSIC = BASE
            + "UPDATE_CURRENT_MUSIC";
    public static final String ACTION_UPDATE_PLAY_STATE = BASE
            + "UPDATE_PLAY_STATE";
    public static final String ACTION_UPDATE_DURATION = BASE + "UPDATE_DURATION";
    /**
     * Handler message codes: updateProgress drives the repeating position broadcast, and
     * updateCurrentMusic drives the one-off track broadcast sent after a track change.
     */
    private final int updateProgress = 11;

    private final int updateCurrentMusic = 12;
    private final int updateDuration = 13;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case updateProgress:
                    toUpdateProgress();
                    break;
                case updateCurrentMusic:
                    toUpdateCurrentMusic();
                    break;
                default:
                    break;
            }
        }
    };

    private LocalBroadcastManager lbm;
    /**
     * Registered with the LocalBroadcastManager, so it hears ACTION_DISCONNECTED only when that is
     * sent inside this app; it stops playback if playback is running.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            //处理过蓝牙连接丢失之后的处理
            String action = intent.getAction();
            if ("ACTION_DISCONNECTED".equals(action)) {
                if (isPlaying) {
                    stop();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    private void toUpdateCurrentMusic() {
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_CURRENT_MUSIC);
        intent.putExtra(ACTION_UPDATE_CURRENT_MUSIC, currentPosition);
        sendLocalBroadCast(intent);
    }

    private void toUpdatePlayState() {
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_PLAY_STATE);
        intent.putExtra(ACTION_UPDATE_PLAY_STATE, isPlaying());
        sendLocalBroadCast(intent);
    }

    private void toUpdateProgress() {
        // Returning here without rescheduling is what ends the loop once playback stops or the
        // player is released.
        if (mPlayer == null || !isPlaying()) return;
        int curPosition = mPlayer.getCurrentPosition();
        // A zero position is not broadcast, but the next tick is still scheduled one second later.
        if (curPosition > 0) {
            Intent intent = new Intent();
            intent.setAction(ACTION_UPDATE_PROGRESS);
            intent.putExtra(ACTION_UPDATE_PROGRESS, curPosition);
            sendLocalBroadCast(intent);
        }
        mHandler.sendEmptyMessageDelayed(updateProgress, 1000);
    }

    /**
     * 发送局部广播
     *
     * @param intent
     */

    private void sendLocalBroadCast(Intent intent) {
        // Requires onCreate to have set lbm first.
        lbm.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(getClass(), "PlayerService onCreate()");
        initMediaPlayer();
        musicList = MusicLoader.instance().getMusicList();

        am = (AudioManager) getSystemService(AUDIO_SERVICE);

        ComponentName mBluetoothBoxControl = new ComponentName(getPackageName(), BluetoothBoxControl.class.getName());
        // Routes media button events to BluetoothBoxControl; onDestroy unregisters the same
        // component.
        am.registerMediaButtonEventReceiver(mBluetoothBoxControl);

        // lbm must exist before registerCommponet, which registers the receiver on it.
        lbm = LocalBroadcastManager.getInstance(this);
        registerCommponet();
    }

    private void registerCommponet() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DISCONNECTED");
        lbm.registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void initMediaPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Playback starts only in MPreparedListener, after prepareAsync finishes;
        // MCompletionListener picks what plays when a track ends.
        mPlayer.setOnPreparedListener(new MPreparedListener());
        mPlayer.setOnCompletionListener(new MCompletionListener());
    }

    private boolean requestFoucs() {
        // With no AudioManager the focus request is skipped and playback is allowed.
        if (am != null) {
            onFoucsChange = new MyOnAudioFocusChangeListener();
            int result = am.requestAudioFocus(onFoucsChange,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != result) {
                return false;
            }

        }
        return true;
    }

    /**
     * Each argument replaces its stored value unless it is -1. For example, play(-1, 30000) keeps
     * the current track and starts it 30 s in, and play(-1, -1) replays the current track from the
     * progress saved by stop. Sound begins later, in onPrepared.
     */
    public void play(int position, int progress) {
        // Clears pending ticks so the loop started below is the only one.
        mHandler.removeMessages(updateProgress);
        if (isPlaying()) {
            stop();
        }
        // If focus is denied nothing more happens: the old track is already stopped and the new
        // one is not loaded.
        if (!requestFoucs()) {
            return;
        }

        // reset returns the player to the idle state, which setDataSource needs after a stop or a
        // previous track.
        mPlayer.reset();
        if (position == -1 || progress == -1) {
            if (position != -1)
                currentPosition = position;
            if (progress != -1)
                currentProgress = progress;
        } else {
            this.currentPosition = position;
            this.currentProgress = progress;
        }

        try {

            // An out-of-range position or a bad URL lands in the catch below and leaves the player
            // idle, with nothing played.
            String url = musicList.get(currentPosition).getUrl();
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
            // Starts the progress loop; toUpdateProgress keeps it alive only while isPlaying is
            // true, and onPrepared starts it again for a track that takes longer to prepare.
            mHandler.sendEmptyMessageDelayed(updateProgress, 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sequence mode wraps around: with 5 tracks and currentPosition 4, it plays index 0. The
     * delayed updateCurrentMusic message broadcasts the new index half a second later.
     */
    public void playNext() {
        if (currentMode == MODE_SEQUENCE) {
            if (currentPosition + 1 == musicList.size()) {
                play(0, 0);
            } else {
                play(currentPosition + 1, 0);
            }
        } else if (currentMode == MODE_ONE_LOOP) {
            play(currentPosition, 0);
        } else if (currentMode == MODE_SHUFFLE) {
            // Shuffle can pick the current track again, since any index from 0 to size - 1 can
            // come back.
            play(MathUtil.getRandomNum(musicList.size()), 0);
        }
        mHandler.sendEmptyMessageDelayed(updateCurrentMusic, 500);
    }

    /**
     * Mirror of playNext; in sequence mode, index 0 wraps to the last track, for example index 4
     * of 5.
     */
    public void playLast() {
        if (currentMode == MODE_SEQUENCE) {
            if ((currentPosition - 1) < 0) {
                play(musicList.size() - 1, 0);
            } else {
                play(currentPosition - 1, 0);
            }
        } else if (currentMode == MODE_ONE_LOOP) {
            play(currentPosition, 0);
        } else if (currentMode == MODE_SHUFFLE) {
            play(MathUtil.getRandomNum(musicList.size()), 0);
        }
        mHandler.sendEmptyMessageDelayed(updateCurrentMusic, 500);
    }

    public void stop() {
        if (mPlayer != null) {
            // Saved before stopping so that play(-1, -1) resumes from here.
            currentProgress = mPlayer.getCurrentPosition();
            mPlayer.stop();
            // Broadcasts the stopped state and lets the progress loop end at its next tick.
            setPlaying(false);
            if (am != null) {
                am.abandonAudioFocus(onFoucsChange);
            }
        }
    }

    /**
     * progress is a fraction of the track duration from MusicInfo: 0.25 of a 200000 ms track gives
     * 50000 ms. While playing it seeks directly; otherwise play reloads the track and onPrepared
     * seeks to that offset.
     */
    public void changeProgress(float progress) {
        if (mPlayer != null) {
            MusicLoader.MusicInfo mInfo = musicList.get(currentPosition);
            long duration = mInfo.getDuration();
            currentProgress = (int) (duration * progress);
            if (isPlaying()) {
                mPlayer.seekTo(currentProgress);
            } else {
                play(currentPosition, currentProgress);
            }
        }
    }

    /**
     * Resumes without requesting focus again, and restarts the progress loop that ended with the
     * pause; it is called on focus gain.
     */
    private void contiue() {
        if (mPlayer != null) {
            mPlayer.start();
            setPlaying(true);
            isStartUpdateProgress(true);
        }
    }

    private void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
            setPlaying(false);
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Broadcasts on every call, even when the value is unchanged.
     */
    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
        toUpdatePlayState();
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    class MCompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            switch (currentMode) {
                case MODE_SEQUENCE:
                    // The modulo wraps the last index to 0: index 4 of 5 tracks gives 0.
                    play((currentPosition + 1) % musicList.size(), 0);
                    mHandler.sendEmptyMessageDelayed(updateCurrentMusic, 500);
                    break;
                case MODE_ONE_LOOP:
                    // Restarts the same prepared track from its start, with no reset, focus
                    // request or broadcast; isPlaying stays true, so the progress loop keeps
                    // running.
                    mPlayer.start();
                    break;
                case MODE_SHUFFLE:
                    play(MathUtil.getRandomNum(musicList.size()), 0);
                    mHandler.sendEmptyMessageDelayed(updateCurrentMusic, 500);
                    break;
                default:
                    break;
            }
        }
    }

    class MPreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Starts before seeking, then moves to currentProgress, which is 0 for track changes
            // and the saved or requested offset otherwise.
            mp.start();// 让 MediaPlayer 进文 Started 状

            mp.seekTo(currentProgress);
            setPlaying(true);
            // Restarts the loop at 1.5 s, replacing the tick that play scheduled.
            isStartUpdateProgress(true);
            LogUtil.i(getClass(), "[OnPreparedListener] start at");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            // Setting the player to null makes stop, pause and contiue do nothing if they are
            // called after destruction.
            mPlayer = null;
        }

        lbm.unregisterReceiver(mReceiver);
        // Pairs with the registration and the focus request, which both end with the service.
        am.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), BluetoothBoxControl.class.getName()));
        am.abandonAudioFocus(onFoucsChange);
    }

    /**
     * Clearing first means a call never adds a second loop; passing false just ends the loop.
     */
    public void isStartUpdateProgress(boolean isUpdate) {
        if (mHandler == null) return;
        mHandler.removeMessages(updateProgress);
        if (isUpdate) {
            mHandler.sendEmptyMessageDelayed(updateProgress, 1500);
        }

    }

    /**
     * 音频焦点改变监听
     *
     */

    class MyOnAudioFocusChangeListener implements
            AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            LogUtil.i(getClass(), "service音乐播放器焦点改变=" + focusChange);
            switch (focusChange) {
                // 获得焦点
                case AudioManager.AUDIOFOCUS_GAIN:
                    contiue();
                    break;
                // 失去焦点
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Focus is given up at once; stop then saves the position and broadcasts the
                    // stopped state.
                    am.abandonAudioFocus(this);
                    stop();
                    break;
                // 短暂性失去焦点
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // A transient loss pauses without giving up focus, so a later AUDIOFOCUS_GAIN
                    // resumes playback through contiue.
                    pause();
                    break;
                // 短暂性失去焦点并作降音处理
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducking changes nothing here; playback goes on.
                    break;
                default:
                    break;
            }

        }
    }


    /**
     * Created together with the service, so onBind hands every client the same binder.
     */
    private LocalBinder binder = new LocalBinder();

    public int getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(int currentMode) {
        this.currentMode = currentMode;
    }

    /**
     * Meant for clients in the same process, since getService returns the service object itself.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

}
