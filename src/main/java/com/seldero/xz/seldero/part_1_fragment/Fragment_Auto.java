/*
 * Edits and sends a lighting schedule of up to 20 stages, kept in SharedPreferences stores named
 * "AutoData1" to "AutoDataN" plus one "ThunderData" store, sending 14-byte frames through
 * SendUtils. initViews builds the whole screen once per fragment instance: a looping ViewPager of
 * stage pictures, seven channel sliders that send live values on release, and a manual depth/power
 * panel that derives all seven channel values from JSON light data. It also wires buttons for
 * saving a stage, loading preset defaults, and adding or deleting a stage. At the end of setup it
 * picks the stage whose start time covers the current clock time and loads it through setStage.
 * setStage fills the shared fields (hour1, minute1, led1 to led7) that the Save button and labels
 * rely on, and currentTab holds the zero-based stage index that all handlers share. Adding or
 * deleting a stage rewrites the stage count and then replaces this fragment with a fresh instance,
 * so the screen is rebuilt from the stored data.
 */
package com.seldero.xz.seldero.part_1_fragment;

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

import com.seldero.xz.seldero.MainActivity;
import com.seldero.xz.seldero.R;
import com.seldero.xz.seldero.util.CommonUtils;
import com.seldero.xz.seldero.util.JsonUtils;
import com.seldero.xz.seldero.util.SendUtils;
import com.seldero.xz.seldero.util.VerticalSeekBar;

import java.text.DecimalFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment placed in R.id.content_frame; each instance owns its view tree, its SendUtils and the
 * per-stage state below, and it is replaced rather than refreshed when the stage count changes.
 */
public class Fragment_Auto extends Fragment {
    private static String TAG = "Fragment_Auto";
    public static int flag = 1;
    private Context mContext;
    private View view;
    private View contentView;
    private TextView beginTime;
    private TextView textStage;
    private TextView endTime;
    private SeekBar seekBar1, seekBar2, seekBar3, seekBar4, seekBar5, seekBar6, seekBar7;
    private TextView textView1, textView2, textView3, textView4, textView5, textView6, textView7, textView8;
    private TextView textView11, textView12, textView13, textView14, textView15, textView16, textView17;
    private TimePicker timePicker;
    private TextView btnDefault, btnSave;
    /**
     * Picture resource per stage, sized to the stored stage count; index i holds picture p(i+1).
     */
    private int[] imgIdArray;
    /**
     * Thirty-one depth pictures indexed by depth in metres, 0 to 30; the manual panel indexes it
     * with 30 minus the depth slider's progress.
     */
    private int[] depthIdArray;
    private ViewPager viewPager;						 //展示图片的ViewPager
    private ImageView imageLast, imageNext;				 //上一张/下一张图片按钮
    /**
     * Zero-based; the stage number written into frames and the "AutoData" store suffix are both
     * currentTab + 1.
     */
    private int currentTab = 0;						 //记录当前图片在集合中的位置
    /**
     * One view per stage, reused by the pager for every page that maps to that stage.
     */
    private ImageView[] mImageViews;

    private LinearLayout auto_layout,manual_layout;
    private TextView goAuto,goManual;

    /**
     * verticalSeekBar1 holds depth inverted (shown depth = 30 - progress); verticalSeekBar2 holds
     * power as a percentage that the buttons keep within 0 to 100.
     */
    private VerticalSeekBar verticalSeekBar1,verticalSeekBar2;
    private TextView manual_depth_val;
    private TextView manual_depth_ac,manual_depth_de,manual_power_ac,manul_power_val,manual_power_de;

    private SharedPreferences sharedPreferences;

    int model;
    /**
     * Start time of the loaded stage, from its store's Bit4/Bit5; Save falls back to it when no
     * new start time was picked.
     */
    private int hour1, minute1;
    /**
     * End time shown for the loaded stage: the next stage's start, or ThunderData's Bit10/Bit11
     * for the last stage.
     */
    private int hour2, minute2;
    /**
     * ThunderData's Bit10/Bit11 as shown in textView8; showEndTimeDialog replaces them with the
     * picked time.
     */
    private int hour3, minute3;
    /**
     * Channel percentages of the loaded stage, read from its store's Bit6 to Bit12.
     */
    int led1, led2, led3, led4, led5, led6, led7;
    private int stage;//场景数量
    /**
     * -1 marks "no new start time chosen for this stage"; Save checks both values against -1.
     */
    private int begin_hour = -1 , begin_minute = -1 ;

    private ImageView addStage,deleteStage;

