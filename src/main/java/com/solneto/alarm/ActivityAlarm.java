/*
 * Lets the user create a new alarm or edit an existing one, then writes it to the device through
 * IAlarmManager. onCreate first runs initViews, which also reads the passed entry and fills the
 * time picker, title and weekday boxes. It then runs initAlarm to get the manager, and initValues
 * to load the ring spinner. initValues must come after both, because it reads mAlarmManager and
 * entry. On save, the widget values are copied into entry, which is created with the first free
 * index in add mode, and the entry is handed to mAlarmManager.set.
 */
package com.solneto.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.manager.IAlarmManager;
import com.solneto.enke.R;
import com.solneto.utils.BaseTool;
import com.solneto.utils.Const;
import com.solneto.utils.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 闹钟界面
 */
public class ActivityAlarm extends Activity implements View.OnClickListener
{

	private TextView btnSave;
	private TextView btnCancel;

	// 界面
	private TimePicker timePicker;
	private EditText etDescription;
	private TextView tvTitle;
	private Spinner mAlarmMusicSpinner; // 闹钟铃声
	private ArrayAdapter<String> mAlarmMusicSpinnerAdapter;
	/**
	 * Index 0 is Sunday through index 6 for Saturday, the same order as entry.repeat, so the two
	 * are copied position by position in both directions.
	 */
	private CheckBox[] mRepeatButtons = new CheckBox[7]; // 周几重复

	private BluzManagerData.AlarmEntry entry; // 闹钟实体
	private IAlarmManager mAlarmManager;

