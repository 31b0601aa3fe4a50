/*
 * Shows seven horizontal sliders for manual levels, restores their positions from the "ManualData"
 * preferences, and turns slider releases or save-button taps into 14-byte frames handed to
 * SendUtils. initViews runs once per inflated view: it binds the widgets, loads the stored levels
 * into the sliders and percentage labels, then attaches the listeners, so restoring the sliders
 * sends nothing. Every frame has 0xEE at index 0, a command byte at index 1, two zero bytes, the
 * seven slider values at indexes 4 to 10, two zero bytes, and 0xA0 at index 13. Each frame is
 * passed to saveData with 11 and then to sendData; slider releases use command 0x06 with 52, and
 * the save buttons use 0x01 with 55.
 */
package com.seldero.xz.seldero.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seldero.xz.seldero.R;
import com.seldero.xz.seldero.util.SendUtils;
import com.seldero.xz.seldero.util.VerticalSeekBar;

public class KRV_Manual extends Fragment {
    private static String TAG = "Fragment_Manual";
    private View contentView;
    private Context mContext;
    private Menu mMenu;

    private LinearLayout auto_layout;
    private LinearLayout manual_layout;
    private ImageView imageView1;
    private TextView btnSave;
    private TextView btn_Save;

    private SeekBar seekBar1;
    private TextView textView1;

    private SeekBar seekBar2;
    private TextView textView2;

    private SeekBar seekBar3;
    private TextView textView3;

    private TextView textView4;
    private SeekBar seekBar4;

    private SeekBar seekBar5;
    private TextView textView5;

    private SeekBar seekBar6;
    private TextView textView6;

    private SeekBar seekBar7;
    private TextView textView7;

    private VerticalSeekBar verticalSeekBar1;
    private VerticalSeekBar verticalSeekBar2;

    private TextView textView11;
    private TextView textView12;
    private TextView textView13;
    private TextView textView14;
    private TextView textView15;
    private TextView textView16;
    private TextView textView17;

    private SendUtils mSendUtils;

