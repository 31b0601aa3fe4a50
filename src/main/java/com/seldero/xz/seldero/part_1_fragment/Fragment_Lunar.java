/*
 * Provides the moon-light schedule screen: an on/off switch, a begin and an end time, a date and a
 * brightness slider. initViews asks the device for its data, loads the last stored values from the
 * "LunarData" preferences into the fields and shows them, then attaches the listeners. Each change
 * updates the matching field and calls saveData. saveData builds a 14-byte frame from all the
 * fields, starting with 0xEE and 0x04 and ending with 0xA0, stores it and sends it. The fields are
 * shared state between the listeners, the dialogs and saveData, so each field must be set before
 * saveData runs.
 */
package com.seldero.xz.seldero.part_1_fragment;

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
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seldero.xz.seldero.R;
import com.seldero.xz.seldero.util.CommonUtils;
import com.seldero.xz.seldero.util.SendUtils;

import java.text.DecimalFormat;

public class Fragment_Lunar extends Fragment {
    private static String TAG = Fragment_Lunar.class.getSimpleName();
    private Context mContext;
    private View contentView;
    private Switch lunarSwitch;
    private LinearLayout beginTimeLayout, endTimeLayout, moonDateLayout;
    private TextView beginTime, endTime, moonDate;
    private SeekBar seekBar;
    private TextView textSeekBar;
    private SendUtils mSendUtils;
    /**
     * 1 when the switch is on and 0 when it is off; saveData writes it into byte 2 of every frame.
     */
    private int switchOn = 0;
    private TimePicker timePicker;
    private View view1;
    /**
     * The initial values here never reach the screen: initViews overwrites all four from
     * preferences, which default to 0, so a first run shows 00:00.
     */
    private int hour1 = 7, minute1 = 30;
    private int hour2 = 8, minute2 = 30;

    /**
     * Brightness in the units of the seek bar's progress, shown with a "%" sign and sent as byte
     * 7.
     */
    int light = 0;

    private DatePicker datePicker;
    private View view2;
    /**
     * A year is held as two parts: year1 is year / 255 and year2 is the remainder, so year = 255 *
     * year1 + year2. The initial 7 and 230 give 1785 + 230 = 2015, but initViews replaces them.
     */
    private int year1 = 7, year2 = 230;
    /**
     * month1 is one-based, unlike DatePicker's months.
     */
    private int month1 = 8, day1 = 15;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this.getActivity();
        // Without this flag onPrepareOptionsMenu is never called, and the light_on item would stay
        // visible.
        setHasOptionsMenu(true);
        if (mContext == null)
            return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only once; a later call returns the same view, so the views, listeners and
        // loaded values survive when the fragment's view is rebuilt.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_lunar, null);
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

        lunarSwitch = (Switch) contentView.findViewById(R.id.lunarSwitch);
        beginTimeLayout = (LinearLayout) contentView.findViewById(R.id.beginTimeLayout);
        endTimeLayout = (LinearLayout) contentView.findViewById(R.id.endTimeLayout);
        moonDateLayout = (LinearLayout) contentView.findViewById(R.id.moonDateLayout);
        beginTime = (TextView) contentView.findViewById(R.id.beginTime);
        endTime = (TextView) contentView.findViewById(R.id.endTime);
        moonDate = (TextView) contentView.findViewById(R.id.moonDate);
        seekBar = (SeekBar) contentView.findViewById(R.id.seekBar);
        textSeekBar = (TextView) contentView.findViewById(R.id.textSeekBar);

        //读取硬件数据
        mSendUtils.sendData(14);

        // Key BitN holds frame byte N-1: Bit3 is byte 2 (switch), Bit4 is byte 3 (begin hour), and
        // so on up to Bit12, which is byte 11 (day). A missing key reads as 0.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("LunarData", Context.MODE_PRIVATE);

