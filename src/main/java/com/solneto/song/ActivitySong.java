/*
 * Shows a song list with playback controls for two sources. The first is the phone's own music,
 * played by a bound PlayerService (ModeIndex 3). The second is a USB disk on the connected device,
 * driven through BluzManager and IMusicManager (ModeIndex 1). Choosing USB asks the device for
 * mode 2; the device's onModeChanged report then re-enters setDeviceFunction, which loads the
 * playlist. The playlist comes either from a copy cached in Preferences or from the device, five
 * entries at a time, through a Handler message and a page callback that feed each other. A Handler
 * poll keeps the progress bar current in USB mode, and local broadcasts from the service do the
 * same in phone mode. Shared fields such as ModeIndex, mMode, SelectIndex, currentDuration and
 * UDiskList tie the callbacks together.
 */
package com.solneto.song;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData.MusicEntry;
import com.actions.ibluz.manager.BluzManagerData.OnGlobalUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnHotplugChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnManagerReadyListener;
import com.actions.ibluz.manager.BluzManagerData.OnMusicEntryChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnMusicUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnPListEntryReadyListener;
import com.actions.ibluz.manager.BluzManagerData.PListEntry;
import com.actions.ibluz.manager.IMusicManager;
import com.solneto.enke.R;
import com.solneto.equalizer.ActivityEqualizer;
import com.solneto.main.ActivityMain;
import com.solneto.song.MusicLoader.MusicInfo;
import com.solneto.utils.BaseTool;
import com.solneto.utils.LocalUtil;
import com.solneto.utils.LogUtil;
import com.solneto.utils.MathUtil;
import com.solneto.utils.Preferences;
import com.solneto.view.DialogView;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click and seek-bar listener, so every button and both seek bars are
 * routed through onClick and the SeekBar callbacks below, told apart by view id.
 */
