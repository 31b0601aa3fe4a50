/*
 * Reads the whole asset into memory, decodes it as UTF-8 and parses it as one JSONArray. A failed
 * read or parse is printed and yields an empty array, so callers that index a row must allow for a
 * length of 0.
 */
package com.seldero.xz.seldero.util;

import android.util.Log;

import com.seldero.xz.seldero.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取各深度的灯光比例表（assets/lightdata.json）：第i行为水深i米，
 * v400 v425 v450 v470 v500 v7000 v4000 为各通道在该深度剩余的光（0-100）
 */
public class JsonUtils {
    private static String TAG = "JsonUtils";
    private static final String LIGHT_DATA = "lightdata.json";

    /**
     * 返回整张表（31行），调用者按深度取行
     */
    public JSONArray getLightData(MainActivity activity, int depth) {
        // depth is only logged here.
        Log.d(TAG, "depth===" + depth);
        try {
            InputStream in = activity.getAssets().open(LIGHT_DATA);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end; each chunk of up to 1024 bytes is appended as it is
            // read.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            return new JSONArray(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }
}
