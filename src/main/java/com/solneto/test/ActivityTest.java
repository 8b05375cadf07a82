/*
 * Test screen that sends one custom command to the device through the shared BluzManager and logs
 * any custom command replies that arrive.
 */
package com.solneto.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.solneto.enke.R;
import com.solneto.utils.BaseTool;
import com.solneto.utils.LogUtil;

import java.util.Arrays;

public class ActivityTest extends Activity{

    private BluzManager manager;
    private EditText et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        et = (EditText) findViewById(R.id.key_type);
        // All listeners are null: on a first call the new manager gets no ready listener, and on
        // later calls the existing manager's hotplug and UI listeners are cleared.
        manager=BaseTool.getBluzManager(null,null,null);
        manager.setOnCustomCommandListener(new BluzManagerData.OnCustomCommandListener() {
            @Override
            public void onReady(int what, int arg1, int arg2, byte[] obj) {
                LogUtil.i(getClass(),"what="+what);
                LogUtil.i(getClass(),"arg1="+arg1);
                LogUtil.i(getClass(),"arg2="+arg2);
                LogUtil.i(getClass(),"obj="+ Arrays.toString(obj));
                // Logs the payload both as numbers and as text decoded with the platform default
                // charset.
                LogUtil.i(getClass(),"obj="+ new String(obj));
            }
        });
    }

    /**
     * answerKey is built and logged only; the command sent uses key, with arguments 0 and 1 and no
     * payload.
     */
    public void SendData(View v){
        int answerKey = BluzManager.buildKey(5, 4);
        LogUtil.i(getClass(),"answerKey="+answerKey);
        int key = BluzManager.buildKey(4, 129);
        LogUtil.i(getClass(),"key="+key);
        manager.sendCustomCommand(key, 0, 1, null);
    }
}