	/**
	 * Holds the same rings as the spinner items and in the same order, so a spinner position
	 * indexes straight into this list.
	 */
	private ArrayList<BluzManagerData.RingEntry> mCurrentRingEntryList = new ArrayList<BluzManagerData.RingEntry>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alarm);

		initViews();
		initAlarm();
		initValues();
	}

	private void initViews()
	{
		btnSave = (TextView) findViewById(R.id.btn_alarm_save);
		btnCancel = (TextView) findViewById(R.id.btn_alarm_cancel);
		btnSave.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		tvTitle = (TextView) findViewById(R.id.tv_txt_title);

		mAlarmMusicSpinner = (Spinner) findViewById(R.id.alarmclock_type);
		etDescription = (EditText) findViewById(R.id.alarmclock_edittext);
		
		//周几
		mRepeatButtons[0] = (CheckBox) findViewById(R.id.Sunday);
		mRepeatButtons[1] = (CheckBox) findViewById(R.id.Monday);
		mRepeatButtons[2] = (CheckBox) findViewById(R.id.Tuesday);
		mRepeatButtons[3] = (CheckBox) findViewById(R.id.Wednesday);
		mRepeatButtons[4] = (CheckBox) findViewById(R.id.Thursday);
		mRepeatButtons[5] = (CheckBox) findViewById(R.id.Friday);
		mRepeatButtons[6] = (CheckBox) findViewById(R.id.Saturday);
		
		initTimeAndData();
	}

	// 获取传过来的entry
	private void initTimeAndData()
	{
		// A null entry means add mode, and a non-null entry means edit mode.
		entry = getIntent().getParcelableExtra(Const.IPCKey.ALARM_ENTRY);
		timePicker = (TimePicker) findViewById(R.id.alarm_timepicker);

		// 设定为24时
		timePicker.setIs24HourView(true);

		LogUtil.i(getClass(), "传过来的entry="+entry);
		if(entry == null)
		{
			//点击的是添加按钮
			// 设置闹钟显示当前时间
			Calendar c = Calendar.getInstance();
			timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
		}
		else
		{
			//点击的是列表项 显示该闹钟
			timePicker.setCurrentHour(entry.hour);
			timePicker.setCurrentMinute(entry.minute);
			// The alarm title is shown both in the header and in the editable description field.
			tvTitle.setText(entry.title);
			etDescription.setText(entry.title);
			for (int i = 0; i < mRepeatButtons.length; i++)
			{
				boolean isCheck = entry.repeat[i];
				mRepeatButtons[i].setChecked(isCheck);
			}
		}
	}

	// 保存闹钟
	private void save()
	{
		LogUtil.i(getClass(), "保存");
		if (entry == null)
		{
			LogUtil.i(getClass(), "新建");
			// Only new alarms start enabled and get a fresh index; an edited alarm keeps its
			// on/off state and index.
			entry = new BluzManagerData.AlarmEntry();
			entry.state = true;
			entry.index = getAlarmEntryIndex();
		}
		entry.hour = timePicker.getCurrentHour(); // 设置小时
		entry.minute = timePicker.getCurrentMinute(); // 设置分钟
		
		String description = etDescription.getText().toString();
		//描述为空时使用默认名称
		entry.title = TextUtils.isEmpty(description)? "闹钟" :description;

		// 设置闹钟重复日期
		for (int i = 0; i < mRepeatButtons.length; i++)
		{
			entry.repeat[i] = mRepeatButtons[i].isChecked();
		}

		// 设置闹钟铃声
		// With no built-in ring to choose from, the alarm keeps the ring it has.
		int ringPosition = mAlarmMusicSpinner.getSelectedItemPosition();
		if (ringPosition != Spinner.INVALID_POSITION)
		{
			// The position is valid here because the spinner adapter was built in initValues from
			// names added in step with this list.
			BluzManagerData.RingEntry ringEntry = mCurrentRingEntryList.get(ringPosition);
			// Type 3 matches the source value that initValues filters on, so only built-in rings
			// are ever assigned here.
			entry.ringType = 3;
			entry.ringId = ringEntry.id;
		}


		// The manager receives the whole entry; for an edited alarm it carries the original index,
		// and a new one carries the index from getAlarmEntryIndex.
		mAlarmManager.set(entry);

		finish();
	}

	/**
	 * Returns the smallest index from 1 to 255 that no alarm in the manager's list uses, or 1 when
	 * all of them are taken. For example, with stored indexes 1, 2 and 4, candidate 1 and
	 * candidate 2 are found, and 3 is returned. The list is fetched again for each candidate.
	 */
	private int getAlarmEntryIndex()
	{
		int maxIndex = 256;
		int index = 1;

		for (int i = 1; i < maxIndex; i++)
		{
			boolean isHolded = false;
			List<BluzManagerData.AlarmEntry> list = mAlarmManager.getList();
			for (BluzManagerData.AlarmEntry entry : list)
			{
				LogUtil.i(getClass(), "entry的index="+entry.index);
				if (entry.index == i)
				{
					isHolded = true;
					break;
				}
			}

			if (!isHolded)
			{
				index = i;
				break;
			}
		}

		LogUtil.i(getClass(), "AlarmEntry的index="+index);
		return index;
	}

	private void initAlarm()
	{
		// The manager is fetched with no ready listener, so this screen assumes it can already
		// answer getList and getRingList when initValues runs.
		mAlarmManager = BaseTool.getmAlarmManager(null);
		// The state-change callback only writes a log line; nothing on this screen reacts to it.
		mAlarmManager.setOnAlarmUIChangedListener(new BluzManagerData.OnAlarmUIChangedListener()
		{
			public void onStateChanged(int arg0)
			{
				LogUtil.i(getClass(), "闹钟响了");
			}
		});
	}

	private void initValues()
	{
		ArrayList<String> mRingNames = new ArrayList<String>();
		List<BluzManagerData.RingEntry> ringList = mAlarmManager.getRingList();
		for (BluzManagerData.RingEntry ringEntry : ringList)
		{
			LogUtil.i(getClass(), "RingEntry="+ringEntry.source + "-"+ringEntry.name+"-"+ringEntry.id);
			//铃声类型 3：内置铃声源
			if (ringEntry.source == 3)
			{
				mRingNames.add(ringEntry.name);
				mCurrentRingEntryList.add(ringEntry);
			}
		}

		mAlarmMusicSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mRingNames);
		mAlarmMusicSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAlarmMusicSpinner.setAdapter(mAlarmMusicSpinnerAdapter);
		// 编辑时选中该闹钟的铃声
		for (int i = 0; entry != null && i < mCurrentRingEntryList.size(); i++)
		{
			if (mCurrentRingEntryList.get(i).id == entry.ringId)
			{
				mAlarmMusicSpinner.setSelection(i);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// Cancel closes the screen without writing anything to the manager.
		case R.id.btn_alarm_cancel:
			finish();
			break;
		case R.id.btn_alarm_save:
			save();
			finish();
		default:
			break;
		}
	}
}
