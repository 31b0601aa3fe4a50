/*
 * Shows a lighting controller's home screen, where five modes (Auto, Manual, Demo, Thunder, Off,
 * index 0 to 4) are chosen by swiping an endless image pager or tapping two arrows. Every choice
 * updates currentTab, passes a 14-byte frame holding the mode to SendUtils.saveData with 0x0a,
 * then calls setStage. setStage sends a per-mode command and fills the labels from
 * SharedPreferences. On start, the saved mode is shown at once if data is already loaded.
 * Otherwise a progress dialog stays up while a background thread polls CommonUtils, and a Handler
 * then shows the saved mode or an exit dialog.
 */
package com.seldero.xz.seldero.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldero.xz.seldero.R;
import com.seldero.xz.seldero.util.CommonUtils;
import com.seldero.xz.seldero.util.SendUtils;

import java.text.DecimalFormat;
import java.util.Calendar;

public class KRV_home extends Fragment {
	private static String TAG = "KRV_home";
	private Context mContext;
	private View contentView;
	private LinearLayout mainLayout, manualLayout, stageLayout;
	private LinearLayout auto_layout, manual_layout;
	private TextView textModel, textStage, beginTime, endTime;
	private TextView textled1, textled2, textled3, textled4, textled5, textled6,
			textled7;
	private Button stage1, stage2, stage3, stage4, stage5;
	/**
	 * Index of the mode shown, 0 to 4, shared by the arrows, the swipe listener and the handler.
	 * It is kept equal to the pager position modulo the image count, so onPageSelected can tell a
	 * user swipe from an arrow jump.
	 */
	private int currentTab = 0;
	private ViewPager viewPager;
	/**
	 * One ImageView per entry of imgIdArray. The adapter reuses these five views for every page,
	 * so their count sets how many modes the arrows and swipes cycle through.
	 */
	private ImageView[] mImageViews;
	private int[] imgIdArray;
	private ImageView imageLast, imageNext;
	private TextView goAuto, goManual;