public class ActivitySong extends Activity implements OnClickListener,
		OnSeekBarChangeListener {
	private BluzManager mBluzManager;
	private IBluzDevice mBluzConnector;
	private static final String TAG = "MainActivity";
	private ImageView ivUdisk;
	private ImageView ivSdcard;
	private ImageView ivPhone;
	private TextView tvTxtNoDisk;
	private ListView lvSong;
	private TextView tvCurTime;
	private TextView tvDuration;
	private Button btnPlayPause;
	private SeekBar sbPlayProgress;
	private SeekBar sbVolumeProgress;
	private RelativeLayout RlShuffle;
	private RelativeLayout RlSingle;
	private View BtnShuffle;
	private View BtnSingle;
	private View viewUdisk;
	private View viewSdcard;
	private View viewPhone;
	private RelativeLayout rlUdisk;
	private RelativeLayout rlSdcard;
	private RelativeLayout rlPhone;

	/**
	 * Handler message codes: 11 polls the USB play position, and 12 asks the device for the next
	 * playlist page.
	 */
	private final int WHAT_UDISK_UPDATE_TIME = 11;
	private final int MESSAGE_GET_PLISTENTRY = 12;

	private RelativeLayout btnMenu;
	private RelativeLayout btnEqualizer;
	/**
	 * Row of the song list drawn as selected by MyAdapter.getView; -1 highlights no row.
	 */
	private int SelectIndex = -1;

	private PlayerService mPService;
	/**
	 * Source shown on screen: 1 is the USB disk, 2 the SD card and 3 the phone. It starts as 3
	 * unless the launching Intent passes another value.
	 */
	private int ModeIndex = 3;
	/**
	 * Length of the current track; the progress math divides by it, so updates are skipped while
	 * it is 0.
	 */
	private int currentDuration;
	private LocalBroadcastManager lbm;
	private MyLocalBroadCastReceiver mLbcr;
	/**
	 * The default 4 is binary 100, so at start only the phone entry is clickable. The hotplug
	 * listener changes bit 0 for USB and bit 1 for the card.
	 */
	private int usedIndex = 4; // 使用的设备index，bit0=usb;bit1=sdcard;bit2=phone;
	/**
	 * Last mode reported by the device through onModeChanged; it stays -1 until the first report,
	 * so any mode request is sent on the first pass.
	 */
	private int mMode = -1;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Polls the device position and reschedules itself every 800 ms for as long as
			// mMusicManager is set; onDestroy and the switch to phone mode remove it.
			case WHAT_UDISK_UPDATE_TIME:
				if (mMusicManager != null) {
					int cPosition = mMusicManager.getCurrentPosition();
					int max = sbPlayProgress.getMax();
					if (currentDuration > 0) {
						// Multiplies before dividing so integer math keeps precision. For example,
						// with a max of 100, position 45000 and duration 180000 give
						// 45000*100/180000 = 25; dividing first would give 0 for any position
						// short of the end.
						sbPlayProgress.setProgress(cPosition * max
								/ currentDuration);
						tvCurTime.setText(BaseTool.parseDuration(cPosition));
					}
					mHandler.sendEmptyMessageDelayed(WHAT_UDISK_UPDATE_TIME,
							800);
				}
				break;
			// One step of the paging loop. The device numbers entries from 1, so with 12 entries
			// held and 14 on the device, left is 2 and getPList(13, 2) is requested. mPagesAsked
			// counts the page so it can later be marked stale.
			case MESSAGE_GET_PLISTENTRY:
				if (UDiskList.size() < mMusicManager.getPListSize()) {
					int left = mMusicManager.getPListSize() - UDiskList.size();
					mPagesAsked++;
					mMusicManager.getPList(UDiskList.size() + 1, left >= 5 ? 5
							: left, mOnPListEntryReadyListener);
				} else if (UDiskList.size() == mMusicManager.getPListSize()) {
					// UDiskList的数据读取完毕，需要永久保存到配置文件中
					Preferences
							.storeComplexDataInPreference(
									ActivitySong.this,
									"uhost_plist",
									UDiskList);
					LogUtil.i(getClass(), "获取完成-->消失");
					dismissPrepareDialog();
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Needs Bluetooth LE; without it the activity shows a message and finishes.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
		}
		setContentView(R.layout.activity_song);
		// initViews must run before initValues, which attaches the adapter to the ListView that
		// initViews looks up.
		initViews();
		initValues();
		registerComponet();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The manager and its listeners are fetched again on each resume before the saved source
		// is reapplied.
		init();
		LogUtil.i(getClass(), "ActivitySong onResume()=" + ModeIndex);
		setSelectedIndex(ModeIndex);
		setDeviceFunction(ModeIndex);
	}

	/**
	 * Runs only once the device is in mode 2. It chooses between the cached playlist and a fresh
	 * paged fetch, and it starts the position poll.
	 */
	private void initUDiskMusic() {
		mMusicManager = mBluzManager
				.getMusicManager(new OnManagerReadyListener() {
					@Override
					public void onReady() {
						LogUtil.i(getClass(), "获取到的文件="
								+ mMusicManager.getPListSize());
						// Whether the device reports its content as changed; a change forces a
						// fresh fetch.
						isChanged = mBluzManager.isContentChanged();
						String currentConnectedDeviceAddress = mBluzConnector
								.getConnectedDevice().getAddress();
						String preConnectedDeviceAddress = Preferences
								.getPreferences(
										ActivitySong.this,
										"key_device_address",
										"");
						// The empty default makes the first connection compare unequal.
						boolean isSameDevice = preConnectedDeviceAddress
								.equalsIgnoreCase(currentConnectedDeviceAddress);
						// An empty cached list for the current mode also forces a fresh fetch.
						// These flags are set here and never cleared in this method.
						if (mMode == 1) {
							// 本地储存内容是否为空
							String sdCardPlist = Preferences
									.getPreferences(
											ActivitySong.this,
											"music_plist",
											"");
							if (sdCardPlist.length() == 0) {
								isSDCardPListUpdate = true;
							}
						} else if (mMode == 2) {
							String uHostCardPlist = Preferences
									.getPreferences(
											ActivitySong.this,
											"uhost_plist",
											"");
							if (uHostCardPlist.length() == 0) {
								isUhostPListUpdate = true;
							}
						}
						// 把存储在Preference中的数据加载到UDiskList中
						if (isSameDevice && !isChanged
								&& !isSDCardPListUpdate && !isUhostPListUpdate) {
							LogUtil.i(getClass(), "读缓冲");
							List<MusicInfo> tempList = new ArrayList<MusicLoader.MusicInfo>();
							if (mMode == 2) {
								tempList = (List<MusicInfo>) Preferences
										.getComplexDataInPreference(
												ActivitySong.this,
												"uhost_plist");
							} else if (mMode == 1) {
								tempList = (List<MusicInfo>) Preferences
										.getComplexDataInPreference(
												ActivitySong.this,
												"music_plist");
							}
							UDiskList.clear();
							for (MusicInfo info : tempList) {
								UDiskList.add(info);
							}
							mAdapter.updateList(UDiskList);
							LogUtil.i(getClass(), "读缓存完成-->消失");
							dismissPrepareDialog();
						} else {
							// Fetch path: the current device address is stored first, so the next
							// visit can compare against it.
							LogUtil.i(getClass(), "重新获取");
							Preferences
									.setPreferences(
											ActivitySong.this,
											"key_device_address",
											currentConnectedDeviceAddress);
							// On a different device or changed content, both cached lists are
							// blanked, so neither can be reused later.
							if(!isSameDevice || isChanged){
								Preferences
								.setPreferences(
										ActivitySong.this,
										"music_plist",
										"");
								Preferences
								.setPreferences(
										ActivitySong.this,
										"uhost_plist",
										"");
							}
							
							// Starts the paging loop in mHandler; each page that arrives schedules
							// the next one.
							mHandler.sendEmptyMessageDelayed(
									MESSAGE_GET_PLISTENTRY, 200);
						}
					}
				});

		// Position polling begins 1 s later. The UI and entry listeners are attached now, without
		// waiting for onReady.
		mHandler.sendEmptyMessageDelayed(WHAT_UDISK_UPDATE_TIME, 1000);
		mMusicManager.setOnMusicUIChangedListener(mMusicUIChangedListener);
		mMusicManager
				.setOnMusicEntryChangedListener(mMusicEntryChangedListener);

		LogUtil.i(getClass(), "OnMusicEntryChangedListener()");
	}

	private ProgressDialog mProgressDialog;

	/**
	 * 获取音乐列表过程中显示的等待对话框
	 */
	private void showPrepareDialog() {
		// A single ProgressDialog is created once and shown again on later calls. Nothing is shown
		// while the activity is finishing.
		if (!isFinishing()) {
			if (mProgressDialog == null) {
				LogUtil.i(getClass(), "创建对话框并显示");
				mProgressDialog = new ProgressDialog(
						ActivitySong.this);
				mProgressDialog.setMessage("音乐准备中...");
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								// Back presses are consumed so the user cannot dismiss the dialog;
								// only key repeats fall through to the default handling.
								if (keyCode == KeyEvent.KEYCODE_BACK
										&& event.getRepeatCount() == 0) {
									return true;
								}
								return false;
							}
						});
				mProgressDialog.show();
			} else if (!mProgressDialog.isShowing()) {
				LogUtil.i(getClass(), "显示对话框");
				mProgressDialog.show();
			} else {
				LogUtil.i(getClass(), "对话框已经显示");
			}
		}

	}

	private void dismissPrepareDialog() {
		// Dismissal is skipped while finishing, and when no dialog has ever been created.
		if (mProgressDialog != null && !isFinishing()) {
			LogUtil.i(getClass(), "对话框消失");
			mProgressDialog.dismiss();
		} else {
			LogUtil.i(getClass(), "对话框不存在或activity不存在");
		}
	}

	private void init() {
		mBluzConnector = BaseTool.getBluzConnector();
		// The listeners are passed to BaseTool and also set directly. mOnManagerReadyListener sets
		// them once more after the manager is ready.
		mBluzManager = BaseTool.getBluzManager(mOnManagerReadyListener,
				mHotplugChangedListener, mGlobalUIChangedListener);

		mBluzManager.setOnHotplugChangedListener(mHotplugChangedListener);
		mBluzManager.setOnGlobalUIChangedListener(mGlobalUIChangedListener);
	}

	private void initViews() {
		tvTxtNoDisk = (TextView) findViewById(R.id.tv_txt_no_udisk);
		lvSong = (ListView) findViewById(R.id.lv_main_song_list);
		// 设备选择
		rlUdisk = (RelativeLayout) findViewById(R.id.rl_song_udisk);
		rlSdcard = (RelativeLayout) findViewById(R.id.rl_song_sdcard);
		rlPhone = (RelativeLayout) findViewById(R.id.rl_song_phone);
		rlUdisk.setOnClickListener(this);
		rlSdcard.setOnClickListener(this);
		rlPhone.setOnClickListener(this);

		ivUdisk = (ImageView) findViewById(R.id.iv_song_udisk);
		ivSdcard = (ImageView) findViewById(R.id.iv_song_sdcard);
		ivPhone = (ImageView) findViewById(R.id.iv_song_phone);
		// 模式选择
		RlShuffle = (RelativeLayout) findViewById(R.id.rl_play_mode_shuffle);
		RlSingle = (RelativeLayout) findViewById(R.id.rl_play_mode_single);
		RlShuffle.setOnClickListener(this);
		RlSingle.setOnClickListener(this);
		BtnShuffle = findViewById(R.id.btn_play_mode_shuffle);
		BtnSingle = findViewById(R.id.btn_play_mode_single);
		// 竖线view
		viewUdisk = findViewById(R.id.view_song_udisk);
		viewSdcard = findViewById(R.id.view_song_sdcard);
		viewPhone = findViewById(R.id.view_song_phone);
		// 播放进度
		tvCurTime = (TextView) findViewById(R.id.tv_play_curtime);
		tvDuration = (TextView) findViewById(R.id.tv_play_duration);
		btnPlayPause = (Button) findViewById(R.id.btn_play_pause);
		btnPlayPause.setOnClickListener(this);
		sbPlayProgress = (SeekBar) findViewById(R.id.sb_song_play_progress);
		sbVolumeProgress = (SeekBar) findViewById(R.id.sb_song_sound_progress);
		sbPlayProgress.setOnSeekBarChangeListener(this);
		sbVolumeProgress.setOnSeekBarChangeListener(this);
		Button btnNext = (Button) findViewById(R.id.btn_song_next);
		Button btnPre = (Button) findViewById(R.id.btn_song_pre);
		btnNext.setOnClickListener(this);
		btnPre.setOnClickListener(this);
		// 底部功能
		btnMenu = (RelativeLayout) findViewById(R.id.btn_main_menu);
		btnEqualizer = (RelativeLayout) findViewById(R.id.btn_main_equalizer);
		btnMenu.setOnClickListener(this);
		btnEqualizer.setOnClickListener(this);

		initDeviceFunction();

	}

	private void initValues() {
		// The Intent can start the screen on a given source; the default is 3, the phone.
		ModeIndex = getIntent().getIntExtra("ModeIndex", 3);
		LogUtil.i(getClass(), "ModeIndex--------->" + ModeIndex);
		List<MusicLoader.MusicInfo> sbList = new ArrayList<MusicLoader.MusicInfo>();
		// The adapter starts with an empty list; setDeviceFunction later gives it the phone list
		// or UDiskList.
		mAdapter = new MyAdapter(sbList);
		lvSong.setAdapter(mAdapter);
		lvSong.setOnItemClickListener(mOnItemClickListener);
	}

	/**
	 * Once bound in phone mode, the service's play mode, current track length and play state are
	 * pulled into the UI.
	 */
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mPService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mPService = ((PlayerService.LocalBinder) service).getService();
			if (ModeIndex == 3) {
				updatePhonePlayMode();
				// 正在播放时获取当前歌曲的时长
				if (mPService.isPlaying()) {
					int currentPosition = mPService.getCurrentPosition();
					// The service position is used as an index into the MusicLoader list to find
					// the length of the playing track.
					MusicLoader.MusicInfo info = MusicLoader.instance()
							.getMusicList().get(currentPosition);
					currentDuration = info.getDuration();
				}

				updateStateChanged(mPService.isPlaying());
			}
		}
	};

	private void registerComponet() {
		// 启动并绑定服务，注册广播
		Intent service = new Intent(this, PlayerService.class);
		// Started as well as bound, so playback can outlive this activity's binding.
		startService(service);
		bindService(service, conn, BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(PlayerService.ACTION_UPDATE_PROGRESS);
		filter.addAction(PlayerService.ACTION_UPDATE_PLAY_STATE);
		filter.addAction(PlayerService.ACTION_UPDATE_CURRENT_MUSIC);
		// Besides the service's own updates, remote key commands arrive on this action and are
		// handled in MyLocalBroadCastReceiver.
		filter.addAction("BluetoothBoxControl.key");
		mLbcr = new MyLocalBroadCastReceiver();
		lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(mLbcr, filter);

	}

	/**
	 * 根据usedIndex的状态内容，设置底部几个设备功能的可点击性
	 */
	private void initDeviceFunction() {
		// Each source becomes clickable only when its bit is set. For example, usedIndex 5 (binary
		// 101) enables the USB disk and the phone but not the card.
		if ((usedIndex & 0x00000001) == 1) {
			setUdiskWorking(true);
		} else {
			setUdiskWorking(false);
		}

		if (((usedIndex >> 1) & 0x00000001) == 1) {
			setSdcardWorking(true);

		} else {
			setSdcardWorking(false);
		}
		if (((usedIndex >> 2) & 0x00000001) == 1) {
			setPhoneWorking(true);
		} else {
			setPhoneWorking(false);
		}
	}

	private void setUDiskTxtVisibile(boolean isVisibile) {
		if (isVisibile) {
			tvTxtNoDisk.setVisibility(View.VISIBLE);
		} else {
			tvTxtNoDisk.setVisibility(View.GONE);
		}
	}

	private void setUdiskWorking(boolean b) {
		if (b) {
			rlUdisk.setClickable(true);
			ivUdisk.setImageResource(R.drawable.music_icon_udisk_02);
		} else {
			rlUdisk.setClickable(false);
			ivUdisk.setImageResource(R.drawable.music_icon_udisk_01);
		}
	}

	private void setSdcardWorking(boolean b) {
		if (b) {
			rlSdcard.setClickable(true);
			ivSdcard.setImageResource(R.drawable.music_icon_sdcard_02);
		} else {
			rlSdcard.setClickable(false);
			ivSdcard.setImageResource(R.drawable.music_icon_sdcard_01);
		}

	}

	private void setPhoneWorking(boolean b) {
		if (b) {
			rlPhone.setClickable(true);
			ivPhone.setImageResource(R.drawable.music_icon_phone_02);
		} else {
			rlPhone.setClickable(false);
			ivPhone.setImageResource(R.drawable.music_icon_phone_01);
		}
	}

	/**
	 * Stores the source and moves the marker line under it. Source 1 locks the progress bar, 3
	 * unlocks it, and 2 leaves it as it is.
	 */
	private void setSelectedIndex(int index) {
		ModeIndex = index;
		if (index == 1) {
			viewUdisk.setVisibility(View.VISIBLE);
			viewSdcard.setVisibility(View.GONE);
			viewPhone.setVisibility(View.GONE);
			// 这里对播放进度条不可操作
			sbPlayProgress.setEnabled(false);
		} else if (index == 2) {
			viewUdisk.setVisibility(View.GONE);
			viewSdcard.setVisibility(View.VISIBLE);
			viewPhone.setVisibility(View.GONE);

		} else if (index == 3) {
			viewUdisk.setVisibility(View.GONE);
			viewSdcard.setVisibility(View.GONE);
			viewPhone.setVisibility(View.VISIBLE);
			sbPlayProgress.setEnabled(true);
		}
	}

	/**
	 * Applies a source. For 1 it stops phone playback and restarts the USB list load. For 3 it
	 * puts the device back in mode 0 and reloads phone state and songs.
	 */
	private void setDeviceFunction(int index) {
		setSelectedIndex(index);
		// 根据index的值进行相关的操作--usb或者sdcard进行监听
		if (index == 1) {
			// 进行监听,并且显示文件列表

			if (mPService != null) {
				// Phone progress broadcasts are turned off so they do not move the bar while the
				// device is playing.
				mPService.isStartUpdateProgress(false);
				if (mPService.isPlaying()) {
					mPService.stop();
				}
			}
			// A paging loop still running from before is ended, and the pages it still waits for
			// are dropped, so only the new loop fills the list.
			mHandler.removeMessages(MESSAGE_GET_PLISTENTRY);
			// Every page still outstanding is counted as stale; the page callback drops that many
			// before it accepts any new page. Example: with one page in flight, mStalePages
			// becomes 1 and that page is ignored when it arrives.
			mStalePages = mPagesAsked;
			UDiskList.clear();
			initUdiskMode();

		} else if (index == 3) {
			// 切换到蓝牙模式,并且显示文件列表
			if (mBluzManager != null && mMode != 0) {
				showPrepareDialog();
				mBluzManager.setMode(0);
			}

			// 播放进度可操作
			sbPlayProgress.setEnabled(true);
			sbPlayProgress.setProgress(0);
			// Stops the USB position poll, which would otherwise keep moving the bar in phone
			// mode.
			mHandler.removeMessages(WHAT_UDISK_UPDATE_TIME);
			// 初始化其他数据
			if (mPService != null) {
				SelectIndex = mPService.getCurrentPosition();
				mPService.isStartUpdateProgress(true);
				// 初始化播放模式
				updatePhonePlayMode();

				updateStateChanged(mPService.isPlaying());
			}
			// 这里设置文件列表
			if (mAdapter != null) {
				List<MusicInfo> list = MusicLoader.instance().getMusicList();
				mAdapter.updateList(list);
			}
		}
	}

	/**
	 * Reads the track length from the adapter's current list and shows it; the broadcast progress
	 * math uses this value.
	 */
	private void initPlayMsg(int position) {
		MusicLoader.MusicInfo mInfo = mAdapter.sbList.get(position);
		if (mInfo != null) {
			// 设置totaltime
			currentDuration = mInfo.getDuration();
			tvDuration.setText(BaseTool.parseDuration(currentDuration));
		}
	}

	/**
	 * 初始化U盘，一些设置和回调函数
	 */
	private void initUdiskMode() {
		if (mBluzManager != null) {
			if (ModeIndex == 1) {
				LogUtil.i(getClass(), "调用显示对话框");
				showPrepareDialog();
			}

			// If the device is not yet in mode 2, the request returns at once. onModeChanged(2)
			// then calls setDeviceFunction(1) again, and this time initUDiskMusic runs.
			if (mMode != 2) {
				mBluzManager.setMode(2);
			} else {
				initUDiskMusic();
			}
		}
	}

	/**
	 * Selects the row whose title equals the device's entry and copies in its artist; with
	 * duplicate titles the first one wins. Without a match, the device's 1-based index is used, so
	 * entry 3 selects row 2.
	 */
	private boolean hasListContainMusic(MusicEntry entry) {
		boolean isContainer = false;
		for (int i = 0; i < UDiskList.size(); i++) {
			MusicLoader.MusicInfo mInfo = UDiskList.get(i);
			if (mInfo.getTitle().equals(entry.name)) {
				SelectIndex = i;
				mInfo.setArtist(entry.artist);
				isContainer = true;
				break;
			}
		}
		// 列表中没有时按设备给出的序号选中
		if (!isContainer) {
			SelectIndex = entry.index - 1;
		}
		return isContainer;
	}

	/**
	 * Appends the entry to UDiskList as a new MusicInfo and always returns false.
	 */
	private boolean hasListContainMusic(String name, String artist) {
		boolean isContain = false;
		MusicLoader.MusicInfo info = new MusicLoader.MusicInfo();
		info.setTitle(name);
		info.setArtist(artist);
		UDiskList.add(info);
		return isContain;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_main_menu:
			Intent intent = new Intent(this, ActivityMain.class);
			startActivity(intent);
			// Going to the main menu finishes this screen; the equalizer below opens on top
			// without finishing it.
			finish();
			break;
		case R.id.btn_main_equalizer:
			Intent intent1 = new Intent(this, ActivityEqualizer.class);
			startActivity(intent1);
			break;
		// U盘
		case R.id.rl_song_udisk:
			LogUtil.i(getClass(), "点击--------->udisk");
			// Repeated taps on the active USB source are ignored, so the list load is not
			// restarted.
			if (ModeIndex != 1) {
				setDeviceFunction(1);
			}
			break;
		// SDCARD
		case R.id.rl_song_sdcard:
			Log.i(TAG, "SDcard");
			break;
		// phone
		case R.id.rl_song_phone:
			LogUtil.i(getClass(), "点击--------->phone");
			// Reapplied on every tap, even when already in phone mode, which refreshes the state
			// from the service.
			setDeviceFunction(3);
			setUDiskTxtVisibile(false);
			Log.i(TAG, "Phone");
			break;
		// 播放模式中的重复
		case R.id.rl_play_mode_single:
			// 判断是哪种模式
			if (ModeIndex == 3) {
				if (mPService != null) {
					// In phone mode, "single" toggles between one-track loop and sequence. The
					// buttons are redrawn at once from the service state.
					if (mPService.getCurrentMode() == PlayerService.MODE_ONE_LOOP) {
						mPService
								.setCurrentMode(PlayerService.MODE_SEQUENCE);
					} else {
						mPService
								.setCurrentMode(PlayerService.MODE_ONE_LOOP);
					}
				}
				updatePhonePlayMode();
			} else {
				// U盘模式下设置单曲循环和重复
				if (mMusicManager != null) {
					// Device loop code 1 is single and 3 is shuffle; tapping the active one sends
					// 0. The buttons are redrawn only when onLoopChanged reports the new code.
					if (mLoopPreset == 1) {
						mMusicManager
								.setLoopMode(0);
					} else {
						mMusicManager
								.setLoopMode(1);
					}
				}
			}

			break;
		case R.id.rl_play_mode_shuffle:
			// 判断是哪种模式
			if (ModeIndex == 3) {
				if (mPService != null) {
					if (mPService.getCurrentMode() == PlayerService.MODE_SHUFFLE) {
						mPService
								.setCurrentMode(PlayerService.MODE_SEQUENCE);
					} else {
						mPService
								.setCurrentMode(PlayerService.MODE_SHUFFLE);
					}
					updatePhonePlayMode();
				}
			}

			else {
				// U盘模式下设置随机播放和顺序播放
				if (mMusicManager != null) {
					if (mLoopPreset == 3) {
						mMusicManager
								.setLoopMode(0);
					} else {
						mMusicManager
								.setLoopMode(3);
					}
				}
			}
			break;
		case R.id.btn_song_pre:
			// 判断是哪种模式
			if (ModeIndex == 3) {
				if (mPService != null) {
					mPService.playLast();
				}
			} else if (ModeIndex == 1) {
				if (mMusicManager != null) {
					mMusicManager.previous();
				}
			}
			break;
		case R.id.btn_play_pause:
			if (ModeIndex == 3) {
				if (mPService != null) {
					// 判断播放的状态，播放或者暂停；会改变背景
					if (mPService.isPlaying()) {
						mPService.stop();
					} else {
						mPService.play(-1, -1);
						// 初始化开始播放的信息
						initPlayMsg(mPService.getCurrentPosition());
					}
				}
			} else if (ModeIndex == 1) {
				if (mMusicManager != null) {
					// mPlayStatePreset is the last state from onStateChanged; the button is
					// redrawn only after the device reports the new state.
					if (mPlayStatePreset == 1) {
						mMusicManager.play();
					} else {
						mMusicManager.pause();
					}
				}
			}
			break;
		case R.id.btn_song_next:
			// 判断是哪种模式
			if (ModeIndex == 3) {
				if (mPService != null) {
					mPService.playNext();
				}
			} else if (ModeIndex == 1) {
				if (mMusicManager != null) {
					mMusicManager.next();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Volume chosen by dragging or reported by the device; it is sent to the device when the drag
	 * ends.
	 */
	private int mCurVolume;
	private IMusicManager mMusicManager;

	/**
	 * Lights the button that matches the service mode; sequence and any other mode leave both
	 * unlit.
	 */
	private void updatePhonePlayMode() {
		if (mPService != null) {
			if (mPService.getCurrentMode() == PlayerService.MODE_ONE_LOOP) {
				BtnShuffle.setBackgroundResource(R.drawable.music_mode_random_01);
				BtnSingle
						.setBackgroundResource(R.drawable.music_mode_single);
			}else if (mPService.getCurrentMode() == PlayerService.MODE_SHUFFLE) {
				BtnShuffle
				.setBackgroundResource(R.drawable.music_mode_random);
		BtnSingle.setBackgroundResource(R.drawable.music_mode_single_01);
			} else {
				BtnShuffle
						.setBackgroundResource(R.drawable.music_mode_random_01);
				BtnSingle
						.setBackgroundResource(R.drawable.music_mode_single_01);
			}
		}

	}

	/**
	 * Same drawing as updatePhonePlayMode, keyed on the device loop code: 3 lights shuffle, 1
	 * lights single, and any other code lights neither.
	 */
	private void updateLoopChanged(int state) {
		if (state == 3) {
			BtnShuffle.setBackgroundResource(R.drawable.music_mode_random);
			BtnSingle
					.setBackgroundResource(R.drawable.music_mode_single_01);
		} else if (state == 1) {
			BtnShuffle
					.setBackgroundResource(R.drawable.music_mode_random_01);
			BtnSingle.setBackgroundResource(R.drawable.music_mode_single);
		} else {
			BtnShuffle
					.setBackgroundResource(R.drawable.music_mode_random_01);
			BtnSingle.setBackgroundResource(R.drawable.music_mode_single_01);
		}
	}

	/**
	 * 根据设备的播放状态进行修改
	 */
	private void updateStateChanged(int state) {
		if (state == 1) {
			btnPlayPause
					.setBackgroundResource(R.drawable.btn_playing_background);
		} else {
			btnPlayPause
					.setBackgroundResource(R.drawable.btn_pausing_background);
		}
	}

	/**
	 * 根据boolean进行修改
	 */
	private void updateStateChanged(boolean isPlaying) {
		if (isPlaying) {
			btnPlayPause
					.setBackgroundResource(R.drawable.btn_playing_background);
		} else {
			btnPlayPause
					.setBackgroundResource(R.drawable.btn_pausing_background);
		}
	}

	@Override
	protected void onDestroy() {
		LogUtil.i(getClass(), "ActivitySong onDestroy()");
		super.onDestroy();
		// Pending poll and paging messages are removed so neither runs against a destroyed
		// activity.
		mHandler.removeMessages(WHAT_UDISK_UPDATE_TIME);
		mHandler.removeMessages(MESSAGE_GET_PLISTENTRY);
		unbindService(conn);
		// Device callbacks are detached so they stop reaching this activity's views.
		releaseListener();
		lbm.unregisterReceiver(mLbcr);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private OnGlobalUIChangedListener mGlobalUIChangedListener = new OnGlobalUIChangedListener() {

		// Holds the last LINEIN notice so a later switch to mode 2 or 0 can close it.
		private DialogView dialog;

		@Override
		public void onVolumeChanged(int volume, boolean mute) {
			mCurVolume = volume;
			sbVolumeProgress.setProgress(volume);
			// A muted device locks the volume bar so it cannot be dragged.
			if (mute) {
				sbVolumeProgress.setEnabled(false);
			} else {
				sbVolumeProgress.setEnabled(true);
			}
		}

		@Override
		public void onModeChanged(int mode) {
			// The device mode decides the screen: 2 shows the USB disk, 0 the phone, and 3 a
			// LINEIN notice.
			mMode = mode;
			LocalUtil.printMode(mMode);
			if (mMode == 2) {
				LogUtil.i(getClass(), "USB");
				if (dialog != null) {
					dialog.dismiss();
				}
				setDeviceFunction(1);

			} else if (mMode == 0) {
				if (dialog != null) {
					dialog.dismiss();
				}
				// mMode is already 0 here, so setDeviceFunction(3) sends no new mode request. The
				// dismiss then closes the dialog that the original request opened.
				setDeviceFunction(3);
				dismissPrepareDialog();
			} else if (mMode == 3) {
				// A new notice is built on each LINEIN report, and only the most recent one is
				// kept in the field.
				dialog = new DialogView(ActivitySong.this);
				dialog.setMyTitle("温馨提示");
				dialog.setMyMessage("当前是LINEIN状态");
				dialog.show();
			}
		}

		@Override
		public void onEQChanged(int eq) {
		}

		@Override
		public void onBatteryChanged(int level, boolean charge) {
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only drags by the user are acted on, so programmatic setProgress calls from the poll and
		// the broadcasts cause no seeks.
		if (fromUser) {
			// The position becomes a fraction of the bar; for example, progress 50 of a max of 100
			// asks the service to seek to 0.5 of the track.
			float pro = (float) progress / seekBar.getMax();
			if (seekBar.getId() == R.id.sb_song_play_progress) {
				if (mPService != null) {
					mPService.changeProgress(pro);
				}
			} else if (seekBar.getId() == R.id.sb_song_sound_progress) {
				// Volume is only recorded here and sent in onStopTrackingTouch, so a drag sends a
				// single command.
				mCurVolume = progress;
			}
		}
	}

	private OnHotplugChangedListener mHotplugChangedListener = new OnHotplugChangedListener() {

		@Override
		public void onUhostChanged(boolean insert) {
			LogUtil.i(getClass(), "U盘插拔=" + insert);
			if (insert) {
				// Bit 0 of usedIndex tracks whether a USB disk is present.
				usedIndex = MathUtil.set_n_1(usedIndex, 0);
				tvTxtNoDisk.setVisibility(View.GONE);
			} else {
				usedIndex = MathUtil.set_n_0(usedIndex, 0);
				// 当前在U盘模式时清空列表并提示没有U盘
				if (ModeIndex == 1) {
					dismissPrepareDialog();
					LogUtil.i(getClass(), "U盘被拔-->消失");
					tvTxtNoDisk.setVisibility(View.VISIBLE);
					// After updateList(UDiskList), the adapter holds UDiskList itself, so clearing
					// this list empties UDiskList as well.
					mAdapter.sbList.clear();
					mAdapter.notifyDataSetChanged();
				}
			}
			// Refreshes which sources can be clicked from the updated bits.
			initDeviceFunction();
		}

		@Override
		public void onLineinChanged(boolean insert) {
		}

		@Override
		public void onCardChanged(boolean insert) {
			if (insert) {
				// Bit 1 tracks the card.
				usedIndex = MathUtil.set_n_1(usedIndex, 1);
			} else {
				usedIndex = MathUtil.set_n_0(usedIndex, 1);
			}
			initDeviceFunction();
		}
	};

	private OnManagerReadyListener mOnManagerReadyListener = new OnManagerReadyListener() {
		@Override
		public void onReady() {
			// Listeners are attached again once the manager reports it is ready.
			mBluzManager.setOnHotplugChangedListener(mHotplugChangedListener);
			mBluzManager.setOnGlobalUIChangedListener(mGlobalUIChangedListener);
		}
	};

	private void releaseManager() {
		if (mBluzManager != null) {
			LogUtil.i(getClass(), "释放BluzManager");
			mBluzManager.setOnGlobalUIChangedListener(null);
			mBluzManager.setOnHotplugChangedListener(null);
			mBluzManager.release();
			mBluzManager = null;
		}
	}

	private void releaseListener() {
		if (mBluzManager != null) {
			LogUtil.i(getClass(), "释放BluetoothManager监听");
			mBluzManager.setOnGlobalUIChangedListener(null);
			mBluzManager.setOnHotplugChangedListener(null);
		}
		if (mMusicManager != null) {
			mMusicManager.setOnMusicUIChangedListener(null);
			mMusicManager.setOnMusicEntryChangedListener(null);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected void onPause() {
		LogUtil.i(getClass(),"ActivitrySong onPause()");
		/**
		 * 界面跳转的时候将正在显示的对话框消除
		 */
		dismissPrepareDialog();
		super.onPause();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The volume chosen during the drag is sent to the device only when the finger lifts.
		if (seekBar.getId() == R.id.sb_song_sound_progress) {
			if (mBluzManager != null) {
				mBluzManager.setVolume(mCurVolume);
			}
		}
	}

	/**
	 * 音乐音频的适配器
	 *
	 */
	public class MyAdapter extends BaseAdapter {

		/**
		 * Keeps a reference to the list it is given rather than a copy; a null list keeps the
		 * previous one.
		 */
		private List<MusicLoader.MusicInfo> sbList = new ArrayList<MusicInfo>();

		public MyAdapter(List<MusicLoader.MusicInfo> sbList) {
			if (sbList != null) {
				this.sbList = sbList;
			}
		}

		public void updateList(List<MusicLoader.MusicInfo> sbList) {
			if (sbList != null) {
				this.sbList = sbList;
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return sbList.size();
		}

		@Override
		public Object getItem(int position) {
			return sbList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.item_song_list, null);
			}
			View viewLine = convertView.findViewById(R.id.view_item_vertical_line);
			RelativeLayout rlDetail = (RelativeLayout) convertView.findViewById(R.id.rl_item_song_detail);
			// The selected row gets a marker line and a tinted background; other rows get the same
			// color at alpha 0, which is transparent.
			if (SelectIndex == position) {
				viewLine.setVisibility(View.VISIBLE);
				rlDetail.setBackgroundColor(0xFFCCF5FC);
			} else {
				viewLine.setVisibility(View.INVISIBLE);
				rlDetail.setBackgroundColor(0x00CCF5FC);
			}
			TextView tvName = (TextView) convertView
					.findViewById(R.id.tv_song_item_name);
			TextView tvArtist = (TextView) convertView
					.findViewById(R.id.tv_song_item_artist);
			MusicInfo sb = sbList.get(position);
			tvName.setText(sb.getTitle());
			String artist = sb.getArtist();
			// An empty artist, or one containing "unknown", is shown as 未知.
			if (TextUtils.isEmpty(artist) || artist.contains("unknown")) {
				tvArtist.setText("未知");
			} else {
				tvArtist.setText(artist);
			}

			return convertView;
		}

	}

	class MyLocalBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 进度更新
			if (PlayerService.ACTION_UPDATE_PROGRESS.equals(action)) {
				int curTime = intent.getIntExtra(
						PlayerService.ACTION_UPDATE_PROGRESS, -1);
				// Both checks keep the division below away from zero; the multiply comes first, as
				// in the USB poll.
				if (curTime > 0 && currentDuration > 0) {
					String currentTime = BaseTool.parseDuration(curTime);
					tvCurTime.setText(currentTime);
					// 求取当前进度条
					int currentProgress = (sbPlayProgress.getMax() * curTime)
							/ (currentDuration);
					// Progress is applied only while the bar is enabled, so it is not moved in USB
					// mode, where the bar is locked.
					if (sbPlayProgress.isEnabled()) {
						sbPlayProgress.setProgress(currentProgress);
					}
				}
				// 播放状态的更新
			} else if (PlayerService.ACTION_UPDATE_PLAY_STATE.equals(action)) {
				boolean isPlaying = intent.getBooleanExtra(
						PlayerService.ACTION_UPDATE_PLAY_STATE, false);
				if (isPlaying) {
					btnPlayPause
							.setBackgroundResource(R.drawable.btn_playing_background);
				} else {
					btnPlayPause
							.setBackgroundResource(R.drawable.btn_pausing_background);
				}
				// 当前音乐的更新
			} else if (PlayerService.ACTION_UPDATE_CURRENT_MUSIC.equals(action)) {
				int currentPlaying = intent.getIntExtra(
						PlayerService.ACTION_UPDATE_CURRENT_MUSIC, -1);
				// A negative index means the extra was missing.
				if (currentPlaying >= 0) {
					// 改变列表显示
					SelectIndex = currentPlaying;
					mAdapter.notifyDataSetChanged();
					MusicLoader.MusicInfo mInfo = mAdapter.sbList
							.get(SelectIndex);
					// The new track's length is read from the adapter list, so the index must be
					// valid for that list.
					if (mInfo != null) {
						// 设置totaltime
						currentDuration = mInfo.getDuration();
						tvDuration
								.setText(BaseTool.parseDuration(currentDuration));
					}
				}
			} else if ("BluetoothBoxControl.key".endsWith(action)) {
				String cmdType = intent
						.getStringExtra("command");
				LogUtil.i(getClass(), "--------------------->" + cmdType);
				if (mPService != null) {
					// Remote keys act only in phone mode; play, pause and play-pause all toggle
					// the current state.
					if (ModeIndex == 3) {
						if ("next".equals(cmdType)) {
							mPService.playNext();
						} else if ("pre"
								.equals(cmdType)) {
							mPService.playLast();
						} else if ("play-pause"
								.equals(cmdType)
								|| "play"
										.equals(cmdType)
								|| "pause"
										.equals(cmdType)) {
							if (mPService.isPlaying()) {
								mPService.stop();
							} else {
								mPService.play(-1, -1);
								initPlayMsg(mPService.getCurrentPosition());
							}
						}
					}
				}
			}
		}
	}

	private OnMusicUIChangedListener mMusicUIChangedListener = new OnMusicUIChangedListener() {

		@Override
		public void onLoopChanged(int loop) {
			// The last device loop code and play state are kept for the toggles in onClick.
			mLoopPreset = loop;
			updateLoopChanged(mLoopPreset);
		}

		@Override
		public void onStateChanged(int state) {
			mPlayStatePreset = state;
			updateStateChanged(mPlayStatePreset);
		}
	};
	/**
	 * Both stay 0 until the device reports a value.
	 */
	protected int mLoopPreset;
	protected int mPlayStatePreset;
	boolean isChanged = false;

	/**
	 * 播放列表中的音乐改变之后的回调，进行相关的UI更新
	 */
	private OnMusicEntryChangedListener mMusicEntryChangedListener = new OnMusicEntryChangedListener() {

		@Override
		public void onChanged(MusicEntry entry) {
			LogUtil.i(getClass(), "-------------->改变播放=" + entry.toString());
			// Only acts in USB mode: it selects the row for the device's current entry and reads
			// the track length from the manager.
			if (ModeIndex == 1) {
				hasListContainMusic(entry);
				mAdapter.notifyDataSetChanged();
				if (mMusicManager != null) {
					currentDuration = mMusicManager.getDuration();
					tvDuration.setText(BaseTool.parseDuration(currentDuration));
				}
			}
		}
	};

	/**
	 * USB playlist, filled from the cache or page by page, and shared with the adapter once passed
	 * to updateList.
	 */
	private List<MusicLoader.MusicInfo> UDiskList = new ArrayList<MusicInfo>();

	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			SelectIndex = position;
			mAdapter.notifyDataSetChanged();
			if (ModeIndex == 3) {
				initPlayMsg(position);
				// Phone rows map directly to service positions, and playback starts from 0.
				mPService.play(position, 0);
			} else if (ModeIndex == 1) {
				if (mMusicManager != null) {
					// The device numbers songs from 1, so row 0 selects song 1.
					mMusicManager.select(position + 1);
				}
			}

		}
	};
	private MyAdapter mAdapter;
	private boolean isSDCardPListUpdate = false;
	private boolean isUhostPListUpdate = false;
	// Pages asked for and not yet come, and how many of those belong to a list since cleared.
	private int mPagesAsked;
	private int mStalePages;

	private OnPListEntryReadyListener mOnPListEntryReadyListener = new OnPListEntryReadyListener() {

		@Override
		public void onReady(List<PListEntry> entrys) {
			// Each arriving page reduces the outstanding count, including pages that are then
			// dropped.
			mPagesAsked--;
			if (mStalePages > 0) {
				mStalePages--;
				return;
			}
			// Pages that arrive after a switch to another device are dropped, and the loop ends.
			if (entrys != null && ModeIndex == 1) {
				for (PListEntry entry : entrys) {
					LogUtil.i(getClass(), "获取到的文件=" + entry.toString());
					if (entry != null) {
						hasListContainMusic(entry.name, entry.artist);
					}
				}
				if (mAdapter != null) {
					mAdapter.updateList(UDiskList);
				}
				// The dialog closes once the list holds more than 8 rows, while paging carries on.
				if (UDiskList.size() > 8) {
					dismissPrepareDialog();
				}

				// Asks for the next page 10 ms later. MESSAGE_GET_PLISTENTRY decides whether more
				// remain or whether to cache the finished list.
				mHandler.sendEmptyMessageDelayed(MESSAGE_GET_PLISTENTRY, 10);
			}
		}
	};
}
