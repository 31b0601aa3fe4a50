/*
 * Drives a manual control screen for seven light channels. Each horizontal slider sets one
 * channel's percentage, while two vertical sliders pick a depth step and an overall power that
 * together look up seven channel values from JSON data. initViews builds everything once, restores
 * slider positions from the "ManualData" preferences and wires the listeners. Each slider release,
 * step-button click and save click ends in a 14-byte frame handed to SendUtils. getSevenLight
 * writes its results back into the horizontal sliders and both label rows, so later per-channel
 * sends start from the looked-up values.
 */
package com.seldero.xz.seldero.part_1_fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seldero.xz.seldero.MainActivity;
import com.seldero.xz.seldero.R;
import com.seldero.xz.seldero.util.JsonUtils;
import com.seldero.xz.seldero.util.SendUtils;
import com.seldero.xz.seldero.util.VerticalSeekBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers read slider positions straight from the widgets rather than from the led fields, so the
 * widgets hold the live state once initViews has run.
 */
public class Fragment_Manual extends Fragment {

    private static String TAG = "Fragment_Manual";
    private Context mContext;
    private View contentView;

    private SeekBar seekBar1;
    private SeekBar seekBar2;
    private SeekBar seekBar3;
    private SeekBar seekBar4;
    private SeekBar seekBar5;
    private SeekBar seekBar6;
    private SeekBar seekBar7;

    private ImageView imageView1;



    private VerticalSeekBar verticalSeekBar1;
    private VerticalSeekBar verticalSeekBar2;

    private TextView manual_depth_ac;
    private TextView manual_depth_de;

    private TextView manual_power_ac;
    private TextView manual_power_de;

    /**
     * model and led1 to led7 hold only the values restored from preferences in initViews; the save
     * buttons declare locals with the same led names, so these fields are not updated by them.
     */
    int model ;
    int led1,led2,led3,led4,led5,led6,led7;

    private TextView manual_depth_val; //深度调节值
    private TextView manul_power_val; //亮度调节值

    private TextView textView1;
    private TextView textView2;
    private TextView textView3;
    private TextView textView4;
    private TextView textView5;
    private TextView textView6;
    private TextView textView7;

    private TextView textView11;
    private TextView textView12;
    private TextView textView13;
    private TextView textView14;
    private TextView textView15;
    private TextView textView16;
    private TextView textView17;


    private LinearLayout manual_layout;

    private LinearLayout auto_layout;

    private TextView goAuto;
    private TextView goManual;

    private SendUtils mSendUtils;
    /**
     * Thirty-one depth images, depth_0 to depth_30, indexed by 30 minus the depth slider's
     * progress, so progress 0 shows depth_30.
     */
    private int[] imgIdArray; //声明资源数组
    private Menu mMenu;
    private TextView btnSave;
    private TextView btn_Save;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored as a field because initViews, SendUtils construction and the dip2px calls in the
        // click handlers all need it.
        mContext = getActivity();

