package com.seldero.xz.seldero.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Reader thread: run() connects, then keeps reading 14-byte frames and posting each one to
 * inHandler until isRun is false, connecting again whenever there is no connection.
 */
public class SocketThread extends Thread {
    private String TAG = "socket thread";
    private String TAG1 = "===Send===";

    private String ip;
    private int port = 8899;
    /**
     * Read timeout in milliseconds. If the peer stays silent, read throws after 3 s, and the loop
     * in run() logs it and reads again.
     */
    private int timeout = 3000;
    public Socket client = null;
    DataInputStream in;
    DataOutputStream out;
    public volatile boolean isRun = true;

    Context ctx;
    Handler inHandler;
    Handler outHandler;
    private Context mContext;
    SharedPreferences sp;

    public SocketThread(Context context) {
        ctx = context;
        Log.d(TAG, "创建线程socket");
    }

    public SocketThread(Handler handlerin, Handler handlerout, Context context) {
        inHandler = handlerin;
        outHandler = handlerout;
        ctx = context;
        Log.d(TAG, "创建线程socket");
    }

    // 连接sockct
    public void conn() {
        try {
            // This must come before initdate(), which falls back to this ip when the preferences
            // hold no "ipstr".
            ip = CommonUtils.getServer_IP(ctx);
            initdate();
            Log.i(TAG, "连接中……");
            client = new Socket(ip, port);
            client.setSoTimeout(timeout);
            Log.d(TAG, "连接成功");
            in = new DataInputStream(client.getInputStream());
            out = new DataOutputStream(client.getOutputStream());
            Log.d(TAG, "输入输出流获取成功");
        } catch (UnknownHostException e) {
            // client stays null, so the loop in run() tries again on its next pass.
            Log.d(TAG, "连接错误UnknownHostException 重新获取");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d(TAG, "连接服务器io错误");
            e.printStackTrace();
        } catch (Exception e) {
            Log.d(TAG, "连接服务器错误Exception" + e.getMessage());
            e.printStackTrace();
        }
    }

    public void initdate() {
        sp = ctx.getSharedPreferences("SP", ctx.MODE_PRIVATE);
        ip = sp.getString("ipstr", ip);
        // The port is stored as text. A non-numeric value throws here, and conn() then ends with
        // client still null.
        port = Integer.parseInt((sp.getString("port", String.valueOf(port))));
        Log.d(TAG, "获取到ip端口:" + ip + ";" + port);
    }

    // handler与socket相连
    @Override
    public void run() {
        Log.d(TAG, "线程socket开始运行");
        conn();
        Log.d(TAG, "1.run开始");
        while (isRun) {
            try {
                // With no connection, each pass of the loop calls conn() again.
                if (client != null) {
                    // A new array for each frame, so a message still queued keeps its own bytes.
                    byte[] frame = new byte[14];
                    Log.d(TAG, "2.检测数据");
                    // Waits for all 14 bytes of the frame; at the end of the stream it throws.
                    in.readFully(frame);
                    for (int i = 0; i < frame.length; i++) {
                        Log.d(TAG, "Bit" + (i + 1) + "===" + byteToPositive(frame[i]));
                    }
                    if (frame != null) {
                        Log.d(TAG, "4.start set Message");
                        Message msg = inHandler.obtainMessage();
                        msg.obj = frame;
                        inHandler.sendMessage(msg);
                        Log.d(TAG1, "5.send to handler");
                    }
                } else {
                    Log.d(TAG, "没有可用连接");
                    conn();
                }

            } catch (EOFException e) {
                // The peer closed the connection: drop it, so the next pass connects again.
                close();
                client = null;
            } catch (Exception e) {
                Log.d(TAG, "数据接收错误" + e.getMessage());
                e.printStackTrace();
            }

        }
    }

    // 发送数据
    public void Send(byte[] bytes) {
        try {

            if (client != null) {
                Log.d(TAG1, "发送" + bytes + "至"
                        + client.getInetAddress().getHostAddress() + ":"
                        + String.valueOf(client.getPort()));
                // This needs at least two bytes; a shorter array throws and is caught below.
                Log.d(TAG1, "发送数据：bit2=" + (int) bytes[1]);
                out.write(bytes);
                Log.d(TAG1, "发送成功");
            } else {
                Log.d(TAG, "client 不存在");
                // On this path the bytes are not sent; only a connection is attempted.
                conn();
            }

        } catch (Exception e) {
            Log.d(TAG1, "send error");
            e.printStackTrace();
        } finally {
            Log.d(TAG1, "发送完毕");
        }
    }

    // 关闭客户端
    public void close() {
        try {
            if (client != null) {
                Log.d(TAG, "close in");
                in.close();
                Log.d(TAG, "close out");
                out.close();
                Log.d(TAG, "close client");
                client.close();

            }

        } catch (Exception e) {
            Log.d(TAG, "close err");
            e.printStackTrace();
        }
    }

    /**
     * Unsigned value of a byte, e.g. -1 becomes 255 and -128 becomes 128.
     */
    private static int byteToPositive(byte b) {
        int i = b;
        if (i < 0)
            i += 256;
        return i;
    }

}
