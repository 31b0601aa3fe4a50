/*
 * Edits a lighting schedule split into numbered stages. Each stage has a start time and seven
 * channel levels, shown one at a time in a ViewPager with arrow buttons and stored in
 * SharedPreferences files AutoData1, AutoData2 and so on. The shared ThunderData file holds the
 * stage count and the schedule's end time. Stored values flow into setStage, which fills the time
 * labels and seven SeekBars; edits go out as 14-byte frames through SendUtils, live when a SeekBar
 * is released or as a whole stage record when Save is pressed. Adding or deleting a stage rewrites
 * the count and then swaps in a fresh KRV_Auto, whose initViews rebuilds everything from storage,
 * while currentTab, begin_hour/begin_minute and hour1/minute1 tie the handlers to the stage on
 * screen.
 */
package com.seldero.xz.seldero.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.seldero.xz.seldero.R;
import com.seldero.xz.seldero.util.CommonUtils;
import com.seldero.xz.seldero.util.SendUtils;
import com.seldero.xz.seldero.util.VerticalSeekBar;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Holds no stage state beyond what initViews and setStage load from storage. The pager, the image
 * array and stage are all sized once in initViews, so a change in the number of stages is applied
 * by replacing this fragment with a new instance, not in place.
 */
public class KRV_Auto extends Fragment {
    private static String TAG = "Fragment_Auto";
    public static int flag = 1;
    private TextView beginTime, endTime, textStage, btnDefault, btnSave, goAuto, goManual;
    private TextView textView1, textView2, textView3, textView4, textView5, textView6, textView7, textView8;
    private ImageView imageLast, imageNext, addStage, deleteStage;//viewpager切换
    private View view;
    private TimePicker timePicker;
    private SeekBar seekBar1, seekBar2, seekBar3, seekBar4, seekBar5, seekBar6, seekBar7;
    private ViewPager viewPager;
    private Context mContext;
    private View contentView;
    /**
     * Sender for the 14-byte frames. Each call here passes a number with the frame: 52 for live
     * levels and the end time, 55 for Save, 72 for the stage count and 100 for moved stages.
     */
    private SendUtils mSendUtils;
    /**
     * Reused for several files: each method points it at ThunderData or at one AutoData file just
     * before reading, so any new read must follow its own getSharedPreferences call rather than
     * rely on where an earlier method left it.
     */
    private SharedPreferences sharedPreferences;
    private LinearLayout auto_layout, manual_layout;
    private TextView textView11, textView12, textView13, textView14, textView15, textView16, textView17;
    private VerticalSeekBar verticalSeekBar1, verticalSeekBar2;
    /**
     * Zero-based index of the stage on screen; the stage number in frames, file names and the
     * Stage label is currentTab + 1. Handlers set it before calling setStage so the pager callback
     * finds no change.
     */
    private int currentTab = 0;
    /**
     * Stage count read once in initViews; it fixes the pager size and bounds the arrows, and it is
     * not refreshed until the fragment is replaced.
     */
    private int stage;
    /**
     * One ImageView per stage, returned for every pager position that maps onto it by modulo.
     */
    private ImageView[] mImageViews;
    private int[] imgIdArray;
    /**
     * -1 means no start time has been picked for the shown stage. See the Save handler.
     */
    private int begin_hour = -1;
    private int begin_minute = -1;
    /**
     * hour1/minute1 hold the shown stage's stored start, hour2/minute2 its end (the next stage's
     * start, or the schedule end for the last stage), and hour3/minute3 the schedule end from
     * ThunderData Bit10/Bit11.
     */
    private int hour1, hour2, hour3, minute1, minute2, minute3;
    /**
     * Loaded by setStage from the shown stage's file: model from Bit2 and the seven channel levels
     * from Bit6 through Bit12.
     */
    int led1, led2, led3, led4, led5, led6, led7, model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken while the fragment is attached; initViews later uses it for preferences, views,
        // dialogs and the sender.
        this.mContext = getActivity();
        // Without this the framework does not call onPrepareOptionsMenu for this fragment, and the
        // light_on item would stay visible.
        setHasOptionsMenu(true);
        if (null == mContext)
            return;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so initViews runs once per instance even if the view is
        // requested again; reloading the stage count needs a new instance, which is what the add
        // and delete handlers create.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_krvauto, null);
            initViews();
        }
        return contentView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
            // findItem returns null when the menu has no light_on item, so this line needs the
            // host's menu to contain it.
            menu.findItem(R.id.light_on).setVisible(false);


    }

    /**
     * 初始化View
     */
    private void initViews() {
        mSendUtils = new SendUtils(mContext);
        sharedPreferences = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);
        // Key Bit9 matches index 8 of the frame setStageNumber saves to ThunderData, where the
        // count goes. With nothing stored the count is 0 and the pager gets no pages.
        stage = sharedPreferences.getInt("Bit9", 0);
        viewPager = (ViewPager) contentView.findViewById(R.id.viewPager);
        // The chain covers indexes 0 to 19, the same limit of 20 stages that the add handler
        // enforces.
        imgIdArray = new int[stage];
        {
            for (int i = 0; i < stage; i++) {
                if (i == 0) imgIdArray[i] = R.drawable.second_auto1;
                else if (i == 1) imgIdArray[i] = R.drawable.second_auto2;
                else if (i == 2) imgIdArray[i] = R.drawable.second_auto3;
                else if (i == 3) imgIdArray[i] = R.drawable.second_auto4;
                else if (i == 4) imgIdArray[i] = R.drawable.second_auto5;
                else if (i == 5) imgIdArray[i] = R.drawable.second_auto6;
                else if (i == 6) imgIdArray[i] = R.drawable.second_auto7;
                else if (i == 7) imgIdArray[i] = R.drawable.second_auto8;
                else if (i == 8) imgIdArray[i] = R.drawable.second_auto9;
                else if (i == 9) imgIdArray[i] = R.drawable.second_auto10;
                else if (i == 10) imgIdArray[i] = R.drawable.second_auto11;
                else if (i == 11) imgIdArray[i] = R.drawable.second_auto12;
                else if (i == 12) imgIdArray[i] = R.drawable.second_auto13;
                else if (i == 13) imgIdArray[i] = R.drawable.second_auto14;
                else if (i == 14) imgIdArray[i] = R.drawable.second_auto15;
                else if (i == 15) imgIdArray[i] = R.drawable.second_auto16;
                else if (i == 16) imgIdArray[i] = R.drawable.second_auto17;
                else if (i == 17) imgIdArray[i] = R.drawable.second_auto18;
                else if (i == 18) imgIdArray[i] = R.drawable.second_auto19;
                else if (i == 19) imgIdArray[i] = R.drawable.second_auto20;
            }
        }
        textStage = (TextView) contentView.findViewById(R.id.textStage);
        // 将图片装载到数组中
        mImageViews = new ImageView[imgIdArray.length];
        // Each stage gets its own ImageView up front; the pager never creates views, it only
        // attaches these.
        for (int i = 0; i < mImageViews.length; i++) {
            ImageView imageView = new ImageView(mContext);
            mImageViews[i] = imageView;
            imageView.setBackgroundResource(imgIdArray[i]);
        }

        // 设置Adapter
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View v, Object key) {
                return v == key;
            }

            @Override
            public int getCount() {
                // The pager reports a near-endless page count and maps each position onto the real
                // pages with modulo; with no stage (mImageViews empty) it has no page at all, as
                // instantiateItem divides by its length.
                return mImageViews.length == 0 ? 0 : Integer.MAX_VALUE;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
            }

            @Override
            public Object instantiateItem(View container, int position) {
                // destroyItem does nothing, so a view stays in the pager once added. Adding it
                // again throws IllegalStateException because it already has a parent, and the
                // catch swallows that so the same view can still be returned for a later position
                // that maps onto it.
                try {
                    ((ViewPager) container).addView(mImageViews[position % mImageViews.length], 0);

                } catch (Exception e) {
                }
                // With 4 stages, position 25 maps to 25 % 4 = 1, the second stage's picture. The
                // returned key is the view itself, which isViewFromObject matches by identity.
                return mImageViews[position % mImageViews.length];
            }
        });

        // A swipe picks the stage shown, as the arrow buttons and the start-up selection do, so
        // the stage edited and saved is the one shown.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The modulo turns the pager position back into a stage index. If it already
                // equals currentTab, as when setStage itself moved the pager, nothing reloads.
                if (position % mImageViews.length != currentTab) {
                    currentTab = position % mImageViews.length;
                    setStage(currentTab);
                }
            }


            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // This and every setCurrentItem call here use the stage index itself as the position, so
        // swiping right past the last stage wraps to the first by modulo, while nothing lies left
        // of position 0.
        viewPager.setCurrentItem(0);
        imageLast = (ImageView) contentView.findViewById(R.id.imageLast);
        imageNext = (ImageView) contentView.findViewById(R.id.imageNext);
        imageLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped at the first stage rather than wrapping. The field is updated before
                // setStage so the page callback sees no change.
                currentTab--;
                if (currentTab < 0) currentTab = 0;
                viewPager.setCurrentItem(currentTab);
                setStage(currentTab);

            }
        });

        imageNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab++;
                // Clamped at the last index, mImageViews.length - 1: with 3 stages and stage 3
                // shown, currentTab goes to 3 and back to 2.
                if (currentTab > mImageViews.length - 1) currentTab = mImageViews.length - 1;
                viewPager.setCurrentItem(currentTab);
                setStage(currentTab);

            }
        });

        //只显示手动设置界面
        auto_layout = (LinearLayout) contentView.findViewById(R.id.auto_layout);
        manual_layout = (LinearLayout) contentView.findViewById(R.id.manual_layout);
        goAuto = (TextView) contentView.findViewById(R.id.goAuto);
        goManual = (TextView) contentView.findViewById(R.id.goManual);
        goManual.setVisibility(View.INVISIBLE);
        auto_layout.setVisibility(View.GONE);
        manual_layout.setVisibility(View.VISIBLE);

        //为seekbar设置监听,实现seekbar与textview同步显示进度
        seekBar1 = (SeekBar) contentView.findViewById(R.id.seekBar1);
        textView1 = (TextView) contentView.findViewById(R.id.textView1);

        seekBar2 = (SeekBar) contentView.findViewById(R.id.seekBar2);
        textView2 = (TextView) contentView.findViewById(R.id.textView2);

        seekBar3 = (SeekBar) contentView.findViewById(R.id.seekBar3);
        textView3 = (TextView) contentView.findViewById(R.id.textView3);

        textView4 = (TextView) contentView.findViewById(R.id.textView4);
        seekBar4 = (SeekBar) contentView.findViewById(R.id.seekBar4);

        seekBar5 = (SeekBar) contentView.findViewById(R.id.seekBar5);
        textView5 = (TextView) contentView.findViewById(R.id.textView5);

        seekBar6 = (SeekBar) contentView.findViewById(R.id.seekBar6);
        textView6 = (TextView) contentView.findViewById(R.id.textView6);

        seekBar7 = (SeekBar) contentView.findViewById(R.id.seekBar7);
        textView7 = (TextView) contentView.findViewById(R.id.textView7);

        btnDefault = (TextView) contentView.findViewById(R.id.button1);
        btnSave = (TextView) contentView.findViewById(R.id.button2);

        verticalSeekBar1 = (VerticalSeekBar) contentView.findViewById(R.id.verticalSeekBar1);
        verticalSeekBar2 = (VerticalSeekBar) contentView.findViewById(R.id.verticalSeekBar2);
        textView11 = (TextView) contentView.findViewById(R.id.textView11);
        textView12 = (TextView) contentView.findViewById(R.id.textView12);
        textView13 = (TextView) contentView.findViewById(R.id.textView13);
        textView14 = (TextView) contentView.findViewById(R.id.textView14);
        textView15 = (TextView) contentView.findViewById(R.id.textView15);
        textView16 = (TextView) contentView.findViewById(R.id.textView16);
        textView17 = (TextView) contentView.findViewById(R.id.textView17);
        textView8 = (TextView) contentView.findViewById(R.id.textView8);
        beginTime = (TextView) contentView.findViewById(R.id.beginTime);
        endTime = (TextView) contentView.findViewById(R.id.endTime);
        // The picked start is kept only in begin_hour/begin_minute until Save; the type argument
        // is not read by the dialog.
        beginTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(1);
            }
        });
        //设置默认按钮按下事件监听
        btnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills the screen with a preset for stage indexes 0 to 7 and sets
                // begin_hour/begin_minute so Save uses that preset start; any later stage gets
                // 00:00 and every level 0%. Nothing is sent or stored here: setProgress does not
                // fire onStopTrackingTouch, so the preset reaches the device and the AutoData file
                // only when Save is pressed.
                if (currentTab==0){
                    begin_hour=7;
                    begin_minute=0;
                    // These labels read "7:00" with no leading zero, while setStage and the time
                    // picker show "07:00".
                    beginTime.setText("7:00");
                    textView1.setText("0%");
                    textView2.setText("0%");
                    textView3.setText("8%");
                    textView4.setText("8%");
                    textView5.setText("5%");
                    textView6.setText("0%");
                    textView7.setText("8%");
                    seekBar1.setProgress(0);
                    seekBar2.setProgress(0);
                    seekBar3.setProgress(8);
                    seekBar4.setProgress(8);
                    seekBar5.setProgress(5);
                    seekBar6.setProgress(0);
                    seekBar7.setProgress(8);
                    // textView11 to textView17 show the seven levels a second time; setStage keeps
                    // them in step the same way.
                    textView11.setText("0%");
                    textView12.setText("0%");
                    textView13.setText("8%");
                    textView14.setText("8%");
                    textView15.setText("5%");
                    textView16.setText("0%");
                    textView17.setText("8%");

                } else if (currentTab ==1){
                    begin_hour=8;
                    begin_minute=0;
                    beginTime.setText("8:00");
                    textView1.setText("5%");
                    textView2.setText("5%");
                    textView3.setText("8%");
                    textView4.setText("8%");
                    textView5.setText("5%");
                    textView6.setText("10%");
                    textView7.setText("8%");
                    seekBar1.setProgress(5);
                    seekBar2.setProgress(5);
                    seekBar3.setProgress(8);
                    seekBar4.setProgress(8);
                    seekBar5.setProgress(5);
                    seekBar6.setProgress(10);
                    seekBar7.setProgress(8);
                    textView11.setText("5%");
                    textView12.setText("5%");
                    textView13.setText("8%");
                    textView14.setText("8%");
                    textView15.setText("5%");
                    textView16.setText("10%");
                    textView17.setText("8%");

                } else if (currentTab==2){
                    begin_hour=9;
                    begin_minute=0;
                    beginTime.setText("9:00");
                    textView1.setText("50%");
                    textView2.setText("50%");
                    textView3.setText("60%");
                    textView4.setText("60%");
                    textView5.setText("50%");
                    textView6.setText("70%");
                    textView7.setText("70%");
                    seekBar1.setProgress(50);
                    seekBar2.setProgress(50);
                    seekBar3.setProgress(60);
                    seekBar4.setProgress(60);
                    seekBar5.setProgress(50);
                    seekBar6.setProgress(70);
                    seekBar7.setProgress(70);
                    textView11.setText("50%");
                    textView12.setText("50%");
                    textView13.setText("60%");
                    textView14.setText("60%");
                    textView15.setText("50%");
                    textView16.setText("70%");
                    textView17.setText("70%");

                } else if (currentTab==3){
                    begin_hour=11;
                    begin_minute=0;
                    beginTime.setText("11:00");
                    textView1.setText("100%");
                    textView2.setText("100%");
                    textView3.setText("100%");
                    textView4.setText("100%");
                    textView5.setText("100%");
                    textView6.setText("100%");
                    textView7.setText("100%");
                    seekBar1.setProgress(100);
                    seekBar2.setProgress(100);
                    seekBar3.setProgress(100);
                    seekBar4.setProgress(100);
                    seekBar5.setProgress(100);
                    seekBar6.setProgress(100);
                    seekBar7.setProgress(100);
                    textView11.setText("100%");
                    textView12.setText("100%");
                    textView13.setText("100%");
                    textView14.setText("100%");
                    textView15.setText("100%");
                    textView16.setText("100%");
                    textView17.setText("100%");

                } else if (currentTab==4){
                    begin_hour=14;
                    begin_minute=0;
                    beginTime.setText("14:00");
                    textView1.setText("50%");
                    textView2.setText("50%");
                    textView3.setText("60%");
                    textView4.setText("60%");
                    textView5.setText("50%");
                    textView6.setText("70%");
                    textView7.setText("70%");
                    seekBar1.setProgress(50);
                    seekBar2.setProgress(50);
                    seekBar3.setProgress(60);
                    seekBar4.setProgress(60);
                    seekBar5.setProgress(50);
                    seekBar6.setProgress(70);
                    seekBar7.setProgress(70);
                    textView11.setText("50%");
                    textView12.setText("50%");
                    textView13.setText("60%");
                    textView14.setText("60%");
                    textView15.setText("50%");
                    textView16.setText("70%");
                    textView17.setText("70%");

                } else if (currentTab==5){
                    begin_hour=17;
                    begin_minute=0;
                    beginTime.setText("17:00");
                    textView1.setText("40%");
                    textView2.setText("40%");
                    textView3.setText("70%");
                    textView4.setText("70%");
                    textView5.setText("40%");
                    textView6.setText("60%");
                    textView7.setText("60%");
                    seekBar1.setProgress(40);
                    seekBar2.setProgress(40);
                    seekBar3.setProgress(70);
                    seekBar4.setProgress(70);
                    seekBar5.setProgress(40);
                    seekBar6.setProgress(60);
                    seekBar7.setProgress(60);
                    textView11.setText("40%");
                    textView12.setText("40%");
                    textView13.setText("70%");
                    textView14.setText("70%");
                    textView15.setText("40%");
                    textView16.setText("60%");
                    textView17.setText("60%");

                } else if (currentTab==6){
                    begin_hour=19;
                    begin_minute=0;
                    beginTime.setText("19:00");
                    textView1.setText("0%");
                    textView2.setText("0%");
                    textView3.setText("30%");
                    textView4.setText("30%");
                    textView5.setText("10%");
                    textView6.setText("25%");
                    textView7.setText("10%");
                    seekBar1.setProgress(0);
                    seekBar2.setProgress(0);
                    seekBar3.setProgress(30);
                    seekBar4.setProgress(30);
                    seekBar5.setProgress(10);
                    seekBar6.setProgress(25);
                    seekBar7.setProgress(10);
                    textView11.setText("0%");
                    textView12.setText("0%");
                    textView13.setText("30%");
                    textView14.setText("30%");
                    textView15.setText("10%");
                    textView16.setText("25%");
                    textView17.setText("10%");

                } else if (currentTab==7){
                    begin_hour=21;
                    begin_minute=0;
                    beginTime.setText("21:00");
                    textView1.setText("0%");
                    textView2.setText("0%");
                    textView3.setText("8%");
                    textView4.setText("8%");
                    textView5.setText("5%");
                    textView6.setText("0%");
                    textView7.setText("8%");
                    seekBar1.setProgress(0);
                    seekBar2.setProgress(0);
                    seekBar3.setProgress(8);
                    seekBar4.setProgress(8);
                    seekBar5.setProgress(5);
                    seekBar6.setProgress(0);
                    seekBar7.setProgress(8);
                    textView11.setText("0%");
                    textView12.setText("0%");
                    textView13.setText("8%");
                    textView14.setText("8%");
                    textView15.setText("5%");
                    textView16.setText("0%");
                    textView17.setText("8%");

                }else {
                    begin_hour = 0;
                    begin_minute = 0;
                    beginTime.setText("00:00");
                    textView1.setText("0%");
                    textView2.setText("0%");
                    textView3.setText("0%");
                    textView4.setText("0%");
                    textView5.setText("0%");
                    textView6.setText("0%");
                    textView7.setText("0%");
                    seekBar1.setProgress(0);
                    seekBar2.setProgress(0);
                    seekBar3.setProgress(0);
                    seekBar4.setProgress(0);
                    seekBar5.setProgress(0);
                    seekBar6.setProgress(0);
                    seekBar7.setProgress(0);
                    textView11.setText("0%");
                    textView12.setText("0%");
                    textView13.setText("0%");
                    textView14.setText("0%");
                    textView15.setText("0%");
                    textView16.setText("0%");
                    textView17.setText("0%");
                }

            }
        });
        //设置按钮保存事件监听
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stage record layout: index 1 is 0x02, index 2 the one-based stage number, 3 and
                // 4 the start hour and minute, 5 to 11 the seven levels, 12 zero and 13 the 0xA0
                // trailer. setStage reads key BitN for index N - 1, so Bit4 is the start hour and
                // Bit6 the first level.
                byte[] bytes = new byte[14];
                bytes[0] = (byte) 0xFF;
                bytes[1] = 0x02;
                // Stage 1 is index 0, so with currentTab 2 the frame and the file name both use
                // stage 3.
                bytes[2] = (byte) (currentTab + 1);
                // begin_hour/begin_minute are set by the time picker or the Default button and
                // reset to -1 by setStage, so a picked time is saved only for the stage it was
                // picked on. Otherwise the start loaded by setStage (hour1/minute1) is kept.
                if (begin_hour != -1 && begin_minute != -1) {
                    bytes[3] = (byte) begin_hour;
                    bytes[4] = (byte) begin_minute;
                } else {
                    bytes[3] = (byte) hour1;
                    bytes[4] = (byte) minute1;
                }
                // (byte) keeps the low 8 bits: a level of 100 stays 100, one of 200 becomes -56,
                // and byteToPositive turns -56 back into 200.
                bytes[5] = (byte) seekBar1.getProgress();
                bytes[6] = (byte) seekBar2.getProgress();
                bytes[7] = (byte) seekBar3.getProgress();
                bytes[8] = (byte) seekBar4.getProgress();
                bytes[9] = (byte) seekBar5.getProgress();
                bytes[10] = (byte) seekBar6.getProgress();
                bytes[11] = (byte) seekBar7.getProgress();
                bytes[12] = (byte) 0;
                bytes[13] = (byte) 0xA0;
                // Built from the same one-based number as index 2, so the record goes to the file
                // that setStage and the startup loop read for this stage.
                String mTyteName = "AutoData" + (currentTab + 1);
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }

                // Index 0 is switched only after the save calls, so those calls are handed 0xFF
                // there while the sent frame starts with 0xEE, as every other frame in this class
                // does.
                bytes[0] = (byte) 0xEE;
                mSendUtils.sendData(55, bytes);
            }
        });

        //seekbar拖动事件监听，当手指离开seekbar是，发送命令
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires on programmatic setProgress, so the label follows values set by
                // setStage and the Default handler.
                textView1.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only releasing the thumb sends, so a drag yields one frame rather than one per
                // step; the frame carries all seven current levels, not just this channel's.
                sendData(1, seekBar.getProgress());
            }
        });
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView2.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendData(2, seekBar.getProgress());
            }
        });
        seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView3.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendData(3, seekBar.getProgress());
            }
        });
        seekBar4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView4.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendData(4, seekBar.getProgress());
            }
        });
        seekBar5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView5.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendData(5, seekBar.getProgress());
            }
        });
        seekBar6.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView6.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendData(6, seekBar.getProgress());
            }
        });
        seekBar7.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView7.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendData(7, seekBar.getProgress());
            }
        });

        //设置增加模式的监听
        addStage = (ImageView) contentView.findViewById(R.id.imageView2);
        deleteStage = (ImageView) contentView.findViewById(R.id.imageView3);
        addStage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCancelable(false) below blocks back-press and outside taps, so only the two
                // buttons close this dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Tips")
                        .setMessage("add one stage?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Allows at most 20 stages, matching the 20 pictures in initViews;
                                // at 20 only the toast is shown and nothing is sent.
                                if (stage<=19){
                                    setStageNumber(stage+1);
                                    // The new instance rereads the count and builds a pager one
                                    // page longer. If the new stage's file holds nothing yet,
                                    // getInt's defaults show it as 00:00 with every level at 0%.
                                    Fragment newFragment = new KRV_Auto();
                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                    transaction.replace(R.id.second_activity, newFragment);
                                    transaction.commit();
                                    dialog.dismiss();
                                }else {
                                    Toast.makeText(mContext,"Sorry,The Max Stage is 20",Toast.LENGTH_LONG).show();
                                }

                            }
                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
        deleteStage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Tips")
                        .setMessage("delete this stage?")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // deleteCurrentStage returns at once and moves later stages on a
                                // background thread, so the fragment is replaced while those
                                // frames are still going out. With a single stage nothing is sent,
                                // yet the fragment is still rebuilt.
                                deleteCurrentStage();
                                Fragment newFragment = new KRV_Auto();
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.replace(R.id.second_activity, newFragment);
                                transaction.commit();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
        int k = 0;
        Calendar c = Calendar.getInstance();
        int currentHour = c.get(Calendar.HOUR_OF_DAY);
        int currentMinute = c.get(Calendar.MINUTE);
        int totalMinute = currentHour * 60 + currentMinute;
        // Picks the stage running now: the first stage whose start is after the current minute,
        // then steps back one. With stages at 7:00, 8:00 and 9:00 and the clock at 8:30 (510),
        // stage 3 (540) is the first after it, so k = 2. A stage has started at its start minute,
        // so at 8:00 the result is stage 2. Before the first start the last stage, running since
        // the evening before, is picked (k = stage), as after the last start. With zero stages
        // the loop never runs, and k stays 0.
        for (int i = 1; i <= stage; i++) {
            // This also leaves hour1/minute1 holding the last stage read; setStage below reloads
            // them for the chosen stage.
            sharedPreferences = mContext.getSharedPreferences("AutoData" + i, Context.MODE_PRIVATE);
            hour1 = sharedPreferences.getInt("Bit4", 0);
            minute1 = sharedPreferences.getInt("Bit5", 0);
            int tm = hour1 * 60 + minute1;
            if (tm > totalMinute) {
                if (i == 1) {
                    k = stage;
                } else {
                    k = i - 1;
                }
                break;
            } else {
                if (i == stage) {
                    k = i;
                    break;
                }
            }

        }
        // k is one-based and currentTab zero-based. With no stages k is 0, currentTab becomes -1
        // and setStage reads the file AutoData0.
        currentTab = k - 1;
        setStage(currentTab);

    }

    /**
     * 显示选择开始时间对话框
     */
    private void showTimePickerDialog(int type) {
        // A new picker view is inflated for each dialog, so timePicker always refers to the dialog
        // currently open.
        view = LayoutInflater.from(mContext).inflate(R.layout.activity_timepicker, null);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        new AlertDialog.Builder(mContext)
                .setTitle("TimePicker")
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 24-hour view gives 0 to 23. The value waits in begin_hour until
                        // Save, and moving to another stage discards it.
                        begin_hour = timePicker.getCurrentHour();
                        begin_minute = timePicker.getCurrentMinute();
                        // DecimalFormat("00") pads to two digits, so 7 and 5 show as 07:05.
                        beginTime.setText(new DecimalFormat("00").format(begin_hour) + ":" + new DecimalFormat("00").format(begin_minute));
                        dialog.dismiss();

                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 显示结束时间对话框
     */
    private void showEndTimeDialog() {
        view = LayoutInflater.from(mContext).inflate(R.layout.activity_timepicker, null);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        new AlertDialog.Builder(mContext)
                .setTitle("TimePicker")
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // hour3/minute3 become the schedule end, the same value setStage shows as
                        // the last stage's end from Bit10/Bit11; the endTime label itself is
                        // refreshed only on the next setStage.
                        hour3 = timePicker.getCurrentHour();
                        minute3 = timePicker.getCurrentMinute();
                        textView8.setText(new DecimalFormat("00").format(hour3) + ":" + new DecimalFormat("00").format(minute3));

                        sharedPreferences = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);
                        // Rebuilds the whole ThunderData frame: indexes 2 to 8 come from stored
                        // keys Bit3 to Bit9, so the stage count at index 8 is kept, and the new
                        // end time goes to indexes 9 and 10.
                        byte[] bytes = new byte[14];
                        bytes[0] = (byte) 0xEE;
                        bytes[1] = 0x03;
                        bytes[2] = (byte) sharedPreferences.getInt("Bit3", 0);
                        bytes[3] = (byte) sharedPreferences.getInt("Bit4", 0);
                        bytes[4] = (byte) sharedPreferences.getInt("Bit5", 0);
                        bytes[5] = (byte) sharedPreferences.getInt("Bit6", 0);
                        bytes[6] = (byte) sharedPreferences.getInt("Bit7", 0);
                        bytes[7] = (byte) sharedPreferences.getInt("Bit8", 0);
                        bytes[8] = (byte) sharedPreferences.getInt("Bit9", 0);
                        bytes[9] = (byte) hour3;
                        bytes[10] = (byte) minute3;
                        bytes[11] = 0x00;
                        bytes[12] = (byte) 0x00;
                        bytes[13] = (byte) 0xA0;
                        CommonUtils.saveData(mContext, bytes, "ThunderData");
                        mSendUtils.sendData(52, bytes);

                        dialog.dismiss();

                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 读取当前stage的数据并设置进度条及显示
     */
    private void setStage(int currentTab) {
        // The argument shadows the field and is zero-based; k is the stage number used in file
        // names and in the Stage label.
        int k = currentTab + 1;
        sharedPreferences = mContext.getSharedPreferences("AutoData" + k, Context.MODE_PRIVATE);
        model = sharedPreferences.getInt("Bit2", 0);
        hour1 = sharedPreferences.getInt("Bit4", 0);
        minute1 = sharedPreferences.getInt("Bit5", 0);
        // Clearing the picked start ties a time chosen with the picker or Default to the stage it
        // was chosen on; Save then falls back to hour1/minute1 loaded just above.
        begin_hour = -1;
        begin_minute = -1;
        led1 = sharedPreferences.getInt("Bit6", 0);
        led2 = sharedPreferences.getInt("Bit7", 0);
        led3 = sharedPreferences.getInt("Bit8", 0);
        led4 = sharedPreferences.getInt("Bit9", 0);
        led5 = sharedPreferences.getInt("Bit10", 0);
        led6 = sharedPreferences.getInt("Bit11", 0);
        led7 = sharedPreferences.getInt("Bit12", 0);
        // A stage ends where the next one starts, and the last stage ends at the schedule end in
        // ThunderData. With 3 stages, stage 2 ends at stage 3's start and stage 3 at Bit10/Bit11.
        if (k == stage) {
            sharedPreferences = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);
            hour2 = sharedPreferences.getInt("Bit10", 0);
            minute2 = sharedPreferences.getInt("Bit11", 0);
        } else {
            sharedPreferences = mContext.getSharedPreferences("AutoData" + (k + 1), Context.MODE_PRIVATE);
            hour2 = sharedPreferences.getInt("Bit4", 0);
            minute2 = sharedPreferences.getInt("Bit5", 0);
        }
        Log.d(null, "ss" + k);
        // Moves the pager to match. Callers set the currentTab field first, so if onPageSelected
        // fires it sees no change and does not call back here.
        viewPager.setCurrentItem(currentTab);
        beginTime.setText(new DecimalFormat("00").format(hour1) + ":" + new DecimalFormat("00").format(minute1));
        endTime.setText(new DecimalFormat("00").format(hour2) + ":" + new DecimalFormat("00").format(minute2));
        textView1.setText(led1 + "%");
        textView2.setText(led2 + "%");
        textView3.setText(led3 + "%");
        textView4.setText(led4 + "%");
        textView5.setText(led5 + "%");
        textView6.setText(led6 + "%");
        textView7.setText(led7 + "%");
        sharedPreferences = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);
        hour3 = sharedPreferences.getInt("Bit10", 0);
        minute3 = sharedPreferences.getInt("Bit11", 0);
        textView8.setText(new DecimalFormat("00").format(hour3) + ":" + new DecimalFormat("00").format(minute3));
        // Each setProgress also runs the listener that rewrites textView1 to textView7 with the
        // same value, and never the release handler, so loading a stage sends nothing.
        seekBar1.setProgress(led1);
        seekBar2.setProgress(led2);
        seekBar3.setProgress(led3);
        seekBar4.setProgress(led4);
        seekBar5.setProgress(led5);
        seekBar6.setProgress(led6);
        seekBar7.setProgress(led7);
        textView11.setText(led1 + "%");
        textView12.setText(led2 + "%");
        textView13.setText(led3 + "%");
        textView14.setText(led4 + "%");
        textView15.setText(led5 + "%");
        textView16.setText(led6 + "%");
        textView17.setText(led7 + "%");
        textStage.setText("Stage " + k);
        // The end-time label gets a fresh listener on each call; it opens the dialog that rewrites
        // the schedule end in ThunderData.
        textView8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndTimeDialog();
            }
        });

    }

    /**
     * 设置stage的数量并发送、保存
     */
    private void setStageNumber(int stageNumber) {
        // Count frame: indexes 2 to 7 and 9 to 10 are copied from ThunderData keys Bit3 to Bit8
        // and Bit10 to Bit11, the new count goes to index 8, index 11 is 0x01 and index 13 the
        // 0xA0 trailer. Copying the other bytes lets the whole file be rewritten while only the
        // count changes.
        byte[] buf = new byte[14];
        sharedPreferences = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);
        buf[0] = (byte) 0xEE;
        buf[1] = (byte) 0x03;
        buf[2] = (byte) sharedPreferences.getInt("Bit3", 0);
        buf[3] = (byte) sharedPreferences.getInt("Bit4", 0);
        buf[4] = (byte) sharedPreferences.getInt("Bit5", 0);
        buf[5] = (byte) sharedPreferences.getInt("Bit6", 0);
        buf[6] = (byte) sharedPreferences.getInt("Bit7", 0);
        buf[7] = (byte) sharedPreferences.getInt("Bit8", 0);
        buf[8] = (byte) stageNumber;
        buf[9] = (byte) sharedPreferences.getInt("Bit10", 0);
        buf[10] = (byte) sharedPreferences.getInt("Bit11", 0);
        buf[11] = 0x01;
        buf[12] = (byte) 0x00;
        buf[13] = (byte) 0xA0;
        // Logs the frame as unsigned decimals, such as 0xEE as 238 and 0xA0 as 160. buf always has
        // 14 bytes, so trimming the last character always removes a trailing comma.
        StringBuffer getData = new StringBuffer();
        for (int j = 0; j < buf.length; j++) {
            getData.append(byteToPositive(buf[j]) + ",");
        }
        getData.delete(getData.length() - 1, getData.length());
        Log.d(TAG, "get data number===" + getData.toString());
        mSendUtils.sendData(72, buf);
        String mTyteName = "ThunderData";
        for (int i = 0; i < buf.length; i++) {
            CommonUtils.saveData(mContext, buf, mTyteName);
        }

    }


    /**
     * 点击删除按钮，进行删除当前stage
     */
    private void deleteCurrentStage() {
        // A single stage cannot be deleted: the count is lowered only from 2 or more.
        if (stage > 1) {
            setStageNumber(stage - 1);
            // Later stages move down one slot, one frame at a time: 100 ms after the count frame,
            // then 400 ms between frames. Deleting stage 2 of 5 copies 3 to 2, 4 to 3 and 5 to 4,
            // leaving the file AutoData5 as it was; deleting the last stage copies nothing.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                        // Uses this instance's fields, which keep their values after the fragment
                        // is replaced, so the loop works from the stage count and index before the
                        // delete.
                        int k = currentTab + 1;
                        for (int i = k + 1; i <= stage; i++) {
                            setStageData(i);
                            Thread.sleep(400);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * 设置Stage中的具体数值
     */
    private void setStageData(int i) {
        // Copies stage i into slot i - 1: index 2 and the file name both use i - 1, and indexes 3
        // to 11 take stored keys Bit4 to Bit12 of stage i, its start time and seven levels.
        byte[] bytes = new byte[14];
        sharedPreferences = mContext.getSharedPreferences("AutoData" + i, Context.MODE_PRIVATE);
        bytes[0] = (byte) 0xEE;
        bytes[1] = 0x02;
        bytes[2] = (byte) (i - 1);
        bytes[3] = (byte) sharedPreferences.getInt("Bit4", 0);
        bytes[4] = (byte) sharedPreferences.getInt("Bit5", 0);
        bytes[5] = (byte) sharedPreferences.getInt("Bit6", 0);
        bytes[6] = (byte) sharedPreferences.getInt("Bit7", 0);
        bytes[7] = (byte) sharedPreferences.getInt("Bit8", 0);
        bytes[8] = (byte) sharedPreferences.getInt("Bit9", 0);
        bytes[9] = (byte) sharedPreferences.getInt("Bit10", 0);
        bytes[10] = (byte) sharedPreferences.getInt("Bit11", 0);
        bytes[11] = (byte) sharedPreferences.getInt("Bit12", 0);
        bytes[12] = (byte) 0x00;
        bytes[13] = (byte) 0xA0;
        StringBuffer getData = new StringBuffer();
        for (int j = 0; j < bytes.length; j++) {
            getData.append(byteToPositive(bytes[j]) + ",");
        }
        getData.delete(getData.length() - 1, getData.length());
        Log.d(TAG, "get data number===" + getData.toString());
        mSendUtils.sendData(100, bytes);
        String mTyteName = "AutoData" + (i - 1);
        for (int j = 0; j < bytes.length; j++) {
            CommonUtils.saveData(mContext, bytes, mTyteName);
        }
    }

    /**
     * Packs seven levels from bytes[0] to bytes[6] into indexes 4 to 10 of a live-level frame; an
     * array shorter than 7 throws ArrayIndexOutOfBoundsException.
     */
    private void sendData(byte[] bytes) {
        byte[] buf = {(byte) 0xEE, (byte) 0x06, (byte) 0x00, (byte) 0x00, bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5], bytes[6], (byte) 0x00, (byte) 0x00, (byte) 0xA0};
        mSendUtils.sendData(52, buf);
    }

    private void sendData(int type, int progress) {
        // Live-level frame: 0x06 at index 1, the seven current SeekBar levels at indexes 4 to 10,
        // and the 0xA0 trailer. Cases 1 to 7 reassign one channel's byte from the same SeekBar;
        // cases 11 and 12 replace all seven with progress, so 30 sets every level to 30.
        byte[] bytes = {(byte) 0xEE, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) seekBar1.getProgress(), (byte) seekBar2.getProgress(), (byte) seekBar3.getProgress(), (byte) seekBar4.getProgress(), (byte) seekBar5.getProgress(), (byte) seekBar6.getProgress(), (byte) seekBar7.getProgress(), (byte) 0x00, (byte) 0x00, (byte) 0xA0};
        switch (type) {
            case 1:
                bytes[4] = (byte) seekBar1.getProgress();
                break;
            case 2:
                bytes[5] = (byte) seekBar2.getProgress();
                break;
            case 3:
                bytes[6] = (byte) seekBar3.getProgress();
                break;
            case 4:
                bytes[7] = (byte) seekBar4.getProgress();
                break;
            case 5:
                bytes[8] = (byte) seekBar5.getProgress();
                break;
            case 6:
                bytes[9] = (byte) seekBar6.getProgress();
                break;
            case 7:
                bytes[10] = (byte) seekBar7.getProgress();
                break;
            case 11:
                bytes[4] = (byte) progress;
                bytes[5] = (byte) progress;
                bytes[6] = (byte) progress;
                bytes[7] = (byte) progress;
                bytes[8] = (byte) progress;
                bytes[9] = (byte) progress;
                bytes[10] = (byte) progress;
                break;
            case 12:
                bytes[4] = (byte) progress;
                bytes[5] = (byte) progress;
                bytes[6] = (byte) progress;
                bytes[7] = (byte) progress;
                bytes[8] = (byte) progress;
                bytes[9] = (byte) progress;
                bytes[10] = (byte) progress;
                break;
        }
        mSendUtils.sendData(52, bytes);
    }

    /**
     * Reads a signed byte as 0 to 255: -96 becomes -96 + 256 = 160, the value 0xA0, while
     * non-negative values pass through unchanged.
     */
    private static int byteToPositive(byte b) {
        int result = b;
        if (result < 0) {
            result = result + 256;
        }
        return result;
    }
}
