/*
 * Covers the service the application starts, which passes speaker connection events on as local
 * broadcasts, and a command screen that sends the sleep key. The relay test creates that service
 * from its recorded start intent, then connects and disconnects the speaker and collects each
 * broadcast's command extra in order.
 */
package com.solneto.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.actions.ibluz.manager.BluzManager;
import com.solneto.AppTestBase;
import com.solneto.enke.R;
import com.solneto.test.ActivityTest;
import com.solneto.utils.BaseTool;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ListenerServiceTest extends AppTestBase {

    @Test
    public void applicationStartsRelayThatBroadcastsConnectionEvents() {
        // Robolectric records a started service without running it, so the intent is read back
        // here and the service created by hand.
        Intent started = shadowOf((Application) app).getNextStartedService();
        assertEquals(ListenerService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ListenerService.class, started).create();

        final List<String> commands = new ArrayList<String>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent.getStringExtra("command"));
            }
        }, new IntentFilter("ACTION.CONNECTION"));
        BluetoothDevice speaker = connectSpeaker("00:11:22:33:44:55");
        BaseTool.getBluzConnector().disconnect(speaker);
        idle();
        // Both events arrive only after idle(), because the connector posts its callbacks, and
        // connected must come before disconnected.
        assertEquals(List.of("connected", "disconnected"), commands);
    }

    @Test
    public void commandScreenSendsSleepKey() {
        connectSpeaker("00:11:22:33:44:55");
        ActivityTest screen = Robolectric.buildActivity(ActivityTest.class).setup().get();
        screen.findViewById(R.id.button1).performClick();
        // Button1 sends the sleep key with 1 as arg2.
        assertEquals("sendCustomCommand " + BluzManager.buildKey(4, 129) + " 0 1", speakerLog().get(speakerLog().size() - 1));
    }
}
