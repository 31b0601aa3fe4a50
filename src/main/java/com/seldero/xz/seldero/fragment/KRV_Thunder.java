/*
 * Lets the user turn a switch on or off and choose a begin time and an end time, keeping them in
 * the "ThunderData" preferences and sending them as a 14-byte frame. initViews restores the switch
 * and the two time labels, then hooks up the switch and both time rows. showTimePickerDialog opens
 * a 24-hour picker whose OK button updates one label and calls saveData. saveData rebuilds the
 * whole frame from the stored keys Bit3 to Bit11, patches the single field selected by its number,
 * and hands the frame to SendUtils with 13 and 53.
 */
package com.seldero.xz.seldero.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seldero.xz.seldero.R;
import com.seldero.xz.seldero.util.CommonUtils;
import com.seldero.xz.seldero.util.SendUtils;

import java.text.DecimalFormat;

public class KRV_Thunder extends Fragment {
    private static String TAG = "Fragment_Thunder";
    private View contentView;
    private Context mContext;

    private Switch thunderSwitch;

    private LinearLayout beginTimeLayout;
    private LinearLayout endTimeLayout;

    private TextView beginTime;
    private TextView endTime;
    /**
     * Hold the view and picker of the most recently opened dialog; saveData reads the picker
     * through this field for time changes.
     */
    private View view;
    private TimePicker timePicker;

    private SendUtils mSendUtils;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_krvthunder, null);
            initViews();
        }
        return contentView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.light_on).setVisible(false);
    }

    private void initViews() {

        mSendUtils = new SendUtils(mContext);

        thunderSwitch = (Switch) contentView.findViewById(R.id.thunderSwitch);

        beginTimeLayout = (LinearLayout) contentView.findViewById(R.id.beginTimeLayout);
        endTimeLayout = (LinearLayout) contentView.findViewById(R.id.endTimeLayout);

        beginTime = (TextView) contentView.findViewById(R.id.beginTime);
        endTime = (TextView) contentView.findViewById(R.id.endTime);

        //读取用户之前保存过的数据
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);
        // Missing keys default to 0, so on first launch the switch is off and both labels read
        // "00:00".
        int thunder = sharedPreferences.getInt("Bit3", 0);
        int beginTimeHour = sharedPreferences.getInt("Bit4", 0);
        int beginTimeMinute = sharedPreferences.getInt("Bit5", 0);
        int endTimeHour = sharedPreferences.getInt("Bit6", 0);
        int endTimeMinute = sharedPreferences.getInt("Bit7", 0);

        // DecimalFormat("00") pads to two digits, so hour 7 and minute 5 display as "07:05".
        beginTime.setText(new DecimalFormat("00").format(beginTimeHour) + ":"
                + new DecimalFormat("00").format(beginTimeMinute));

        endTime.setText(new DecimalFormat("00").format(endTimeHour) + ":"
                + new DecimalFormat("00").format(endTimeMinute));

        // Stored values other than 0 or 1 leave the switch in its layout default state.
        if (thunder == 1) {
            thunderSwitch.setChecked(true);
        } else if (thunder == 0) {
            thunderSwitch.setChecked(false);
        }

        // The listener is attached after setChecked, so restoring the stored state does not send a
        // frame. Checked maps to saveData(0), which writes 1 into data[2], and unchecked maps to
        // saveData(1), which writes 0.
        thunderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    saveData(0);
                } else {
                    saveData(1);
                }
            }
        });

        //开始时间和结束时间选择
        beginTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(0);
            }
        });

        endTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(1);
            }
        });
    }

    /**
     * Each call inflates a fresh picker and replaces the view and timePicker fields; type 0 edits
     * the begin time and any other value edits the end time.
     */
    private void showTimePickerDialog(final int type) {
        view = LayoutInflater.from(mContext).inflate(R.layout.activity_timepicker, null);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        new AlertDialog.Builder(mContext)
                .setTitle("TimePicker")
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (type == 0) {
                            // getCurrentHour and getCurrentMinute return Integer values, which are
                            // unboxed here.
                            int hour = timePicker.getCurrentHour();
                            int minute = timePicker.getCurrentMinute();
                            // The string from CommonUtils.getTime is only written to the log; the
                            // frame is built from the picker in saveData.
                            String str = CommonUtils.getTime(hour, minute);
                            Log.d(TAG,"Send str==="+str);
                            beginTime.setText(new DecimalFormat("00").format(hour) + ":"
                                    + new DecimalFormat("00").format(minute));
                            //保存数据
                            saveData(2);
                        } else {
                            int hour = timePicker.getCurrentHour();
                            int minute = timePicker.getCurrentMinute();
                            String str = CommonUtils.getTime(hour, minute);
                            Log.d(TAG,"Send str==="+str);
                            endTime.setText(new DecimalFormat("00").format(hour) + ":"
                                    + new DecimalFormat("00").format(minute));
                            //保存数据
                            saveData(3);
                        }
                        // With setCancelable(false), the back key and taps outside do not close
                        // the dialog; only OK or cancel does, and cancel changes nothing.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false).show();
    }

    /**
     * number selects the change to apply: 0 turns the switch on, 1 turns it off, 2 sets the begin
     * time and 3 sets the end time. Fields that are not selected keep their stored values.
     */
    private void saveData(int number) {
        //读取灯之前保存的数据
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);
        int thunder = sharedPreferences.getInt("Bit3", 0);
        int beginTimeHour = sharedPreferences.getInt("Bit4", 0);
        int beginTimeMinute = sharedPreferences.getInt("Bit5", 0);
        int endTimeHour = sharedPreferences.getInt("Bit6", 0);
        int endTimeMinute = sharedPreferences.getInt("Bit7", 0);
        // Keys Bit8 to Bit11 supply the light, the stage count and the day-end time, which fill
        // indexes 7 to 10.
        int light = sharedPreferences.getInt("Bit8", 0);
        int stageCount = sharedPreferences.getInt("Bit9", 0);
        int dayEndHour = sharedPreferences.getInt("Bit10", 0);
        int dayEndMinute = sharedPreferences.getInt("Bit11", 0);

        // Zero is only a placeholder; numbers 0 and 1 never read these values, so a switch toggle
        // works before any dialog has opened.
        int hour = 0;
        int minute = 0;
        // For 2 and 3 the time comes from the current timePicker field, so these numbers need
        // showTimePickerDialog to have run first.
        if (number == 2 || number == 3) {
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
        }

        // Layout: 0xEE, 0x03, switch state, begin hour and minute, end hour and minute, light,
        // stage count, day-end hour and minute, two zero bytes, then 0xA0.
        byte[] data = new byte[]{(byte) 0xEE, (byte) 0x03,
                (byte) thunder, (byte) beginTimeHour,
                (byte) beginTimeMinute, (byte) endTimeHour,
                (byte) endTimeMinute, (byte) light,
                (byte) stageCount, (byte) dayEndHour,
                (byte) dayEndMinute, (byte) 0x00, (byte) 0x00, (byte) 0xA0};

        switch (number) {
            case 0:
                data[2] = 0x01;
                break;

            case 1:
                data[2] = 0x00;
                break;

            case 2:
                data[3] = (byte) hour;
                data[4] = (byte) minute;
                break;

            case 3:
                data[5] = (byte) hour;
                data[6] = (byte) minute;
                break;

            // Any other number sends the stored state unchanged.
            default:
                break;

        }

        //保存数据
        mSendUtils.saveData(13, data);
        //发送数据
        mSendUtils.sendData(53, data);

    }


}