        switchOn = sharedPreferences.getInt("Bit3", 0);
        hour1 = sharedPreferences.getInt("Bit4", 0);
        minute1 = sharedPreferences.getInt("Bit5", 0);
        hour2 = sharedPreferences.getInt("Bit6", 0);
        minute2 = sharedPreferences.getInt("Bit7", 0);

        light = sharedPreferences.getInt("Bit8", 0);

        year1 = sharedPreferences.getInt("Bit9", 0);
        year2 = sharedPreferences.getInt("Bit10", 0);
        month1 = sharedPreferences.getInt("Bit11", 0);
        day1 = sharedPreferences.getInt("Bit12", 0);

        beginTime.setText(new DecimalFormat("00").format(hour1) + ":" +
                new DecimalFormat("00").format(minute1));
        endTime.setText(new DecimalFormat("00").format(hour2) + ":" +
                new DecimalFormat("00").format(minute2));
        // Rebuilds the year from its two parts: with 7 and 239 stored, 7 * 255 + 239 = 2024.
        int year = 255 * year1 + year2;
        moonDate.setText(year + "/" + month1 + "/" + day1);
        seekBar.setProgress(light);
        textSeekBar.setText(light + "%");
        // A stored value other than 0 or 1 matches neither test, so the switch keeps the state the
        // layout gives it.
        if (switchOn == 1) {
            lunarSwitch.setChecked(true);
        }
        if (switchOn == 0) {
            lunarSwitch.setChecked(false);
        }

        // Re-derives switchOn from the switch, so an odd stored value becomes 0 or 1 before any
        // frame is built.
        if (lunarSwitch.isChecked()) {
            switchOn = 1;
        } else {
            switchOn = 0;
        }

