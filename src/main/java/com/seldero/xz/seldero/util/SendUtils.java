/*
 * Talks to a device over TCP. Each request is a 14-byte frame sent from a background thread on a
 * fresh socket to the stored server address at port 8899. The 14-byte reply is stored in a
 * SharedPreferences file chosen by request type. The thread then posts what 2 on success or what 0
 * on failure to mHandler, which runs on the thread that built the object. On failure the handler
 * resends the same frame; on success it sends the next request of a fixed chain started by type 1,
 * with mType, sendBytes, k and StageCount carrying state between the send thread, saveData and the
 * handler.
 */
package com.seldero.xz.seldero.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 发送报文，并将接收到的报文保存到SharedPreferences里
 */
public class SendUtils {
    private static String TAG="SendUtils";
    /**
     * A new socket is opened and closed for every send; this field only holds the most recent one.
     */
    private Socket socket;
    /**
     * The last frame handed to sendData(int, byte[]). The send thread writes it, and a failed send
     * resends it.
     */
    private byte[] sendBytes;
    private Context mContext;
    private WifiUtils wifiUtils;
    private String ServerIP;
    //设备的端口号
    private int ServerPort = 8899;
    //报文类型
    private int mType = 0;

    /**
     * Number of auto stage replies saved so far. saveData adds one per type 12 reply before the
     * handler runs, sendData(12) asks for stage k+1, and each reply is stored in AutoData followed
     * by k.
     */
    int k=0;
    /**
     * Counts consecutive failures: a successful send resets it, and so does hitting the retry limit.
     */
    int error=0;
    /**
     * Upper bound for stage requests. It starts at 20 and is replaced by Bit9 of ThunderData on
     * each type 12 success. sendData(12) sends nothing once k exceeds it.
     */
    int StageCount=20;

    public SendUtils(Context context){
         this.mContext=context;
    }

