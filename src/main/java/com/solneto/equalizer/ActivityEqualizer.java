/*
 * Shows a seven-band equalizer whose bars follow the preset picked in a spinner, and sends the
 * chosen mode or band levels to the device through a BluzManager. onCreate builds the views, then
 * loads six level arrays into eqList: five presets from resources and the user set from
 * preferences. It then selects the stored mode, and that selection drives onItemSelected, which
 * pushes the mode and redraws the bars. Only the user mode enables the bars. Releasing a bar
 * writes its value into the user array and sends the whole array, and onPause saves that array
 * back to preferences.
 */
package com.solneto.equalizer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.solneto.enke.R;
import com.solneto.utils.BaseTool;
import com.solneto.utils.LogUtil;
import com.solneto.utils.Preferences;
import com.solneto.view.MySeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivityEqualizer extends Activity implements MySeekBar.OnSeekBarChangeListener, View.OnClickListener {
	
	/**
	 * One-based mode number, so the list index is mEQMode - 1. Because the field is static, it
	 * keeps its value when the activity is closed and opened again in the same process.
	 */
	private static int mEQMode = 1;
	private Spinner spEQMode;
	private MySeekBar sb80, sb200, sb500, sb1k, sb4k, sb8k, sb16k;
	/**
	 * Mode number of the editable user set; it matches the sixth array that initValues adds.
	 */
	private int USER_MODE_INDEX = 6;
	
	private BluzManager mBluzManager;
	
	/**
	 * The order in which initValues adds the arrays must match the order of array_eq_type in the
	 * spinner, because spinner position p reads eqList.get(p).
	 */
	private List<int[]> eqList = new ArrayList<int[]>();//存放各个模式的数值
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // This call must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
		setContentView(R.layout.activity_equalizer);
		
		initViews();
        initValues();
        // Runs after initValues because the resulting onItemSelected reads both eqList and
        // mBluzManager.
        spEQMode.setSelection(mEQMode - 1, true);//默认的选择
	}

	private void initViews(){
		spEQMode = (Spinner) findViewById(R.id.spinner_eq_mode);
		spEQMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mEQMode = position + 1;//拿到当前mode
				String[] itemArray = getResources().getStringArray(R.array.array_eq_type);
				LogUtil.i(getClass(), "你的选择="+itemArray[position]+","+position);
				// The user mode sends no preset here; its levels go out as a full array from
				// onStopTrackingTouch.
				if(mBluzManager != null && mEQMode != USER_MODE_INDEX){
					switch (position) {
					case 0:
						mBluzManager.setDAEEQMode(0);
						break;
					case 1:
						mBluzManager.setDAEEQMode(1);
						break;
					case 2:
						mBluzManager.setDAEEQMode(2);
						break;
					case 3:
						mBluzManager.setDAEEQMode(3);
						break;
					// Spinner position 4 sends device mode 6, not 4, while positions 0 to 3 send
					// their own number.
					case 4:
						mBluzManager.setDAEEQMode(6);
						break;
					default:
						mBluzManager.setDAEEQMode(0);
						break;
					}
				}
				initVerticalSB();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		sb80 = (MySeekBar) findViewById(R.id.frequency80HzBar);
		sb200 = (MySeekBar) findViewById(R.id.frequency200HzBar);
		sb500 = (MySeekBar) findViewById(R.id.frequency500HzBar);
		sb1k = (MySeekBar) findViewById(R.id.frequency1KHzBar);
		sb4k = (MySeekBar) findViewById(R.id.frequency4KHzBar);
		sb8k = (MySeekBar) findViewById(R.id.frequency8KHzBar);
		sb16k = (MySeekBar) findViewById(R.id.frequency16KHzBar);
		
		sb80.setOnSeekBarChangeListener(this);
		sb200.setOnSeekBarChangeListener(this);
		sb500.setOnSeekBarChangeListener(this);
		sb1k.setOnSeekBarChangeListener(this);
		sb4k.setOnSeekBarChangeListener(this);
		sb8k.setOnSeekBarChangeListener(this);
		sb16k.setOnSeekBarChangeListener(this);
		
		TextView tvReset = (TextView) findViewById(R.id.tv_equalizer_reset);
		tvReset.setOnClickListener(this);
		
		LinearLayout btnBack = (LinearLayout) findViewById(R.id.btn_equalizer_menu);
		btnBack.setOnClickListener(this);
	}
	
	protected void initVerticalSB() {
		System.out.println("当前mode="+mEQMode);
		if(mEQMode == USER_MODE_INDEX){
			enableVerticalSB(true);
		}else{
			enableVerticalSB(false);
		}
		initVerticalData();
	}
	
	private void enableVerticalSB(boolean enable){
		sb80.setEnabled(enable);
		sb200.setEnabled(enable);
		sb500.setEnabled(enable);
		sb1k.setEnabled(enable);
		sb4k.setEnabled(enable);
		sb8k.setEnabled(enable);
		sb16k.setEnabled(enable);
	}

	private void initVerticalData(){
		// Each array needs at least seven entries, one per bar, or the reads below fail.
		int[] level = eqList.get(mEQMode - 1);
		LogUtil.i(getClass(), "initVerticalData="+Arrays.toString(level));
		// Bars hold level + 12, so a level of -3 shows as progress 9 and a flat level of 0 sits at
		// 12.
		sb80.setProgressAndThumb(level[0] + 12);
		sb200.setProgressAndThumb(level[1] + 12);
		sb500.setProgressAndThumb(level[2] + 12);
		sb1k.setProgressAndThumb(level[3] + 12);
		sb4k.setProgressAndThumb(level[4] + 12);
		sb8k.setProgressAndThumb(level[5] + 12);
		sb16k.setProgressAndThumb(level[6] + 12);
	}
	
	private void initValues(){
		/**普通值*/
		int[] dataNormal = getResources().getIntArray(R.array.array_eq_normal);
		eqList.add(dataNormal);
		/**爵士值*/
		int[] dataJazz = getResources().getIntArray(R.array.array_eq_jazz);
		eqList.add(dataJazz);
		/**流行值*/
		int[] dataPop = getResources().getIntArray(R.array.array_eq_pop);
		eqList.add(dataPop);
		/**古典值*/
		int[] dataClassic = getResources().getIntArray(R.array.array_eq_classic);
		eqList.add(dataClassic);
		/**摇滚值*/
		int[] dataRock = getResources().getIntArray(R.array.array_eq_rock);
		eqList.add(dataRock);
		/**用户值*/
		Object storedData = Preferences.getComplexDataInPreference(this, "data_equalizer_user_mode");
		// Falls back to seven flat bands when preferences hold no int[] under this key.
		int[] dataUser = new int[7];
		if(storedData instanceof int[]){
			dataUser = (int[]) storedData;
		}
		eqList.add(dataUser);
		
		// The DAE listener registered below only logs what it receives.
		mBluzManager = BaseTool.getBluzManager(null, null, null);
		mBluzManager.setOnDAEChangedListener(new BluzManagerData.OnDAEChangedListener() {
			@Override
			public void onDAEOptionChanged(int daeOption) {
				LogUtil.i(getClass(), "DAEOption改变="+daeOption);
			}
			
			@Override
			public void onDAEModeChanged(int daeMode) {
				LogUtil.i(getClass(), "DAE模式改变="+daeMode);
			}
		});
	}
	
	@Override
	public void onProgressChanged(MySeekBar verticalSeekBar, int progress, boolean fromUser) {
	}

	private void setListData(MySeekBar verticalSeekBar) {
		if(mEQMode == USER_MODE_INDEX){
			// Reverses the +12 offset used for display, so progress 15 gives a level of 3.
			final int value = verticalSeekBar.getProgress() - 12;
			switch (verticalSeekBar.getId()) {
			case R.id.frequency80HzBar:
				// Writes into the array object that eqList holds, so onPause saves the edit
				// without any copying.
				eqList.get(mEQMode - 1)[0] = value;
				break;
			case R.id.frequency200HzBar:
				eqList.get(mEQMode - 1)[1] = value;
				break;
			case R.id.frequency500HzBar:
				eqList.get(mEQMode - 1)[2] = value;
				break;
			case R.id.frequency1KHzBar:
				eqList.get(mEQMode - 1)[3] = value;
				break;
			case R.id.frequency4KHzBar:
				eqList.get(mEQMode - 1)[4] = value;
				break;
			case R.id.frequency8KHzBar:
				eqList.get(mEQMode - 1)[5] = value;
				break;
			case R.id.frequency16KHzBar:
				eqList.get(mEQMode - 1)[6] = value;
				break;
			default:break;
			}
		}
	}
	
	@Override
	public void onStartTrackingTouch(MySeekBar verticalSeekBar) {
	}

	@Override
	public void onStopTrackingTouch(MySeekBar verticalSeekBar) {
		// The array changes only in user mode; in any other mode the current preset is sent
		// unchanged.
		this.setListData(verticalSeekBar);
		LogUtil.i(getClass(), Arrays.toString(eqList.get(mEQMode - 1)));
		int[] eqData = eqList.get(mEQMode - 1);
		LogUtil.i(getClass(), "发生数据="+Arrays.toString(eqData));
		mBluzManager.setDAEEQParam(eqData);		
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.i(getClass(), "保存用户模式数据");
		// Saved on every pause, whichever mode is showing, because edits only ever reach this
		// array.
		int[] eqData = eqList.get(USER_MODE_INDEX - 1);//保存用户数值
		Preferences.storeComplexDataInPreference(this, "data_equalizer_user_mode", eqData);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_equalizer_menu:
				finish();
				break;
			case R.id.tv_equalizer_reset:
				// Reset acts only on the user set and leaves the presets alone.
				if(mEQMode == USER_MODE_INDEX){
					/**用户设置值清零*/	
					eqList.get(mEQMode - 1)[0] = 0;
					eqList.get(mEQMode - 1)[1] = 0;
					eqList.get(mEQMode - 1)[2] = 0;
					eqList.get(mEQMode - 1)[3] = 0;
					eqList.get(mEQMode - 1)[4] = 0;
					eqList.get(mEQMode - 1)[5] = 0;
					eqList.get(mEQMode - 1)[6] = 0;
					// The bars are redrawn only inside this check, so with no manager the array is
					// zeroed but the bars keep showing the old levels.
					if(mBluzManager != null){
						mBluzManager.setDAEEQParam(eqList.get(mEQMode - 1));
						initVerticalData();
					}
				}
				break;
		}
	}
}
