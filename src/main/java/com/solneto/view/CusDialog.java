/*
 * A single-choice dialog shows five rows, each paired with a checkbox. Tapping a row checks its
 * box, unchecks the rest, and stores that row's position in index. The position is kept in the
 * "Sleep_Data" preferences under "sleep_index". It is read once when the views are built and
 * written back only when OK is tapped. Optional listeners receive the position on each row tap and
 * on OK, and a no-argument call on Cancel. Listeners are looked up at click time, so their setters
 * may be called before or after the dialog is shown.
 */
package com.solneto.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.solneto.enke.R;

import java.util.ArrayList;
import java.util.List;

public class CusDialog extends Dialog implements View.OnClickListener {

    private List<RelativeLayout> rlList = new ArrayList<RelativeLayout>();
    private List<CheckBox> cbList = new ArrayList<CheckBox>();
    private OnCheckListener onCheckListener;
    private OnPositiveListener onPositiveListener;
    private OnNegativeListener onNegativeListener;
    private SharedPreferences sp;
    private Context context;
    /**
     * Position in cbList of the checked box. It starts from the stored preference, CheckMy updates
     * it, and OK saves it.
     */
    private int index;

    public CusDialog(Context context) {
        super(context);
        this.context = context;

    }

    public CusDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {

        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.view_sleep_dialog, null);
        setContentView(view);
        // Only outside taps are blocked. The back key still cancels through Dialog's own handling,
        // which skips onNegativeListener.
        setCanceledOnTouchOutside(false);

        sp = context.getSharedPreferences("Sleep_Data", Context.MODE_PRIVATE);

        initViews();
    }

    private void initViews() {
        Button btnOK = (Button) findViewById(R.id.btn_dialog_ok);
        Button btnCancel = (Button) findViewById(R.id.btn_dialog_cancel);
        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // Rows and checkboxes are added in the same order, so row i pairs with box i and index
        // works for both lists.
        rlList.add((RelativeLayout) findViewById(R.id.rl_dialog_sleep_0m));
        rlList.add((RelativeLayout) findViewById(R.id.rl_dialog_sleep_30m));
        rlList.add((RelativeLayout) findViewById(R.id.rl_dialog_sleep_60m));
        rlList.add((RelativeLayout) findViewById(R.id.rl_dialog_sleep_90m));
        rlList.add((RelativeLayout) findViewById(R.id.rl_dialog_sleep_120m));

        cbList.add((CheckBox) findViewById(R.id.cb_dialog_sleep_0m));
        cbList.add((CheckBox) findViewById(R.id.cb_dialog_sleep_30m));
        cbList.add((CheckBox) findViewById(R.id.cb_dialog_sleep_60m));
        cbList.add((CheckBox) findViewById(R.id.cb_dialog_sleep_90m));
        cbList.add((CheckBox) findViewById(R.id.cb_dialog_sleep_120m));

        // The stored value is used directly as a list index, so it must be 0 to 4. This initial
        // check does not notify onCheckListener.
        index = sp.getInt("sleep_index", 0);
        cbList.get(index).setChecked(true);

        for (int i = 0; i < rlList.size(); i++) {
            rlList.get(i).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.rl_dialog_sleep_0m:
                CheckMy(R.id.cb_dialog_sleep_0m);
                break;
            case R.id.rl_dialog_sleep_30m:
                CheckMy(R.id.cb_dialog_sleep_30m);
                break;
            case R.id.rl_dialog_sleep_60m:
                CheckMy(R.id.cb_dialog_sleep_60m);
                break;
            case R.id.rl_dialog_sleep_90m:
                CheckMy(R.id.cb_dialog_sleep_90m);
                break;
            case R.id.rl_dialog_sleep_120m:
                CheckMy(R.id.cb_dialog_sleep_120m);
                break;
            case R.id.btn_dialog_ok:
                if (onPositiveListener != null) {
                    // The listener gets the position before it is persisted. Cancel leaves the
                    // stored value untouched.
                    onPositiveListener.OnClick(index);
                }
                SharedPreferences.Editor edit = sp.edit();
                edit.putInt("sleep_index", index);
                // commit writes synchronously, and its boolean result is ignored.
                edit.commit();
                dismiss();
                break;
            case R.id.btn_dialog_cancel:
                if (onNegativeListener != null) {
                    onNegativeListener.OnClick();
                }
                dismiss();
                break;
        }
    }

    /**
     * Matches by checkbox id rather than by row. For example, tapping rl_dialog_sleep_60m passes
     * cb_dialog_sleep_60m, which matches at i = 2. That sets index to 2, calls OnCheck(2) and
     * unchecks boxes 0, 1, 3 and 4. It fires again even if that box was already checked.
     */
    private void CheckMy(int id) {
        for (int i = 0; i < cbList.size(); i++) {
            CheckBox cb = cbList.get(i);
            if (cb.getId() == id) {
                cb.setChecked(true);
                index = i;
                if (onCheckListener != null) {
                    onCheckListener.OnCheck(i);
                }
            } else {
                cbList.get(i).setChecked(false);
            }
        }
    }

    /**
     * Called with the tapped row's position, 0 to 4, before any OK or Cancel.
     */
    public interface OnCheckListener {
        void OnCheck(int position);
    }

    public void setOnCheckListener(OnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
    }

    /**
     * Receives the position that is then saved to preferences.
     */
    public interface OnPositiveListener {
        void OnClick(int index);
    }

    public void setOnPositiveListener(OnPositiveListener onPositiveListener) {
        this.onPositiveListener = onPositiveListener;
    }

    public interface OnNegativeListener {
        void OnClick();
    }

    public void setOnNegativeListener(OnNegativeListener onNegativeListener) {
        this.onNegativeListener = onNegativeListener;
    }


}
