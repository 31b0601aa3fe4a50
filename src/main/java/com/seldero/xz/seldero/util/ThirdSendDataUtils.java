/*
 * Sends 14-byte command frames to a device over short-lived TCP connections and steps through a
 * fixed sequence of requests. sendData(int) picks the frame for a type, and sendData(int, byte[])
 * stores the type and frame in shared fields before starting a SendDataThread. That thread
 * connects, writes the frame, usually reads a 14-byte reply that saveData stores, and then reports
 * to mHandler with what 2 for success or 0 for any exception. On success the handler starts the
 * next type, so types 1 to 16 run one after another. On failure it resends the same frame, and
 * once the retries are used up it sets error flags, drops Wi-Fi and shows a dialog that ends the
 * process. Each request should wait for the previous report, because the thread reads the shared
 * mType and sendBytes as it runs.
 */
package com.seldero.xz.seldero.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class ThirdSendDataUtils {
    private static String TAG = "SendUtils";
    private Context mContext;
    /**
     * Holds the connection of the latest request: each SendDataThread opens a new socket into this
     * field and closes it on the success path.
     */
    private Socket socket;
    private WifiUtils wifiUtils;
    /**
     * The address is read from the Device IP setting on every send, as SendUtils does; the port
     * is fixed.
     */
    private String ServerIP;
    private int ServerPort = 8899;
    /**
     * Frame of the latest request; both sendData overloads set it, the worker thread writes it,
     * and the handler copies it when it schedules a retry.
     */
    private byte[] sendBytes;
    /**
     * Type of the latest request. It decides whether a reply is read, the name under which the
     * reply is saved, and which type the handler sends next; it is 0 until the first send.
     */
    private int mType = 0;

    private int ww, cw;
    private int Holegen;
    int k = 0;
    /**
     * Counts consecutive failures: it is set back to 0 after a success and once it passes 5.
     */
    int error = 0;
    int StageCount = 20;

    /**
     * Construction also creates mHandler, which binds to the Looper of the constructing thread, so
     * the object must be built on a thread that has one, such as the main thread; all handling,
     * Toasts and dialogs then run there.
     */
    public ThirdSendDataUtils(Context context) {
        mContext = context;
    }

    /**
     * Frames for types 1 to 15 differ only at index 4, which holds the type minus one (type 1
     * gives 0x00, type 15 gives 0x0E); types 16 and 42 change the first two bytes instead. A type
     * with no case, such as 0 or 17, sends nothing, so no report or chaining follows.
     */
    public void sendData(int type) {
        switch (type) {

            case 1:
                sendBytes = new byte[]{(byte) 0xef, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
            case 2:
                sendBytes = new byte[]{(byte) 0xef, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
            case 3:
                sendBytes = new byte[]{(byte) 0xef, 0x01, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
            case 4:
                sendBytes = new byte[]{(byte) 0xef, 0x01, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
            case 5:
                sendBytes = new byte[]{(byte) 0xef, 0x01, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
            case 6:
                sendBytes = new byte[]{(byte) 0xef, 0x01, 0x00, 0x00, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
            case 7:
                sendBytes = new byte[]{(byte) 0xef, 0x01, 0x00, 0x00, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
            case 8:
                sendBytes = new byte[]{(byte) 0xef, 0x01, 0x00, 0x00, 0x07, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
            case 9:
                sendBytes = new byte[]{(byte) 0xef, 0x01, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
            case 10:
                sendBytes = new byte[]{(byte) 0xef, 0x01, 0x00, 0x00, 0x09, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
            case 11:
                sendBytes = new byte[]{(byte) 0xef, 0x01, 0x00, 0x00, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
            case 12:
                sendBytes = new byte[]{(byte) 0xef, 0x01, 0x00, 0x00, 0x0B, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
            case 13:
                sendBytes = new byte[]{(byte) 0xef, 0x01, 0x00, 0x00, 0x0C, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
            case 14:
                sendBytes = new byte[]{(byte) 0xef, 0x01, 0x00, 0x00, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
            case 15:
                sendBytes = new byte[]{(byte) 0xef, 0x01, 0x00, 0x00, 0x0E, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
            // 查看设备当前模式
            case 16:
                sendBytes = new byte[]{(byte) 0xef, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
            case 42:
                // Type 42 is on the worker thread's no-reply list: once this frame is written,
                // success is reported without reading anything, and the handler then only clears
                // the failure count.
                sendBytes = new byte[]{(byte) 0xee, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, (byte) 0xa0};
                sendData(type, sendBytes);
                break;
        }
    }

    /**
     * Every call, including each retry and each chained step, starts a fresh thread and so a fresh
     * connection. The type and frame are handed over through fields rather than as arguments, so
     * the thread uses whatever the fields hold when it runs.
     */
    public void sendData(int type, byte[] bytes) {
        mType = type;
        sendBytes = bytes;
        Log.d(TAG, "Send Type===" + mType);
        // The thread reference is dropped at once; nothing waits for it, and its only way back is
        // the message it posts to mHandler.
        SendDataThread thread = new SendDataThread();
        thread.start();
    }

    // 保存数据
    public void saveData(int type, byte[] bytes) {
        Log.d(TAG, "===Save data===");
        mType = type;
        String mTyteName;
        // The storage name comes from the type: 1 to 15 give Diamond_1 to Diamond_15 and 16 gives
        // Current_Mode, so a reply to type 7 is stored as Diamond_7. Any other type stores
        // nothing. On the worker path mType already holds this value before the assignment above.
        switch (mType) {
            case 1:
                mTyteName = "Diamond_1";
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 2:
                mTyteName = "Diamond_2";
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 3:
                mTyteName = "Diamond_3";
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 4:
                mTyteName = "Diamond_4";
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 5:
                mTyteName = "Diamond_5";
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 6:
                mTyteName = "Diamond_6";
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 7:
                mTyteName = "Diamond_7";
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 8:
                mTyteName = "Diamond_8";
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 9:
                mTyteName = "Diamond_9";
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 10:
                mTyteName = "Diamond_10";
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 11:
                mTyteName = "Diamond_11";
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 12:
                mTyteName = "Diamond_12";
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 13:
                mTyteName = "Diamond_13";
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 14:
                mTyteName = "Diamond_14";
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 15:
                mTyteName = "Diamond_15";
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            // 设备当前模式
            case 16:
                mTyteName = "Current_Mode";
                for (int i = 0; i < bytes.length; i++) {
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
        }
    }

    // 建立socket连接
    private class SendDataThread extends Thread {

        @Override
        public void run() {
            try {
                ServerIP = CommonUtils.getServer_IP(mContext);
                // Connecting blocks this worker thread, not the caller. An unknown, refused or
                // unreachable address throws, is reported as a failure, and so leads to a retry.
                socket = new Socket(ServerIP, ServerPort);
                // A reply that has not come within 3 s fails the request like any other error.
                socket.setSoTimeout(3000);
                DataOutputStream os = new DataOutputStream(
                        socket.getOutputStream());
                // The whole frame goes out in one write. For types 31 to 35, 42 and 52 this write
                // is the entire exchange.
                os.write(sendBytes, 0, sendBytes.length);
                // Builds a log line of unsigned values; for example, the type 1 frame logs as
                // 239,1,0,0,0,0,0,0,0,0,0,0,0,160.
                StringBuffer sSt = new StringBuffer();
                for (int i = 0; i < sendBytes.length; i++) {
                    int b = byteToPositive(sendBytes[i]);
                    sSt.append(b + ",");
                }
                // Removes the trailing comma, so "239,1," becomes "239,1". An empty frame would
                // give a start index of -1 and throw, and the catch below would report that as a
                // failure.
                sSt.delete(sSt.length() - 1, sSt.length());
                Log.d(TAG, "send data===" + sSt.toString());
                // Types on this list get no reply read, and success is reported right after the
                // write. Of these, only 42 has a frame in sendData(int); the others can only
                // arrive through sendData(int, byte[]).
                if (mType != 31 && mType != 32 && mType != 33 && mType != 34
                        && mType != 35 && mType != 52 && mType != 42) {
                    DataInputStream is = new DataInputStream(
                            socket.getInputStream());
                    // Exactly 14 bytes are read, however the reply is split; a stream that closes
                    // first throws, and the request fails. Anything beyond is discarded when the
                    // socket closes.
                    byte[] buff = new byte[14];
                    is.readFully(buff);
                    // The reply is saved before it is logged and before the streams close. If
                    // saving throws, the request is reported as failed and is sent again.
                    saveData(mType, buff);
                    StringBuffer gSt = new StringBuffer();
                    for (int i = 0; i < buff.length; i++) {
                        int b = byteToPositive(buff[i]);
                        gSt.append(b + ",");
                    }
                    // Here the buffer always holds 14 values, so there is always a trailing comma
                    // to remove.
                    gSt.delete(gSt.length() - 1, gSt.length());
                    Log.d(TAG, "get data===" + gSt.toString());

                    is.close();
                }
                os.close();
                socket.close();
                // 2 reports success and 0 failure; any exception, including a failed connect or a
                // read timeout, counts as a failure.
                mHandler.sendEmptyMessage(2);
            } catch (UnknownHostException ue) {
                // All three catch branches post the same failure report and differ only in their
                // log line.
                mHandler.sendEmptyMessage(0);
                Log.d(TAG, "===UnknownHostException===");
                ue.printStackTrace();
            } catch (IOException ie) {
                mHandler.sendEmptyMessage(0);
                Log.d(TAG, "===IOException===");
                ie.printStackTrace();
            } catch (Exception e) {
                mHandler.sendEmptyMessage(0);
                Log.d(TAG, "===Exception===");
                e.printStackTrace();
            }



        }
    }

    /**
     * Runs on the constructing thread's Looper and is the only code that changes error or decides
     * what to send next. what 0 means failure, 1 is only logged and 2 means success.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Log.d(TAG, "msg.what===" + msg.what);
                    // Up to 5 retries of the failed frame, each posted 1 s later on this handler
                    // so its thread is not held; the sixth failure in a row gives up.
                    error++;
                    if (error <= 5) {
                        // The failed type and frame are copied into finals, so the retry resends
                        // exactly those; a failure on type 7, for example, resends type 7's frame
                        // one second later.
                        final int type = mType;
                        final byte[] bytes = sendBytes;
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendData(type, bytes);
                            }
                        }, 1000);
                    } else {
                        // Resetting the count means that if sending starts again, a new run of
                        // failures again gets five retries.
                        error = 0;
                        Toast.makeText(mContext, "send message failed",
                                Toast.LENGTH_SHORT).show();
                        // Both flags are stored before the dialog appears, so they are recorded
                        // even though the dialog's button ends the process. The Wi-Fi network that
                        // is connected at this moment is then disconnected by its ID.
                        CommonUtils.setdataError(mContext, true);
                        CommonUtils.setdataEnd(mContext, true);
                        wifiUtils = new WifiUtils(mContext);
                        wifiUtils.disConnectWifi(wifiUtils.getConnectedID());
                        showOpenWifiDialog();
                    }
                    break;
                // No code in this class posts what 1, so this branch only logs.
                case 1:
                    Log.d(TAG, "msg.what===" + msg.what);

                    break;
                case 2:
                    Log.d(TAG, "msg.what===" + msg.what);
                    // Clearing the count on each success gives every request its own five retries
                    // rather than five for the whole sequence. Each success then moves to the next
                    // type, from 1 to 2 up to 15 to 16, so one call to sendData(1) fetches and
                    // saves all sixteen replies in order. A success for any other type, such as
                    // 42, ends here.
                    error = 0;
                    // get data

                    if (mType == 1) {
                        try {
                            // The 1 ms sleep blocks the handler's thread. If it is interrupted,
                            // sendData for the next type is skipped and only a trace is printed,
                            // which stops the chain at this step.
                            Thread.sleep(1);
                            sendData(2);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }
                    } else if (mType == 2) {
                        try {
                            Thread.sleep(1);
                            sendData(3);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }
                    } else if (mType == 3) {
                        try {
                            Thread.sleep(1);
                            sendData(4);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                    } else if (mType == 4) {
                        try {
                            Thread.sleep(1);
                            sendData(5);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                    } else if (mType == 5) {
                        try {
                            Thread.sleep(1);
                            sendData(6);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                    } else if (mType == 6) {
                        try {
                            Thread.sleep(1);
                            sendData(7);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                    } else if (mType == 7) {
                        try {
                            Thread.sleep(1);
                            sendData(8);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                    } else if (mType == 8) {
                        try {
                            Thread.sleep(1);
                            sendData(9);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                    } else if (mType == 9) {
                        try {
                            Thread.sleep(1);
                            sendData(10);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                    } else if (mType == 10) {
                        try {
                            Thread.sleep(1);
                            sendData(11);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                    } else if (mType == 11) {
                        try {
                            Thread.sleep(1);
                            sendData(12);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                    } else if (mType == 12) {
                        try {
                            Thread.sleep(1);
                            sendData(13);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                    } else if (mType == 13) {
                        try {
                            Thread.sleep(1);
                            sendData(14);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                    } else if (mType == 14) {
                        try {
                            Thread.sleep(1);
                            sendData(15);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                    } else if (mType == 15) {
                        try {
                            Thread.sleep(1);
                            sendData(16);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else if (mType == 16) {
                        // Type 16 is the last step of the sequence: it only sets the end flag and
                        // starts no further request.
                        CommonUtils.setdataEnd(mContext, true);

                    }

                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    // 显示打开wifi
    private void showOpenWifiDialog() {
        // The dialog can't be dismissed with Back or by tapping outside, so the only way out is
        // OK, which calls System.exit(0) and ends the whole process, not just this screen.
        new AlertDialog.Builder(mContext)
                .setTitle("Tips")
                .setMessage("Please connect the device first!")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 终止程序
                        System.exit(0);
                        return;
                    }
                }).setCancelable(false).show();
    }

    // 显示不一致的问题
    private void showCloseDialog() {
        // Uses the same non-cancelable dialog as showOpenWifiDialog with a device-mismatch
        // message; OK likewise ends the process.
        new AlertDialog.Builder(mContext)
                .setTitle("Tips")
                .setMessage("The Device is not match")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                        return;
                    }
                }).setCancelable(false).show();
    }

    // 将byte转化为int
    private static int byteToPositive(byte b) {
        // Maps a signed byte to the range 0 to 255: (byte) 0xef is -17, and -17 + 256 = 239.
        // Values from 0 to 127 pass through unchanged.
        int i = b;
        if (i < 0)
            i += 256;
        return i;
    }

}
