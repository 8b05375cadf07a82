/*
 * Lists nearby and connected Bluetooth devices, connects to the one the user taps, and after a
 * connection runs a challenge check with the device before opening the main screen. init takes the
 * shared connector from BaseTool and registers discovery and connection listeners. onResume and
 * the refresh button call refresh, which either asks for Bluetooth to be enabled or calls
 * startDiscovery to rebuild mDeviceEntries and scan. Discovery callbacks add or update DeviceEntry
 * rows, whose int state picks the label MyAdapter shows. On connection, verifyFun sends two random
 * numbers as a custom command and checks the device's reply.
 */
package com.solneto.btconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.solneto.enke.R;
import com.solneto.main.ActivityMain;
import com.solneto.utils.BaseTool;
import com.solneto.utils.Const;
import com.solneto.utils.LogUtil;
import com.solneto.utils.MathUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙连接界面
 */
public class ActivityBTConnect extends Activity {
	
	//打开蓝牙对话框的Request code
	private static final int REQUEST_BLUETOOTH_ON = 100;
	//连接时的最大重试次数
	private static final int MAX_RETRY_TIMES = 5;
	private ListView lvDevices;
	private MyAdapter mAdapter;
	//存储列表中显示的设备
	private List<DeviceEntry> mDeviceEntries;
	//连接类实例
	private IBluzDevice mBluzConnector;
	//连接时的重试次数
	private int mConnectRetryTimes;
	//发现监听是否已经开始
	private boolean mDiscoveryStarted;
	//保存当前广告
	private ImageView ivAdv;
	private TextView tvLoading;
	
	
	/**
	 * One list row: a device plus the int state code that MyAdapter turns into a status label and
	 * that connection callbacks overwrite.
	 */
	public static class DeviceEntry {
		public BluetoothDevice device;
		public int state;

