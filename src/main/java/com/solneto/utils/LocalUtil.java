/*
 * Writes one info log line naming the device mode for a numeric mode code.
 */
package com.solneto.utils;

import android.util.Log;

public class LocalUtil {
    private static final String TAG = LocalUtil.class.getName();

    public static void printMode(int mode) {
        // Codes 5 to 7 and any other unlisted value log nothing; -1 is the code for an unknown or
        // invalid mode.
        switch (mode) {
            case -1:
                Log.i(TAG, "变成 未知或不合法  模式");
                break;
            case 0:
                Log.i(TAG, "变成  蓝牙推送  模式");
                break;
            case 1:
                Log.i(TAG, "变成  卡歌播放  模式");
                break;
            case 2:
                Log.i(TAG, "变成  外置U盘播放  模式");
                break;
            case 3:
                Log.i(TAG, "变成  LINEIN  模式");
                break;
            case 4:
                Log.i(TAG, "变成  收音机  模式");
                break;
            case 8:
                Log.i(TAG, "变成  闹钟  模式");
                break;
            case 9:
                Log.i(TAG, "变成 U盘录音回放  模式");
                break;
            case 10:
                Log.i(TAG, "变成  卡录音回放  模式");
                break;
            default:
                break;
        }
    }
}
