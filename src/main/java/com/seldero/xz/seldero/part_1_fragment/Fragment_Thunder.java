/*
 * Provides the thunder schedule screen: an on/off switch plus a begin and an end time. initViews
 * shows the values stored in the "ThunderData" preferences and attaches the listeners. Each change
 * calls saveData, which re-reads every stored value, overrides the one that changed and then
 * stores and sends a 14-byte frame with 0x03 as its second byte. Unlike the lunar screen, no
 * schedule state is kept in fields, so the preferences are the only source of the frame's other
 * bytes.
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
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seldero.xz.seldero.R;
import com.seldero.xz.seldero.util.CommonUtils;
import com.seldero.xz.seldero.util.SendUtils;

import java.text.DecimalFormat;

public class Fragment_Thunder extends Fragment {
    private static String TAG = Fragment_Thunder.class.getSimpleName();
    private Context mContext;
    private View contentView;
    private Switch thunderSwitch;
    private LinearLayout beginTimeLayout, endTimeLayout;
    private TextView beginTime, endTime;
    private SendUtils mSendUtils;
    private TimePicker timePicker;
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this.getActivity();
        // This flag is required for onPrepareOptionsMenu to run, which hides the light_on item.
        setHasOptionsMenu(true);
        if (mContext == null)
            return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and wires the views only on the first call; later calls hand back the same
        // view.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_thunder, null);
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

        // As in the frame layout, key BitN holds frame byte N-1, and a missing key reads as 0.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);

        // These locals only fill the labels and the switch; saveData reads the values again from
        // preferences.
        int switchOn = sharedPreferences.getInt("Bit3", 0);
        int hour1 = sharedPreferences.getInt("Bit4", 0);
        int minute1 = sharedPreferences.getInt("Bit5", 0);
        int hour2 = sharedPreferences.getInt("Bit6", 0);
        int minute2 = sharedPreferences.getInt("Bit7", 0);

        beginTime.setText(new DecimalFormat("00").format(hour1) + ":" +
                new DecimalFormat("00").format(minute1));
        endTime.setText(new DecimalFormat("00").format(hour2) + ":" +
                new DecimalFormat("00").format(minute2));

        // A stored value other than 0 or 1 leaves the switch as the layout sets it.
        if (switchOn == 1) {
            thunderSwitch.setChecked(true);
        } else if (switchOn == 0) {
            thunderSwitch.setChecked(false);
        }

        // The listener is attached after the restored state is set, so loading the screen sends
        // nothing.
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

    private void showTimePickerDialog(final int type) {
        // A new picker is inflated for each dialog; saveData(2) and saveData(3) read the time from
        // this timePicker field.
        view = LayoutInflater.from(mContext).inflate(R.layout.activity_timepicker, null);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        new AlertDialog.Builder(mContext).setTitle("TimePicker").setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String str;
                        if (type == 0) {
                            int hour = timePicker.getCurrentHour();
                            int minute = timePicker.getCurrentMinute();
                            // The formatted string is only logged.
                            str = CommonUtils.getTime(hour, minute);
                            Log.d(TAG, "Send str===" + str);
                            beginTime.setText(new DecimalFormat("00").format(hour) + ":"
                                    + new DecimalFormat("00").format(minute));
                            saveData(2);
                        } else {
                            int hour = timePicker.getCurrentHour();
                            int minute = timePicker.getCurrentMinute();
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

    /**
     * Type 0 is switch on, 1 switch off, 2 begin time and 3 end time; any other type resends the
     * stored values unchanged.
     */
    private void saveData(int type) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);

        // The values are re-read on every call, so every byte the user did not just change comes
        // from whatever "ThunderData" holds at this moment.
        int isThunder = sharedPreferences.getInt("Bit3", 0);
        int hour1 = sharedPreferences.getInt("Bit4", 0);
        int minute1 = sharedPreferences.getInt("Bit5", 0);
        int hour2 = sharedPreferences.getInt("Bit6", 0);
        int minute2 = sharedPreferences.getInt("Bit7", 0);
        int light = sharedPreferences.getInt("Bit8", 0);
        // Bytes 7 to 10 (light, stageCount, dayEndHour, dayEndMinute) have no control on this
        // screen and are passed through from storage unchanged.
        int stageCount = sharedPreferences.getInt("Bit9", 0);
        int dayEndHour = sharedPreferences.getInt("Bit10", 0);
        int dayEndMinute = sharedPreferences.getInt("Bit11", 0);

        int hour = 0, minute = 0;
        switch (type) {
            case 2:
                hour = timePicker.getCurrentHour();
                minute = timePicker.getCurrentMinute();
                break;
            case 3:
                hour = timePicker.getCurrentHour();
                minute = timePicker.getCurrentMinute();
                break;
        }

        // The layout matches the lunar frame up to byte 7; bytes 8-10 carry the three pass-through
        // values, and bytes 11 and 12 are zero.
        byte[] data = new byte[]{(byte) -18, 0x03,
                (byte) isThunder, (byte) hour1, (byte) minute1, (byte) hour2,
                (byte) minute2, (byte) light, (byte) stageCount, (byte) dayEndHour,
                (byte) dayEndMinute, 0x00, 0x00, (byte) -96};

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
            default:
                break;
        }

        // The same array is stored under code 13 and then sent with code 53.
        mSendUtils.saveData(13, data);
        mSendUtils.sendData(53, data);
    }
}
