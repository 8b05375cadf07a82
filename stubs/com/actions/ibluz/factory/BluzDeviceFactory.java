/*
 * Stand-in for the speaker SDK's device factory (not served by any registry). Its connector works
 * over android.bluetooth.BluetoothAdapter and connects to the simulated speaker in
 * com.actions.ibluz.manager.Speaker. Written from this app's calls; see README, "stubs/".
 */
package com.actions.ibluz.factory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.actions.ibluz.manager.Speaker;

public class BluzDeviceFactory {

    /** State codes reported through OnDiscoveryListener.onConnectionStateChanged. */
    public static final int STATE_DISCONNECTED = 3;
    public static final int STATE_DATA_CONNECTED = 11;

    public static IBluzDevice getDevice(Context context) {
        return new Connector(context);
    }

    private static class Connector implements IBluzDevice {
        private final Context context;
        private final BluetoothAdapter adapter;
        private OnConnectionListener connectionListener;
        private OnDiscoveryListener discoveryListener;
        private BluetoothDevice connected;
        private BroadcastReceiver discoveryReceiver;

        Connector(Context context) {
            this.context = context;
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = manager == null ? null : manager.getAdapter();
        }

        @Override
        public boolean isEnabled() {
            return adapter != null && adapter.isEnabled();
        }

        @Override
        public boolean enable() {
            return adapter != null && adapter.enable();
        }

        /** Relays the system's discovery broadcasts to the discovery listener. */
        @Override
        public void startDiscovery() {
            if (adapter == null) return;
            if (discoveryReceiver == null) {
                discoveryReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        OnDiscoveryListener l = discoveryListener;
                        if (l == null) return;
                        String action = intent.getAction();
                        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                            l.onDiscoveryStarted();
                        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                            l.onFound((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
                        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                            l.onDiscoveryFinished();
                        }
                    }
                };
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                context.registerReceiver(discoveryReceiver, filter);
            }
            adapter.startDiscovery();
        }

        @Override
        public void connect(BluetoothDevice device) {
            Speaker.log("connect " + device.getAddress());
            attempt(device);
        }

        @Override
        public void retry(BluetoothDevice device) {
            Speaker.log("retry " + device.getAddress());
            attempt(device);
        }

        /** A failure the speaker was told to give is reported as its state, with no connection. */
        private void attempt(final BluetoothDevice device) {
            final int failure = Speaker.nextConnectionFailure();
            if (failure == 0) connected = device;
            Speaker.post(new Runnable() {
                @Override
                public void run() {
                    if (discoveryListener != null) {
                        discoveryListener.onConnectionStateChanged(device, failure == 0 ? STATE_DATA_CONNECTED : failure);
                    }
                    if (failure == 0 && connectionListener != null) connectionListener.onConnected(device);
                }
            });
        }

        @Override
        public void disconnect(final BluetoothDevice device) {
            Speaker.log("disconnect " + device.getAddress());
            connected = null;
            Speaker.post(new Runnable() {
                @Override
                public void run() {
                    if (discoveryListener != null) discoveryListener.onConnectionStateChanged(device, STATE_DISCONNECTED);
                    if (connectionListener != null) connectionListener.onDisconnected(device);
                }
            });
        }

        @Override
        public BluetoothDevice getConnectedDevice() {
            return connected;
        }

        @Override
        public BluetoothDevice getConnectedA2dpDevice() {
            return connected;
        }

        @Override
        public void setOnConnectionListener(OnConnectionListener listener) {
            connectionListener = listener;
        }

        @Override
        public void setOnDiscoveryListener(OnDiscoveryListener listener) {
            discoveryListener = listener;
        }

        @Override
        public void release() {
            if (discoveryReceiver != null) {
                context.unregisterReceiver(discoveryReceiver);
                discoveryReceiver = null;
            }
            if (adapter != null) adapter.cancelDiscovery();
            connectionListener = null;
            discoveryListener = null;
        }
    }
}
