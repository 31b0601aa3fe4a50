/*
 * Runs the home screen of a lighting controller. A five-page carousel picks the mode (Auto,
 * Manual, Demo, Thunder, Off), and a seek bar with step buttons picks a depth from 0 to 30 m,
 * whose seven channel levels are shown and sent. onCreateView inflates the layout once and
 * initViews wires every view. If CommonUtils does not yet report the data as loaded, a progress
 * dialog stays up while a background thread polls, then posts to the handler, which restores the
 * saved mode or shows an error prompt. currentTab is the shared mode index: the arrows, the swipe
 * listener and the handler each set it before calling setStage, which redraws the panels. Mode
 * changes store a 14-byte frame through SendUtils.saveData, and depth changes send one through
 * SendUtils.sendData.
 */
package com.seldero.xz.seldero.part_1_fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seldero.xz.seldero.MainActivity;
import com.seldero.xz.seldero.R;
import com.seldero.xz.seldero.util.CommonUtils;
import com.seldero.xz.seldero.util.JsonUtils;
import com.seldero.xz.seldero.util.SendUtils;

import java.text.DecimalFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views live in fields so the listeners, the handler and setStage can update them; initViews fills
 * them all.
 */
public class Fragment_Home extends Fragment {
    private Context mContext;
    private static String TAG = "Fragment_Home";
    private LinearLayout mainLayout, manualLayout, stageLayout;
    private TextView textModel, textStage, beginTime, endTime, textled1, textled2, textled3, textled4, textled5, textled6, textled7, goAuto, goManual;
    private Button stage1, stage2, stage3, stage4, stage5;
    /**
     * Mode index 0..4, in the order of imgIdArray and of setStage's cases. The arrows update it
     * before moving the pager, which is what lets onPageSelected tell their moves from a swipe.
     */
    private int currentTab = 0;
    private ViewPager viewPager;
    private ImageView imageLast, imageNext;
    private int[] imgIdArray;
    /**
     * The five page views; MyAdapter reuses these same instances for every pager position, so
     * position 7 shows the same view as position 2.
     */
    private ImageView[] mImageViews;
    private LinearLayout auto_layout, manual_layout, btn_layout;
    private SeekBar btn_seekbar;
    private TextView btn_depth_ac, btn_depth_de, btn_depth_data;
    private ProgressDialog progressDialog = null;
    /**
     * Load-complete flag from CommonUtils.getdataEnd, set in initViews and then by the loader
     * thread's polling loop.
     */
    private boolean end = false;
    /**
     * Cleared by the first setStage call that reaches a case; from then on every mode change also
     * sends its mode command.
     */
    private boolean isFirstIn = true;
    /**
     * Background image per depth step, indexed by metres 0..30, so the seek bar progress must stay
     * within that range.
     */
    private int[] depthIdArray;
    private SendUtils mSendUtils;
    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that constructs
     * the fragment, and the loader thread's messages are handled there. What 0 restores the mode
     * saved under Model/Bit3 (default 0); what 1 shows the load-error prompt.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    currentTab = mContext.getSharedPreferences("Model", Context.MODE_PRIVATE).getInt("Bit3", 0);
                    // currentTab is set first, so onPageSelected finds no change and saves no
                    // frame; setStage then redraws.
                    viewPager.setCurrentItem(currentTab);
                    setStage(currentTab);
                    break;
                case 1:
                    showExitDialog(1);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is the context for preferences, dialogs and SendUtils; onCreate runs before
        // onCreateView, so this is set before initViews reads it.
        mContext = getActivity();
    }

    /**
     * Kept across onCreateView calls, so the layout is inflated and wired only once per fragment
     * instance.
     */
    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            // Inflated without a parent; the framework attaches the returned view.
            contentView = inflater.inflate(R.layout.fragment_home, null);
            initViews();
        }
        return contentView;
    }

    /**
     * Wires every view and listener, then either restores the saved mode at once or starts the
     * wait for the device data. It reads contentView and mContext, so it must run after both are
     * set.
     */
    private void initViews() {
        mSendUtils = new SendUtils(mContext);
        btn_depth_data = (TextView) contentView.findViewById(R.id.btn_depth_data);
        btn_layout = (LinearLayout) contentView.findViewById(R.id.btn_layout);
        // 31 entries, one per metre from 0 to 30; the depth buttons and the seek bar index it with
        // the progress value.
        depthIdArray = new int[31];
        depthIdArray[0] = R.mipmap.depth_0_btn;
        depthIdArray[1] = R.mipmap.depth_1_btn;
        depthIdArray[2] = R.mipmap.depth_2_btn;
        depthIdArray[3] = R.mipmap.depth_3_btn;
        depthIdArray[4] = R.mipmap.depth_4_btn;
        depthIdArray[5] = R.mipmap.depth_5_btn;
        depthIdArray[6] = R.mipmap.depth_6_btn;
        depthIdArray[7] = R.mipmap.depth_7_btn;
        depthIdArray[8] = R.mipmap.depth_8_btn;
        depthIdArray[9] = R.mipmap.depth_9_btn;
        depthIdArray[10] = R.mipmap.depth_10_btn;
        depthIdArray[11] = R.mipmap.depth_11_btn;
        depthIdArray[12] = R.mipmap.depth_12_btn;
        depthIdArray[13] = R.mipmap.depth_13_btn;
        depthIdArray[14] = R.mipmap.depth_14_btn;
        depthIdArray[15] = R.mipmap.depth_15_btn;
        depthIdArray[16] = R.mipmap.depth_16_btn;
        depthIdArray[17] = R.mipmap.depth_17_btn;
        depthIdArray[18] = R.mipmap.depth_18_btn;
        depthIdArray[19] = R.mipmap.depth_19_btn;
        depthIdArray[20] = R.mipmap.depth_20_btn;
        depthIdArray[21] = R.mipmap.depth_21_btn;
        depthIdArray[22] = R.mipmap.depth_22_btn;
        depthIdArray[23] = R.mipmap.depth_23_btn;
        depthIdArray[24] = R.mipmap.depth_24_btn;
        depthIdArray[25] = R.mipmap.depth_25_btn;
        depthIdArray[26] = R.mipmap.depth_26_btn;
        depthIdArray[27] = R.mipmap.depth_27_btn;
        depthIdArray[28] = R.mipmap.depth_28_btn;
        depthIdArray[29] = R.mipmap.depth_29_btn;
        depthIdArray[30] = R.mipmap.depth_30_btn;
        // Alpha 120 of 255 makes the depth background partly see-through; it is set again after
        // each setBackgroundResource, because that call installs a new drawable.
        btn_layout.getBackground().setAlpha(120);
        // Stored light type, default 4. A value of 0 names the light KRV5 and 3 names it KR93; any
        // other value keeps the name CommonUtils already holds, and the action bar then shows that
        // name.
        int lightStyle = mContext.getSharedPreferences("LightInfo", Context.MODE_PRIVATE).getInt("Bit3", 4);
        if (lightStyle == 0) {
            CommonUtils.setLightName(mContext, "KRV5");
        } else if (lightStyle == 3) {
            CommonUtils.setLightName(mContext, "KR93");
        }
        getActivity().getActionBar().setTitle(CommonUtils.getLightName(mContext));
        viewPager = (ViewPager) contentView.findViewById(R.id.viewPager);
        // This page order fixes the mode numbering used by currentTab, the mode frames and
        // setStage.
        imgIdArray = new int[]{
                R.drawable.ic_auto, R.drawable.ic_manual,
                R.drawable.ic_demo, R.drawable.ic_thunder, R.drawable.ic_off
        };
        // One ImageView per mode image, created once; the adapter adds these instances rather than
        // building new pages.
        mImageViews = new ImageView[imgIdArray.length];
        for (int i = 0; i < mImageViews.length; i++) {
            ImageView imageView = new ImageView(mContext);
            mImageViews[i] = imageView;
            imageView.setBackgroundResource(imgIdArray[i]);
        }
        // MyAdapter reports Integer.MAX_VALUE pages, so swiping forward never reaches an end, and
        // the pages repeat every five.
        viewPager.setAdapter(new MyAdapter());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A swipe picks a mode as the arrows do; the arrows' own turns are already in step.
                if (position % mImageViews.length != currentTab) {
                    // Positions grow without bound, so the mode is the position modulo 5: position
                    // 7 gives mode 2.
                    currentTab = position % mImageViews.length;
                    // 14-byte frame: two 0xff bytes, the mode at index 2, ten zero bytes and 0xa0
                    // at the end. The arrows build the same frame.
                    byte[] buf = {(byte) 0xff, (byte) 0xff,
                            (byte) currentTab, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xa0};
                    // Stored under key 10 before setStage redraws for the new mode.
                    mSendUtils.saveData(10, buf);
                    setStage(currentTab);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mainLayout = (LinearLayout) contentView.findViewById(R.id.mainLayout);
        manualLayout = (LinearLayout) contentView.findViewById(R.id.manualLayout);
        stageLayout = (LinearLayout) contentView.findViewById(R.id.stageLayout);
        auto_layout = (LinearLayout) contentView.findViewById(R.id.auto_layout);
        manual_layout = (LinearLayout) contentView.findViewById(R.id.manual_layout);
        // Starting state is main and stage panels shown and manual panel hidden; setStage sets the
        // panels per mode afterwards.
        mainLayout.setVisibility(View.VISIBLE);
        manualLayout.setVisibility(View.GONE);
        stageLayout.setVisibility(View.VISIBLE);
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
        btn_seekbar = (SeekBar) contentView.findViewById(R.id.btn_seekbar);
        // Raw pixel size of the default display. If either side is below 460 x 900 px, the seek
        // bar shrinks to 200 dp wide and the pager to 150 x 150 dp.
        WindowManager wm = getActivity().getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        if (width < 460 || height < 900) {
            ViewGroup.LayoutParams lp = btn_seekbar.getLayoutParams();
            lp.width = dip2px(mContext, 200);
            btn_seekbar.setLayoutParams(lp);
            ViewGroup.LayoutParams lp1 = viewPager.getLayoutParams();
            lp1.height = dip2px(mContext, 150);
            lp1.width = dip2px(mContext, 150);
            viewPager.setLayoutParams(lp1);
        }
        // Steps back one mode, wrapping from Auto (0) to Off (4). currentTab changes before
        // setCurrentItem, so onPageSelected finds the two equal and does not save a second frame.
        imageLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTab--;
                if (currentTab < 0) {
                    currentTab = 4;
                    byte[] buf = {(byte) 0xff, (byte) 0xff,
                            (byte) currentTab, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xa0};
                    mSendUtils.saveData(10, buf);
                    setStage(currentTab);
                    // At the wrap the adapter is replaced and the pager put straight on position
                    // 4, since the strip starts at position 0 and has nothing before it.
                    viewPager.setAdapter(new MyAdapter());
                    viewPager.setCurrentItem(currentTab);
                } else {
                    viewPager.setCurrentItem(currentTab);
                    byte[] buf = {(byte) 0xff, (byte) 0xff,
                            (byte) currentTab, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xa0};
                    mSendUtils.saveData(10, buf);
                    setStage(currentTab);
                }
            }
        });
        // Steps forward, wrapping from Off (4) to Auto (0). The pager goes to the absolute
        // position currentTab, even if a swipe had carried it to a larger one such as 9.
        imageNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTab++;
                if (currentTab > mImageViews.length - 1) {
                    currentTab = 0;
                    byte[] buf = {(byte) 0xff, (byte) 0xff,
                            (byte) currentTab, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xa0};
                    mSendUtils.saveData(10, buf);
                    setStage(currentTab);
                    // Replacing the adapter resets the pager before it is put on position 0.
                    viewPager.setAdapter(new MyAdapter());
                    viewPager.setCurrentItem(currentTab);
                } else {
                    viewPager.setCurrentItem(currentTab);
                    byte[] buf = {(byte) 0xff, (byte) 0xff,
                            (byte) currentTab, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xa0};
                    mSendUtils.saveData(10, buf);
                    setStage(currentTab);
                }
            }
        });
        // Lowers the depth by one metre, not below 0. Example: progress 5 gives the text "4m",
        // background depth_4 and progress 4. setProgress comes before sendDepthMessage because
        // that method reads the progress to pick the depth.
        contentView.findViewById(R.id.btn_depth_de).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = btn_seekbar.getProgress();
                if (i > 0) {
                    btn_depth_data.setText((i - 1) + "m");
                    btn_layout.setBackgroundResource(depthIdArray[(i - 1)]);
                    btn_seekbar.setProgress(i - 1);
                    btn_layout.getBackground().setAlpha(120);
                    sendDepthMessage();
                    // Shows both channel rows and the gray panel, which Demo and Thunder modes
                    // hide.
                    contentView.findViewById(R.id.led_layout1).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.led_layout2).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.led_layout).setBackgroundDrawable(contentView.getContext().getResources().getDrawable(R.drawable.bg_selector_gray));
                }
            }
        });
        // Raises the depth by one metre, not above 30, the last index of depthIdArray.
        contentView.findViewById(R.id.btn_depth_ac).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = btn_seekbar.getProgress();
                if (i < 30) {
                    btn_depth_data.setText((i + 1) + "m");
                    btn_layout.setBackgroundResource(depthIdArray[(i + 1)]);
                    btn_seekbar.setProgress(i + 1);
                    btn_layout.getBackground().setAlpha(120);
                    sendDepthMessage();
                    contentView.findViewById(R.id.led_layout1).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.led_layout2).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.led_layout).setBackgroundDrawable(contentView.getContext().getResources().getDrawable(R.drawable.bg_selector_gray));
                }
            }
        });
        btn_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Only the end of a drag acts, so each drag sends one depth frame, not one per
            // progress step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                btn_depth_data.setText((seekBar.getProgress()) + "m");
                btn_layout.setBackgroundResource(depthIdArray[(seekBar.getProgress())]);
                btn_seekbar.setProgress(seekBar.getProgress());
                btn_layout.getBackground().setAlpha(120);
                sendDepthMessage();
                contentView.findViewById(R.id.led_layout1).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.led_layout2).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.led_layout).setBackgroundDrawable(contentView.getContext().getResources().getDrawable(R.drawable.bg_selector_gray));
            }
        });

        // If the data is already loaded, the saved mode is restored here; otherwise the thread
        // below waits for it.
        end = CommonUtils.getdataEnd(mContext);
        if (end) {
            currentTab = mContext.getSharedPreferences("Model", Context.MODE_PRIVATE).getInt("Bit3", 0);
            viewPager.setCurrentItem(currentTab);
            setStage(currentTab);
        } else {
            // Indeterminate progress dialog; its key listener turns Back into the leave-or-stay
            // prompt.
            progressDialog = ProgressDialog.show(mContext, "please wait...", "Retrieving data...", true);
            progressDialog.setOnKeyListener(onKeyListener);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "end1===" + end);
                    // Polls CommonUtils.getdataEnd with no pause until it reports true; nothing
                    // else ends this loop.
                    while (!end) {
                        end = CommonUtils.getdataEnd(mContext);
                    }
                    Log.d(TAG, "end2===" + end);
                    // Once loading ends, a reported error posts what 1 and leaves the progress
                    // dialog open behind the prompt; otherwise what 0 restores the saved mode and
                    // the progress dialog is dismissed.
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
     * Looks up the seven channel levels for the current depth, shows them and sends them.
     * JsonUtils.getLightData receives the progress, and the array element at that same index is
     * used. A missing element or key throws JSONException before any label changes, so on failure
     * nothing is shown or sent and only the trace is printed.
     */
    private void sendDepthMessage() {
        JsonUtils jsondata = new JsonUtils();
        JSONArray jsonArray = jsondata.getLightData((MainActivity) getActivity(), btn_seekbar.getProgress());
        try {
            JSONObject object = jsonArray.getJSONObject(btn_seekbar.getProgress());
            int l1 = object.getInt("v400");
            int l2 = object.getInt("v425");
            int l3 = object.getInt("v450");
            int l4 = object.getInt("v470");
            int l5 = object.getInt("v500");
            int l6 = object.getInt("v7000");
            int l7 = object.getInt("v4000");
            textled1.setText(l1 + "%");
            textled2.setText(l2 + "%");
            textled3.setText(l3 + "%");
            textled4.setText(l4 + "%");
            textled5.setText(l5 + "%");
            textled6.setText(l6 + "%");
            textled7.setText(l7 + "%");
            // 14-byte frame: 0xee, 0x06, two zero bytes, the seven levels, two zero bytes and
            // 0xa0. Each level is cast to one byte, so only its low 8 bits go out: 100 is 0x64,
            // 200 becomes 0xC8.
            byte[] buf = {(byte) 0xee, (byte) 0x06, 0, 0,
                    (byte) l1, (byte) l2, (byte) l3, (byte) l4, (byte) l5, (byte) l6, (byte) l7, 0, 0, (byte) 0xa0};
            mSendUtils.sendData(33, buf);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Back while the progress dialog shows opens the leave prompt on key down only, so one press
     * gives one prompt. Returning false leaves the event unconsumed.
     */
    private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                showExitDialog(0);
            }
            return false;
        }
    };

    /**
     * Shows the given mode. The first call, made when the saved mode is restored on load, only updates
     * the display. Every later call also sends that mode's command (21 to 25). Values outside 0..4
     * change nothing.
     */
    public void setStage(int mode) {
        // Each case sets the seven channel labels, which panels show, and the mode label; Auto and
        // Thunder also fill the time range.
        switch (mode) {
            case 0: {// Auto
                if (isFirstIn) {
                    isFirstIn = false;
                } else {
                    mSendUtils.sendData(21);
                }
                // Current time as minutes since midnight: 13:30 is 810.
                Calendar cal = Calendar.getInstance();
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int totalMinute = hour * 60 + minute;
                Log.d(TAG, "totalMinute===" + totalMinute);
                SharedPreferences sp = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);
                // Number of auto stages, stored under ThunderData/Bit9. Stage i lives in
                // preferences AutoData<i>, with its start hour in Bit4 and its minute in Bit5.
                int stages = sp.getInt("Bit9", 0);
                Log.d(TAG, "stageSize===" + stages);
                int k = 0;
                // Find the running stage: the last one started by now (at its start minute it has
                // started); start times, and a clock, earlier than stage 1 belong to the next day
                for (int i = 1; i <= stages; i++) {
                    SharedPreferences sharedPreferences = mContext.getSharedPreferences("AutoData" + i, Context.MODE_PRIVATE);
                    SharedPreferences sharedPreferences1 = mContext.getSharedPreferences("AutoData" + 1, Context.MODE_PRIVATE);
                    int hour1 = sharedPreferences1.getInt("Bit4", 0);
                    int minute1 = sharedPreferences1.getInt("Bit5", 0);
                    int hour2 = sharedPreferences.getInt("Bit4", 0);
                    int minute2 = sharedPreferences.getInt("Bit5", 0);
                    int stageMinute = (hour2) * 60 + (minute2);
                    int firstStageMinute = (hour1) * 60 + (minute1);
                    // Adding 1440 moves times earlier than stage 1 to the next day. totalMinute is
                    // shifted at most once, because after the shift it is at least 1440.
                    if (stageMinute < firstStageMinute) {
                        stageMinute += 24 * 60;
                    }
                    if (totalMinute < firstStageMinute) {
                        totalMinute += 24 * 60;
                    }
                    // Example with starts 08:00, 12:00 and 20:00 (480, 720, 1200): at 13:30 (810),
                    // stage 3 is the first later start, so k = 2. At 02:00, shifted to 1560, no
                    // start is later, so k = 3, the last stage. With zero stages the loop does not
                    // run and k stays 0.
                    if (stageMinute > totalMinute) {
                        if (i == 1) {
                            k = 1;
                        } else {
                            k = i - 1;
                        }
                        break;
                    } else if (i == stages) {
                        k = i;
                        break;
                    }
                }
                Log.d(TAG, "k===" + k);
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("AutoData" + k, Context.MODE_PRIVATE);
                // Stage k's number, start and seven channel levels come from Bit3 to Bit12.
                int stageNo = sharedPreferences.getInt("Bit3", 0);
                int beginTimeHour = sharedPreferences.getInt("Bit4", 0);
                int beginTimeMinute = sharedPreferences.getInt("Bit5", 0);
                int led1 = sharedPreferences.getInt("Bit6", 0);
                int led2 = sharedPreferences.getInt("Bit7", 0);
                int led3 = sharedPreferences.getInt("Bit8", 0);
                int led4 = sharedPreferences.getInt("Bit9", 0);
                int led5 = sharedPreferences.getInt("Bit10", 0);
                int led6 = sharedPreferences.getInt("Bit11", 0);
                int led7 = sharedPreferences.getInt("Bit12", 0);
                int endTimeHour;
                int endTimeMinute;
                // A stage ends when the next one starts; the last stage ends at the time in
                // ThunderData Bit10/Bit11.
                if (k == stages) {
                    sharedPreferences = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);
                    endTimeHour = sharedPreferences.getInt("Bit10", 0);
                    endTimeMinute = sharedPreferences.getInt("Bit11", 0);
                } else {
                    sharedPreferences = mContext.getSharedPreferences("AutoData" + (k + 1), Context.MODE_PRIVATE);
                    endTimeHour = sharedPreferences.getInt("Bit4", 0);
                    endTimeMinute = sharedPreferences.getInt("Bit5", 0);
                }
                CommonUtils.getTime(beginTimeHour, beginTimeMinute);
                CommonUtils.getTime(endTimeHour, endTimeMinute);
                textStage.setText("Stage " + stageNo);
                // DecimalFormat "00" pads to two digits, so 8:05 shows as 08:05.
                this.beginTime.setText(new DecimalFormat("00").format(beginTimeHour) + ":" + new DecimalFormat("00").format(beginTimeMinute));
                this.endTime.setText(new DecimalFormat("00").format(endTimeHour) + ":" + new DecimalFormat("00").format(endTimeMinute));
                textled1.setText(led1 + "%");
                textled2.setText(led2 + "%");
                textled3.setText(led3 + "%");
                textled4.setText(led4 + "%");
                textled5.setText(led5 + "%");
                textled6.setText(led6 + "%");
                textled7.setText(led7 + "%");
                contentView.findViewById(R.id.led_layout1).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.led_layout2).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.led_layout).setBackgroundDrawable(contentView.getContext().getResources().getDrawable(R.drawable.bg_selector_gray));
                Resources resources = contentView.getContext().getResources();
                Drawable btnDrawable = resources.getDrawable(R.drawable.bg_selector_gray);
                contentView.findViewById(R.id.led_layout).setBackgroundDrawable(btnDrawable);
                // Auto shows the stage and time panel; the manual panel is hidden.
                mainLayout.setVisibility(View.VISIBLE);
                manualLayout.setVisibility(View.GONE);
                stageLayout.setVisibility(View.VISIBLE);
                textModel.setText("Auto");
                goAuto.setVisibility(View.GONE);
                goManual.setVisibility(View.GONE);
                setButtom();
                break;
            }
            case 1: {// Manual
                if (isFirstIn) {
                    isFirstIn = false;
                } else {
                    mSendUtils.sendData(22);
                }
                // Manual levels come from ManualData Bit5 to Bit11; the time panel is hidden in
                // this mode.
                SharedPreferences sharedPreferences1 = mContext.getSharedPreferences("ManualData", Context.MODE_PRIVATE);
                int manualled1 = sharedPreferences1.getInt("Bit5", 0);
                int manualled2 = sharedPreferences1.getInt("Bit6", 0);
                int manualled3 = sharedPreferences1.getInt("Bit7", 0);
                int manualled4 = sharedPreferences1.getInt("Bit8", 0);
                int manualled5 = sharedPreferences1.getInt("Bit9", 0);
                int manualled6 = sharedPreferences1.getInt("Bit10", 0);
                int manualled7 = sharedPreferences1.getInt("Bit11", 0);
                textled1.setText(manualled1 + "%");
                textled2.setText(manualled2 + "%");
                textled3.setText(manualled3 + "%");
                textled4.setText(manualled4 + "%");
                textled5.setText(manualled5 + "%");
                textled6.setText(manualled6 + "%");
                textled7.setText(manualled7 + "%");
                contentView.findViewById(R.id.led_layout1).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.led_layout2).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.led_layout).setBackgroundDrawable(contentView.getContext().getResources().getDrawable(R.drawable.bg_selector_gray));
                mainLayout.setVisibility(View.VISIBLE);
                manualLayout.setVisibility(View.GONE);
                stageLayout.setVisibility(View.GONE);
                textModel.setText("Manual");
                goAuto.setVisibility(View.GONE);
                goManual.setVisibility(View.GONE);
                setButtom();
                break;
            }
            case 2:// Demo
                if (isFirstIn) {
                    isFirstIn = false;
                } else {
                    mSendUtils.sendData(23);
                }
                // Fixed labels. Both channel rows are hidden, and the panel is made fully
                // transparent (alpha 00).
                textled1.setText("100%");
                textled2.setText("100%");
                textled3.setText("100%");
                textled4.setText("90%");
                textled5.setText("53%");
                textled6.setText("75%");
                textled7.setText("20%");
                contentView.findViewById(R.id.led_layout1).setVisibility(View.GONE);
                contentView.findViewById(R.id.led_layout2).setVisibility(View.GONE);
                contentView.findViewById(R.id.led_layout).setBackgroundColor(Color.parseColor("#00ffffff"));
                mainLayout.setVisibility(View.VISIBLE);
                manualLayout.setVisibility(View.GONE);
                stageLayout.setVisibility(View.GONE);
                textModel.setText("Demo");
                goAuto.setVisibility(View.GONE);
                goManual.setVisibility(View.GONE);
                setButtom();
                break;
            case 3: {// Thunderstorm
                if (isFirstIn) {
                    isFirstIn = false;
                } else {
                    mSendUtils.sendData(24);
                }
                // Start in Bit4/Bit5 and end in Bit6/Bit7 of ThunderData, the same store that
                // holds the stage count and the last auto stage's end.
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);
                int thunderbeginTimeHour = sharedPreferences.getInt("Bit4", 0);
                int thunderbeginTimeMinute = sharedPreferences.getInt("Bit5", 0);
                int thunderendTimeHour = sharedPreferences.getInt("Bit6", 0);
                int thunderendTimeMinute = sharedPreferences.getInt("Bit7", 0);
                CommonUtils.getTime(thunderbeginTimeHour, thunderbeginTimeMinute);
                CommonUtils.getTime(thunderendTimeHour, thunderendTimeMinute);
                this.beginTime.setText(new DecimalFormat("00").format(thunderbeginTimeHour) + ":" + new DecimalFormat("00").format(thunderbeginTimeMinute));
                this.endTime.setText(new DecimalFormat("00").format(thunderendTimeHour) + ":" + new DecimalFormat("00").format(thunderendTimeMinute));
                textStage.setText("Thunder effect");
                textled1.setText("100%");
                textled2.setText("100%");
                textled3.setText("100%");
                textled4.setText("90%");
                textled5.setText("53%");
                textled6.setText("75%");
                textled7.setText("20%");
                contentView.findViewById(R.id.led_layout1).setVisibility(View.GONE);
                contentView.findViewById(R.id.led_layout2).setVisibility(View.GONE);
                contentView.findViewById(R.id.led_layout).setBackgroundColor(Color.parseColor("#00ffffff"));
                mainLayout.setVisibility(View.VISIBLE);
                manualLayout.setVisibility(View.GONE);
                stageLayout.setVisibility(View.VISIBLE);
                textModel.setText("Thunder");
                goAuto.setVisibility(View.GONE);
                goManual.setVisibility(View.GONE);
                setButtom();
                break;
            }
            case 4:// Off
                if (isFirstIn) {
                    isFirstIn = false;
                } else {
                    mSendUtils.sendData(25);
                }
                // All channels read 0%, and the time panel is hidden.
                textled1.setText("0%");
                textled2.setText("0%");
                textled3.setText("0%");
                textled4.setText("0%");
                textled5.setText("0%");
                textled6.setText("0%");
                textled7.setText("0%");
                contentView.findViewById(R.id.led_layout1).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.led_layout2).setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.led_layout).setBackgroundDrawable(contentView.getContext().getResources().getDrawable(R.drawable.bg_selector_gray));
                mainLayout.setVisibility(View.VISIBLE);
                manualLayout.setVisibility(View.GONE);
                stageLayout.setVisibility(View.GONE);
                textModel.setText("Off");
                goAuto.setVisibility(View.GONE);
                goManual.setVisibility(View.GONE);
                setButtom();
                break;
        }
    }

    private void setButtom() {
    }

    /**
     * Endless pager over the five shared views: position p shows mImageViews[p % 5]. destroyItem
     * leaves views attached, so a view can still have a parent when its position comes round
     * again. ViewGroup.addView then throws IllegalStateException, which the catch swallows, and
     * the attached view is returned as the page.
     */
    public class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, so identity is the match.
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
        }

        @Override
        public Object instantiateItem(View container, int position) {
            try {
                ((ViewPager) container).addView(mImageViews[position % mImageViews.length], 0);
            } catch (Exception e) {
            }
            return mImageViews[position % mImageViews.length];
        }
    }

    /**
     * Converts dp to pixels with the display density, adding 0.5 before truncation to round. For
     * example, 150 dp at density 0.75 is 112.5, and adding 0.5 gives 113.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void sendMessage(int type) {
        switch (type) {
            case 0:
                mSendUtils.sendData(31);
                textled1.setText("70%");
                textled2.setText("60%");
                textled3.setText("40%");
                textled4.setText("60%");
                textled5.setText("100%");
                textled6.setText("100%");
                textled7.setText("70%");
                break;
            case 1:
                mSendUtils.sendData(32);
                textled1.setText("100%");
                textled2.setText("90%");
                textled3.setText("80%");
                textled4.setText("40%");
                textled5.setText("100%");
                textled6.setText("100%");
                textled7.setText("80%");
                break;
            case 2:
                mSendUtils.sendData(33);
                textled1.setText("90%");
                textled2.setText("80%");
                textled3.setText("80%");
                textled4.setText("70%");
                textled5.setText("80%");
                textled6.setText("80%");
                textled7.setText("70%");
                break;
            case 3:
                mSendUtils.sendData(34);
                textled1.setText("70%");
                textled2.setText("60%");
                textled3.setText("80%");
                textled4.setText("60%");
                textled5.setText("40%");
                textled6.setText("40%");
                textled7.setText("30%");
                break;
            case 4:
                mSendUtils.sendData(35);
                textled1.setText("60%");
                textled2.setText("60%");
                textled3.setText("80%");
                textled4.setText("50%");
                textled5.setText("0%");
                textled6.setText("0%");
                textled7.setText("0%");
                break;
        }
    }

    /**
     * Type 0 asks whether to leave during loading (Back on the progress dialog); type 1 reports a
     * failed load. Any other type shows an empty message.
     */
    private void showExitDialog(int type) {
        String warnText = "";
        switch (type) {
            case 0:
                warnText = "Is getting data,Do you want to leave?";
                break;
            case 1:
                warnText = "Getting data error,Please check your wifi?";
                break;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext).setTitle("Tips").setMessage(warnText).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.dismiss();
                        dialog.dismiss();
                        // OK closes the progress dialog and ends the whole process with
                        // System.exit(0). Cancel closes only this prompt, leaving the progress
                        // dialog and the loader thread as they were.
                        System.exit(0);
                    }
                });
        alert.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Not cancelable, so Back cannot dismiss the prompt and one of its buttons must be chosen.
        alert.setCancelable(false).show();
    }
}
