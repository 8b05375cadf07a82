/*
 * Keeps one process-wide Bluz device connection, manager and alarm manager in static fields and
 * hands them out. getBluzConnector must be called before getBluzManager returns anything, and the
 * alarm manager comes from the manager, so each release call clears the objects that depend on it.
 * Also holds helpers for checking whether a service is running, formatting milliseconds as mm:ss,
 * and converting dp to pixels.
 */
package com.solneto.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.manager.IAlarmManager;

import java.util.List;

public class BaseTool {

    private static IBluzDevice mBluzConnector;
    private static BluzManager mBluzManager;
    private static IAlarmManager mAlarmManager;


    /**
     * Created once from the application context and reused until releaseDevice is called.
     */
    public static IBluzDevice getBluzConnector() {
        if (mBluzConnector == null)
            mBluzConnector = BluzDeviceFactory.getDevice(GlobalApplication.getContext());
        return mBluzConnector;
    }

    public static void releaseDevice() {
        if (mBluzConnector != null) {
            // The listener is detached before release, and the field is set to null so the next
            // getBluzConnector builds a fresh device.
            mBluzConnector.setOnConnectionListener(null);
            mBluzConnector.release();
            mBluzConnector = null;
        }
    }

    /**
     * Returns null until a connector exists. The first call passes only readyListener to the new
     * manager; later calls ignore readyListener and replace the hotplug and UI listeners, with
     * null clearing them.
     */
    public static BluzManager getBluzManager(BluzManagerData.OnManagerReadyListener readyListener,
                                             BluzManagerData.OnHotplugChangedListener hotplugListener,
                                             BluzManagerData.OnGlobalUIChangedListener globalUIListener) {
        if (mBluzConnector != null) {
            if (mBluzManager == null)
                mBluzManager = new BluzManager(GlobalApplication.getContext(), mBluzConnector, readyListener);
            else {
                mBluzManager.setOnHotplugChangedListener(hotplugListener);
                mBluzManager.setOnGlobalUIChangedListener(globalUIListener);
            }
            return mBluzManager;
        }
        return null;
    }

    public static void releaseManager() {
        if (mBluzManager != null) {
            Log.i("BaseTool", "释放BluzManager");
            mBluzManager.setOnGlobalUIChangedListener(null);
            mBluzManager.setOnHotplugChangedListener(null);
            mBluzManager.release();
            mBluzManager = null;
            // The alarm manager belongs to the released manager.
            mAlarmManager = null;
        }

    }

    /**
     * Returns null until a manager exists; the listener is used only on the call that first
     * creates the alarm manager.
     */
    public static IAlarmManager getmAlarmManager(BluzManagerData.OnManagerReadyListener listener) {
        if (mAlarmManager == null&& mBluzManager!=null) {
            mAlarmManager = mBluzManager.getAlarmManager(listener);
        }
        return mAlarmManager;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceWork(Context mContext, String serviceName) {
        boolean isWork = false;
        ActivityManager myManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> rServiceList = myManager.getRunningServices(50);
        if (rServiceList != null && rServiceList.size() > 0) {
            for (int i = 0; i < rServiceList.size(); i++) {
                ActivityManager.RunningServiceInfo rSInfo = rServiceList.get(i);
                String sName = rSInfo.service.getClassName();
                if (serviceName.equals(sName)) {
                    isWork = true;
                    break;
                }
            }
        }
        return isWork;
    }

    /**
     * Takes milliseconds: 125000 gives 125 s, or 2 min and 5 s, so "02:05". Minutes are not
     * capped, so 3725000 gives "62:05".
     */
    public static String parseDuration(int minSecond) {
        int sumSecond = minSecond / 1000;
        int min = sumSecond / 60;
        int second = sumSecond - min * 60;
        String mins = "" + min;
        String seconds = "" + second;
        if (min < 10) mins = "0" + mins;
        if (second < 10) seconds = "0" + seconds;
        return mins + ":" + seconds;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 11 dp at density 1.5 is 16.5 + 0.5 = 17 px.
        return (int) (dpValue * scale + 0.5f);
    }
}