        // Without this, the framework never calls onPrepareOptionsMenu below.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(contentView == null) {
            // Because the inflated view is cached, initViews (view lookup, preference restore,
            // listener wiring) runs only once per fragment instance; a later onCreateView returns
            // the same tree with its current slider positions.
            contentView = inflater.inflate(R.layout.fragment_manual, null);
            initViews();
        }
        return contentView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu must contain light_on; findItem returns null otherwise and the call
        // throws.
        menu.findItem(R.id.light_on).setVisible(false);
    }

    /**
     * Requires contentView to be inflated, since every lookup goes through it; it also creates
     * mSendUtils, which both sendData overloads dereference.
     */
    private void initViews() {

        imgIdArray = new int[]{
                R.mipmap.depth_0,R.mipmap.depth_1,R.mipmap.depth_2,R.mipmap.depth_3,R.mipmap.depth_4,
                R.mipmap.depth_5,R.mipmap.depth_6,R.mipmap.depth_7,R.mipmap.depth_8,R.mipmap.depth_9,
                R.mipmap.depth_10,R.mipmap.depth_11,R.mipmap.depth_12,R.mipmap.depth_13,R.mipmap.depth_14,
                R.mipmap.depth_15,R.mipmap.depth_16,R.mipmap.depth_17,R.mipmap.depth_18,R.mipmap.depth_19,
                R.mipmap.depth_20,R.mipmap.depth_21,R.mipmap.depth_22,R.mipmap.depth_23,R.mipmap.depth_24,
                R.mipmap.depth_25,R.mipmap.depth_26,R.mipmap.depth_27,R.mipmap.depth_28,R.mipmap.depth_29,
                R.mipmap.depth_30};


        mSendUtils = new SendUtils(mContext);

        auto_layout = (LinearLayout) contentView.findViewById(R.id.auto_layout); //自动fragment布局
        manual_layout = (LinearLayout) contentView.findViewById(R.id.manual_layout); //手动fragment布局

        imageView1 = (ImageView) contentView.findViewById(R.id.imageView1);
        goAuto = (TextView) contentView.findViewById(R.id.goAuto);
        goManual = (TextView) contentView.findViewById(R.id.goManual);


        // The screen starts in manual mode: the auto layout is gone and only the button that
        // switches to auto is visible.
        goAuto.setVisibility(View.VISIBLE);
        goManual.setVisibility(View.INVISIBLE);

        auto_layout.setVisibility(View.GONE);
        manual_layout.setVisibility(View.VISIBLE);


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


        manual_depth_ac = (TextView) contentView.findViewById(R.id.manual_depth_ac);
        manual_depth_de = (TextView) contentView.findViewById(R.id.manual_depth_de);
        manual_depth_val = (TextView) contentView.findViewById(R.id.manual_depth_val);

        manual_power_ac = (TextView) contentView.findViewById(R.id.manual_power_ac);
        manul_power_val = (TextView) contentView.findViewById(R.id.manual_power_val);
        manual_power_de = (TextView) contentView.findViewById(R.id.manual_power_de);

        verticalSeekBar1 = (VerticalSeekBar) contentView.findViewById(R.id.verticalSeekBar1);
        verticalSeekBar2 = (VerticalSeekBar) contentView.findViewById(R.id.verticalSeekBar2);

        textView11 = (TextView) contentView.findViewById(R.id.textView11);
        textView12 = (TextView) contentView.findViewById(R.id.textView12);
        textView13 = (TextView) contentView.findViewById(R.id.textView13);
        textView14 = (TextView) contentView.findViewById(R.id.textView14);
        textView15 = (TextView) contentView.findViewById(R.id.textView15);
        textView16 = (TextView) contentView.findViewById(R.id.textView16);
        textView17 = (TextView) contentView.findViewById(R.id.textView17);
        btnSave =(TextView) contentView.findViewById(R.id.btnsave);
        btn_Save = (TextView) contentView.findViewById(R.id.save);




        //获取staSharedPreferences 中保存的值。
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("ManualData", Context.MODE_PRIVATE);
        // Missing keys default to 0, so a first run shows every channel at 0%. Keys Bit5 to Bit11
        // map in order to seekBar1 to seekBar7 and their labels.
        model = sharedPreferences.getInt("Bit2", 0);
        led1=sharedPreferences.getInt("Bit5",0);
        led2=sharedPreferences.getInt("Bit6",0);
        led3=sharedPreferences.getInt("Bit7",0);
        led4=sharedPreferences.getInt("Bit8",0);
        led5=sharedPreferences.getInt("Bit9",0);
        led6=sharedPreferences.getInt("Bit10",0);
        led7=sharedPreferences.getInt("Bit11",0);

        // These setProgress calls run before any listener is attached, so restoring the saved
        // values sends no frame at startup.
        seekBar1.setProgress(led1); //UV
        textView1.setText(led1 + "%");
        seekBar2.setProgress(led2); //蓝光
        textView2.setText(led2 + "%");
        seekBar3.setProgress(led3); //青光
        textView3.setText(led3 + "%");
        seekBar4.setProgress(led4); //绿光
        textView4.setText(led4 + "%");
        seekBar5.setProgress(led5); //红光
        textView5.setText(led5 + "%");
        seekBar6.setProgress(led6); //深红
        textView6.setText(led6 + "%");
        seekBar7.setProgress(led7); //白光
        textView7.setText(led7 + "%");
        // The second label row starts with the same saved values; getSevenLight later overwrites
        // both rows together.
        textView11.setText(led1+"%");
        textView12.setText(led2+"%");
        textView13.setText(led3+"%");
        textView14.setText(led4+"%");
        textView15.setText(led5+"%");
        textView16.setText(led6+"%");
        textView17.setText(led7+"%");
        // The depth and power sliders are not restored and start at 0 on every build, whatever
        // channel values were saved.
        verticalSeekBar1.setProgress(0);

        verticalSeekBar2.setProgress(0);


        goAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to auto mode shows depth_30 with wrap-content width; the height keeps
                // its previous value, for example the 150 dp set by goManual.
                imageView1.setBackgroundResource(R.mipmap.depth_30);
                ViewGroup.LayoutParams lp = imageView1.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                imageView1.setLayoutParams(lp);

                goAuto.setVisibility(View.INVISIBLE);
                goManual.setVisibility(View.VISIBLE);
                auto_layout.setVisibility(View.VISIBLE);
                manual_layout.setVisibility(View.GONE);
            }
        });
        goManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching back to manual mode shows the demo drawable in a fixed 150 by 150 dp
                // box, converted to pixels with dip2px.
                imageView1.setBackgroundResource(R.drawable.ic_demo);
                ViewGroup.LayoutParams lp = imageView1.getLayoutParams();
                lp.height =dip2px(mContext, 150);
                lp.width =dip2px(mContext, 150);
                imageView1.setLayoutParams(lp);


                goAuto.setVisibility(View.VISIBLE);
                goManual.setVisibility(View.INVISIBLE);
                auto_layout.setVisibility(View.GONE);
                manual_layout.setVisibility(View.VISIBLE);
            }
        });


        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label changes while dragging; this callback also fires for programmatic
                // setProgress calls from getSevenLight, which keeps the label in step.
                textView1.setText(progress + "%");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sending waits for the finger to lift, giving one frame per drag; the frame
                // carries all seven sliders, not just this one.
                sendData(1, seekBar.getProgress());
            }
        });

        // Same pattern as seekBar1; the seven listeners differ only in their label and the type
        // number passed to sendData.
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



        verticalSeekBar1.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {  }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {

                int seekProgress = seekBar.getProgress();
                // Shown depth is 30 minus progress: progress 10 gives "20M" and image depth_20
                // from imgIdArray[20]. The index stays valid only while progress is within 0 to
                // 30.
                manual_depth_val.setText(30-verticalSeekBar1.getProgress()+"M");

                imageView1.setBackgroundResource(imgIdArray[30 - seekProgress]);

                // getSevenLight reads the new depth and current power, updates the channel sliders
                // and labels, and returns seven bytes that sendData(byte[]) wraps into a frame.
                byte[] buf = getSevenLight();
                sendData(buf);


            }
        });

        verticalSeekBar2.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress,
                                          boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {  }
            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {

                // Releasing the power slider rescales the current depth's row; the power label is
                // set after the frame is sent.
                byte[] buf = getSevenLight();
                sendData(buf);

                manul_power_val.setText(seekBar.getProgress()+"%");

            }
        });

        manual_depth_de.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Raising progress lowers the shown depth: from progress 29 one click gives 30 and
                // "0M". At 30 the value stays put, but the frame is still sent.
                int val = verticalSeekBar1.getProgress();
                if(val < 30)
                    val++;

                manual_depth_val.setText(30-val+"M");

                // Progress must be set before getSevenLight, which reads verticalSeekBar1 both for
                // the JSON lookup and for the row index.
                verticalSeekBar1.setProgress(val);

                byte[] buf = getSevenLight();
                sendData(buf);

                imageView1.setBackgroundResource(imgIdArray[30-verticalSeekBar1.getProgress()]);

            }
        });
        manual_depth_ac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                int val = verticalSeekBar1.getProgress();
                // Mirror of the decrease handler: progress 0 stays at 0, showing "30M", and a
                // frame is still sent.
                if(val > 0)
                    val--;

                manual_depth_val.setText(30-val+"M");

                verticalSeekBar1.setProgress(val);

                byte[] buf = getSevenLight();
                sendData(buf);

                imageView1.setBackgroundResource(imgIdArray[30-verticalSeekBar1.getProgress()]);

            }
        });


        manual_power_de.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int val = verticalSeekBar2.getProgress();
                // Power steps down by one and stops at 0, where every looked-up value scales to 0.
                if(val > 0)
                    val--;

                manul_power_val.setText(val+"%");

                verticalSeekBar2.setProgress(val);

                byte[] buf = getSevenLight();
                sendData(buf);

            }
        });
        manual_power_ac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                int val = verticalSeekBar2.getProgress();
                // Power stops at 100, where the scale factor is 1 and the looked-up values pass
                // through unchanged.
                if(val < 100)
                    val++;

                manul_power_val.setText(val+"%");

                verticalSeekBar2.setProgress(val);

                byte[] buf = getSevenLight();
                sendData(buf);

            }
        });




        //发送手动数据
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These locals shadow the led fields, so saving does not change the values
                // restored in initViews.
                int led1=seekBar1.getProgress();
                int led2=seekBar2.getProgress();
                int led3=seekBar3.getProgress();
                int led4=seekBar4.getProgress();
                int led5=seekBar5.getProgress();
                int led6=seekBar6.getProgress();
                int led7=seekBar7.getProgress();


                //byte[]头码尾码型资信数据
                byte buf[] = {(byte)0xEE, 0x01, 0x00, 0x00, (byte)led1,(byte)led2,
                        (byte)led3, (byte)led4,(byte)led5, (byte)led6,(byte)led7, 0x00, 0x00, (byte)0xA0};

                mSendUtils.saveData(11, buf);
                mSendUtils.sendData(55, buf);

            }

        });

        btn_Save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Identical to the btnSave handler, so both buttons produce the same frame and the
                // same two calls.
                int led1=seekBar1.getProgress();
                int led2=seekBar2.getProgress();
                int led3=seekBar3.getProgress();
                int led4=seekBar4.getProgress();
                int led5=seekBar5.getProgress();
                int led6=seekBar6.getProgress();
                int led7=seekBar7.getProgress();


                //byte[]头码尾码型资信数据
                byte buf[] = {(byte)0xEE, 0x01, 0x00, 0x00, (byte)led1,(byte)led2,
                        (byte)led3, (byte)led4,(byte)led5, (byte)led6,(byte)led7, 0x00, 0x00, (byte)0xA0};

                mSendUtils.saveData(11, buf);
                mSendUtils.sendData(55, buf);


            }

        });


    }

    /**
     * Builds a frame from all seven sliders at indices 4 to 10, with the other bytes fixed. Types
     * 1 to 7 write the named slider's progress into its slot. Types 11 and 12 set every channel to
     * progress, so type 11 with 40 sends 40 on all seven. Any other type keeps the slider values.
     * The frame then goes to saveData with 11, then sendData with 52.
     */
    private void sendData(int type, int progress) {
        byte[] buf = {(byte) 0xEE, 0x06, 0x00, 0x00, (byte) seekBar1.getProgress(), (byte) seekBar2.getProgress(),
                (byte) seekBar3.getProgress(), (byte) seekBar4.getProgress(), (byte) seekBar5.getProgress(),
                (byte) seekBar6.getProgress(),(byte) seekBar7.getProgress(), 0x00, 0x00, (byte) 0xA0};

        switch (type) {
            case 1:
                buf[4] = (byte) seekBar1.getProgress();//UV
                break;
            case 2:
                buf[5] = (byte) seekBar2.getProgress();//蓝
                break;
            case 3:
                buf[6] = (byte) seekBar3.getProgress();//青
                break;
            case 4:
                buf[7] = (byte) seekBar4.getProgress();//绿
                break;
            case 5:
                buf[8] = (byte) seekBar5.getProgress();//红
                break;
            case 6:
                buf[9] = (byte) seekBar6.getProgress();//深红
                break;
            case 7:
                buf[10] = (byte)seekBar7.getProgress();//白
                break;
            case 11:
                buf[4]=(byte)progress;
                buf[5]=(byte)progress;
                buf[6]=(byte)progress;
                buf[7]=(byte)progress;
                buf[8]=(byte)progress;
                buf[9]=(byte)progress;
                buf[10]=(byte)progress;
                break;
            case 12:
                buf[4]=(byte)progress;
                buf[5]=(byte)progress;
                buf[6]=(byte)progress;
                buf[7]=(byte)progress;
                buf[8]=(byte)progress;
                buf[9]=(byte)progress;
                buf[10]=(byte)progress;
                break;
        }

        mSendUtils.saveData(11, buf);

        mSendUtils.sendData(52, buf);
    }

    /**
     * buf needs at least seven bytes: indices 0 to 6 land at frame positions 4 to 10, and a
     * shorter array throws ArrayIndexOutOfBoundsException. The fixed bytes and the codes 11 and 52
     * match the other overload, so both send the same frame layout.
     */
    private void sendData(byte[] buf) {
        byte data[] = {(byte) 0xEE, 0x06, 0x00, 0x00, buf[0], buf[1], buf[2], buf[3],buf[4],
                       buf[5], buf[6], 0x00, 0x00, (byte) 0xA0};

        mSendUtils.saveData(11, data);

        mSendUtils.sendData(52, data);
    }

    /**
     * Scales one JSON row of seven channel values by the power slider. It returns them as bytes
     * and also pushes them into both label rows and the channel sliders.
     */
    private byte[] getSevenLight() {

        int power = verticalSeekBar2.getProgress();

        JsonUtils jsondata = new JsonUtils();

        // getLightData receives the depth progress, and the row is then picked at 30 minus that
        // progress, so progress 10 reads element 20.
        JSONArray jsonArray = jsondata.getLightData((MainActivity)getActivity(),verticalSeekBar1.getProgress());

        byte[] buf = new byte[7];

        try {
            JSONObject object  = jsonArray.getJSONObject(30-verticalSeekBar1.getProgress());

            // Scaling is done in double arithmetic, so a v450 of 80.0 at power 50 gives 40.0; the
            // int cast below then truncates, so 33.9 becomes 33.
            double l1 = object.getDouble("v400") * power/100;
            double l2 = object.getDouble("v425") * power/100 ;
            double l3 = object.getDouble("v450") * power/100 ;
            double l4 = object.getDouble("v470") * power/100 ;
            double l5 = object.getDouble("v500") * power/100 ;
            double l6 = object.getDouble("v4000") * power/100;
            double l7 = object.getDouble("v7000") * power/100 ;

            int L1 = (int) l1;
            int L2 = (int) l2;
            int L3 = (int) l3;
            int L4 = (int) l4;
            int L5 = (int) l5;
            int L6 = (int) l6;
            int L7 = (int) l7;

            Log.d(null, "sss" + l1);

            // channels 6 and 7 take the v7000 and v4000 values in swapped order
            buf[0] = (byte)L1;
            buf[1] = (byte)L2;
            buf[2] = (byte)L3;
            buf[3] = (byte)L4;
            buf[4] = (byte)L5;
            buf[5] = (byte)L7;
            buf[6] = (byte)L6;

            textView11.setText(L1 + "%");
            textView12.setText(L2 + "%");
            textView13.setText(L3 + "%");
            textView14.setText(L4 + "%");
            textView15.setText(L5 + "%");
            textView16.setText(L7 + "%");
            textView17.setText(L6 + "%");

            textView1.setText(L1 + "%");
            textView2.setText(L2 + "%");
            textView3.setText(L3 + "%");
            textView4.setText(L4 + "%");
            textView5.setText(L5 + "%");
            textView6.setText(L7 + "%");
            textView7.setText(L6 + "%");

            // These setProgress calls fire onProgressChanged with fromUser false, which rewrites
            // textView1 to textView7 with the same values. They do not fire onStopTrackingTouch,
            // so no extra frame is sent.
            seekBar1.setProgress((int)l1);
            seekBar2.setProgress((int)l2);
            seekBar3.setProgress((int)l3);
            seekBar4.setProgress((int)l4);
            seekBar5.setProgress((int)l5);
            seekBar6.setProgress((int)l7);
            seekBar7.setProgress((int)l6);
        } catch (JSONException e) {
            e.printStackTrace();
        }



        return buf;
    }

    /**
     * Converts dp to pixels, rounding to nearest by adding 0.5 before truncation: 150 dp at
     * density 2.625 gives 393.75 + 0.5 = 394.25, which truncates to 394.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
