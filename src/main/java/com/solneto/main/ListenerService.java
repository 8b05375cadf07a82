/*
 * Background service that turns connect and disconnect events from the shared Bluz connector into
 * app-local broadcasts. Each broadcast has action ACTION.CONNECTION and a command extra of
 * connected or disconnected. The listener is set once in onCreate, and only if a connector exists.
 */
package com.solneto.main;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.actions.ibluz.factory.IBluzDevice;
import com.solneto.utils.BaseTool;
import com.solneto.utils.LogUtil;

public class ListenerService extends Service {

	private LocalBroadcastManager lbm;
	private static final String ACTION_CONNECTION = "ACTION.CONNECTION";
	private static final String CMDNAME = "command";
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, not bound.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		IBluzDevice mBluzConnector = BaseTool.getBluzConnector();
		if(mBluzConnector != null){
			mBluzConnector.setOnConnectionListener(mOnConnectionListener);
		}
		lbm = LocalBroadcastManager.getInstance(this);
	}
	
	private IBluzDevice.OnConnectionListener mOnConnectionListener = new IBluzDevice.OnConnectionListener() {
		@Override
		public void onDisconnected(BluetoothDevice remoteDevice) {
			LogUtil.i(getClass(), "服务---onDisconnected()");
			Intent intent = new Intent();
			intent.setAction(ACTION_CONNECTION);
			intent.putExtra(CMDNAME, "disconnected");
			// A LocalBroadcastManager broadcast reaches only receivers registered inside this
			// app's process.
			lbm.sendBroadcast(intent);
		}
		
		@Override
		public void onConnected(BluetoothDevice remoteDevice) {
			LogUtil.i(getClass(), "服务---onConnected()");
			Intent intent = new Intent();
			intent.setAction(ACTION_CONNECTION);
			intent.putExtra(CMDNAME, "connected");
			lbm.sendBroadcast(intent);
		}
	};
	
}
