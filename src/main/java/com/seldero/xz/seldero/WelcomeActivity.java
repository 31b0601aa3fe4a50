/*
 * Shows a splash screen, then after 2.5 seconds asks whether to continue over Bluetooth or Wi-Fi.
 * Bluetooth starts BlueToothActivity and closes this screen; Wi-Fi opens a prompt for the device
 * IP, where Default stores a fixed address and OK stores the typed text. Either button then checks
 * that Wi-Fi is enabled, sends a connect code through SendUtils, waits half a second and reads the
 * connect flag from CommonUtils. On success the Bit4 value in the LightInfo preferences picks
 * MainActivity, SecondActivity or ThirdActivity, and every failure path ends in a dialog that
 * exits the process.
 */
package com.seldero.xz.seldero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;

import com.seldero.xz.seldero.util.CommonUtils;
import com.seldero.xz.seldero.util.SendUtils;
import com.seldero.xz.seldero.util.WifiUtils;

public class WelcomeActivity extends Activity {
	private static String TAG = "WelcomeActivity";

    private WifiUtils mWifiUtils;
    private SendUtils mSendUtils;
    /**
     * Loaded from CommonUtils in initViews to prefill the IP field.
     */
    private String ServerIP;// 服务器ip
    private String deviceName;
    private IntentFilter wifiIntentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView a few lines below, since Android rejects a window feature
        // request once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mWifiUtils = new WifiUtils(WelcomeActivity.this);
        mSendUtils = new SendUtils(WelcomeActivity.this);
        setContentView(R.layout.activity_welcome);
        // The 2500 ms delay keeps the splash visible before the mode prompt; the Handler is
        // created on the main thread, so the runnable runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Not once back has closed the splash: its window is gone.
                if (!isFinishing()) {
                    showBluetoothOrWifi();
                }
            }
        }, 2500);
    }

    /**
     * 显示选择连接蓝牙还是wifi
     */
    private void showBluetoothOrWifi() {
        // Not cancelable, so back or a tap outside cannot dismiss it and one of the two modes must
        // be chosen.
        new AlertDialog.Builder(WelcomeActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("Tips")
                .setMessage("Enter in Bluetooth or Wifi Mode?")

                .setPositiveButton("Bluetooth", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(WelcomeActivity.this,
                                BlueToothActivity.class);
                        startActivity(intent);
                        // finish drops the splash from the back stack, so back from Bluetooth mode
                        // does not return here.
                        finish();
                    }
                })
                .setNegativeButton("Wifi", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        initViews();

                    }
                })
                .setCancelable(false)
                .show();
    }

    private void initViews() {
        // Both CommonUtils flags are cleared before the IP prompt, matching what SecondActivity
        // does when it starts.
        CommonUtils.setdataEnd(WelcomeActivity.this, false);
        CommonUtils.setdataError(WelcomeActivity.this, false);
        // The field is created in code and prefilled with the stored IP, so OK without an edit
        // keeps the previous address.
        final EditText mServerAddress = new EditText(WelcomeActivity.this);
        ServerIP = CommonUtils.getServer_IP(WelcomeActivity.this);
        mServerAddress.setText(ServerIP);
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                WelcomeActivity.this);
        builder.setTitle("Device IP")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(mServerAddress)
                .setNegativeButton("Default", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Default stores the built-in address and then runs the same checks as OK.
                        CommonUtils.setServer_IP(WelcomeActivity.this, "10.10.100.254");
                        Log.d(TAG, "IP===" + CommonUtils.getServer_IP(WelcomeActivity.this));
                        // Any state other than WIFI_STATE_ENABLED, including enabling or unknown,
                        // goes straight to the exit dialog.
                        if (mWifiUtils.WifiCheckState() == WifiManager.WIFI_STATE_ENABLED) {
                            mWifiUtils.getConnectedInfo();
                            deviceName = mWifiUtils.getConnectedSSID();
                            Log.d(TAG, "deviceName1===" + deviceName);
                            // deviceName2 is only logged; the decision below uses deviceName and
                            // the flag.
                            String deviceName2 = CommonUtils.getDeviceName(WelcomeActivity.this);
                            Log.d(TAG, "deviceName2===" + deviceName2);
							// Reset first, so the flag read after the wait is true only if it was
							// set again during those 500 ms.
							CommonUtils.setWifiConnect(WelcomeActivity.this, false);// 设置连接状态为未连接
                            mSendUtils.sendData(1);// 发送连接
                            try {
                                // Gives the reply to the connect code 500 ms to update the stored
                                // flag before it is read.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            boolean flag = CommonUtils.getWifiConnect(WelcomeActivity.this);
                            // A null SSID or an unset flag both count as no device.
                            if (deviceName == null || !flag) {
                                showOpenWifiDialog();
                            } else {
                                SharedPreferences lightInfo = getSharedPreferences(
                                        "LightInfo", MODE_PRIVATE);
                                // Bit4 picks the next screen: 1 SecondActivity, 0 MainActivity, 2
                                // ThirdActivity. If the key is missing, the default 4 matches none
                                // of them and the exit dialog appears.
                                int style = lightInfo.getInt("Bit4",
                                        4);
                                if (style == 1) {
                                    Intent intent = new Intent(
                                            WelcomeActivity.this,
                                            SecondActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else if (style == 0) {

                                    Intent intent = new Intent(
                                            WelcomeActivity.this,
                                            MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }else if (style == 2) {

                                    Intent intent = new Intent(
                                            WelcomeActivity.this,
                                            ThirdActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    showOpenWifiDialog();
                                }

                            }

                        } else {
                            showOpenWifiDialog();
                        }
                    }
                });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Stores whatever text the field holds, then repeats the checks used by Default.
                CommonUtils.setServer_IP(WelcomeActivity.this, mServerAddress
                        .getText().toString());
                Log.d(TAG, "IP===" + CommonUtils.getServer_IP(WelcomeActivity.this));
                if (mWifiUtils.WifiCheckState() == WifiManager.WIFI_STATE_ENABLED) {
                    mWifiUtils.getConnectedInfo();
                    deviceName = mWifiUtils.getConnectedSSID();
                    Log.d(TAG, "deviceName1===" + deviceName);
                    String deviceName2 = CommonUtils.getDeviceName(WelcomeActivity.this);
                    Log.d(TAG, "deviceName2===" + deviceName2);

                    CommonUtils.setWifiConnect(WelcomeActivity.this, false);// 设置连接状态为未连接
                    mSendUtils.sendData(1);// 发送连接
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    boolean flag = CommonUtils.getWifiConnect(WelcomeActivity.this);
                    if (deviceName == null || !flag) {
                        showOpenWifiDialog();
                    } else {
                        SharedPreferences lightInfo = getSharedPreferences(
                                "LightInfo", MODE_PRIVATE);
                        // Same mapping as under Default: an absent Bit4 gives 4 and reaches the
                        // exit dialog.
                        int style = lightInfo.getInt("Bit4",
                                4);
                        if (style == 1) {
                            Intent intent = new Intent(
                                    WelcomeActivity.this, SecondActivity.class);
                            startActivity(intent);
                            finish();
                        } else if (style == 0) {

                            Intent intent = new Intent(
                                    WelcomeActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }else if (style == 2) {

                            Intent intent = new Intent(
                                    WelcomeActivity.this,
                                    ThirdActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            showOpenWifiDialog();
                        }

                    }
                } else {
                    showOpenWifiDialog();
                }
            }
        });
        // No setCancelable call here, so the dialog stays cancelable and back closes it without
        // any connection attempt.
        builder.show();
    }

    /**
     * Every failed check ends here; the only button calls System.exit(0), ending the whole process
     * rather than returning to the mode prompt.
     */
    private void showOpenWifiDialog() {

        new AlertDialog.Builder(WelcomeActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle("Tips")
                .setMessage("Please connect the device first!")

                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                })
                .setCancelable(false)
                .show();
    }

}
