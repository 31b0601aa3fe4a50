/*
 * Asks for data with sendData(1) on create, shows a progress box and starts a thread that polls
 * CommonUtils.getdataEnd until it turns true. The thread then sends message 1 if getdataError is
 * set and 0 otherwise. The handler, on the main thread, dismisses the box and shows either the
 * stored mode and fifteen Diamond values or an error dialog.
 */
package com.seldero.xz.seldero;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.seldero.xz.seldero.util.CommonUtils;
import com.seldero.xz.seldero.util.ThirdSendDataUtils;

/**
 * style 2 的灯光：读取Current_Mode和Diamond_1..15并按收到的字节显示
 */
public class ThirdActivity extends Activity {
    private ThirdSendDataUtils mThirdSendDataUtils;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third);
        getActionBar().setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.color.green1));
        // Reset before sending, so the wait sees only this request's outcome.
        CommonUtils.setdataEnd(ThirdActivity.this, false);
        CommonUtils.setdataError(ThirdActivity.this, false);
        mThirdSendDataUtils = new ThirdSendDataUtils(ThirdActivity.this);
        mThirdSendDataUtils.sendData(1);
        progressDialog = ProgressDialog.show(ThirdActivity.this, "please wait...",
                "Retrieving data...", true);
        // 不断循环判断是否取得数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!CommonUtils.getdataEnd(ThirdActivity.this)) {
                }
                // The error flag is read only after the end flag is set, and it decides the
                // message.
                handler.sendEmptyMessage(CommonUtils.getdataError(ThirdActivity.this) ? 1 : 0);
            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            if (msg.what == 0) {
                StringBuilder text = new StringBuilder("Current mode: " + read("Current_Mode"));
                // Each name is its own preferences file, read through read().
                for (int i = 1; i <= 15; i++) {
                    text.append("\nDiamond " + i + ": " + read("Diamond_" + i));
                }
                ((TextView) findViewById(R.id.thirdData)).setText(text);
            } else {
                showErrorDialog();
            }
        }
    };

    /**
     * 保存的14个字节，以逗号分隔
     */
    private String read(String name) {
        // A missing file or key reads as 0, so data that was never stored shows as fourteen zeros,
        // "0,0,...,0".
        SharedPreferences sp = getSharedPreferences(name, MODE_PRIVATE);
        StringBuilder bytes = new StringBuilder();
        for (int i = 1; i <= 14; i++) {
            bytes.append(i == 1 ? "" : ",").append(sp.getInt("Bit" + i, 0));
        }
        return bytes.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.second, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.light_on) {
            // 关闭灯
            mThirdSendDataUtils.sendData(42);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showErrorDialog() {
        new AlertDialog.Builder(ThirdActivity.this).setTitle("Tips")
                .setMessage("Getting data error,Please check your wifi?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK ends the whole process; cancel only closes the dialog.
                        System.exit(0);
                    }
                })
                .setNegativeButton("cancel", null)
                .setCancelable(false).show();
    }
}
