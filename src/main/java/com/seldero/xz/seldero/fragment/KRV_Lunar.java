/*
 * Edits the light's lunar schedule: an on/off switch, a start and end time, a brightness
 * percentage and a date, all packed into one 14-byte frame. On the first view creation it reads
 * the last values from the LunarData preferences into fields, shows them, and only then wires the
 * listeners. Each change updates the matching field and calls saveData, which rebuilds the whole
 * frame from the fields, stores it through SendUtils.saveData and sends it through
 * SendUtils.sendData. The time and date dialogs keep their pickers in fields because saveData
 * reads them again. The frame holds 0xee, 0x04, switch, start hour, start minute, end hour, end
 * minute, brightness, two year bytes, month, day, 0 and 0xa0.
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

public class KRV_Lunar extends Fragment {
    private static String TAG="Fragment_Lunar";
    private View contentView;
    private Context mContext;
    private Switch lunarSwitch;//月亮开关
    private LinearLayout beginTimeLayout, endTimeLayout, moonDateLayout;
    private TextView beginTime, endTime, moonDate;
    private SeekBar seekBar;
    private TextView textSeekBar;

    /**
     * A new view is inflated for each dialog; timePicker and datePicker point into the most recent
     * one, which saveData reads for cases 2, 3 and 4.
     */
    private View view1,view2;
    private TimePicker timePicker;
    private DatePicker datePicker;

    private SendUtils mSendUtils;

    /**
     * initViews overwrites these initializers with preference reads that default to 0, so with
     * nothing stored the screen shows 00:00, 00:00, 0% and 0/0/0.
     */
    private int hour1=7, minute1=30,hour2=8, minute2=30;
    int light=0;
    // year is stored as year1 * 255 + year2
    private int year1=7,year2=230;
    /**
     * month1 holds the 1-based month, set as getMonth() + 1.
     */
    private int month1=8,day1=15;

    /**
     * Kept as an int because it goes straight into byte 2 of the frame.
     */
    private int switchOn=0;//月亮开关的时候，0表示false,1表示true
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        setHasOptionsMenu(true);
        if (mContext == null) return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and listeners are set up only on the first call; later calls return the cached
        // view, so the fields keep their edited values.
        if (contentView == null){
            contentView = inflater.inflate(R.layout.fragment_krvlunar, null);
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


        mSendUtils.sendData(14);

        SharedPreferences sharedPreferences = mContext.getSharedPreferences("LunarData", Context.MODE_PRIVATE);
        // Keys Bit3 to Bit12 are read in the same order that saveData lays out frame bytes 2 to
        // 11; a missing key yields 0.
        switchOn = sharedPreferences.getInt("Bit3",0);
        hour1 = sharedPreferences.getInt("Bit4",0);
        minute1 = sharedPreferences.getInt("Bit5",0);
        hour2 = sharedPreferences.getInt("Bit6",0);
        minute2 = sharedPreferences.getInt("Bit7",0);
        light = sharedPreferences.getInt("Bit8",0);
        year1 = sharedPreferences.getInt("Bit9",0);
        year2 = sharedPreferences.getInt("Bit10",0);
        month1 = sharedPreferences.getInt("Bit11",0);
        day1 = sharedPreferences.getInt("Bit12",0);


        beginTime.setText(new DecimalFormat("00").format(hour1) + ":" + new DecimalFormat("00").format(minute1));
        endTime.setText(new DecimalFormat("00").format(hour2) + ":" + new DecimalFormat("00").format(minute2));
        // Example: year1 7 and year2 230 give 7 * 255 + 230 = 2015.
        int year = year1 *255 + year2;
        moonDate.setText(year + "/" + month1 + "/" + day1);
        // No seek bar listener is attached yet, so restoring the progress here neither stores nor
        // sends anything.
        seekBar.setProgress(light);
        textSeekBar.setText(light + "%");


        // The switch listener is attached later for the same reason. Any stored value other than 0
        // or 1 leaves the switch in its layout default, and the next statement then makes switchOn
        // agree with what is shown.
        if (switchOn == 1) { lunarSwitch.setChecked(true);}
        if (switchOn == 0) { lunarSwitch.setChecked(false);}

        if (lunarSwitch.isChecked()) { switchOn = 1; } else { switchOn = 0; }

        //月亮开关
        lunarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // saveData(0) and saveData(1) force byte 2 to 1 or 0, which matches the switchOn
                // just set.
                if (isChecked) {
                    switchOn = 1;
                    saveData(0);
                } else {
                    switchOn = 0;
                    saveData(1);
                }

            }
        });

        //起始时间
        beginTimeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTimePickerDialog(0);
            }
        });

        //结束时间
        endTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(1);
            }
        });

        //月亮的日期
        moonDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        //月光的光控滑杆
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // During a drag only the label changes; the value is stored and sent once, when the
            // touch ends.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textSeekBar.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                light = seekBar.getProgress();
                saveData(6);
            }
        });
    }

    private void showTimePickerDialog(final int type)
    {
        //时间选择器 对话框
        view1= LayoutInflater.from(mContext).inflate(R.layout.activity_timepicker, null);
        timePicker = (TimePicker) view1.findViewById(R.id.timePicker);
        // This changes only how the picker displays hours; getCurrentHour returns 0 to 23 either
        // way.
        timePicker.setIs24HourView(true);//设置24小时制

        new AlertDialog.Builder(mContext)
                .setTitle("TimePicker")
                .setView(view1)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 通过timePicker 获取 hour 与 minute

                        if(type==0){
                            int mHour = timePicker.getCurrentHour();//时
                            int mMinute = timePicker.getCurrentMinute();//分

                            hour1=mHour;
                            minute1=mMinute;

                            // The formatted string is only logged; the frame carries hour and
                            // minute as raw bytes.
                            String str = CommonUtils.getTime(mHour,mMinute);
                            Log.d(TAG, "Send str===" + str);
                            beginTime.setText(new DecimalFormat("00").format( mHour) + ":" + new DecimalFormat("00").format(mMinute));
                            // saveData(2) reads the picker again, so it sends the same hour and
                            // minute just stored in hour1 and minute1.
                            saveData(2);
                        }
                        else {
                            int mHour = timePicker.getCurrentHour();//时
                            int mMinute = timePicker.getCurrentMinute();//分
                            hour2=mHour;
                            minute2=mMinute;

                            String str = CommonUtils.getTime(mHour,mMinute);
                            Log.d(TAG, "Send str===" + str);
                            endTime.setText(new DecimalFormat("00").format(mHour) + ":" + new DecimalFormat("00").format(mMinute));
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
                })
                .setCancelable(false)
                .show();

    }

    private void showDatePickerDialog() {
        //日期选择器 对话框
        view2= LayoutInflater.from(mContext).inflate(R.layout.activity_datepicker, null);
        datePicker = (DatePicker) view2.findViewById(R.id.datePicker);

        new AlertDialog.Builder(mContext)
                .setTitle("DatePicker")
                .setView(view2)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        int mYear = datePicker.getYear();//年
                        // getMonth is zero-based, so March comes back as 2 and is sent as 3.
                        int mMonth = datePicker.getMonth();//月
                        int mDay = datePicker.getDayOfMonth();//日
                        String str = CommonUtils.getDate(mYear, mMonth, mDay);
                        moonDate.setText(str);

                        String mTyteName = "LunarData";
                        // Example: 5 March 2024 gives year bytes 2024 / 255 = 7 and 2024 - 7 * 255
                        // = 239, month 3 and day 5; 239 fits the byte's 8 bits, though Java reads
                        // it back as negative.
                        byte[] data = new byte[]{(byte) 0xee, 0x04, (byte) switchOn, (byte) hour1, (byte) minute1
                                , (byte) hour2, (byte) minute2, (byte) light, (byte) (mYear / 255), (byte) ((mYear) - (mYear / 255) * 255), (byte) (mMonth+1), (byte) (mDay), 0, (byte) 0xa0};
                        year1=mYear / 255;
                        year2=(mYear) - (mYear / 255) * 255;
                        month1=datePicker.getMonth()+1;
                        day1=datePicker.getDayOfMonth();

                        // This frame goes to CommonUtils.saveData under the LunarData name;
                        // saveData(4) then rebuilds the same values from the picker and stores and
                        // sends them through SendUtils.
                        CommonUtils.saveData(mContext, data, mTyteName);
                        saveData(4);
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

    // where: 0 switch on, 1 switch off, 2 start time, 3 end time, 4 date, 6 brightness
    private void saveData(int where) {
        // Every call sends the full frame built from the current fields, so a change to one
        // setting also resends all the others; where only picks which bytes are overwritten
        // afterwards. A where value with no case, such as 5, sends the frame as built.
        int mHour=0, mMinute=0;

        // Cases 2 and 3 need timePicker to have been set by showTimePickerDialog; the values read
        // here match hour1/minute1 or hour2/minute2, which were set just before the call.
        if(where==2 || where==3){
            mHour = timePicker.getCurrentHour();//时
            mMinute = timePicker.getCurrentMinute();//分
            Log.d(TAG, "Send hour===" + mHour);
            Log.d(TAG, "Send minute===" + mMinute);
        }
        // Recomputes the year split from the picker, so the fields and the bytes below agree even
        // if the caller did not set them.
        if(where==4){
            int mYear = datePicker.getYear();//年
            year1=mYear / 255;
            year2=(mYear) - (mYear / 255) * 255;
            month1=datePicker.getMonth()+1;
            day1=datePicker.getDayOfMonth();
        }

        // Casting to byte keeps only the low 8 bits, so each field must stay within 0 to 255 to
        // arrive intact; year2 is at most 254 by construction.
        byte[] data = new byte[]{(byte) 0xee, 0x04, (byte) switchOn, (byte) hour1, (byte) minute1
                , (byte) hour2, (byte) minute2, (byte) light, (byte) year1, (byte) year2,(byte) month1, (byte) day1, 0, (byte) 0xa0};
        switch (where){
            case 0:
                data[2]=0x01;
                break;
            case 1:
                data[2]= 0x00;
                break;
            case 2:
                data[3]=(byte) mHour;
                data[4]=(byte) mMinute;
                break;
            case 3:
                data[5]=(byte) mHour;
                data[6]=(byte) mMinute;
                break;
            case 4:
                data[8]= (byte) year1;
                data[9]= (byte) year2;
                data[10]=(byte) month1;
                data[11]=(byte) day1;
                break;
            case 6:
                data[7]=(byte) light;
                break;
        }
        // The same array is first stored and then sent; SendUtils interprets the two numeric
        // codes.
        mSendUtils.saveData(14,data);

        mSendUtils.sendData(54,data);
    }

}