	/**
	 * True once CommonUtils.getdataEnd reports the data is in; the polling thread in initViews
	 * loops, rewriting it, until it becomes true.
	 */
	private boolean end = false;
	/**
	 * Created only when data was not ready at start; stays null otherwise.
	 */
	private ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for initViews and setStage, which run later from onCreateView and from listeners;
		// onCreate runs before onCreateView, so it is set by then.
		mContext = getActivity();
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflates and wires the views only on the first call; later calls hand back the same
		// cached view, so listeners and the loading thread are not set up twice.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.fragment_krvhome, null);
			initViews();
		}
		return contentView;
	}

	private void initViews() {
		// Created first because the arrow, swipe and setStage paths all send through it.
		mSendUtils = new SendUtils(mContext);
		getActivity().getActionBar().setTitle(CommonUtils.getLightName2(mContext));
		// 创建ViewPager实例
		viewPager = (ViewPager) contentView.findViewById(R.id.viewPager);
		// 图片
		imgIdArray = new int[] { R.drawable.second_waterplants,
				R.drawable.second_waterplants1, R.drawable.second_waterplants2,
				R.drawable.ic_thunder, R.drawable.second_waterplants4, };
		// Five images give five pages whose index modulo 5 is the mode number.
		mImageViews = new ImageView[imgIdArray.length];
		for (int i = 0; i < mImageViews.length; i++) {

			ImageView imageView = new ImageView(mContext);
			mImageViews[i] = imageView;
			imageView.setBackgroundResource(imgIdArray[i]);
		}

		// 设置适配器
		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// A swipe picks a mode as the arrows do; the arrows' own turns are already in step.
				if (position % mImageViews.length != currentTab) {
					currentTab = position % mImageViews.length;
					// Frame layout shared by every mode change: two 0xff bytes, the mode index,
					// ten zero bytes and a closing 0xa0, 14 bytes in all.
					byte[] sendValue = {(byte) 0xff, (byte) 0xff, (byte) currentTab, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xa0};
					mSendUtils.saveData(0x0a, sendValue);
					setStage(currentTab);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		mainLayout = (LinearLayout) contentView.findViewById(R.id.mainLayout);
		manualLayout = (LinearLayout) contentView
				.findViewById(R.id.manualLayout);
		stageLayout = (LinearLayout) contentView.findViewById(R.id.stageLayout);
		auto_layout = (LinearLayout) contentView.findViewById(R.id.auto_layout);
		manual_layout = (LinearLayout) contentView
				.findViewById(R.id.manual_layout);
		mainLayout.setVisibility(View.VISIBLE);
		textModel = (TextView) contentView.findViewById(R.id.textModel);
		textStage = (TextView) contentView.findViewById(R.id.textStage);
		beginTime = (TextView) contentView.findViewById(R.id.beginTime);
		endTime = (TextView) contentView.findViewById(R.id.endTime);
		textled1 = (TextView) contentView.findViewById(R.id.led1);
		textled2 = (TextView) contentView.findViewById(R.id.led2);
		textled3 = (TextView) contentView.findViewById(R.id.led3);
		textled4 = (TextView) contentView.findViewById(R.id.led4);
		textled5 = (TextView) contentView.findViewById(R.id.led5);
		textled6 = (TextView) contentView.findViewById(R.id.led6);
		textled7 = (TextView) contentView.findViewById(R.id.led7);
		goAuto = (TextView) contentView.findViewById(R.id.goAuto);
		goManual = (TextView) contentView.findViewById(R.id.goManual);
		imageLast = (ImageView) contentView.findViewById(R.id.imageLast);
		imageNext = (ImageView) contentView.findViewById(R.id.imageNext);
		imageLast.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// currentTab is changed before setCurrentItem. When the jump fires onPageSelected,
				// the page already matches, so no second frame is sent.
				currentTab--;
				if (currentTab < 0) {
					// Wraps from mode 0 back to the last mode: 0 - 1 = -1 becomes 4, the Off mode.
					currentTab = 4;
					byte[] sendValue = new byte[14];
					sendValue[0] = (byte) 0xff;// Always 0xff
					sendValue[1] = (byte) 0xff;// Always 0xff
					sendValue[2] = (byte) currentTab;// Current mode
					sendValue[3] = (byte) 0x0;
					sendValue[4] = (byte) 0x0;
					sendValue[5] = (byte) 0x0;
					sendValue[6] = (byte) 0x0;
					sendValue[7] = (byte) 0x0;
					sendValue[8] = (byte) 0x0;
					sendValue[9] = (byte) 0x0;
					sendValue[10] = (byte) 0x0;
					sendValue[11] = (byte) 0x0;
					sendValue[12] = (byte) 0x0;
					sendValue[13] = (byte) 0xa0;
					mSendUtils.saveData(0x0a, sendValue);
					setStage(currentTab);
					// On wrap the adapter is replaced before jumping to page 4, so the pager is
					// reset rather than scrolled backwards past page 0.
					// 设置适配器
					viewPager.setAdapter(new MyAdapter());
					viewPager.setCurrentItem(currentTab);
				} else {
					viewPager.setCurrentItem(currentTab);
					byte[] sendValue = new byte[14];
					sendValue[0] = (byte) 0xff;// Always 0xff
					sendValue[1] = (byte) 0xff;// Always 0xff
					sendValue[2] = (byte) currentTab;// Current mode
					sendValue[3] = (byte) 0x0;
					sendValue[4] = (byte) 0x0;
					sendValue[5] = (byte) 0x0;
					sendValue[6] = (byte) 0x0;
					sendValue[7] = (byte) 0x0;
					sendValue[8] = (byte) 0x0;
					sendValue[9] = (byte) 0x0;
					sendValue[10] = (byte) 0x0;
					sendValue[11] = (byte) 0x0;
					sendValue[12] = (byte) 0x0;
					sendValue[13] = (byte) 0xa0;
					mSendUtils.saveData(0x0a, sendValue);
					setStage(currentTab);
				}
			}
		});
		imageNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Counterpart of the back arrow: from 4, 4 + 1 = 5 exceeds mImageViews.length - 1
				// and wraps to 0.
				currentTab++;
				if (currentTab > mImageViews.length - 1) {
					currentTab = 0;
					byte[] sendValue = new byte[14];
					sendValue[0] = (byte) 0xff;// Always 0xff
					sendValue[1] = (byte) 0xff;// Always 0xff
					sendValue[2] = (byte) currentTab;// Current mode
					sendValue[3] = (byte) 0x0;
					sendValue[4] = (byte) 0x0;
					sendValue[5] = (byte) 0x0;
					sendValue[6] = (byte) 0x0;
					sendValue[7] = (byte) 0x0;
					sendValue[8] = (byte) 0x0;
					sendValue[9] = (byte) 0x0;
					sendValue[10] = (byte) 0x0;
					sendValue[11] = (byte) 0x0;
					sendValue[12] = (byte) 0x0;
					sendValue[13] = (byte) 0xa0;
					mSendUtils.saveData(0x0a, sendValue);
					setStage(currentTab);
					// 设置适配器
					viewPager.setAdapter(new MyAdapter());
					// As on the back arrow, the fresh adapter lets the pager land on page 0
					// directly rather than scroll on to a higher page.
					viewPager.setCurrentItem(currentTab);
				} else {
					viewPager.setCurrentItem(currentTab);
					byte[] sendValue = new byte[14];
					sendValue[0] = (byte) 0xff;// Always 0xff
					sendValue[1] = (byte) 0xff;// Always 0xff
					sendValue[2] = (byte) currentTab;// Current mode
					sendValue[3] = (byte) 0x0;
					sendValue[4] = (byte) 0x0;
					sendValue[5] = (byte) 0x0;
					sendValue[6] = (byte) 0x0;
					sendValue[7] = (byte) 0x0;
					sendValue[8] = (byte) 0x0;
					sendValue[9] = (byte) 0x0;
					sendValue[10] = (byte) 0x0;
					sendValue[11] = (byte) 0x0;
					sendValue[12] = (byte) 0x0;
					sendValue[13] = (byte) 0xa0;
					mSendUtils.saveData(0x0a, sendValue);
					setStage(currentTab);
				}
			}

		});


		// Data already loaded: restore the saved mode from the Model preferences. This is the
		// first setStage call, so isFirstIn is still true and no mode command is sent. The pager
		// jump also matches currentTab, so onPageSelected sends no frame either.
		end = CommonUtils.getdataEnd(mContext);
		if (end) {
			// 根据保存的模式数据判断显示哪个界面
			SharedPreferences spModel = mContext.getSharedPreferences("Model", Context.MODE_PRIVATE);
			int savedMode = spModel.getInt("Bit3", 0);
			currentTab = savedMode;
			viewPager.setCurrentItem(currentTab);
			setStage(savedMode);

		} else {
			// 不断循环判断是否取得数据
			progressDialog = ProgressDialog.show(mContext, "please wait...",
					"Retrieving data...", true);
			// The back key while loading offers to quit the app.
			progressDialog.setOnKeyListener(onKeyListener);
			new Thread(new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "end1===" + end);
					// Busy-waits without sleeping until the data flag turns true; only then is the
					// error flag read.
					while (true) {
						if (end == true)
							break;
						end = CommonUtils.getdataEnd(mContext);
					}
					Log.d(TAG, "end2===" + end);

					// An error routes to message 1, the exit dialog; success routes to message 0,
					// which restores the saved mode on the handler's thread.
					boolean error = CommonUtils.getdataError(mContext);
					Log.d(TAG, "error===" + error);
					if (error) {
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(0);
						progressDialog.dismiss();
					}

				}
			}).start();
		}
	}

	/**
	 * Returns false so the key event is not consumed. Only the back key's down action opens the
	 * dialog, so one press shows it once rather than on both down and up.
	 */
	private OnKeyListener onKeyListener = new OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				showExitDialog(0);
			}
			return false;
		}

	};
	/**
	 * Starts true so the first setStage, made when the screen first shows the saved mode, only
	 * updates the display; every later call also sends the mode's command.
	 */
	private boolean isFirstIn = true;
	/**
	 * Updates the display for mode position 0 to 4 and, after the first call, sends that mode's
	 * command byte (0x15 to 0x19) through sendData. Any other position changes nothing.
	 */
	public void setStage(int position) {

		switch (position) {
			case 0:
				if (isFirstIn == true) {
					isFirstIn = false;
				} else {

					mSendUtils.sendData(0x15); // page为auto类型0x15

				}
				// Minutes since midnight, 0 to 1439; 06:30 gives 390.
				Calendar c = Calendar.getInstance();
				int mHour = c.get(Calendar.HOUR_OF_DAY);
				int mMinute = c.get(Calendar.MINUTE);
				int totalMinute = mHour * 60 + mMinute;
				Log.d(TAG, "totalMinute===" + totalMinute);
				// k ends up as the 1-based number of the stage running now. Example with stages at
				// 08:00, 12:00 and 20:00 and the clock at 13:00 (780): 480 and 720 are below 780,
				// 1200 is not, so k = 2. A stage has started at its start minute. Before the first
				// stage starts, the clock counts as the next day, like earlier start times, so the
				// stage running overnight is found. After the last one has started, k = stageSize.
				// With stageSize 0 the loop never runs and k stays 0.
				int k = 0;
				SharedPreferences sp = mContext.getSharedPreferences(
						"ThunderData", Context.MODE_PRIVATE);
				// Number of auto stages. Stages live in AutoData1 to AutoDataN, each with its
				// start hour in Bit4 and minute in Bit5.
				int stageSize = sp.getInt("Bit9", 0);
				Log.d(TAG, "stageSize===" + stageSize);
				for (int i = 1; i <= stageSize; i++) {
					SharedPreferences sp2 = mContext.getSharedPreferences(
							"AutoData" + i, Context.MODE_PRIVATE);
					// Always the first stage, which anchors the day: every time earlier than its
					// start is pushed 1440 minutes later.
					SharedPreferences spStage = mContext.getSharedPreferences("AutoData1", Context.MODE_PRIVATE);
					
				int stageH = spStage.getInt("Bit4", 0);
				int stageM = spStage.getInt("Bit5", 0);
				int	firstStageMinute = stageH * 60 + stageM;
					int h1 = sp2.getInt("Bit4", 0);
					int m1 = sp2.getInt("Bit5", 0);
					int stageMinute = h1 * 60 + m1;
					// 早于第一阶段的时间算作第二天
					if(stageMinute<firstStageMinute){
						stageMinute = stageMinute + 1440;
					}
					// Runs at most once, since after adding 1440 totalMinute is at least 1440,
					// above any firstStageMinute of up to 1439. Example: with stages at 08:00
					// (480), 12:00 (720) and 22:00 (1320), a clock of 02:00 (120) becomes 1560.
					// None of the stages is above 1560, so the loop reaches i == stageSize and k =
					// 3, the stage running overnight.
					if (totalMinute < firstStageMinute) {
						totalMinute = totalMinute + 1440;
					}
					// The first stage starting after now ends the search; the stage before it is
					// the one running.
					if (stageMinute > totalMinute) {
						if (i == 1) {
							k = 1;
						} else {
							k = i - 1;
						}
						break;
					} else if (i == stageSize) {
						k = i;
						break;
					}

				}
				Log.d(TAG, "k===" + k);
				// Stage k's preferences supply its number (Bit3), start time (Bit4, Bit5) and
				// seven channel levels (Bit6 to Bit12).
				SharedPreferences spAuto2 = mContext.getSharedPreferences(
						"AutoData" + k, Context.MODE_PRIVATE);
				int stageNo = spAuto2.getInt("Bit3", 0);
				int beginTimeHour = spAuto2.getInt("Bit4", 0);
				int beginTimeMinute = spAuto2.getInt("Bit5", 0);
				int led1 = spAuto2.getInt("Bit6", 0);
				int led2 = spAuto2.getInt("Bit7", 0);
				int led3 = spAuto2.getInt("Bit8", 0);
				int led4 = spAuto2.getInt("Bit9", 0);
				int led5 = spAuto2.getInt("Bit10", 0);
				int led6 = spAuto2.getInt("Bit11", 0);
				int led7 = spAuto2.getInt("Bit12", 0);
				int endTimeHour;
				int endTimeMinute;
				// The last stage ends at the time stored in ThunderData Bit10 and Bit11; any other
				// stage ends where stage k + 1 begins. With no stages, k and stageSize are both 0,
				// so this branch is taken too.
				if (k == stageSize) {
					SharedPreferences spLast = mContext.getSharedPreferences(
							"ThunderData", Context.MODE_PRIVATE);
					endTimeHour = spLast.getInt("Bit10", 0);
					endTimeMinute = spLast.getInt("Bit11", 0);
				} else {
					SharedPreferences spAuto2_2 = mContext
							.getSharedPreferences("AutoData" + (k + 1), Context.MODE_PRIVATE);
					endTimeHour = spAuto2_2.getInt("Bit4", 0);
					endTimeMinute = spAuto2_2.getInt("Bit5", 0);
				}
					CommonUtils.getTime(beginTimeHour, beginTimeMinute);
					CommonUtils.getTime(endTimeHour, endTimeMinute);

					textStage.setText("Stage " + stageNo);
					// DecimalFormat("00") pads to two digits, so 8 and 5 show as 08:05.
					beginTime.setText(new DecimalFormat("00").format(beginTimeHour)
							+ ":" + new DecimalFormat("00").format(beginTimeMinute));
					endTime.setText(new DecimalFormat("00").format(endTimeHour) + ":"
							+ new DecimalFormat("00").format(endTimeMinute));
					textled1.setText(led1 + "%");
					textled2.setText(led2 + "%");
					textled3.setText(led3 + "%");
					textled4.setText(led4 + "%");
					textled5.setText(led5 + "%");
					textled6.setText(led6 + "%");
					textled7.setText(led7 + "%");
					// Auto, Manual and Off show the two extra LED rows on the LED background; Demo
					// and Thunder hide them on a transparent background.
					contentView.findViewById(R.id.led_layout1).setVisibility(
							View.VISIBLE);
					contentView.findViewById(R.id.led_layout2).setVisibility(
							View.VISIBLE);
					contentView.findViewById(R.id.led_layout)
							.setBackgroundDrawable(
									contentView
											.getContext()
											.getResources()
											.getDrawable(
													R.drawable.second_ledbackground));
					Resources resources = contentView.getContext()
							.getResources();
					Drawable btnDrawable = resources
							.getDrawable(R.drawable.second_ledbackground);
					contentView.findViewById(R.id.led_layout)
							.setBackgroundDrawable(btnDrawable);

				

				// Auto is one of the two modes that keep stageLayout visible, for the stage name
				// and its time span.
				mainLayout.setVisibility(View.VISIBLE);
				stageLayout.setVisibility(View.VISIBLE);
				textModel.setText("Auto");
				goAuto.setVisibility(View.GONE);
				goManual.setVisibility(View.GONE);
				break;
			case 1:
				if (isFirstIn == true) {
					isFirstIn = false;
				} else {
					mSendUtils.sendData(0x16); // page为Manual类型0x16

				}
				// Manual levels are read from ManualData Bit5 to Bit11 into the seven LED labels
				// in order.
				SharedPreferences spManual = mContext.getSharedPreferences(
						"ManualData", Context.MODE_PRIVATE);
				int bit5_manual = spManual.getInt("Bit5", 0);
				int bit6_manual = spManual.getInt("Bit6", 0);
				int bit7_manual = spManual.getInt("Bit7", 0);
				int bit8_manual = spManual.getInt("Bit8", 0);
				int bit9_manual = spManual.getInt("Bit9", 0);
				int bit10_manual = spManual.getInt("Bit10", 0);
				int bit11_manual = spManual.getInt("Bit11", 0);

					textled1.setText(bit5_manual + "%");
					textled2.setText(bit6_manual + "%");
					textled3.setText(bit7_manual + "%");
					textled4.setText(bit8_manual + "%");
					textled5.setText(bit9_manual + "%");
					textled6.setText(bit10_manual + "%");
					textled7.setText(bit11_manual + "%");
					contentView.findViewById(R.id.led_layout1).setVisibility(
							View.VISIBLE);
					contentView.findViewById(R.id.led_layout2).setVisibility(
							View.VISIBLE);
					contentView.findViewById(R.id.led_layout)
							.setBackgroundDrawable(
									contentView
											.getContext()
											.getResources()
											.getDrawable(
													R.drawable.second_ledbackground));
				
				mainLayout.setVisibility(View.VISIBLE);
				stageLayout.setVisibility(View.GONE);
				textModel.setText("Manual");
				goAuto.setVisibility(View.GONE);
				goManual.setVisibility(View.GONE);
				break;
			case 2:
				if (isFirstIn == true) {
					isFirstIn = false;
				} else {
					mSendUtils.sendData(0x17); // page为demo类型0x17

				}
					// Demo shows fixed levels, the same set Thunder uses, rather than stored ones.
					textled1.setText("100%");
					textled2.setText("100%");
					textled3.setText("100%");
					textled4.setText("90%");
					textled5.setText("53%");
					textled6.setText("75%");
					textled7.setText("20%");
					contentView.findViewById(R.id.led_layout1).setVisibility(
							View.GONE);
					contentView.findViewById(R.id.led_layout2).setVisibility(
							View.GONE);
					contentView.findViewById(R.id.led_layout)
							.setBackgroundColor(Color.TRANSPARENT);
				
				mainLayout.setVisibility(View.VISIBLE);
				stageLayout.setVisibility(View.GONE);
				textModel.setText("Demo");
				goAuto.setVisibility(View.GONE);
				goManual.setVisibility(View.GONE);
				break;
			case 3:
				if (isFirstIn == true) {
					isFirstIn = false;
				} else {
					mSendUtils.sendData(0x18); // page为Thunder类型0x18

				}
				SharedPreferences spThunder = mContext.getSharedPreferences(
						"ThunderData", Context.MODE_PRIVATE);
				// Thunder's start and end times come from ThunderData Bit4/Bit5 and Bit6/Bit7 and
				// are shown in the stage panel under a fixed title.
				int bit4_thunder = spThunder.getInt("Bit4", 0);
				int bit5_thunder = spThunder.getInt("Bit5", 0);
				int bit6_thunder = spThunder.getInt("Bit6", 0);
				int bit7_thunder = spThunder.getInt("Bit7", 0);
					CommonUtils.getTime(bit4_thunder,
							bit5_thunder);
					CommonUtils.getTime(bit6_thunder,
							bit7_thunder);

					beginTime.setText(new DecimalFormat("00")
							.format(bit4_thunder)
							+ ":"
							+ new DecimalFormat("00").format(bit5_thunder));
					endTime.setText(new DecimalFormat("00").format(bit6_thunder)
							+ ":"
							+ new DecimalFormat("00").format(bit7_thunder));
					textStage.setText("Thunder effect");
					textled1.setText("100%");
					textled2.setText("100%");
					textled3.setText("100%");
					textled4.setText("90%");
					textled5.setText("53%");
					textled6.setText("75%");
					textled7.setText("20%");
					contentView.findViewById(R.id.led_layout1).setVisibility(
							View.GONE);
					contentView.findViewById(R.id.led_layout2).setVisibility(
							View.GONE);
					contentView.findViewById(R.id.led_layout)
							.setBackgroundColor(Color.TRANSPARENT);
				
				mainLayout.setVisibility(View.VISIBLE);
				stageLayout.setVisibility(View.VISIBLE);
				textModel.setText("Thunder");
				goAuto.setVisibility(View.GONE);
				goManual.setVisibility(View.GONE);
				break;
			case 4:
				if (isFirstIn == true) {
					isFirstIn = false;
				} else {
					mSendUtils.sendData(0x19); // page为off类型0x19

				}
				// Off shows every channel at 0% and reads no stored data.
				textled1.setText("0%");
				textled2.setText("0%");
				textled3.setText("0%");
				textled4.setText("0%");
				textled5.setText("0%");
				textled6.setText("0%");
				textled7.setText("0%");
				contentView.findViewById(R.id.led_layout1).setVisibility(
						View.VISIBLE);
				contentView.findViewById(R.id.led_layout2).setVisibility(
						View.VISIBLE);
				contentView
						.findViewById(R.id.led_layout)
						.setBackgroundDrawable(
								contentView.getContext().getResources()
										.getDrawable(R.drawable.second_ledbackground));
				mainLayout.setVisibility(View.VISIBLE);
				stageLayout.setVisibility(View.GONE);
				textModel.setText("Off");
				goAuto.setVisibility(View.GONE);
				goManual.setVisibility(View.GONE);
				break;
		}

	}

	/**
	 * A Handler built without a Looper binds to the thread that creates the fragment, so the
	 * polling thread's messages run their view work there.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Data arrived: the same restore as the ready path in initViews, using the saved
				// mode from Model Bit3.
				case 0:
					SharedPreferences spModel = mContext.getSharedPreferences("Model", Context.MODE_PRIVATE);
					int savedMode = spModel.getInt("Bit3", 0);
					currentTab = savedMode;
					viewPager.setCurrentItem(currentTab);
					setStage(savedMode);
					break;
				case 1:
					showExitDialog(1);
					break;
			}
			super.handleMessage(msg);
		};
	};

	private SendUtils mSendUtils;

	/**
	 * Confirm dialog for leaving. An i of 0 means the back key during loading and 1 means a load
	 * error; any other value shows an empty message.
	 */
	private void showExitDialog(int i) {
		String warnText = "";
		switch (i) {
			case 0:
				warnText = "Is getting data,Do you want to leave?";
				break;
			case 1:
				warnText = "Getting data error,Please check your wifi?";
				break;
		}
		// setCancelable(false) stops the back key from closing it, so one of the two buttons must
		// be chosen.
		new AlertDialog.Builder(mContext).setTitle("Tips")
				.setMessage(warnText)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK closes both dialogs, then ends the whole process with System.exit.
						progressDialog.dismiss();
						dialog.dismiss();
						System.exit(0);

					}
				})
				.setNegativeButton("cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel closes only this dialog; the progress dialog and the
								// polling thread carry on.
								dialog.dismiss();
							}
						}).setCancelable(false).show();
	}

	/**
	 * Endless pager adapter: pages map to images by position modulo 5, so page 7 shows image 2.
	 */
	public class MyAdapter extends PagerAdapter {

		/**
		 * A count of Integer.MAX_VALUE lets swipes go forward with no practical end, while the
		 * mode stays position % 5.
		 */
		@Override
		public int getCount() {
			// 取得最大值，实现循环翻页
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Removes nothing, so each of the five shared ImageViews stays in the pager once added.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {

		}

		@Override
		public Object instantiateItem(View container, int position) {
			// ViewGroup.addView throws when the view already has a parent; the catch drops that,
			// and the existing child is returned as the page.
			try {
				((ViewPager) container).addView(mImageViews[position
						% mImageViews.length], 0);

			} catch (Exception e) {
			}
			// The view itself is returned because isViewFromObject matches pages by identity with
			// it.
			return mImageViews[position % mImageViews.length];
		}
	}

}
