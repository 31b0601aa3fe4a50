/*
 * Static helpers that keep the app's settings and device replies in SharedPreferences and format
 * date parts. Each getter and setter pair shares the default preferences file through one key
 * constant. Each setter writes with commit, so the value is stored by the time it returns.
 * SendUtils reads the server address from here before every connection and sets the Wi-Fi, end and
 * error flags as its request chain runs. It stores each 14-byte reply through saveData into a
 * named file as keys Bit1 to Bit14.
 */
package com.seldero.xz.seldero.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonUtils {
    private static String TAG="CommonUtils";
    //服务器IP地址 
    private static final String Server_IP = "10.10.100.254";
    //连接设备关键字
    private static final String ConnectDevice = "ConnectDevice";
    //是否连接Wifi
    private static final String isConnect = "isConnect";
    private static final String wifiConnect = "false";
    /**
     * SendUtils sets this flag true when its request chain ends or when it gives up after repeated
     * failures; dataError is set only in the giving-up case.
     */
    private static final String dataEnd="dataEnd";
    private static final String dataError="dataError";

    /**
     * getLightName and getLightName2 read this same key and differ only in the default they return
     * when nothing is stored.
     */
    private static final String lightName="lightName";

    // 获取ServerIP地址
    public static String getServer_IP(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        return settings.getString(Server_IP, "10.10.100.254");
    }

    // 设置ServerIP地址
    public static void setServer_IP(Context context, String ip) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(Server_IP, ip);
        // commit writes synchronously and returns whether the write succeeded; that boolean is
        // ignored here and in every setter below.
        editor.commit();
    }
    //获取灯光的名称
    public static String getLightName(Context context){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString(lightName,"KRVS_1");
    }
    public static void setLightName(Context context, String name) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(lightName, name);
        editor.commit();
    }
    public static String getLightName2(Context context){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString(lightName,"Plant Light");
    }
    public static String getDeviceName(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        return settings.getString(ConnectDevice, "USR-WIFI232-T");
    }

    // 保存配置的device名字
    public static void setDeviceName(Context context, String name) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(ConnectDevice, name);
        editor.commit();
    }

    public static boolean getWifiConnect(Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Stays false until something stores true; SendUtils does so once a type 1 request has
        // been connected and written.
        return settings.getBoolean(isConnect, false);
    }

    public static void setWifiConnect(Context context, Boolean connect) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // connect is unboxed here, so a null argument throws NullPointerException.
        editor.putBoolean(isConnect, connect);
        editor.commit();
    }
    public static  boolean getdataEnd(Context context){
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        return settings.getBoolean(dataEnd, false);

    }
    /**
     * Reads the same dataEnd key as getdataEnd, and setThirddataEnd writes that key too, so both
     * pairs read and change one flag.
     */
    public static  boolean getThirddataEnd(Context context){
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        return settings.getBoolean(dataEnd, false);

    }
    public static   void setThirddataEnd(Context context,Boolean isEnd){
        SharedPreferences settings=PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor=settings.edit();
        editor.putBoolean(dataEnd,isEnd);
        editor.commit();
    }
    public static   void setdataEnd(Context context,Boolean isEnd){
        SharedPreferences settings=PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor=settings.edit();
        editor.putBoolean(dataEnd,isEnd);
        editor.commit();
    }
    public static boolean getdataError(Context context){
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        return settings.getBoolean(dataError, false);
    }
    public static   void setdataError(Context context,Boolean isError){
        SharedPreferences settings=PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor=settings.edit();
        editor.putBoolean(dataError,isError);
        editor.commit();
    }
    /**
     * Stores the first 14 bytes of data as ints from 0 to 255 under keys Bit1 to Bit14 in the
     * private preferences file called name; for example, data[3] = -1 becomes Bit4 = 255. Fewer
     * than 14 bytes throws ArrayIndexOutOfBoundsException before anything is committed, and bytes
     * past the 14th are ignored.
     */
    public static void saveData(Context context,byte[] data,String name){

        SharedPreferences mySharedPreferences= context.getSharedPreferences(name,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=mySharedPreferences.edit();

        for (int i=0;i<14;i++){
            editor.putInt("Bit"+(i+1),byteToPositive(data[i]));
        }
        editor.commit();

    }

    /**
     * Reads a signed byte as unsigned: -1 gives 255, -96 gives 160, and 0 to 127 pass through
     * unchanged.
     */
    private static int byteToPositive(byte b) {
        int i=b;
        if (b<0){
            i=b+256;
        }
        return i;
    }
    /**
     *
     * 将给定的小时和分钟格式化为两位的小时字符串
     *
     */
    public static String  getTime(int hour,int minute){

        // Builds a fixed date text followed by hour:minute; for example, hour 7 and minute 5
        // append "7:5". Only the hour survives into the result.
        StringBuffer dateStr = new StringBuffer();
        dateStr.append("2015-9-7");
        dateStr.append(" ");
        dateStr.append(hour);
        dateStr.append(":");
        dateStr.append(minute);

        // SimpleDateFormat is lenient by default, so out-of-range values roll over: hour 25 lands
        // on the next day and yields "01".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = null;
        try {
            date = sdf.parse(dateStr.toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // %tH prints the parsed hour as two digits, so 7 becomes "07"; the minute is parsed but
        // dropped.
        String str= String.format("%tH",date);

        return str;
    }
    /**
     *
     * 将给定的年月日格式化为yyyy/MM/dd
     *
     */
    public static String getDate(int year, int month, int day) {
        StringBuffer dateStr = new StringBuffer();
        // month is taken as zero-based. Month 0 and day 5 are first written as 1 and 5, and the
        // parse-then-format round trip pads them, giving yyyy/01/05.
        dateStr.append(year);
        dateStr.append("/");
        dateStr.append(month + 1);
        dateStr.append("/");
        dateStr.append(day);

        Log.d(TAG,"Send date===" + dateStr.toString());
        // Parsing is lenient here too, so an out-of-range month such as index 12 (written as 13)
        // rolls into January of the next year instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Date date = null;
        try {
            date = sdf.parse(dateStr.toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String str=sdf.format(date);

        return str;

    }



}
