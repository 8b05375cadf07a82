/*
 * Shows the alarms stored by IAlarmManager and starts every change from the list. Add opens
 * ActivityAlarm with no entry, a tap opens it with the tapped entry, a long press asks before
 * removing, and a row's switch turns that alarm on or off. mList is replaced by
 * notifiyListDataChanged from the manager when the manager reports ready, on every resume and
 * after a removal. The adapter always reads the current mList.
 */
package com.solneto.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.manager.IAlarmManager;
import com.solneto.enke.R;
import com.solneto.utils.BaseTool;
import com.solneto.utils.Const;

import java.util.ArrayList;
import java.util.List;

public class ActivityAlarmList extends Activity implements View.OnClickListener{
	
	
	private TextView btnCancel;//取消按钮
	private TextView btnAdd;//添加
	private ListView lvAlarm;
	private MyAdapter mAdapter;
	
	//闹钟管理相关
	private List<BluzManagerData.AlarmEntry> mList = new ArrayList<BluzManagerData.AlarmEntry>();
	private IAlarmManager mAlarmManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alarm_list);

		initViews();
		initValues();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Returning from ActivityAlarm passes through here, so saved or added alarms show up; the
		// check skips the refresh when no manager was obtained.
		if(mAlarmManager != null)
		{
			notifiyListDataChanged();
		}
	}

	/**
	 * Reloads mList from the manager, hides Add once more than three alarms exist, and redraws the
	 * rows.
	 */
	private void notifiyListDataChanged()
	{
		mList = mAlarmManager.getList();
		// For example, 4 stored alarms hide the Add button, while 3 keep it visible.
		if (mList != null && mList.size() > 3)
		{

			btnAdd.setVisibility(View.GONE);
		}
		else
		{

			btnAdd.setVisibility(View.VISIBLE);
		}
		mAdapter.notifyDataSetChanged();
	}

	private void initValues()
	{
		BluzManagerData.OnManagerReadyListener l = new BluzManagerData.OnManagerReadyListener()
		{
			public void onReady()
			{
				notifiyListDataChanged();
			}
		};
		// The ready listener triggers the first load of the list once the manager can answer.
		mAlarmManager = BaseTool.getmAlarmManager(l);
	}
	
	
	private void initViews()
	{
		btnCancel = (TextView) findViewById(R.id.btn_alarm_list_cancel);
		btnAdd = (TextView) findViewById(R.id.btn_alarm_list_add);
		btnCancel.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		
		lvAlarm = (ListView) findViewById(R.id.lv_alarm_list);
		mAdapter = new MyAdapter();
		lvAlarm.setAdapter(mAdapter);
		
		//短按闹钟项
		lvAlarm.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(ActivityAlarmList.this,ActivityAlarm.class);
				// The edit screen receives the entry that was at this position when the item was
				// tapped.
				intent.putExtra(Const.IPCKey.ALARM_ENTRY, mList.get(position));
				startActivity(intent);
			}
		});
		//长按删除
		lvAlarm.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The entry is captured when the long press happens, so confirming removes that
				// alarm even if mList is reloaded before the dialog is answered.
				final BluzManagerData.AlarmEntry entry = mList.get(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAlarmList.this);
				builder.setTitle("删除提示");
				builder.setMessage("是否删除 " + entry.title + " ?");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						//删除闹钟
						mAlarmManager.remove(entry);
						//闹钟项删除后刷新适配器	
						notifiyListDataChanged();
					}
				});
				builder.setNegativeButton("取消", null);
				builder.create().show();
				// Returning true consumes the long press, so the short-click handler does not also
				// open the editor.
				return true;
			}
		});
	}
	
	
	class MyAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Row ids are simply positions; nothing relies on stable ids.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2)
		{
			final ViewHolder viewHolder;
			// A new row gets its holder here, and the holder is stored as the tag near the end of
			// getView, so a recycled row gets it back in the else branch.
			if (convertView == null)
			{
				//获取视图中的布局
				convertView = LayoutInflater.from(ActivityAlarmList.this).inflate(R.layout.alarmclock_item, null);
				viewHolder = new ViewHolder();
				viewHolder.time = (TextView) convertView.findViewById(R.id.alarmTimeText);
				viewHolder.description = (TextView) convertView.findViewById(R.id.alarmDescriptionText);
				viewHolder.repeat = (TextView) convertView.findViewById(R.id.alarmRepeatText);
				viewHolder.onOff = (CheckBox) convertView.findViewById(R.id.alarmSwitchBox);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			
			final BluzManagerData.AlarmEntry entry = mList.get(position);
			

			//设置视图中的显示值
			String times = String.format("%02d:%02d", entry.hour, entry.minute);
			viewHolder.time.setText(times);

			// 设置是否开启
			viewHolder.onOff.setButtonDrawable(R.drawable.alarm_on_off_style);
			// The entry is stored on the checkbox so its click handler acts on the alarm this row
			// currently shows; a recycled row gets a new tag and listener on each bind.
			viewHolder.onOff.setTag(entry);
			viewHolder.onOff.setChecked(entry.state);
			viewHolder.onOff.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					BluzManagerData.AlarmEntry alarmEntry = (BluzManagerData.AlarmEntry) v.getTag();
					CheckBox box = (CheckBox) v;
					// The box has already toggled when the click arrives, so isChecked is the new
					// state; the change is sent to the manager without reloading the list.
					alarmEntry.state = box.isChecked();
					mAlarmManager.set(alarmEntry);
				}
			});

			// 设置标题
			if (entry.title != null && !entry.title.equalsIgnoreCase(""))
			{
				viewHolder.description.setText(entry.title);
			}
			else
			{
				String str = getResources().getString(R.string.alarmclock_description_hint);
				viewHolder.description.setText(str);
			}

			// 设置重复模式
			String[] repeat = new String[7];
			repeat[0] = getResources().getString(R.string.sun);
			repeat[1] = getResources().getString(R.string.mon);
			repeat[2] = getResources().getString(R.string.tue);
			repeat[3] = getResources().getString(R.string.wed);
			repeat[4] = getResources().getString(R.string.thu);
			repeat[5] = getResources().getString(R.string.fri);
			repeat[6] = getResources().getString(R.string.sat);
			
			//根据闹钟是否有重复
			String str = "";
			// Each selected day adds its label and two spaces, and Saturday adds no separator.
			// Repeating on Monday and Saturday gives the mon label, two spaces, then the sat
			// label.
			if (entry.repeat[0])
			{
				str = str + repeat[0] + "  ";
			}
			if (entry.repeat[1])
			{
				str = str + repeat[1] + "  ";
			}
			if (entry.repeat[2])
			{
				str = str + repeat[2] + "  ";
			}
			if (entry.repeat[3])
			{
				str = str + repeat[3] + "  ";
			}
			if (entry.repeat[4])
			{
				str = str + repeat[4] + "  ";
			}
			if (entry.repeat[5])
			{
				str = str + repeat[5] + "  ";
			}
			if (entry.repeat[6])
			{
				str = str + repeat[6];
			}
			
			//设置描述文字
			if (!str.equalsIgnoreCase(""))
			{
				viewHolder.repeat.setText(str);
				viewHolder.repeat.setTextColor(Color.rgb(51, 181, 229));
			}
			else
			{
				String st = getResources().getString(R.string.alarmclock_repeat_default);
				viewHolder.repeat.setText(st);
				viewHolder.repeat.setTextColor(Color.rgb(31, 31, 31));
			}
			
			convertView.setTag(viewHolder);
			
			return convertView;
		}
		
		final class ViewHolder
		{
			TextView time;
			TextView description;
			TextView repeat;
			CheckBox onOff;
		}

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_alarm_list_cancel:
			//关闭该Activity
			finish();
			break;
		case R.id.btn_alarm_list_add:
			//跳转到添加一个新的闹钟的页面
			Intent intent = new Intent(this,ActivityAlarm.class);
			startActivity(intent);
			break;
		}
	}
	
	
}