        // The listener is attached only after the restored state is set, so restoring the switch
        // does not send a frame.
        lunarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    switchOn = 1;
                    // Type 0 forces byte 2 to 1 and type 1 forces it to 0, matching the switchOn
                    // value set just above.
                    saveData(0);
                } else {
                    switchOn = 0;
                    saveData(1);

                }
            }
        });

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

        moonDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        // The label follows the thumb while it is dragged, but a frame is sent only once, when the
        // touch ends.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reads the final progress into light before saveData(6), because saveData builds
                // byte 7 from that field.
                light = seekBar.getProgress();
                saveData(6);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textSeekBar.setText(progress + "%");
            }
        });

    }

    private void showTimePickerDialog(final int type) {
        // Each opening inflates a new picker and replaces the timePicker field. saveData(2) and
        // saveData(3) read this same picker again, so they see the values chosen here.
        view1 = LayoutInflater.from(mContext).inflate(R.layout.activity_timepicker, null);
        timePicker = (TimePicker) view1.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        // setCancelable(false) means that only OK or cancel can close the dialog; cancel changes
        // no fields and sends nothing.
        new AlertDialog.Builder(mContext).setTitle("TimePicker").setView(view1)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String str;
                        if (type == 0) {
                            int hour = timePicker.getCurrentHour();
                            int minute = timePicker.getCurrentMinute();
                            // The fields are set before saveData(2) so that the frame built from
                            // them already carries the new begin time.
                            hour1 = hour;
                            minute1 = minute;
                            // The formatted string is only logged.
                            str = CommonUtils.getTime(hour, minute);
                            Log.d(TAG, "Send str===" + str);
                            beginTime.setText(new DecimalFormat("00").format(hour) + ":"
                                    + new DecimalFormat("00").format(minute));
                            saveData(2);
                        } else {
                            int hour = timePicker.getCurrentHour();
                            int minute = timePicker.getCurrentMinute();
                            hour2 = hour;
                            minute2 = minute;
                            str = CommonUtils.getTime(hour, minute);
                            Log.d(TAG, "Send str===" + str);
                            endTime.setText(new DecimalFormat("00").format(hour)
                                    + ":" + new DecimalFormat("00").format(minute));
                            saveData(3);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).show();
    }

    private void showDatePickerDialog() {
        // As with the time dialog, a new picker is inflated each time and saveData(4) reads the
        // date back from this datePicker field.
        view2 = LayoutInflater.from(mContext).inflate(R.layout.activity_datepicker, null);
        datePicker = (DatePicker) view2.findViewById(R.id.datePicker);
        new AlertDialog.Builder(mContext).setTitle("DatePicker").setView(view2)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int year = datePicker.getYear();
                        // getMonth() is zero-based, so March gives 2, and the frame and month1 get
                        // 3.
                        int month = datePicker.getMonth();
                        int day = datePicker.getDayOfMonth();
                        String str = CommonUtils.getDate(year, month, day);
                        moonDate.setText(str);

                        String mTyteName = "LunarData";
                        // The year is sent as two bytes: year / 255 and the remainder
                        byte[] data = new byte[]{(byte) -18, 0x04,
                                (byte) switchOn, (byte) hour1, (byte) minute1, (byte) hour2,
                                (byte) minute2, (byte) light, (byte) (year / 255),
                                (byte) (year - year / 255 * 255), (byte) (month + 1), (byte) day, 0x00,
                                (byte) -96};
                        // Splits the year for later frames: 2024 / 255 = 7, and 2024 - 7 * 255 =
                        // 239.
                        year1 = year / 255;
                        year2 = year - year1 * 255;
                        month1 = datePicker.getMonth() + 1;
                        day1 = datePicker.getDayOfMonth();

                        // CommonUtils.saveData gets this frame under the "LunarData" name.
                        // saveData(4) then reads the same picker again, builds the same date bytes
                        // from the fields and sends them.
                        CommonUtils.saveData(mContext, data, mTyteName);
                        saveData(4);

                        dialog.dismiss();
                    }
                }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

    /**
     * Builds and sends one frame from the current fields. Type selects the change: 0 is switch on,
     * 1 switch off, 2 begin time, 3 end time, 4 date and 6 brightness. Any other type sends the
     * fields unchanged.
     */
    private void saveData(int type) {
        int hour = 0, minute = 0;
        // Only types 2, 3 and 4 read a picker, so those types may run only after the matching
        // dialog has set timePicker or datePicker.
        switch (type) {
            case 2:
                hour = timePicker.getCurrentHour();
                minute = timePicker.getCurrentMinute();
                Log.d(TAG, "Send hour===" + hour);
                Log.d(TAG, "Send minute===" + minute);
                break;

            case 3:
                hour = timePicker.getCurrentHour();
                minute = timePicker.getCurrentMinute();
                Log.d(TAG, "Send hour===" + hour);
                Log.d(TAG, "Send minute===" + minute);
                break;

            case 4:
                int year = datePicker.getYear();
                year1 = year / 255;
                year2 = year - year1 * 255;
                month1 = datePicker.getMonth() + 1;
                day1 = datePicker.getDayOfMonth();
                break;
        }

        // Byte layout: 0 is 0xEE, 1 is 0x04, 2 the switch, 3-4 begin hour and minute, 5-6 end hour
        // and minute, 7 brightness, 8-9 year parts, 10 month, 11 day, 12 zero and 13 0xA0. Each
        // (byte) cast keeps the low 8 bits of the value.
        byte[] data = new byte[]{(byte) -18, 0x04,
                (byte) switchOn, (byte) hour1, (byte) minute1, (byte) hour2,
                (byte) minute2, (byte) light, (byte) year1, (byte) year2,
                (byte) month1, (byte) day1, 0x00, (byte) -96};

        switch (type) {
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
            case 4:
                data[8] = (byte) year1;
                data[9] = (byte) year2;
                data[10] = (byte) month1;
                data[11] = (byte) day1;
                break;
            case 6:
                data[7] = (byte) light;
                break;
            default:
                break;
        }

        // The same array is stored under code 14 and then sent with code 54.
        mSendUtils.saveData(14, data);
        mSendUtils.sendData(54, data);
    }
}
