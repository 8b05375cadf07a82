/*
 * Turns system media-button broadcasts into local broadcasts. onReceive keeps only key-down events
 * that carry a KeyEvent, maps the key code to a command string, and resends it through
 * LocalBroadcastManager. That local broadcast reaches only receivers registered with
 * LocalBroadcastManager in this process.
 */
package com.solneto.song;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

/**
 * Media-button receiver: each key press is broadcast locally as BluetoothBoxControl.key with its
 * command (next, pre, play-pause, play or pause).
 */
public class BluetoothBoxControl extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// Only ACTION_DOWN counts: each press also delivers an ACTION_UP, which would otherwise
		// send every command twice.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;
		String command;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				command = "next";
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				command = "pre";
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			// The single button of a wired headset is handled like play-pause.
			case KeyEvent.KEYCODE_HEADSETHOOK:
				command = "play-pause";
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				command = "play";
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				command = "pause";
				break;
			// Any other key, such as stop, sends nothing.
			default:
				return;
		}
		Intent key = new Intent("BluetoothBoxControl.key");
		key.putExtra("command", command);
		LocalBroadcastManager.getInstance(context).sendBroadcast(key);
	}
}