    /**
     * Built during construction without a Looper argument, so it is bound to the constructing
     * thread's Looper. Messages posted from SendDataThread therefore run there, which is where the
     * Toast, dialogs and follow-up sends start.
     */
    Handler mHandler=new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    Log.d(TAG,"msg.what==="+msg.what);
                    error++;
                    // Resends the failed frame up to five times, each one second later through this
                    // handler, so its thread is not held for the wait. After the sixth failure in a
                    // row the counter resets, both flags are set so waiting screens can stop,
                    // Wi-Fi is dropped and the dialog exits the app.
                    if (error<=5){
                        // The type and frame are copied now, so the retry one second later resends
                        // this exact frame even if another send changes the fields in the
                        // meantime.
                        final int type=mType;
                        final byte[] bytes=sendBytes;
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendData(type, bytes);
                            }
                        }, 1000);
                    }else {
                        error=0;
                        Toast.makeText(mContext,"send message failed",Toast.LENGTH_SHORT).show();
                        CommonUtils.setdataError(mContext, true);
                        CommonUtils.setdataEnd(mContext, true);
                        wifiUtils = new WifiUtils(mContext);
                        wifiUtils.disConnectWifi(wifiUtils.getConnectedID());
                        showOpenWifiDialog();
                    }
                    break;
                case 1:
                    Log.d(TAG,"msg.what==="+msg.what);
                    break;
                case 2:
                    Log.d(TAG,"msg.what==="+msg.what);
                    error=0;

                    // Success replies drive a fixed chain: 1, then 10, 13, 11 and 12, with 12
                    // repeating once per stage, and 14 last. mType is read when the message is handled, so it
                    // reflects the last send started.
                    if (mType==1){
                        try {
                            Thread.sleep(1);
                            // Bit4 of LightInfo is the byte at index 3 of the type 1 reply, which
                            // saveData stored before this message was posted. A value of 0 or 1
                            // continues with type 10. A value of 2 stops the chain and leaves
                            // dataEnd as it was. Any other value shows the mismatch dialog, which
                            // exits the app.
                            SharedPreferences sp=mContext.getSharedPreferences("LightInfo", Context.MODE_PRIVATE);
                            int lightStyle=sp.getInt("Bit4", 0);
                                if (lightStyle==0||lightStyle==1){
                                    //自动模式下，获取Auto数据和Lunar数据
                                    sendData(10);
                                }else if(lightStyle==2){
                                    return;
                                }else {
                                    showCloseDialog();
                                }


                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }else if(mType==10){
                        //获取thunder信息
                        try {
                            Thread.sleep(1);
                            sendData(13);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }else if(mType==11){
                        try {
                            Thread.sleep(1);
                            sendData(12);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else if(mType==12){

                            SharedPreferences sp;
                            int size;

                                sp = mContext.getSharedPreferences("ThunderData", Context.MODE_PRIVATE);
                                // Bit9 of the type 13 reply is the stage count. When k reaches it,
                                // the Lunar data is asked for last. A count of 0 restarts from
                                // type 10.
                                size=sp.getInt("Bit9",0);
                                StageCount=size;
                                if (size!=0){
                                    Log.d(TAG,"stage size==="+size);
                                    Log.d(TAG,"current stage==="+k);
                                    // For example, with Bit9 = 3, the stage 1 reply makes k 1 and
                                    // requests stage 2, k 2 requests stage 3, and at k 3 the Lunar
                                    // request (type 14) follows.
                                    if (size==k){
                                        sendData(14);
                                    }else {
                                        sendData(12);
                                    }
                                }else if(size==0){
                                    sendData(10);
                                }

                    }else if (mType==14){
                        // The Lunar reply ends the chain: dataEnd marks it done.
                        CommonUtils.setdataEnd(mContext,true);
                    }else if (mType==13){
                        try {
                            Thread.sleep(1);
                            sendData(11);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * 判断报文类型，发送相应的报文
     * @param type 报文类型
     */
    public void sendData(int type)
    {

        // Every frame built here is 14 bytes long and ends with -96. A type with no case sends
        // nothing, posts no message and leaves mType unchanged.
        switch (type){
            case 0:
                //手动模式
                sendBytes=new byte[]{-1,-1,0,0,0,0,0,0,0,0,0,0,0,-96};
                sendData(type,sendBytes);
                break;
            case 1:
                //指定灯光发送连接请求，返回模式，等级和灯光修改时间
                sendBytes=new byte[]{-17,7,0,0,0,0,0,0,0,0,0,0,0,-96};
                sendData(type, sendBytes);
                break;
            case 10:
                //获取当前模式，手动模式下获取Auto数据和Lunar数据
                sendBytes=new byte[]{-17,5,0,0,0,0,0,0,0,0,0,0,0,-96};
                sendData(type, sendBytes);
                break;
            case 11:
                //获取当前等级
                sendBytes=new byte[]{-17,1,0,0,0,0,0,0,0,0,0,0,0,-96};
                sendData(type,sendBytes);
                break;
            case 12:
                Log.d(TAG,"get auto stage==="+(k+1));
                // Once k is above StageCount, no frame is sent and no message is posted, so the
                // chain stops at this point.
                if (k<=StageCount){
                    // Byte 2 carries the stage number k+1, so with k at 0 stage 1 is requested.
                    sendBytes=new byte[]{-17,2,(byte)(k+1),0,0,0,0,0,0,0,0,0,0,-96};
                    sendData(type,sendBytes);
                }
                break;
            case 13:
                sendBytes=new byte[]{-17,3,0,0,0,0,0,0,0,0,0,0,0,-96};
                sendData(type,sendBytes);
                break;
            case 14:
                sendBytes=new byte[]{-17,4,0,0,0,0,0,0,0,0,0,0,0,-96};
                sendData(type,sendBytes);
                break;
            case 21:
                //单色模式下获取6个市电开关数据
                sendBytes=new byte[]{-18,5,0,0,0,0,0,0,0,0,0,0,0,-96};
                sendData(type,sendBytes);
                break;
            case 22:
                //三色模式下获取6个市电开关数据
                sendBytes=new byte[]{-18,5,1,0,0,0,0,0,0,0,0,0,0,-96};
                sendData(type,sendBytes);
                break;
            case 23:
                //双色模式下获取6个市电开关数据
                sendBytes=new byte[]{-18,5,2,0,0,0,0,0,0,0,0,0,0,-96};
                sendData(type,sendBytes);
                break;
            case 24:
                //四色模式下获取6个市电开关数据
                sendBytes=new byte[]{-18,5,3,0,0,0,0,0,0,0,0,0,0,-96};
                sendData(type,sendBytes);
                break;
            case 25:
                //光合作用模式下获取6个市电开关数据
                sendBytes=new byte[]{-18,5,4,0,0,0,0,0,0,0,0,0,0,-96};
                sendData(type,sendBytes);
                break;
            case 31:
                //修改单色模块预设时间段色比
                sendBytes=new byte[]{-18,6,0,0,70,60,40,60,100,70,100,0,0,-96};
                sendData(type,sendBytes);
                break;
            case 32:
                //修改三色模块预设时间段色比
                sendBytes=new byte[]{-18,6,0,0,100,90,80,40,100,80,100,0,0,-96};
                sendData(type,sendBytes);
                break;
            case 33:
                //修改双色模块预设时间段色比
                sendBytes=new byte[]{-18,6,0,0,90,80,80,70,80,70,80,0,0,-96};
                sendData(type,sendBytes);
                break;
            case 34:
                //修改四色模块预设时间段色比
                sendBytes=new byte[]{-18,6,0,0,70,60,80,60,40,30,40,0,0,-96};
                sendData(type,sendBytes);
                break;
            case 35:
                //修改光合作用模块预设时间段色比
                sendBytes=new byte[]{-18,6,0,0,60,60,80,50,0,0,0,0,0,-96};
                sendData(type,sendBytes);
                break;
            case 41:
                //切换到预设模式,根据模块的不同切换相应的预设模式
                SharedPreferences sp=mContext.getSharedPreferences("Model", Context.MODE_PRIVATE);
                // Bit3 of Model is index 2 of the stored type 10 reply and is copied into byte 2.
                // Without a stored type 10 reply, getInt falls back to 0.
                int model=sp.getInt("Bit3",0);
                sendBytes=new byte[]{-18,5,(byte) model,0,0,0,0,0,0,0,0,0,0,-96};
                sendData(type,sendBytes);
                break;
            case 42:
                //切换到Lunar模式
                sendBytes=new byte[]{-18,6,0,0,0,0,0,0,0,0,0,0,0,-96};
                sendData(type,sendBytes);
                break;
            case 51:
                //切换到手动模式
                sendBytes=new byte[]{-18,2,0,0,0,0,0,0,0,0,0,0,0,-96};
                sendData(type,sendBytes);
                break;
            default:
                break;
        }
    }

    /**
     * 根据报文类型，在后台线程发送相应的报文，结果通过mHandler通知主线程
     * @param type 报文类型
     */
    public void sendData(int type,byte[] bytes)
    {
        // SendDataThread reads mType and sendBytes from the fields, not from arguments, so both
        // are set before the thread starts. The call returns at once, and the outcome arrives
        // later through mHandler.
        mType=type;
        sendBytes=bytes;
        Log.d(TAG,"Send Type===" + mType);
        Thread threadSend = new SendDataThread();
        threadSend.start();

    }

    /**
     * 解析报文
     */
    public  void saveData(int type,byte[] bytes){

        Log.d(TAG, "===Save data===");
        // mType is also updated here, but the send thread passes mType itself, so its value stays
        // the same on that path.
        mType = type;
        String mTyteName=null;
        // Types without a case here, such as 0, 21 to 25, 41 and 51, have their reply read but not
        // stored.
        switch (mType){
            case 1:
                mTyteName="LightInfo";

                for (int i=0;i<bytes.length;i++){
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 11:
                mTyteName="ManualData";
                //获取指定等级
                for (int i=0;i<bytes.length;i++){
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 10:
                mTyteName="Model";
                //获取当前模式
                for (int i=0;i<bytes.length;i++){
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 12:
                // k goes up before the file name is built, so the first stage reply lands in
                // AutoData1. The handler then sees k equal to the number of stages stored.
                k++;

                    Log.d(TAG, "save stage===" + k);
                    mTyteName = "AutoData"+k;
                    for (int i = 0; i < bytes.length; i++) {
                        CommonUtils.saveData(mContext, bytes, mTyteName);
                    }

                break;
            case 13:
                mTyteName="ThunderData";
                //获取thunderstorm信息
                for (int i=0;i<bytes.length;i++){
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
            case 14:
                mTyteName="LunarData";
                //获取Lunar信息
                for (int i=0;i<bytes.length;i++){
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }

                break;
            case 81:
                // sendData(int) builds no type 81 frame, so this reply can only follow a frame
                // passed directly to sendData(int, byte[]).
                mTyteName="DiamondData";
                for (int i=0;i<bytes.length;i++){
                    CommonUtils.saveData(mContext, bytes, mTyteName);
                }
                break;
        }

    }
    /**
     * 发送数据
     *
     */

        private class SendDataThread extends Thread{

            @Override
            public void run() {
                try {

                    // The address is read on every send, so a change made with setServer_IP takes
                    // effect on the next request.
                    ServerIP = CommonUtils.getServer_IP(mContext);

                    // The Socket constructor connects before returning; an unreachable or refusing
                    // host throws here and fails the send.
                    socket = new Socket(ServerIP, ServerPort);
                    // A reply that has not come within 3 s fails the send like any other error.
                    socket.setSoTimeout(3000);

                    DataOutputStream out = new DataOutputStream(
                            socket.getOutputStream());

                    // Builds a log line of the frame as unsigned values joined by commas; for
                    // example, a frame starting -17, 7 logs "239,7,...". The trailing comma is
                    // then deleted.
                    StringBuffer sendData = new StringBuffer();
                    out.write(sendBytes, 0, sendBytes.length);
                    for(int i=0;i<sendBytes.length;i++){
                        int b=byteToPositive(sendBytes[i]);
                        sendData.append(b+",");
                    }
                    sendData.delete(sendData.length()-1,sendData.length());

                    Log.d(TAG, "send data==="+sendData.toString());
                    //这些报文只发送，不接收回复
                    if (mType==31||mType==32||mType==33||mType==34||mType==35||mType==52||mType==42){
                        out.close();
                        socket.close();
                    }else {
                        DataInputStream in = new DataInputStream(
                                socket.getInputStream());
                        //报文缓冲区长度为14
                        byte[] getBytes = new byte[14];
                        //设置WifiConnect为true，表示有连接设备
                        if (mType ==1) {
                            // Set once the connection and write have succeeded but before the
                            // reply is read, so it stays true even if the read then fails.
                            CommonUtils.setWifiConnect(mContext,true);
                        }
                        // Waits for all 14 bytes, however the reply is split; a stream that closes
                        // first throws, so the send fails and nothing is saved.
                        in.readFully(getBytes);
                        // The reply is stored before what 2 is posted, so the handler can read it
                        // back, for example Bit4 of LightInfo or Bit9 of ThunderData.
                        saveData(mType,getBytes);
                        StringBuffer getData = new StringBuffer();
                        for(int i=0;i<getBytes.length;i++){
                            int b=byteToPositive(getBytes[i]);
                            getData.append(b+",");
                        }
                        getData.delete(getData.length()-1,getData.length());
                        Log.d(TAG, "get data==="+getData.toString());
                        in.close();
                        out.close();
                        socket.close();

                    }
                    // Posted only after the socket has been closed on either path; a throw
                    // anywhere above skips it and posts what 0 instead.
                    mHandler.sendEmptyMessage(2);

                } catch (UnknownHostException ue) {
                    // Every failure, including a read timeout or one while saving the reply, posts
                    // what 0 and so counts toward the retry limit.
                    mHandler.sendEmptyMessage(0);
                    Log.d(TAG, "===UnknownHostException===");
                    ue.printStackTrace();
                } catch (IOException ie) {
                    mHandler.sendEmptyMessage(0);
                    Log.d(TAG,"===IOException===");
                    ie.printStackTrace();
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(0);
                    Log.d(TAG,"===Exception===");
                    e.printStackTrace();
                }


            }

        }

    /**
     *
     * 提示打开Wifi连接到设备的对话框
     */
    private void showOpenWifiDialog() {

        // The dialog cannot be cancelled, so OK is the only way out, and it ends the process with
        // System.exit(0).
        new AlertDialog.Builder(mContext)
                .setTitle("Tips")
                .setMessage("Please connect the device first!")
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                System.exit(0);
                            }
                        }).setCancelable(false).show();

    }
    private  void showCloseDialog(){
        // Shown when Bit4 of LightInfo is not 0, 1 or 2. Like the Wi-Fi dialog, its only button
        // exits the process.
        new AlertDialog.Builder(mContext)
                .setTitle("Tips")
                .setMessage("The Device is not match")
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                System.exit(0);
                            }
                        }).setCancelable(false).show();

    }
    /**
     * Same unsigned reading as in CommonUtils, used only for the send and reply log lines; for
     * example, -17 gives 239.
     */
    private static int byteToPositive(byte b) {
        int i=b;
        if (b<0){
            i=b+256;
        }
        return i;
    }


}