    private SendUtils mSendUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity serves as context for every view, preference store, dialog and
        // SendUtils created later.
        mContext = getActivity();//得到该页面上下文
        // Needed so the framework calls onPrepareOptionsMenu below for this fragment.
        setHasOptionsMenu(true);
        if (mContext == null) {
            return;
        }
    }

    /**
     * The view is built only on the first call, so a re-attached instance keeps its widgets and
     * listeners; a new stage count needs a new instance, which is why add/delete replace the
     * fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (contentView == null) {
            // Inflated with no parent, so it is returned unattached and the container attaches it.
            contentView = inflater.inflate(R.layout.fragment_auto, null);
            initViews();//执行IniteViews函数执行该页面UI布局
        }
        return contentView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {//隐藏顶行菜单的 light_on 项
        // The menu must contain R.id.light_on; findItem returns null otherwise and setVisible
        // would throw.
        menu.findItem(R.id.light_on).setVisible(false);
    }

    /**
     * Builds every widget and listener, then selects the stage for the current time; it must run
     * after mContext is set in onCreate.
     */
    private void initViews() {

        // Every frame in this class goes out through this one SendUtils.
        mSendUtils = new SendUtils(mContext);
        sharedPreferences = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);
        // The stage count is read from ThunderData's Bit9 key, 0 when absent; setStageNumber
        // writes the count there.
        stage = sharedPreferences.getInt("Bit9", 0);

        viewPager = (ViewPager) contentView.findViewById(R.id.viewPager);
        // Sized to the stage count; the pager, the image views and the Next clamp all follow this
        // length.
        imgIdArray = new int[stage];

        depthIdArray = new int[]{R.mipmap.depth_0,R.mipmap.depth_1,R.mipmap.depth_2,R.mipmap.depth_3,R.mipmap.depth_4,R.mipmap.depth_5
        ,R.mipmap.depth_6,R.mipmap.depth_7,R.mipmap.depth_8,R.mipmap.depth_9,R.mipmap.depth_10,R.mipmap.depth_11,R.mipmap.depth_12,R.mipmap.depth_13,
        R.mipmap.depth_14,R.mipmap.depth_15,R.mipmap.depth_16,R.mipmap.depth_17,R.mipmap.depth_18,R.mipmap.depth_19,R.mipmap.depth_20,R.mipmap.depth_21,
        R.mipmap.depth_22,R.mipmap.depth_23,R.mipmap.depth_24,R.mipmap.depth_25,R.mipmap.depth_26,R.mipmap.depth_27,R.mipmap.depth_28,R.mipmap.depth_29,R.mipmap.depth_30};

        // Maps index i to picture p(i+1); for a count above 20 the extra entries stay 0, and
        // setting a background resource of 0 shows no picture.
        for (int i = 0; i < stage; i++) {
            if (i == 0) {
                imgIdArray[i] = R.mipmap.p1;
            } else if (i == 1) {
                imgIdArray[i] = R.mipmap.p2;
            } else if (i == 2) {
                imgIdArray[i] = R.mipmap.p3;
            } else if (i == 3) {
                imgIdArray[i] = R.mipmap.p4;
            } else if (i == 4) {
                imgIdArray[i] = R.mipmap.p5;
            } else if (i == 5) {
                imgIdArray[i] = R.mipmap.p6;
            } else if (i == 6) {
                imgIdArray[i] = R.mipmap.p7;
            } else if (i == 7) {
                imgIdArray[i] = R.mipmap.p8;
            } else if (i == 8) {
                imgIdArray[i] = R.mipmap.p9;
            } else if (i == 9) {
                imgIdArray[i] = R.mipmap.p10;
            } else if (i == 10) {
                imgIdArray[i] = R.mipmap.p11;
            } else if (i == 11) {
                imgIdArray[i] = R.mipmap.p12;
            } else if (i == 12) {
                imgIdArray[i] = R.mipmap.p13;
            } else if (i == 13) {
                imgIdArray[i] = R.mipmap.p14;
            } else if (i == 14) {
                imgIdArray[i] = R.mipmap.p15;
            } else if (i == 15) {
                imgIdArray[i] = R.mipmap.p16;
            } else if (i == 16) {
                imgIdArray[i] = R.mipmap.p17;
            } else if (i == 17) {
                imgIdArray[i] = R.mipmap.p18;
            } else if (i == 18) {
                imgIdArray[i] = R.mipmap.p19;
            } else if (i == 19) {
                imgIdArray[i] = R.mipmap.p20;
            }
        }

        // Shows "Stage k" with the one-based stage number set by setStage.
        textStage = (TextView) contentView.findViewById(R.id.textStage);
        /*
         * 模组图片展示控件ViewPager初始化/适配器
		 */
        mImageViews = new ImageView[imgIdArray.length];
        // One ImageView per stage, each with its stage picture as background; the mode switches
        // and the depth controls later swap these backgrounds in place.
        for (int i = 0; i < mImageViews.length; i++) {
            ImageView imageView = new ImageView(mContext);
            mImageViews[i] = imageView;
            imageView.setBackgroundResource(imgIdArray[i]);
        }

        // Gives the pager an unbounded page count and maps each page back onto the stage views, so
        // swiping seems to wrap around.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View v, Object key) {
                // The object returned for a page is the view itself, so page and view match by
                // identity.
                return v == key;
            }

            @Override
            public int getCount() {
                //返回一个最大值附加到可滑动; no page at all while there is no stage
                return mImageViews.length == 0 ? 0 : Integer.MAX_VALUE;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
            }

            // Position modulo stage count picks the view: with 3 stages, page 7 shows view 1.
            // Neighbouring pages can request a view that is already attached; addView then throws
            // because the child already has a parent, and the empty catch leaves it where it is.
            @Override
            public Object instantiateItem(View container, int position) {
                try {
                    ((ViewPager) container).addView(mImageViews[position % mImageViews.length], 0);
                } catch (Exception e) {
                }
                // Returns the same view as the page key so isViewFromObject recognises it;
                // destroyItem does nothing, so views stay in the pager.
                return mImageViews[position % mImageViews.length];
            }
        });

        // A swipe picks the stage shown, as the previous/next arrows do.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Reloads only when the wrapped index differs from currentTab, so a setCurrentItem
                // issued after currentTab was already updated does not load the stage a second
                // time.
                if (position % mImageViews.length != currentTab) {
                    currentTab = position % mImageViews.length;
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
        // The pager starts at page 0; setStage at the end of initViews moves it to the chosen
        // stage.
        viewPager.setCurrentItem(0);
        imageLast = (ImageView) contentView.findViewById(R.id.imageLast);
        imageNext = (ImageView) contentView.findViewById(R.id.imageNext);

		//viewPager选中前一位
        imageLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Stops at the first stage instead of wrapping; currentTab is updated before
                // setCurrentItem so the page listener sees no change and setStage runs once, here.
                currentTab--;
                if (currentTab < 0) {
                    currentTab = 0;
                }
                viewPager.setCurrentItem(currentTab);
                setStage(currentTab);
            }
        });

		//viewPager选中后一位
        imageNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Stops at the last stage; a pager position past the last stage from earlier
                // swiping is replaced by the clamped index.
                currentTab++;
                if (currentTab > (mImageViews.length - 1)) {
                    currentTab = mImageViews.length - 1;
                }
                viewPager.setCurrentItem(currentTab);
                setStage(currentTab);
            }
        });

        auto_layout = (LinearLayout) contentView.findViewById(R.id.auto_layout);
        manual_layout = (LinearLayout) contentView.findViewById(R.id.manual_layout);

        goAuto = (TextView) contentView.findViewById(R.id.goAuto);
        goManual = (TextView) contentView.findViewById(R.id.goManual);
        // The screen opens in manual mode: the manual layout is visible and only the button that
        // switches to auto is shown.
        goAuto.setVisibility(View.VISIBLE);
        goManual.setVisibility(View.INVISIBLE);

        auto_layout.setVisibility(View.GONE);
        manual_layout.setVisibility(View.VISIBLE);

        /*手动模式*/

        manual_depth_ac = (TextView) contentView.findViewById(R.id.manual_depth_ac);
        manual_depth_de = (TextView) contentView.findViewById(R.id.manual_depth_de);

        manual_depth_val = (TextView) contentView.findViewById(R.id.manual_depth_val);
        manual_power_ac = (TextView) contentView.findViewById(R.id.manual_power_ac);
        manul_power_val = (TextView) contentView.findViewById(R.id.manual_power_val);
        manual_power_de = (TextView) contentView.findViewById(R.id.manual_power_de);

        // The seven channel sliders of the auto panel, each paired with a percent label.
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

        // button1 restores the preset for the current stage; button2 saves and sends it.
        btnDefault = (TextView) contentView.findViewById(R.id.button1);
        btnSave    = (TextView) contentView.findViewById(R.id.button2);

        /* 手动模式开始 */
        verticalSeekBar1 = (VerticalSeekBar) contentView.findViewById(R.id.verticalSeekBar1);
        verticalSeekBar2 = (VerticalSeekBar) contentView.findViewById(R.id.verticalSeekBar2);

        // Channel labels of the manual panel; setStage, the Default button and getSevenLight keep
        // them equal to textView1 to textView7.
        textView11 = (TextView) contentView.findViewById(R.id.textView11);
        textView12 = (TextView) contentView.findViewById(R.id.textView12);
        textView13 = (TextView) contentView.findViewById(R.id.textView13);
        textView14 = (TextView) contentView.findViewById(R.id.textView14);
        textView15 = (TextView) contentView.findViewById(R.id.textView15);
        textView16 = (TextView) contentView.findViewById(R.id.textView16);
        textView17 = (TextView) contentView.findViewById(R.id.textView17);



        /* 手动模式结束 */

        textView8 = (TextView) contentView.findViewById(R.id.textView8);

        beginTime = (TextView) contentView.findViewById(R.id.beginTime);
        endTime = (TextView) contentView.findViewById(R.id.endTime);

        // Opens a 24-hour picker whose OK sets begin_hour/begin_minute and the label; nothing is
        // stored or sent until Save.
        beginTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                showTimePickerDialog(1);
            }
        });

        // Loads a preset start time and seven channel values chosen by currentTab, for the first
        // eight stages; any later stage gets 00:00 and all zeros. It changes only the screen and
        // begin_hour/begin_minute; calling setProgress from code fires onProgressChanged but not
        // onStopTrackingTouch, so no frame is sent until Save. Example: currentTab 3 gives start
        // 11:00 and every channel at 100%.
        btnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (currentTab == 0) {
                    begin_hour=7;
                    begin_minute=0;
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

                    textView11.setText("0%");
                    textView12.setText("0%");
                    textView13.setText("8%");
                    textView14.setText("8%");
                    textView15.setText("5%");
                    textView16.setText("0%");
                    textView17.setText("8%");

                } else if (currentTab == 1) {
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

                } else if (currentTab == 2) {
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

                } else if (currentTab == 3) {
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

                } else if (currentTab == 4) {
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

                } else if (currentTab == 5) {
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

                } else if (currentTab == 6) {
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

                } else if (currentTab == 7) {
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

                } else {
                    // begin_hour is set to 0 here rather than -1, so a following Save sends 00:00
                    // instead of the stored start time.
                    begin_hour=0;
                    begin_minute=0;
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

        // Builds the stage frame from the current screen state, stores it under the stage's
        // "AutoData" name and sends it; the stored values are what setStage and the time-based
        // selection read back later.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                byte[] bytes = new byte[14];
                bytes[0] = (byte) 0xFF;//帧头
                bytes[1] = 2;//数据类型
                // One-based stage number: currentTab 0 is stage 1.
                bytes[2] = (byte) (currentTab + 1);//场景号
                // begin_hour/begin_minute stay -1 until the time picker or the Default button sets
                // them, and setStage resets them. Until then the start time loaded by setStage is
                // sent.
                if(begin_hour != -1 && begin_minute != -1 ){
                    bytes[3] = (byte) begin_hour;
                    bytes[4] = (byte) begin_minute;
                }else{
                    bytes[3] = (byte) hour1;
                    bytes[4] = (byte) minute1;
                }
                // Slider progress is taken as percent 0 to 100, which fits in one byte.
                bytes[5] = (byte) seekBar1.getProgress();
                bytes[6] = (byte) seekBar2.getProgress();
                bytes[7] = (byte) seekBar3.getProgress();
                bytes[8] = (byte) seekBar4.getProgress();
                bytes[9] = (byte) seekBar5.getProgress();
                bytes[10] = (byte) seekBar6.getProgress();
                bytes[11] = (byte) seekBar7.getProgress();
                bytes[12] = 0;
                bytes[13] = (byte) 0xA0;


                // Same store name setStage and the start-time loop read, so the saved stage
                // reloads from here.
                String mTyteName = "AutoData" + (currentTab + 1);
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                // The first byte is changed only after the save call returns, just before sending.
                bytes[0] = (byte) 0xEE;

                mSendUtils.sendData(0x37, bytes);

            }
        });

        // Switches to the auto panel and gives every stage view the same auto-mode picture.
        goAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                goAuto.setVisibility(View.INVISIBLE);
                goManual.setVisibility(View.VISIBLE);
                // Bounded by the stage count, which equals mImageViews.length.
                for(int i = 0; i < stage ; i++ ) {
                    mImageViews[i].setBackgroundResource(R.mipmap.automodel_0m);
                }

                auto_layout.setVisibility(View.VISIBLE);
                manual_layout.setVisibility(View.GONE);

            }
        });

        // Switches back to the manual panel and restores each stage's own picture, using the same
        // index-to-picture mapping as initViews.
        goManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goAuto.setVisibility(View.VISIBLE);

                for(int i = 0; i < stage ; i++ ) {
                    if (i == 0) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p1);
                    } else if (i == 1) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p2);
                    } else if (i == 2) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p3);
                    } else if (i == 3) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p4);
                    } else if (i == 4) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p5);
                    } else if (i == 5) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p6);
                    } else if (i == 6) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p7);
                    } else if (i == 7) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p8);
                    } else if (i == 8) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p9);
                    } else if (i == 9) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p10);
                    } else if (i == 10) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p11);
                    } else if (i == 11) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p12);
                    } else if (i == 12) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p13);
                    } else if (i == 13) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p14);
                    } else if (i == 14) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p15);
                    } else if (i == 15) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p16);
                    } else if (i == 16) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p17);
                    } else if (i == 17) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p18);
                    } else if (i == 18) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p19);
                    } else if (i == 19) {
                        mImageViews[i].setBackgroundResource(R.mipmap.p20);
                    }
                }

                goManual.setVisibility(View.INVISIBLE);

                auto_layout.setVisibility(View.GONE);
                manual_layout.setVisibility(View.VISIBLE);
            }
        });
        // Labels follow every progress change, including ones set from code by setStage or
        // getSevenLight; a frame goes out only when the user releases the slider.
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The frame carries all seven current slider values, not just this one; the other
                // six listeners work the same way with their own channel number.
                sendData(1, seekBar.getProgress());

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                textView1.setText(progress + "%");
            }
        });

        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                sendData(2, seekBar.getProgress());

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView2.setText(progress + "%");
            }
        });

        seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendData(3, seekBar.getProgress());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView3.setText(progress + "%");
            }
        });

        seekBar4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendData(4, seekBar.getProgress());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                textView4.setText(progress + "%");
            }
        });

        seekBar5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                sendData(5, seekBar.getProgress());

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView5.setText(progress + "%");
            }
        });

        seekBar6.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendData(6, seekBar.getProgress());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                textView6.setText(progress + "%");
            }
        });

        seekBar7.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                sendData(7, seekBar.getProgress());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView7.setText(progress + "%");
            }
        });

        // The depth slider only acts on release: it updates the depth label, the stage picture and
        // then sends the channel values derived for the new depth.
        verticalSeekBar1.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(final VerticalSeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(final VerticalSeekBar seekBar) {

                int seekProgress = seekBar.getProgress();

                // Progress is inverted into metres: progress 25 shows "5M".
                manual_depth_val.setText( (30 - verticalSeekBar1.getProgress()) + "M");
                // Replaces the current stage's picture with the depth picture; with progress 25
                // this is depthIdArray[5]. Progress must stay within 0 to 30 for the index to be
                // valid.
                mImageViews[currentTab].setBackgroundResource(depthIdArray[30-seekProgress]);
                // getSevenLight also moves the seven channel sliders and labels to the derived
                // values before they are sent.
                byte[] buf =  getSevenLight();
                sendData(buf);

            }
        });

        // On release, recomputes the seven channel values at the new power percentage and sends
        // them; the label shows the raw percentage.
        verticalSeekBar2.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {

            }
            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {

                byte[] buf =  getSevenLight();
                sendData(buf);
                manul_power_val.setText( (seekBar.getProgress())  + "%");
            }
        });

        // Raising progress lowers the shown depth by one metre: progress 12 ("18M") becomes 13
        // ("17M"); progress stops at 30, shown as "0M".
        manual_depth_de.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int val = verticalSeekBar1.getProgress();
                if(val<30){
                    val++;
                }
                manual_depth_val.setText( (30 - val) + "M");
                // The slider is moved before getSevenLight, which reads the depth from it.
                verticalSeekBar1.setProgress(val);
                byte[] buf =  getSevenLight();
                sendData(buf);
                mImageViews[currentTab].setBackgroundResource(depthIdArray[30-verticalSeekBar1.getProgress()]);


            }
        });
        // Lowering progress adds one metre of depth; progress stops at 0, shown as "30M".
        manual_depth_ac.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int val = verticalSeekBar1.getProgress();
                if(val>0){
                    val--;
                }
                manual_depth_val.setText( (30 - val) + "M");
                verticalSeekBar1.setProgress(val);
                byte[] buf =  getSevenLight();
                sendData(buf);
                mImageViews[currentTab].setBackgroundResource(depthIdArray[30-verticalSeekBar1.getProgress()]);
            }

        });

        // Steps power down by one percent, stopping at 0, then recomputes and sends all channels.
        manual_power_de.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int val = verticalSeekBar2.getProgress();
                if(val>0){
                    val--;
                }
                manul_power_val.setText( val  + "%");
                verticalSeekBar2.setProgress(val);
                byte[] buf =  getSevenLight();
                sendData(buf);
            }

        });

        // Steps power up by one percent, stopping at 100, then recomputes and sends all channels.
        manual_power_ac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int val = verticalSeekBar2.getProgress();
                if(val<100){
                    val++;
                }
                manul_power_val.setText( val  + "%");
                verticalSeekBar2.setProgress(val);
                byte[] buf =  getSevenLight();
                sendData(buf);
            }

        });


        // imageView2 adds a stage and imageView3 deletes the current one, each after a confirm
        // dialog.
        addStage = (ImageView)contentView.findViewById(R.id.imageView2);
        deleteStage = (ImageView)contentView.findViewById(R.id.imageView3);

        addStage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                                new AlertDialog.Builder(mContext)
                                        .setTitle("Tips")//标题
                                        .setMessage("add one stage?")//内容
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                                // The count may grow to at most 20. The new count is
                                                // sent and stored, then a fresh instance rebuilds
                                                // the screen from it. Keys missing from the new
                                                // stage's store read as 0, so it appears at 00:00
                                                // with all channels at 0%.
                                                if(stage <=19 ){
                                                    setStageNumber(stage+1);
                                                    Fragment fragment = new Fragment_Auto();
                                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                    transaction.replace(R.id.content_frame, fragment);
                                                    transaction.commit();
                                                    dialogInterface.dismiss();
                                                }else {
                                                    Toast.makeText(mContext, "Sorry,The Max Stage is 20",Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        })
                                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        }).setCancelable(false).show();

            }
        });

        deleteStage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                            new AlertDialog.Builder(mContext)
                                    .setTitle("Tips")//标题
                                    .setMessage("delete this stage?")//内容
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The current fragment is replaced right after this
                                            // call, while the background thread started by
                                            // deleteCurrentStage keeps sending shifted stages
                                            // using this instance's context and SendUtils.
                                            deleteCurrentStage();

                                            Fragment fragment = new Fragment_Auto();
                                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                            transaction.replace(R.id.content_frame, fragment);
                                            transaction.commit();
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).setCancelable(false).show();

            }
        });

        /* 根据当前时间设置当前页面 */
        Calendar c = Calendar.getInstance();
        // The current time in minutes since midnight, compared against each stage's start in
        // minutes; 08:30 gives 510.
        int currentHour = c.get(Calendar.HOUR_OF_DAY);
        int currentMinute = c.get(Calendar.MINUTE);
        int totalMinute = currentHour * 60 + currentMinute;
        // With a stage count of 0 the loop never runs, k stays 0 and currentTab becomes -1.
        int k = 0;


        // Chooses the stage running now. It finds the first stage whose start is later than the
        // current time and takes the stage before it. If that is stage 1, the last stage is still
        // running from the evening before, and if no stage starts later it takes the last one too.
        // Example: starts 07:00, 08:00, 09:00 and now 08:30 (510 min) gives stage 2; at 08:00,
        // stage 2 has started.
        for ( int i = 1; i <=stage; i++) {
            // This loop overwrites hour1/minute1 and the sharedPreferences field while scanning;
            // setStage reloads them for the chosen stage right after.
            sharedPreferences = mContext.getSharedPreferences("AutoData" + i, Context.MODE_PRIVATE);

            hour1 = sharedPreferences.getInt("Bit4", 0);
            minute1 = sharedPreferences.getInt("Bit5", 0);
            int tm = hour1 * 60 + minute1;

             if(tm > totalMinute ){
                 if( i == 1 ){
                     k = stage;
                 } else{
                     k = i - 1;
                 }
                 break;
             }
             // No stage starts later than now, so the last stage is taken.
             if( i == stage ){
                k = i;
                break;
            }
        }

        // Converts the one-based stage number to the zero-based tab before loading it.
        currentTab = k-1;
        setStage(currentTab);

    }

    /**
     * The parameter shadows the field of the same name; the field is not changed here, so callers
     * set currentTab themselves before or after calling this. It loads one stage's stored values
     * into the shared fields, labels and sliders and computes its end time. Example with 3 stages:
     * tab 1 reads AutoData2 and takes its end time from AutoData3's start.
     */
    private void setStage(int currentTab) {

        int k = currentTab + 1 ;
        sharedPreferences = mContext.getSharedPreferences("AutoData" + k, Context.MODE_PRIVATE);
        model = sharedPreferences.getInt("Bit2", 0);
        hour1 = sharedPreferences.getInt("Bit4", 0);
        minute1 = sharedPreferences.getInt("Bit5", 0);
        // Clears any start time picked for the previous stage, so Save sends this stage's stored
        // start unless a new one is picked.
        begin_hour = -1;
        begin_minute = -1;
        led1 = sharedPreferences.getInt("Bit6", 0);
        led2 = sharedPreferences.getInt("Bit7", 0);
        led3 = sharedPreferences.getInt("Bit8", 0);
        led4 = sharedPreferences.getInt("Bit9", 0);
        led5 = sharedPreferences.getInt("Bit10", 0);
        led6 = sharedPreferences.getInt("Bit11", 0);
        led7 = sharedPreferences.getInt("Bit12", 0);
        // The last stage ends at ThunderData's Bit10/Bit11 time, the same value textView8 shows.
        if (k == stage) {
            sharedPreferences = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);
            hour2 = sharedPreferences.getInt("Bit10", 0);
            minute2 = sharedPreferences.getInt("Bit11", 0);
        } else {
            sharedPreferences = mContext.getSharedPreferences("AutoData" + (k+1), Context.MODE_PRIVATE);
            hour2 = sharedPreferences.getInt("Bit4", 0);
            minute2 = sharedPreferences.getInt("Bit5", 0);
        }


        Log.d(null, "ss" + k);

        // Moves the pager to the absolute position of the tab; when the field already equals this
        // index, the page listener does not call setStage again.
        viewPager.setCurrentItem(currentTab);
        // "00" pads single digits: hour 7, minute 5 gives "07:05".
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
        // Programmatic setProgress updates the labels through the listeners but sends nothing.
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

        // Attached anew on every load, replacing the previous listener; the end time is one value
        // shared by all stages.
        textView8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showEndTimeDialog();
            }
        });

    }

    /**
     * Lets the user pick the shared end time, then stores and sends a ThunderData frame that
     * carries the picked time and the other stored values unchanged. A fresh picker view is
     * inflated for each dialog and replaces the view and timePicker fields.
     */
    private void showEndTimeDialog() {
        view = LayoutInflater.from(mContext).inflate(R.layout.activity_timepicker, null);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);

        new AlertDialog.Builder(mContext)
                .setTitle("TimePicker")//标题
                .setView(view)//内容
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        hour3 = timePicker.getCurrentHour();
                        minute3 = timePicker.getCurrentMinute();
                        textView8.setText(new DecimalFormat("00").format(hour3) + ":" + new DecimalFormat("00").format(minute3));
                        sharedPreferences = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);
                        byte[] bytes = new byte[14];
                        bytes[0] = (byte) 0xEE;//帧头
                        bytes[1] = 3;//数据类型
                        // Bytes 2 to 8 copy ThunderData keys Bit3 to Bit9, so the stage count
                        // (Bit9) goes out in byte 8 unchanged; setStageNumber uses the same
                        // layout.
                        bytes[2] = (byte) sharedPreferences.getInt("Bit3", 0);
                        bytes[3] = (byte) sharedPreferences.getInt("Bit4", 0);
                        bytes[4] = (byte) sharedPreferences.getInt("Bit5", 0);
                        bytes[5] = (byte) sharedPreferences.getInt("Bit6", 0);
                        bytes[6] = (byte) sharedPreferences.getInt("Bit7", 0);
                        bytes[7] = (byte) sharedPreferences.getInt("Bit8", 0);
                        bytes[8] = (byte) sharedPreferences.getInt("Bit9", 0);
                        // The picked end time takes bytes 9 and 10, where setStageNumber puts the
                        // stored Bit10/Bit11.
                        bytes[9] = (byte) hour3;
                        bytes[10] = (byte) minute3;
                        bytes[11] = 0;
                        bytes[12] = 0;
                        bytes[13] = (byte) 0xA0;//帧尾

                        // The frame is saved under ThunderData, which setStage reads for
                        // hour3/minute3 and the last stage's end.
                        CommonUtils.saveData(mContext, bytes, "ThunderData");/*保存时间信息*/

                        mSendUtils.sendData(0x34, bytes);

                        dialogInterface.dismiss();
                    }
                    //设置取消响应
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setCancelable(false).show();
    }

    /* 选择时间 */
    private void showTimePickerDialog(int type) {
        // Same picker as the end-time dialog, but OK only sets begin_hour/begin_minute and the
        // start label; the stage keeps its stored start until Save.
        view = LayoutInflater.from(mContext).inflate(R.layout.activity_timepicker, null);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);

        new AlertDialog.Builder(mContext)
                .setTitle("TimePicker")//标题
                .setView(view)//内容
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        begin_hour = timePicker.getCurrentHour();
                        begin_minute = timePicker.getCurrentMinute();
                        beginTime.setText(new DecimalFormat("00").format(begin_hour) + ":" + new DecimalFormat("00").format(begin_minute));

                        dialogInterface.dismiss();
                    }
                    //设置取消响应
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setCancelable(false).show();
    }

    /**
     * Sends the seven auto-panel slider values as a live preview frame: channels in bytes 4 to 10,
     * stage number and time bytes zero. For types 1 to 7 the switch stores the value already
     * filled in; types 11 and 12 set all seven channels to progress. Example: releasing seekBar3
     * at 40 sends 40 in byte 6 along with the other six current values.
     */
    private void sendData(int type, int progress) {

        byte[] bytes = new byte[14];
        bytes[0] = (byte) 0xEE;//帧头
        bytes[1] = 6;//数据类型
        // Bytes 2 and 3 stay zero here, while stage frames put the stage number and start hour
        // there.
        bytes[2] = 0;
        bytes[3] = 0;
        bytes[4] = (byte) seekBar1.getProgress();
        bytes[5] = (byte) seekBar2.getProgress();
        bytes[6] = (byte) seekBar3.getProgress();
        bytes[7] = (byte) seekBar4.getProgress();
        bytes[8] = (byte) seekBar5.getProgress();
        bytes[9] = (byte) seekBar6.getProgress();
        bytes[10] = (byte) seekBar7.getProgress();
        bytes[11] = 0;
        bytes[12] = 0;
        bytes[13] = (byte) 0xA0;//帧尾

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

        mSendUtils.sendData(0x34, bytes);
    }



    /**
     * Derives the seven channel values for the manual panel: it fetches the light table for the
     * current depth, takes the entry at index 30 - depth progress, and scales each wavelength
     * value by the power percentage. It also pushes the results into both label sets and the auto
     * sliders. On a JSONException the returned array stays all zeros, and callers send it anyway.
     * The host activity must be a MainActivity for the cast to succeed.
     */
    private byte[] getSevenLight(){

        double l1,l2,l3,l4,l5,l6,l7;
        int seekProgress = verticalSeekBar2.getProgress();
        JsonUtils jsondata = new JsonUtils();
        JSONArray jsonArray =  jsondata.getLightData((MainActivity)getActivity(),verticalSeekBar1.getProgress());

        byte[] buf = new byte[7];
        try {

            JSONObject object = jsonArray.getJSONObject(30-verticalSeekBar1.getProgress());
            // Dividing by 100.0 keeps the scaling in floating point: v450 = 80.0 at power 50 gives
            // 40.0.
            l1 = object.getDouble("v400") * seekProgress/100.0;
            l2 = object.getDouble("v425") * seekProgress/100.0;
            l3 = object.getDouble("v450") * seekProgress/100.0;
            l4 = object.getDouble("v470") * seekProgress/100.0;
            l5 = object.getDouble("v500") * seekProgress/100.0;
            l6 = object.getDouble("v4000") * seekProgress/100.0;
            l7 = object.getDouble("v7000") * seekProgress/100.0;


            // The int cast truncates toward zero, so 39.9 becomes 39 before it is sent and shown.
            int light1 = (int) l1;
            int light2 = (int) l2;
            int light3 = (int) l3;
            int light4 = (int) l4;
            int light5 = (int) l5;
            int light6 = (int) l6;
            int light7 = (int) l7;
            Log.d(null,"sss" +  l1);

            // the last two channels are sent as v7000 first, then v4000
            buf[0] = (byte)light1;
            buf[1] = (byte)light2;
            buf[2] = (byte)light3;
            buf[3] = (byte)light4;
            buf[4] = (byte)light5;
            buf[5] = (byte)light7;
            buf[6] = (byte)light6;

            // Labels and sliders follow the same swapped order as buf, so slider 6 and label 16
            // show the value sent in buf[5].
            textView11.setText(light1 + "%");
            textView12.setText(light2 + "%");
            textView13.setText(light3 + "%");
            textView14.setText(light4 + "%");
            textView15.setText(light5 + "%");
            textView16.setText(light7 + "%");
            textView17.setText(light6 + "%");


            textView1.setText(light1 + "%");
            textView2.setText(light2 + "%");
            textView3.setText(light3 + "%");
            textView4.setText(light4 + "%");
            textView5.setText(light5 + "%");
            textView6.setText(light7 + "%");
            textView7.setText(light6 + "%");

            // setProgress from code only refreshes the labels through the listeners; the frame is
            // sent by the caller through sendData(byte[]).
            seekBar1.setProgress(light1);
            seekBar2.setProgress(light2);
            seekBar3.setProgress(light3);
            seekBar4.setProgress(light4);
            seekBar5.setProgress(light5);
            seekBar6.setProgress(light7);
            seekBar7.setProgress(light6);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * Wraps seven channel values in the same 14-byte live frame as sendData(int, int), channels in
     * bytes 4 to 10.
     */
    private void sendData(byte[] buf){

        byte[] bytes = new byte[14];
        bytes[0] = (byte) 0xEE;//帧头
        bytes[1] = 6;//数据类型
        bytes[2] = 0;//场景号
        bytes[3] = 0;
        bytes[4] = buf[0];
        bytes[5] = buf[1];
        bytes[6] = buf[2];
        bytes[7] = buf[3];
        bytes[8] = buf[4];
        bytes[9] = buf[5];
        bytes[10] = buf[6];
        bytes[11] = 0;
        bytes[12] = 0;
        bytes[13] = (byte) 0xA0;//帧尾

        mSendUtils.sendData(0x34, bytes);

    }

    /**
     * 删除当前场景
     */
    private void deleteCurrentStage() {
        // The last remaining stage cannot be deleted. The new count is sent first; then a
        // background thread moves every later stage down one slot. The stage field still holds the
        // old count, so the loop covers all later stages: with 5 stages and stage 2 deleted
        // (currentTab 1), stages 3, 4, 5 are sent and stored as 2, 3, 4. Deleting the last stage
        // only lowers the count. The sleeps space the frames 400 ms apart.
        if(stage > 1){
            setStageNumber(stage -1);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        Thread.sleep(100);
                        int k = currentTab + 1;
                        for (int i = k+1; i <= stage; i++) {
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
     * Resends and re-stores stage i as stage i - 1, reading Bit4 to Bit12 of its store into bytes
     * 3 to 11, the positions the Save button writes. It runs on the deletion thread and shares the
     * sharedPreferences field with the UI-thread code.
     */
    private void setStageData(final int i){

        byte[] bytes = new byte[14];
        sharedPreferences = mContext.getSharedPreferences("AutoData" + i, Context.MODE_PRIVATE);

        bytes[0] = (byte) 0xEE;//帧头
        bytes[1] = 2;//数据类型
        // The frame carries the new, lowered stage number.
        bytes[2] = (byte) (i-1);//场景号
        bytes[3] = (byte) sharedPreferences.getInt("Bit4", 0);//开始时 hour1
        bytes[4] = (byte) sharedPreferences.getInt("Bit5", 0);//开始时 minute1
        bytes[5] = (byte) sharedPreferences.getInt("Bit6", 0);
        bytes[6] = (byte) sharedPreferences.getInt("Bit7", 0);
        bytes[7] = (byte) sharedPreferences.getInt("Bit8", 0);
        bytes[8] = (byte) sharedPreferences.getInt("Bit9", 0);
        bytes[9] = (byte) sharedPreferences.getInt("Bit10", 0);
        bytes[10] = (byte) sharedPreferences.getInt("Bit11", 0);
        bytes[11] = (byte) sharedPreferences.getInt("Bit12", 0);
        bytes[12] = 0;
        bytes[13] = (byte) 0xA0;//帧尾

        // The log line lists every byte as an unsigned value, comma-separated, via byteToPositive.
        StringBuffer getData1 = new StringBuffer();
        for (int j = 0; j < bytes.length; j++) {
            getData1.append(byteToPositive(bytes[j]) + ",");
        }
        // Drops the trailing comma; the buffer is never empty because the frame has 14 bytes.
        getData1.delete(getData1.length() - 1, getData1.length());
        Log.d(TAG, "get data number===" + getData1.toString());
        mSendUtils.sendData(0x64, bytes);


        // Stored under the lowered stage's name, so the rebuilt fragment finds the shifted data
        // where setStage looks for it.
        String mTyteName = "AutoData" + (i-1);
        for (int j = 0; j < bytes.length; j++) {
            CommonUtils.saveData(mContext, bytes, mTyteName);
        }

    }

    /**
     * 设置场景数量
     *
     * @param stageNumber
     */
    private void setStageNumber(final int stageNumber) {
        // Sends and stores a ThunderData frame that differs from the stored one only in the stage
        // count (byte 8) and byte 11, which is set to 1 where showEndTimeDialog sends 0. initViews
        // reads the count back from ThunderData's Bit9.
        byte[] buf = new byte[14];
        sharedPreferences = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);

        buf[0] = (byte) 0xEE;//帧头
        buf[1] = 3;//数据类型
        buf[2] = (byte) sharedPreferences.getInt("Bit3", 0);
        buf[3] = (byte) sharedPreferences.getInt("Bit4", 0);
        buf[4] = (byte) sharedPreferences.getInt("Bit5", 0);
        buf[5] = (byte) sharedPreferences.getInt("Bit6", 0);
        buf[6] = (byte) sharedPreferences.getInt("Bit7", 0);
        buf[7] = (byte) sharedPreferences.getInt("Bit8", 0);
        buf[8] = (byte) stageNumber;//场景数量
        buf[9] = (byte) sharedPreferences.getInt("Bit10", 0);
        buf[10] = (byte) sharedPreferences.getInt("Bit11", 0);
        buf[11] = 1;
        buf[12] = 0;
        buf[13] = (byte) 0xA0;//帧尾

        StringBuffer getData1 = new StringBuffer();
        for (int j = 0; j < buf.length; j++) {
            getData1.append(byteToPositive(buf[j]) + ",");
        }
        getData1.delete(getData1.length() - 1, getData1.length());
        Log.d(TAG, "get data number===" + getData1.toString());
        // Sent before the fragment is replaced, so the device gets the new count first.
        mSendUtils.sendData(0x48, buf);

        String mTyteName = "ThunderData";
        for (int i = 0; i < buf.length; i++) {
            CommonUtils.saveData(mContext, buf, mTyteName);
        }
    }

    /**
     * 将负数变为正数
     *
     * @param b
     * @return
     */
    private static int byteToPositive(byte b) {
        // Maps a signed byte to 0 to 255: -1 becomes 255, and non-negative values are unchanged.
        int i = b;
        if (i < 0) {
            i += 256;
        }
        return i;
    }

}
