/*
 * Shows the device volume on a seek bar and lets the user change it, while also downloading one
 * image from Const.SERVICE_URL into ivAdv. onCreate looks up the views first, then starts the
 * download, then gets the shared BluzManager, registers for its volume reports and calls
 * setMode(3). mCurVolume is written from both directions: device reports write it and move the
 * bar, and user drags write it. Releasing the bar sends the value to the device on a background
 * thread. Two buttons open the main menu and equalizer screens.
 */
package com.solneto.audio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.solneto.enke.R;
import com.solneto.equalizer.ActivityEqualizer;
import com.solneto.main.ActivityMain;
import com.solneto.utils.BaseTool;
import com.solneto.utils.Const;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ActivityAudioInput extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	
	private ImageView ivAdv;
	private TextView tvLoading;
	private SeekBar sbVolumeProgress;
	private BluzManager mBluzManager;
	/**
	 * Last known volume, written by device callbacks and by user drags, and read by the thread
	 * that sends it when the bar is released.
	 */
	private int mCurVolume;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_audio_input);
		
		// Views must be found before initAdv and initValues, whose callbacks touch tvLoading,
		// ivAdv and sbVolumeProgress.
		initViews();
		initAdv();
		initValues();
	}
	private void initValues() {
		mBluzManager = BaseTool.getBluzManager(null,null,null);
		mBluzManager.setOnGlobalUIChangedListener(new BluzManagerData.OnGlobalUIChangedListener() {
			@Override
			public void onVolumeChanged(int volume, boolean isMute) {
				mCurVolume = volume;
				sbVolumeProgress.setProgress(mCurVolume);
				// While muted the bar is disabled, so it cannot be dragged until a report arrives
				// with isMute false.
				if(isMute){
					sbVolumeProgress.setEnabled(false);
				}else{
					sbVolumeProgress.setEnabled(true);
				}
			}
			@Override
			public void onModeChanged(int mode) {}
			@Override
			public void onEQChanged(int mode) {}
			@Override
			public void onBatteryChanged(int power, boolean charging) {}
		});
		mBluzManager.setMode(3);
	}
	private void initViews() {
		RelativeLayout btnMenu=(RelativeLayout) findViewById(R.id.btn_audio_menu);
		btnMenu.setOnClickListener(this);
		RelativeLayout btnReflush=(RelativeLayout) findViewById(R.id.btn_audio_reflush);
		btnReflush.setOnClickListener(this);
		tvLoading = (TextView) findViewById(R.id.tv_adv_loading);
		ivAdv = (ImageView) findViewById(R.id.iv_container_adv);
		sbVolumeProgress = (SeekBar) findViewById(R.id.sb_audio_sound_progress);
		sbVolumeProgress.setOnSeekBarChangeListener(this);
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_audio_menu:
			Intent intent=new Intent(this,ActivityMain.class);
			startActivity(intent);
			break;
		case R.id.btn_audio_reflush:
			Intent intent2=new Intent(this,ActivityEqualizer.class);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}
	/**
	 * 加载广告
	 */
	private void initAdv() {
		AsyncTask<String, Void, Bitmap> bmTask = new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				tvLoading.setVisibility(View.VISIBLE);
			}
			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap bitmap = null;
				HttpURLConnection con = null;
				try {
					URL url = new URL(params[0]);
					con = (HttpURLConnection) url
							.openConnection();
					// Only the connect step is limited, to 6000 ms; on a timeout or any other
					// exception the catch leaves bitmap null.
					con.setConnectTimeout(6000);
					con.setDoInput(true); // 设置是否从httpUrlConnection读入，默认情况下是true
					con.setUseCaches(false); // Whether the protocol will use any
												// caching in case it is capable
					InputStream is = con.getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closes the connection and its stream whether or not the image came.
					if (con != null) con.disconnect();
				}
				return bitmap;
			}
			@Override
			protected void onPostExecute(Bitmap result) {
				// A null result, from a failed download or undecodable data, leaves the image view
				// unchanged, but the loading text is hidden in both cases.
				if (result != null) {
					ivAdv.setImageBitmap(result);
				}
				tvLoading.setVisibility(View.GONE);
			}
		};
		bmTask.execute(Const.SERVICE_URL);
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags are stored; progress set from onVolumeChanged arrives with fromUser
		// false and is ignored. Nothing is sent yet; the value goes to the device when the finger
		// lifts.
		if (fromUser) {
			if (seekBar.getId() == R.id.sb_audio_sound_progress) {
				mCurVolume = progress;
			}
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.getId() == R.id.sb_audio_sound_progress) {
			// The volume is sent once per drag, on release, from a new background thread, and only
			// if initValues has already set mBluzManager.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (mBluzManager != null) {
						mBluzManager.setVolume(mCurVolume);
					}
				}
			}).start();
		}
	}
}
