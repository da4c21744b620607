/*
 * Plain stand-in for the face-capture SDK (not served; the real one opens the camera). install
 * does nothing, getMetaInfos describes the device from its Build fields, and verify reports a
 * finished capture (code 1000) at once; the verdict is left to the server.
 */
package com.alipay.face.api;

import android.content.Context;
import android.os.Build;

import com.google.gson.JsonObject;

import java.util.Map;

public class ZIMFacade {

    ZIMFacade() {
    }

    public static void install(Context context) {
    }

    public static String getMetaInfos(Context context) {
        JsonObject meta = new JsonObject();
        meta.addProperty("deviceType", "android");
        meta.addProperty("brand", Build.BRAND);
        meta.addProperty("model", Build.MODEL);
        meta.addProperty("osVersion", Build.VERSION.RELEASE);
        meta.addProperty("sdkInt", Build.VERSION.SDK_INT);
        return meta.toString();
    }

    public void verify(String certifyId, boolean useMsgBox, Map<String, String> extParams,
                       ZIMCallback callback) {
        ZIMResponse response = new ZIMResponse();
        response.code = 1000;
        callback.response(response);
    }
}
