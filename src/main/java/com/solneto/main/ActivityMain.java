/*
 * Main menu screen that shows or hides ten feature rows from a flag word, showMenu, and opens the
 * screen for whichever row is tapped. onResume sets the starting flags from two things: whether
 * the shared connector has a connected device, and whether the launching intent marked it
 * verified. It also registers hotplug and global UI listeners on the BluzManager and redraws the
 * rows with initMenu. Hotplug events later flip the line-in and card flags and redraw, while the
 * USB host event only greys out the U disk row. Pressing back ends the whole process, and
 * onDestroy releases the manager through BaseTool.
 */
package com.solneto.main;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.solneto.alarm.ActivityAlarmList;
import com.solneto.audio.ActivityAudioInput;
import com.solneto.btconnect.ActivityBTConnect;
import com.solneto.enke.R;
import com.solneto.equalizer.ActivityEqualizer;
import com.solneto.song.ActivitySong;
import com.solneto.utils.BaseTool;
import com.solneto.utils.LogUtil;
import com.solneto.utils.MathUtil;
import com.solneto.view.CusDialog;

public class ActivityMain extends Activity implements View.OnClickListener {

	/**
	 * Row containers and their labels; each row's index in initMenu ties it to one position in
	 * showMenu.
	 */
	private RelativeLayout rlLed, rlSleep, rlBtPush, rlUdisk, rlRadio, rlAlarm, rlAudio, rlBTConennect, rlFiber, rlSDcard;
	private TextView tvLed, tvSleep, tvBtPush, tvUdisk, tvRadio, tvAlarm, tvAudio, tvBTConennect, tvFiber, tvSDcard;
	private BluzManager mBluzManager;
	
	/**
	 * Position i of this word controls row i in initMenu, and the hotplug callbacks change
	 * positions 6 and 9 at run time.
	 */
	private int showMenu = 206;//二进制11001110 可以用参数控制那个菜单是否显示or点灭
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        setContentView(R.layout.activity_main);
        
        initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IBluzDevice mBluzConnector = BaseTool.getBluzConnector();
		if(mBluzConnector != null){
			BluetoothDevice blueDev = mBluzConnector.getConnectedDevice();
			if(blueDev != null){
				// The listeners are set here and set again in onReady, so they are in place
				// whether or not the manager is ready yet.
				this.mBluzManager = BaseTool.getBluzManager(mOnManagerReadyListener, null, null);
				mBluzManager.setOnHotplugChangedListener(mHotplugChangedListener);
				mBluzManager.setOnGlobalUIChangedListener(mGlobalUIChangedListener);
				
				// When the extra is absent, the value is false, which selects the reduced menu
				// 132.
				boolean isVerified = getIntent().getBooleanExtra("isVerified", false);
				LogUtil.i(getClass(), "是否验证="+isVerified);
				if(isVerified){
					showMenu = 206;//11001110
				}else{
					showMenu = 132;//10000100
				}
			}else{//查看是设备no connect,则设置不能显示的内容
				// Without a connected device, the screen gets the same reduced flags as an
				// unverified one.
				showMenu = 132;
			}
		}else{
			showMenu = 132;
		}
		// Redrawn on every resume, so any flags changed by hotplug events are replaced by the
		// value chosen above.
		initMenu();
	}
	
    private void initViews(){
        Button btnMenu = (Button) findViewById(R.id.btn_main_menu);
        btnMenu.setOnClickListener(this);
        
        RelativeLayout btnEqualizer = (RelativeLayout) findViewById(R.id.btn_main_equalizer);
        btnEqualizer.setOnClickListener(this);
        
        rlLed = (RelativeLayout) findViewById(R.id.rl_main_led);
        tvLed = (TextView) findViewById(R.id.tv_txt_led);
        rlLed.setOnClickListener(this);
        rlSleep = (RelativeLayout) findViewById(R.id.rl_main_sleep);
        tvSleep = (TextView) findViewById(R.id.tv_txt_sleep);
        rlSleep.setOnClickListener(this);
        rlBtPush = (RelativeLayout) findViewById(R.id.rl_main_btpush);
        tvBtPush = (TextView) findViewById(R.id.tv_txt_btpush);
        rlBtPush.setOnClickListener(this);
        rlUdisk = (RelativeLayout) findViewById(R.id.rl_main_udisk);
        tvUdisk = (TextView) findViewById(R.id.tv_txt_udisk);
        rlUdisk.setOnClickListener(this);
        rlRadio = (RelativeLayout) findViewById(R.id.rl_main_radio);
        tvRadio = (TextView) findViewById(R.id.tv_txt_radio);
        rlRadio.setOnClickListener(this);
        rlAlarm = (RelativeLayout) findViewById(R.id.rl_main_alarm);
        tvAlarm = (TextView) findViewById(R.id.tv_txt_alarm);
        rlAlarm.setOnClickListener(this);
        rlAudio = (RelativeLayout) findViewById(R.id.rl_main_audio);
        tvAudio = (TextView) findViewById(R.id.tv_txt_audio);
        rlAudio.setOnClickListener(this);
        rlBTConennect = (RelativeLayout) findViewById(R.id.rl_main_btconnect);
        tvBTConennect = (TextView) findViewById(R.id.tv_txt_btconnect);
        rlBTConennect.setOnClickListener(this);
        rlFiber = (RelativeLayout) findViewById(R.id.rl_main_fiber);
        tvFiber = (TextView) findViewById(R.id.tv_txt_fiber);
        rlFiber.setOnClickListener(this);
        rlSDcard = (RelativeLayout) findViewById(R.id.rl_main_sdcard);
        tvSDcard = (TextView) findViewById(R.id.tv_txt_sdcard);
        rlSDcard.setOnClickListener(this);
    }
    
    private void initMenu(){
		// The cases use a fixed order: led, sleep, bt push, U disk, radio, alarm, audio, BT
		// connect, fiber, SD card. The hotplug indices 6 and 9 depend on this order, so reordering
		// the cases breaks them.
		for (int i = 0; i < 10; i++) {
			boolean isShow = MathUtil.get_n(showMenu, i);
			switch (i) {
				case 0:
					// Hidden rows use GONE, so they take no space in the layout.
					rlLed.setVisibility(isShow ? View.VISIBLE : View.GONE);
					break;
				case 1:
					rlSleep.setVisibility(isShow ? View.VISIBLE : View.GONE);
					break;
				case 2:
					rlBtPush.setVisibility(isShow ? View.VISIBLE : View.GONE);
					break;
				case 3:
					rlUdisk.setVisibility(isShow ? View.VISIBLE : View.GONE);
					break;
				case 4:
					rlRadio.setVisibility(isShow ? View.VISIBLE : View.GONE);
					break;
				case 5:
					rlAlarm.setVisibility(isShow ? View.VISIBLE : View.GONE);
					break;
				case 6:
					rlAudio.setVisibility(isShow ? View.VISIBLE : View.GONE);
					break;
				case 7:
					rlBTConennect.setVisibility(isShow ? View.VISIBLE : View.GONE);
					break;
				case 8:
					rlFiber.setVisibility(isShow ? View.VISIBLE : View.GONE);
					break;
				case 9:
					rlSDcard.setVisibility(isShow ? View.VISIBLE : View.GONE);
					break;
			}
		}
	}
    
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_main_equalizer:
				Intent intent = new Intent(ActivityMain.this, ActivityEqualizer.class);
				startActivity(intent);
				break;
			case R.id.rl_main_sleep://设置睡眠
				// The key is built from 4 and 129 on each click and captured by the dialog
				// callback below.
				final int setKey = BluzManager.buildKey(4, 129);//构建要设置的key
				final CusDialog dialog = new CusDialog(this);
				dialog.setOnPositiveListener(new CusDialog.OnPositiveListener() {
					@Override
					public void OnClick(int value) {
						LogUtil.i(getClass(), "睡眠="+value);
						// The dialog value is multiplied by 30 before it is sent, so a choice of 2
						// goes out as 60.
						mBluzManager.sendCustomCommand(setKey, 0, value * 30, null);
					}
				});
				dialog.show();
				break;
			case R.id.rl_main_btpush:
				Intent intent2 = new Intent(ActivityMain.this, ActivitySong.class);
	    		// Bt push and U disk open the same song screen and differ only in the ModeIndex
	    		// extra: 3 here and 1 below.
	    		intent2.putExtra("ModeIndex", 3);
	    		startActivity(intent2);
				break;
			case R.id.rl_main_udisk:
				Intent intent3 = new Intent(ActivityMain.this, ActivitySong.class);
	    		intent3.putExtra("ModeIndex", 1);
	    		startActivity(intent3);
				break;
			case R.id.rl_main_alarm:
				Intent intent4 = new Intent(ActivityMain.this, ActivityAlarmList.class);
				startActivity(intent4);
				break;
			case R.id.rl_main_audio:
				Intent intent5 = new Intent(ActivityMain.this, ActivityAudioInput.class);
				startActivity(intent5);
				break;
			case R.id.rl_main_btconnect:
				Intent intent6 = new Intent(ActivityMain.this, ActivityBTConnect.class);
				startActivity(intent6);
				
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The release goes through BaseTool, which is also where the equalizer screen obtains its
		// manager.
		BaseTool.releaseManager();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the normal back handling, this kills the process and exits, so back from this
		// screen ends the app instead of returning to an earlier screen.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
	
	private BluzManagerData.OnManagerReadyListener mOnManagerReadyListener = new BluzManagerData.OnManagerReadyListener() {
		
		@Override
		public void onReady() {	
			// Registers the same two listeners again once the manager signals that it is ready.
			mBluzManager.setOnHotplugChangedListener(mHotplugChangedListener);//监听热插拔
			mBluzManager.setOnGlobalUIChangedListener(mGlobalUIChangedListener);//监听全局状态量
		}
	};
	
	private BluzManagerData.OnHotplugChangedListener mHotplugChangedListener = new BluzManagerData.OnHotplugChangedListener() {
		
		@Override
		public void onUhostChanged(boolean pluggedIn) {
			// Greys out the U disk row instead of hiding it: the row is disabled with #666666 text
			// when unplugged, and enabled with black text when a disk is plugged in.
			rlUdisk.setEnabled(pluggedIn);
			tvUdisk.setTextColor(pluggedIn ? Color.parseColor("#000000") : Color.parseColor("#666666"));
		}
		
		@Override
		public void onLineinChanged(boolean pluggedIn) {
			if(pluggedIn){
				// Line-in turns the audio row at index 6 on or off, and the menu is then redrawn.
				showMenu = MathUtil.set_n_1(showMenu, 6);
			}else{
				showMenu = MathUtil.set_n_0(showMenu, 6);
			}
			initMenu();
		}
		
		@Override
		public void onCardChanged(boolean pluggedIn) {
			LogUtil.i(getClass(), "监听card"+pluggedIn);
			if(pluggedIn){
				// The card event turns the SD card row at index 9 on or off.
				showMenu = MathUtil.set_n_1(showMenu, 9);
			}else{
				showMenu = MathUtil.set_n_0(showMenu, 9);
			}
			initMenu();
		}
	};
	
	private BluzManagerData.OnGlobalUIChangedListener mGlobalUIChangedListener = new BluzManagerData.OnGlobalUIChangedListener() {

		// These callbacks are required by the interface and do nothing here.
		@Override
		public void onEQChanged(int eqMode) {
		}

		@Override
		public void onVolumeChanged(int volume, boolean mute) {
		}

		@Override
		public void onModeChanged(int workingMode) {
		}

		@Override
		public void onBatteryChanged(int capacity, boolean charging) {
		}
	};
	
}
