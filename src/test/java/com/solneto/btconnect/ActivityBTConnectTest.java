/*
 * Tests the Bluetooth connect screen with the shadow adapter. Discovered devices arrive as
 * ACTION_FOUND broadcasts, rows are read through the list adapter, and the speaker's command log
 * shows what the screen sent. The tests cover listing and connecting, confirming a disconnect, the
 * request to enable Bluetooth, connection retries and the prompt that offers the Bluetooth
 * settings.
 */
package com.solneto.btconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actions.ibluz.manager.Speaker;
import com.solneto.AppTestBase;
import com.solneto.enke.R;
import com.solneto.utils.BaseTool;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ActivityBTConnectTest extends AppTestBase {

    private ActivityBTConnect openScreen() {
        // Enabling the adapter before building lets the screen skip its enable request;
        // bluetoothOffAsksToEnableAndCancelCloses covers the disabled case.
        shadowOf(adapter()).setEnabled(true);
        return Robolectric.buildActivity(ActivityBTConnect.class).setup().get();
    }

    private void found(BluetoothDevice device) {
        // Sent as the adapter would send it during discovery; idle delivers it to the screen's
        // receiver.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private static View row(ActivityBTConnect screen, int position) {
        ListView list = screen.findViewById(R.id.lv_bluetooth_device);
        return list.getAdapter().getView(position, null, list);
    }

    private static String state(ActivityBTConnect screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.tv_device_item_state)).getText().toString();
    }

    private static CharSequence dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle();
    }

    @Test
    public void foundSpeakerConnectsAndRefusedChallengeWarns() throws Exception {
        // A nonzero sleep index lets the test show that connecting resets it to 0.
        app.getSharedPreferences("Sleep_Data", Context.MODE_PRIVATE).edit().putInt("sleep_index", 3).commit();
        final List<String> broadcasts = new ArrayList<String>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("ACTION_DISCONNECTED"));
        ActivityBTConnect screen = openScreen();
        found(device("Speaker", "00:11:22:33:44:55"));
        // A repeated address and a device without a name are both left out, so one row remains.
        found(device("Speaker", "00:11:22:33:44:55"));
        found(device(null, "66:77:88:99:AA:BB"));
        ListView list = screen.findViewById(R.id.lv_bluetooth_device);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("连接已断开", state(screen, 0));

        shadowOf(list).performItemClick(0);
        idle();
        assertEquals("数据已连接", state(screen, 0));
        assertEquals(0, app.getSharedPreferences("Sleep_Data", Context.MODE_PRIVATE).getInt("sleep_index", -1));
        // A refused challenge is expected to show the warning dialog even though the data link is
        // up.
        assertEquals("警告", dialogTitle());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        View connected = row(screen, 0);
        assertEquals(View.VISIBLE, connected.findViewById(R.id.btn_device_disconnect).getVisibility());
        connected.findViewById(R.id.btn_device_disconnect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("连接已断开", state(screen, 0));
        // Confirming the disconnect must send exactly one ACTION_DISCONNECTED local broadcast.
        assertEquals(List.of("ACTION_DISCONNECTED"), broadcasts);

        // With no ad server the loading text still goes away.
        TextView loading = screen.findViewById(R.id.tv_bluetooth_loading);
        // Polls up to 200 times at 25 ms, idling each time so that the result posted back to the
        // main thread runs.
        for (int i = 0; i < 200 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void confirmingDisconnectAfterTheLinkDroppedDisconnectsTheRowsDevice() {
        ActivityBTConnect screen = openScreen();
        BluetoothDevice speaker = device("Speaker", "00:11:22:33:44:55");
        found(speaker);
        shadowOf((ListView) screen.findViewById(R.id.lv_bluetooth_device)).performItemClick(0);
        idle();
        row(screen, 0).findViewById(R.id.btn_device_disconnect).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The data link drops while the question is open.
        BaseTool.getBluzConnector().disconnect(speaker);
        idle();
        ShadowLog.clear();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Even after the link dropped, confirming must still disconnect the row's device by its
        // address, exactly once.
        assertEquals(List.of("disconnect 00:11:22:33:44:55"), speakerLog());
    }

    @Test
    public void bluetoothOffAsksToEnableAndCancelCloses() {
        shadowOf(adapter()).setEnabled(false);
        ActivityBTConnect screen = Robolectric.buildActivity(ActivityBTConnect.class).setup().get();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedConnectionsAreRetriedFiveTimesThenReported() {
        ActivityBTConnect screen = openScreen();
        found(device("Speaker", "00:11:22:33:44:55"));
        ListView list = screen.findViewById(R.id.lv_bluetooth_device);

        // The first click is expected to make six attempts, one connect and five retries, then
        // report failure with a toast and leave the row disconnected.
        Speaker.failNextConnections(4, 6);
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals(6, attempts());
        assertEquals("音频连接失败", ShadowToast.getTextOfLatestToast());
        assertEquals("连接已断开", state(screen, 0));

        ShadowToast.reset();
        Speaker.failNextConnections(14, 5);
        shadowOf(list).performItemClick(0);
        idle();
        // The log is not cleared, so six more attempts make 12; this time the row ends connected
        // and no toast appears.
        assertEquals(12, attempts());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("数据已连接", state(screen, 0));
    }

    /**
     * Counts each first connect and each retry in the speaker log since the test began.
     */
    private static int attempts() {
        int n = 0;
        for (String command : speakerLog()) {
            if (command.startsWith("connect ") || command.startsWith("retry ")) n++;
        }
        return n;
    }

    @Test
    public void quickSecondRefreshOfEmptyListOffersSettings() throws Exception {
        // The screen reads the wall clock: a refresh within 2 s of the last counted one is not
        // counted, one 2 to 5 s after it offers the settings.
        ActivityBTConnect screen = openScreen();
        View refresh = screen.findViewById(R.id.btn_main_reflush);
        refresh.performClick();
        Thread.sleep(1000);
        // One second after the counted click at 0 s, inside 2 s, so this click is ignored and no
        // dialog appears.
        refresh.performClick();
        assertNull(dialogTitle());
        Thread.sleep(2000);
        // Three seconds after the counted click, inside the 2 to 5 s window, so the settings
        // dialog appears.
        refresh.performClick();
        assertEquals("打开蓝牙设置界面", dialogTitle());
    }
}