		public DeviceEntry(BluetoothDevice device, int state) {
			this.device = device;
			this.state = state;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bt_connect);
		// The list must exist before initViews, whose adapter reads its size, and before init
		// registers callbacks that add to it.
		mDeviceEntries=new ArrayList<DeviceEntry>();
		initViews();
		init();

	}
	/**
	 * 初始化控件
	 */
	private void initViews() {
		// tvLoading is found before initAdv runs, because AsyncTask.execute calls onPreExecute on
		// this thread right away and that shows tvLoading.
		tvLoading = (TextView) findViewById(R.id.tv_bluetooth_loading);
		ivAdv = (ImageView) findViewById(R.id.iv_container_adv);
		//初始化广告
		initAdv();
		lvDevices=(ListView) findViewById(R.id.lv_bluetooth_device);
		mAdapter = new MyAdapter();
		lvDevices.setAdapter(mAdapter);
		lvDevices.setOnItemClickListener(new MOnItemClickListener());
		lvDevices.setOnItemLongClickListener(new MOnItemLongClickListener());
		RelativeLayout rlMenu=(RelativeLayout) findViewById(R.id.btn_main_menu);
		rlMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(ActivityBTConnect.this,ActivityMain.class);
				startActivity(intent);
			}
		});
		RelativeLayout btnReflush=(RelativeLayout) findViewById(R.id.btn_main_reflush);
		btnReflush.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh(true);
			}
		});
	}

	private AlertDialog mAlertDialog;
	/**
	 * Time of the last counted user refresh on an empty list; it starts at 0, so the first such
	 * tap only records the time.
	 */
	private long refreshTime=0;
	/**
	 * Called from onResume with false and from the refresh button with true; only the user path
	 * can open the settings prompt.
	 */
	public void refresh(boolean requestFromUser) {
		if (mBluzConnector.isEnabled()) {
			// With Bluetooth on, taps on an empty list are compared with refreshTime: a tap at 0 s
			// and another at 3 s give t = 3000, over 2000 and under 5000, so the settings prompt
			// opens; a tap 1 s later gives t = 1000 and changes nothing, and a 6 s gap only resets
			// the timer. Discovery restarts in every case.
			if (requestFromUser && mDeviceEntries.size() == 0) {
				long t=System.currentTimeMillis()-refreshTime;
				if(t>2*1000){
					refreshTime=System.currentTimeMillis();
					if(t<5*1000){
						showSetting();
					}
				}
			}
			startDiscovery();
		} else {
			// On one device model the adapter is switched on directly and scanning starts at once;
			// on others the system enable prompt opens and onActivityResult continues from there.
			if (Build.MODEL.contains("SM-N9006")) {
				mBluzConnector.enable();
				startDiscovery();
			} else {
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(intent, REQUEST_BLUETOOTH_ON);
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the enable prompt's answer is handled: accepting starts discovery, declining closes
		// this screen, and any other result code does nothing.
		if (requestCode == REQUEST_BLUETOOTH_ON) {
			if (resultCode == Activity.RESULT_OK) {
				startDiscovery();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				ActivityBTConnect.this.finish();
			}
			return;
		}
	}

	/**
	 * Non-cancelable, so back presses do not close it; only its two buttons do, and both clear
	 * mAlertDialog through dismissDialogShowSetting.
	 */
	private void showSetting() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("打开蓝牙设置界面");
		builder.setMessage("打开蓝牙设置界面");
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialogShowSetting();
				Intent intent = new Intent(
						android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialogShowSetting();
					}
				});
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	private void dismissDialogShowSetting() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}

	/**
	 * Matches by address string rather than object identity, so a device reported again as a
	 * different BluetoothDevice object still finds its row; a null list or device gives null.
	 */
	private DeviceEntry findEntry(BluetoothDevice device) {
		if (mDeviceEntries == null || device == null) {
			return null;
		}
		for (DeviceEntry entry : mDeviceEntries) {
			if (entry.device.getAddress().equals(device.getAddress())) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Allows at most MAX_RETRY_TIMES (5) retries in a row: with the count at 0 to 4 it retries and
	 * counts up; the sixth failure resets the count to 0 and returns false so the caller shows a
	 * failure toast. startDiscovery also resets the count.
	 */
	private boolean retry(BluetoothDevice device) {
		boolean retry = false;
		if (mConnectRetryTimes < MAX_RETRY_TIMES) {
			mBluzConnector.retry(device);
			mConnectRetryTimes++;
			retry = true;
		} else {
			mConnectRetryTimes = 0;
		}
		return retry;
	}

	private void init() {
		mBluzConnector = BaseTool.getBluzConnector();
		LogUtil.i(getClass(), "获取到的连接1="+mBluzConnector);
		mBluzConnector.setOnDiscoveryListener(new IBluzDevice.OnDiscoveryListener() {
			@Override
			public void onFound(BluetoothDevice device) {
				LogUtil.i(getClass(), "onFound()");
				LogUtil.i(getClass(), "device=" + device.getName() + "," + device.getAddress());
				if (device != null) {
					DeviceEntry entry = findEntry(device);
					// Only unseen devices with a non-empty name are added, starting in state 3;
					// rows already present keep their state.
					if (entry == null) {
						if (!TextUtils.isEmpty(device.getName())) {
							entry = new DeviceEntry(device, 3);
							mDeviceEntries.add(entry);
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			}

			@Override
			public void onDiscoveryStarted() {
				LogUtil.i(getClass(), "onDiscoveryStarted()");
			}
			@Override
			public void onDiscoveryFinished() {
				LogUtil.i(getClass(), "onDiscoveryFinished()");
			}
			@Override
			public void onConnectionStateChanged(BluetoothDevice device, int state) {
				LogUtil.i(getClass(), "onConnectionStateChanged()-->" + state);
				LogUtil.i(getClass(), "device=" + device.getName() + "," + device.getAddress());
				if (device != null) {
					DeviceEntry entry = findEntry(device);
					// A state change for an unlisted device adds it even when its name is empty,
					// unlike onFound.
					if (entry == null) {
						entry = new DeviceEntry(device, state);
						mDeviceEntries.add(entry);
					}
					// Codes 4 and 14 are never stored: 4 becomes 3 and 14 becomes 1, and a retry
					// is attempted; only when retries run out is a toast shown, so a sixth 4 in a
					// row stores 3 and shows the toast.
					if (state == 4) {
						state = 3;
						if (!retry(device)) {
							Toast.makeText(ActivityBTConnect.this, "音频连接失败", Toast.LENGTH_SHORT).show();
						}
					} else if (state == 14) {
						state = 1;
						if (!retry(device)) {
							Toast.makeText(ActivityBTConnect.this, "数据连接失败", Toast.LENGTH_SHORT).show();
						}
					}
					entry.state = state;
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		// 连接监听器
		mBluzConnector.setOnConnectionListener(new IBluzDevice.OnConnectionListener() {
			@Override
			public void onDisconnected(BluetoothDevice device) {
				LogUtil.i(getClass(), "连接断开 onDisconnected()");
				// 1.释放连接类
				BaseTool.releaseManager();
				// 2.广播连接断开
				 Intent i=new Intent();
				 // The drop is announced as a local broadcast with action ACTION_DISCONNECTED;
				 // this callback does not touch the list, whose rows change only through
				 // onConnectionStateChanged.
				 i.setAction("ACTION_DISCONNECTED");
				 LocalBroadcastManager.getInstance(ActivityBTConnect.this).sendBroadcast(i);
			}
			@Override
			public void onConnected(BluetoothDevice device) {
				// SharedPreferences sleep_data
				SharedPreferences sp = getSharedPreferences("Sleep_Data", Activity.MODE_PRIVATE);
				// Resets sleep_index in the Sleep_Data preferences to 0 on every connection,
				// written synchronously with commit before verification starts.
				sp.edit().putInt("sleep_index", 0).commit();
				LogUtil.i(getClass(),"连接成功 onConnected()");

				verifyFun(); //连接成功开始校验
			}
		});
	}

	/**
	 * 验证访问秘钥
	 * 
	 */
	private void verifyFun() {

		// key1 and key2 are final so the reply listener checks the answer against the same values
		// that are sent.
		final int key1 = MathUtil.getRandomNum(1000);
		final int key2 = MathUtil.getRandomNum(10);
		final int keySend = BluzManager.buildKey(3, 132);
		final int keyAnswer = BluzManager.buildKey(5, 132);
		BluzManager manager = BaseTool.getBluzManager(null,null,null);
		// The listener is registered before sendCustomCommand so a reply that arrives at once is
		// not missed; replies whose what differs from keyAnswer are ignored.
		manager.setOnCustomCommandListener(new BluzManagerData.OnCustomCommandListener() {

			@Override
			public void onReady(int what, int arg1, int arg2, byte[] extra) {
				if (what == keyAnswer) {
					// On a passing check the main screen opens with isVerified true and this
					// screen finishes; on failure a dialog that outside touches and a first back
					// press cannot close offers only a button that ends the process.
					boolean isLegal = MathUtil.verifyData(key1, key2, arg1);
					if (isLegal) {// 校验密钥成功
						Intent intent = new Intent(ActivityBTConnect.this ,
								ActivityMain.class);
						intent.putExtra("isVerified", true);
						startActivity(intent);
						ActivityBTConnect.this.finish();

					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ActivityBTConnect.this );
						builder.setTitle("警告");
						builder.setMessage("请使用星河的正版软件！");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {

										android.os.Process.killProcess(android.os.Process.myPid());
										System.exit(0);
									}

									});
						AlertDialog dialog = builder.create();
						dialog.setCanceledOnTouchOutside(false); // 设置点击屏幕不能关闭对话框
						dialog.setOnKeyListener((DialogInterface.OnKeyListener) (dialog1, keyCode, event) -> {
							if (keyCode == KeyEvent.KEYCODE_BACK
									&& event.getRepeatCount() == 0) {
								return true; // 禁止系统对返回键的处理，主要是为了禁止用硬件back键关闭对话框
							}
							return false; // 其余交由系统处理
						});
						dialog.show();

					}
				}
			}
		});
		manager.sendCustomCommand(keySend, key1, key2, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh(false);
	}



	/**
	 * Order matters: the flag and retry count are reset first, then initEntry rebuilds the list
	 * around any connected device, then the scan adds more rows through onFound.
	 */
	private void startDiscovery() {
		mDiscoveryStarted = false;
		mConnectRetryTimes = 0;
		initEntry();
		mBluzConnector.startDiscovery();
	}

	/**
	 * 加载广告
	 */
	private void initAdv() {
		AsyncTask<String, Void, Bitmap> bmTask = new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				tvLoading.setVisibility(View.VISIBLE);
			}
			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap bitmap = null;
				HttpURLConnection con = null;
				try {
					URL url = new URL(params[0]);
					con = (HttpURLConnection) url.openConnection();
					con.setConnectTimeout(6000);
					con.setDoInput(true); // 设置是否从httpUrlConnection读入，默认情况下是true
					con.setUseCaches(false); // Whether the protocol will use any
												// caching in case it is capable
					InputStream is = con.getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closes the connection and its stream whether or not the image came.
					if (con != null) con.disconnect();
				}
				return bitmap;
			}
			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					ivAdv.setImageBitmap(result);
				}
				tvLoading.setVisibility(View.GONE);
			}
		};
		bmTask.execute(Const.SERVICE_URL);
	}
	
	/**
	 * Clears the list when mDiscoveryStarted is false, which startDiscovery ensures, then re-adds
	 * the connected device: a data connection gets default 11, otherwise an audio connection gets
	 * 1, and with neither the list stays empty.
	 */
	private void initEntry() {
		if (!mDiscoveryStarted) {
			mDeviceEntries.clear();
		}
		int defState = 3;
		BluetoothDevice connectedDevice = mBluzConnector.getConnectedDevice();
		if (connectedDevice != null) {
			defState = getEntryState(connectedDevice, 11);
		} else {
			connectedDevice = mBluzConnector.getConnectedA2dpDevice();
			if (connectedDevice != null) {
				defState = getEntryState(connectedDevice, 1);
			}
		}
		if (connectedDevice != null && findEntry(connectedDevice) == null) {
			mDeviceEntries.add(new DeviceEntry(connectedDevice, defState));
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns the stored state of the row whose device equals the given one, or the passed default
	 * when no row matches, as right after initEntry has cleared the list.
	 */
	private int getEntryState(BluetoothDevice device, int state) {
		for (DeviceEntry entry : mDeviceEntries) {
			if (entry.device.equals(device)) {
				state = entry.state;
				break;
			}
		}
		return state;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The discovery listener is removed so later scan callbacks no longer add to this
		// activity's list; the connection listener stays set.
		if (mBluzConnector != null) {
			mBluzConnector.setOnDiscoveryListener(null);
		}
	}
	
	/**
	 * Rows map one to one onto mDeviceEntries, and getItemId is just the position.
	 */
	class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return mDeviceEntries.size();
		}
		@Override
		public Object getItem(int position) {
			return mDeviceEntries.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=null;
			// A new row is inflated only when no recycled view is passed in.
			if (convertView == null) {
				v=View.inflate(ActivityBTConnect.this, R.layout.item_device_list, null);
			} else {
				v=convertView;
			}
			TextView tvName=(TextView) v.findViewById(R.id.tv_device_item_name);
			TextView tvState=(TextView) v.findViewById(R.id.tv_device_item_state);
			Button btnDisconn=(Button) v.findViewById(R.id.btn_device_disconnect);
			DeviceEntry itemEntry = mDeviceEntries.get(position);
			// A fresh listener bound to this row's entry is set on every call, so a recycled
			// button acts on the row it now shows.
			btnDisconn.setOnClickListener(new DisConnectClicklistener(itemEntry));
			
			// A null device shows a fixed placeholder name instead of calling getName.
			if (itemEntry.device == null) {
				tvName.setText("Audio_SPP_Stub");
			} else {
				tvName.setText(itemEntry.device.getName());
			}
			// Visibility is reset to GONE on every call so that, among recycled rows, only a state
			// 11 row shows the disconnect button.
			btnDisconn.setVisibility(View.GONE);
			switch (itemEntry.state) {
			case 5:
				tvState.setText("蓝牙配对...");
				break;
			case 3:
				tvState.setText("连接已断开");
				break;
			case 1:
				tvState.setText("音频已连接");
				break;
			case 2:
				tvState.setText("音频连接...");
				break;
			case 11:
				tvState.setText("数据已连接");
				btnDisconn.setVisibility(View.VISIBLE);
				break;
			case 12:
				tvState.setText("数据连接...");
				break;
			}
			return v;
		}
	}
	
	class MOnItemClickListener implements AdapterView.OnItemClickListener{ //连接点击
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tap only asks the connector to connect; the outcome comes back through
			// onConnectionStateChanged and, on success, onConnected.
			DeviceEntry itemEntry = mDeviceEntries.get(position);
			mBluzConnector.connect(itemEntry.device);
		}
	}
	
	class MOnItemLongClickListener implements AdapterView.OnItemLongClickListener{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Returning false leaves long presses unconsumed.
			return false;
		}
	}

	/**
	 * Holds the entry it was created with, so the confirmation names and disconnects that row's
	 * device.
	 */
	class DisConnectClicklistener implements View.OnClickListener {
		private DeviceEntry entry;
		public DisConnectClicklistener(DeviceEntry entry) {
			super();
			this.entry = entry;
		}
		@Override
		public void onClick(View v) {
			//创建对话框，确认断开连接
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ActivityBTConnect.this);
			builder.setTitle("断开连接");
			builder.setMessage("确认与设备 " + entry.device.getName()+ " 断开连接?");
			builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The row's own device: the connection may have dropped meanwhile.
							BluetoothDevice device = entry.device;
							LogUtil.i(getClass(), "断开连接=" + device.getName()+ ",address=" + device.getAddress());
							mBluzConnector.disconnect(device);
							dialog.dismiss();
						}
					});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

}
