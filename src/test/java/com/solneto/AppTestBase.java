package com.solneto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.actions.ibluz.manager.Speaker;
import com.solneto.song.MusicLoader;
import com.solneto.song.PlayerService;
import com.solneto.utils.BaseTool;
import com.solneto.utils.GlobalApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs each test in the app's Robolectric host with a fresh simulated speaker, and drops the
 * app's static singletons afterwards so that no test sees another's.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Context app;

    @Before
    public void setUpSpeaker() {
        app = GlobalApplication.getContext();
        Speaker.reset();
        ShadowLog.clear();
    }

    @After
    public void dropSingletons() throws Exception {
        BaseTool.releaseManager();
        BaseTool.releaseDevice();
        clearStatic(MusicLoader.class, "instance");
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    protected BluetoothDevice device(String name, String address) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** A speaker connected through the stand-in's connector, as after a passed check. */
    protected BluetoothDevice connectSpeaker(String address) {
        BluetoothDevice device = device("Speaker", address);
        BaseTool.getBluzConnector().connect(device);
        idle();
        return device;
    }

    /** The player service that the host hands to the song screen when it binds. */
    protected PlayerService bindPlayerService() {
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf((Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        return service;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The commands the speaker received, in order. */
    protected static List<String> speakerLog() {
        List<String> commands = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Speaker.TAG)) commands.add(item.msg);
        return commands;
    }
}