    int model;
    /**
     * Stored levels for sliders 1 to 7, read from keys Bit5 to Bit11; in this class they only seed
     * the sliders and labels in initViews.
     */
    int led1;
    int led2;
    int led3;
    int led4;
    int led5;
    int led6;
    int led7;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in contentView, so returning to this fragment reuses the
        // same widgets and listeners instead of binding them again.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_krvmanual, null);
            initViews();
        }
        return contentView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Relies on the host menu defining light_on, because findItem returns null for an id the
        // menu does not hold.
        menu.findItem(R.id.light_on).setVisible(false);
    }

    private void initViews() {

        // A new SendUtils is created each time initViews runs, which happens only when contentView
        // is first built.
        mSendUtils = new SendUtils(mContext);

        auto_layout = (LinearLayout) contentView.findViewById(R.id.auto_layout);
        manual_layout = (LinearLayout) contentView.findViewById(R.id.manual_layout);
        imageView1 = (ImageView) contentView.findViewById(R.id.imageView1);

        // The layout holds both an automatic and a manual section; this screen always shows only
        // the manual one.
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

        verticalSeekBar1 = (VerticalSeekBar) contentView.findViewById(R.id.verticalSeekBar1);
        verticalSeekBar2 = (VerticalSeekBar) contentView.findViewById(R.id.verticalSeekBar2);

        textView11 = (TextView) contentView.findViewById(R.id.textView11);
        textView12 = (TextView) contentView.findViewById(R.id.textView12);
        textView13 = (TextView) contentView.findViewById(R.id.textView13);
        textView14 = (TextView) contentView.findViewById(R.id.textView14);
        textView15 = (TextView) contentView.findViewById(R.id.textView15);
        textView16 = (TextView) contentView.findViewById(R.id.textView16);
        textView17 = (TextView) contentView.findViewById(R.id.textView17);

        btnSave = (TextView) contentView.findViewById(R.id.btnsave);
        btn_Save = (TextView) contentView.findViewById(R.id.save);

        //读取保存的数据
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("ManualData", Context.MODE_PRIVATE);
        // Missing keys default to 0, so on first launch every slider starts at 0 and every label
        // reads "0%".
        model = sharedPreferences.getInt("Bit2", 0);
        led1 = sharedPreferences.getInt("Bit5", 0);
        led2 = sharedPreferences.getInt("Bit6", 0);
        led3 = sharedPreferences.getInt("Bit7", 0);
        led4 = sharedPreferences.getInt("Bit8", 0);
        led5 = sharedPreferences.getInt("Bit9", 0);
        led6 = sharedPreferences.getInt("Bit10", 0);
        led7 = sharedPreferences.getInt("Bit11", 0);

        //设置显示数值
        //seekBar进度条设置
        seekBar1.setProgress(led1);
        // The label is the raw progress followed by a percent sign, so a stored 45 shows as "45%".
        textView1.setText(led1 + "%");

        seekBar2.setProgress(led2);
        textView2.setText(led2 + "%");

        seekBar3.setProgress(led3);
        textView3.setText(led3 + "%");

        seekBar4.setProgress(led4);
        textView4.setText(led4 + "%");

        seekBar5.setProgress(led5);
        textView5.setText(led5 + "%");

        seekBar6.setProgress(led6);
        textView6.setText(led6 + "%");

        seekBar7.setProgress(led7);
        textView7.setText(led7 + "%");

        //verticalSeekBar数值设置
        textView11.setText(led1 + "%");
        textView12.setText(led2 + "%");
        textView13.setText(led3 + "%");
        textView14.setText(led4 + "%");
        textView15.setText(led5 + "%");
        textView16.setText(led6 + "%");
        textView17.setText(led7 + "%");

        //verticalSeekBar进度条设置
        verticalSeekBar1.setProgress(0);
        // Both vertical bars start at 0 whatever the stored levels are.
        verticalSeekBar2.setProgress(0);

        // onProgressChanged fires on every step of a drag, so the label tracks the thumb live,
        // while a frame goes out only once, in onStopTrackingTouch, when the finger is lifted.
        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView1.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The number tells sendData which slider moved; the frame still carries all seven
                // current slider values.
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


        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each (byte) cast keeps only the low eight bits of the progress, so 100 stays 100
                // but 300 would become 44.
                byte[] str = new byte[]{(byte) 0xEE, (byte) 0x01,
                        (byte) 0x00, (byte) 0x00,
                        (byte) seekBar1.getProgress(),
                        (byte) seekBar2.getProgress(),
                        (byte) seekBar3.getProgress(),
                        (byte) seekBar4.getProgress(),
                        (byte) seekBar5.getProgress(),
                        (byte) seekBar6.getProgress(),
                        (byte) seekBar7.getProgress(),
                        (byte) 0x00, (byte) 0x00, (byte) 0xA0};
                //保存数据
                mSendUtils.saveData(11, str);
                //发送数据
                mSendUtils.sendData(55, str);
            }
        });

        // This second save control builds and sends exactly the same frame as btnSave.
        btn_Save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] str = new byte[]{(byte) 0xEE, (byte) 0x01,
                        (byte) 0x00, (byte) 0x00,
                        (byte) seekBar1.getProgress(),
                        (byte) seekBar2.getProgress(),
                        (byte) seekBar3.getProgress(),
                        (byte) seekBar4.getProgress(),
                        (byte) seekBar5.getProgress(),
                        (byte) seekBar6.getProgress(),
                        (byte) seekBar7.getProgress(),
                        (byte) 0x00, (byte) 0x00, (byte) 0xA0};
                //保存数据
                mSendUtils.saveData(11, str);
                //发送数据
                mSendUtils.sendData(55, str);
            }
        });

    }

    /**
     * Builds a frame from the current positions of all seven sliders with command byte 0x06,
     * adjusts it according to number, saves it with 11 and sends it with 52.
     */
    private void sendData(int number, int progress) {

        byte[] str = new byte[]{(byte) 0xEE, (byte) 0x06,
                (byte) 0x00, (byte) 0x00,
                (byte) seekBar1.getProgress(),
                (byte) seekBar2.getProgress(),
                (byte) seekBar3.getProgress(),
                (byte) seekBar4.getProgress(),
                (byte) seekBar5.getProgress(),
                (byte) seekBar6.getProgress(),
                (byte) seekBar7.getProgress(),
                (byte) 0x00, (byte) 0x00, (byte) 0xA0};


        // Cases 1 to 7 write the moved slider's value into its slot (indexes 4 to 10), which the
        // array literal already filled with that same value. Cases 11 and 12 replace all seven
        // slots with progress, and any other number leaves the frame as built.
        switch (number) {
            case 1:
                str[4] = (byte) seekBar1.getProgress();
                break;

            case 2:
                str[5] = (byte) seekBar2.getProgress();
                break;

            case 3:
                str[6] = (byte) seekBar3.getProgress();
                break;

            case 4:
                str[7] = (byte) seekBar4.getProgress();
                break;

            case 5:
                str[8] = (byte) seekBar5.getProgress();
                break;

            case 6:
                str[9] = (byte) seekBar6.getProgress();
                break;

            case 7:
                str[10] = (byte) seekBar7.getProgress();
                break;

            case 11:
                // For example, sendData(11, 60) puts 60 at indexes 4 through 10, whatever the
                // sliders show.
                str[4] = (byte) progress;
                str[5] = (byte) progress;
                str[6] = (byte) progress;
                str[7] = (byte) progress;
                str[8] = (byte) progress;
                str[9] = (byte) progress;
                str[10] = (byte) progress;
                break;

            case 12:
                str[4] = (byte) progress;
                str[5] = (byte) progress;
                str[6] = (byte) progress;
                str[7] = (byte) progress;
                str[8] = (byte) progress;
                str[9] = (byte) progress;
                str[10] = (byte) progress;
                break;

            default:
                break;
        }
        //保存数据
        mSendUtils.saveData(11, str);
        //发送数据
        mSendUtils.sendData(52, str);

    }

    /**
     * Wraps seven level bytes taken from str[0] to str[6] into a 0x06 frame at indexes 4 to 10.
     * str must hold at least seven bytes, or reading str[6] throws ArrayIndexOutOfBoundsException.
     */
    private void sendData(byte[] str) {
        byte[] data = new byte[]{(byte) 0xEE, (byte) 0x06,
                (byte) 0x00, (byte) 0x00,
                str[0],
                str[1],
                str[2],
                str[3],
                str[4],
                str[5],
                str[6],
                (byte) 0x00, (byte) 0x00, (byte) 0xA0};

        //保存数据
        mSendUtils.saveData(11, data);
        //发送数据
        mSendUtils.sendData(52, data);
    }



    /**
     * Converts density-independent pixels to physical pixels using the screen density.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative values; at
        // density 2.0, 10.3 dp gives 21.1 and becomes 21.
        return (int) (dpValue * scale + 0.5f);
    }


}
