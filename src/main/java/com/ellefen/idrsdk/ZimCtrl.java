/*
 * Runs two identity checks against the MoIDR.HOST backend and reports each through an
 * IdrCallback.ICommon, where code 0 means passed and any other code is a failure. verifyID sends
 * the name and ID number in one blocking JSON request. verifyFace works in a fixed order: it sets
 * up the ZIMFacade SDK and reads device meta info, blocks on the server for a certifyId, runs the
 * SDK's face check with that id, and then asks the server asynchronously for the final verdict.
 * Every request carries an Api-Token header from AESUtil.genAPIToken and uses the one OkHttpClient
 * and Gson held by the single instance.
 */
package com.ellefen.idrsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.face.api.ZIMFacade;
import com.alipay.face.api.ZIMFacadeBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ZimCtrl {

    /**
     * All three endpoints share this client, so a blocking call may wait up to 10 s to connect and
     * up to 60 s without data while reading or writing.
     */
    private final OkHttpClient mHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();
    private final Gson mGson = new Gson();

    private static final String API_ID_VERIFY = "/model/api/face/id2MetaVerify";
    private static final String API_FACE_VERIFY = "/model/api/face/initFaceVerify";
    private static final String API_GET_FACE_VERIFY_INFO = "/model/api/face/describeFaceVerify";

    private static final String TAG = "-#- MoIDR";

    // 场景 ID，替换为实际值
    private static final long SCENE_ID = 0L;

    private ZimCtrl() {

    }

    /**
     * The holder class loads on the first call, so the instance is created lazily and only once.
     */
    public static ZimCtrl getInstance() {
        return Inner.INSTANCE;
    }

    /**
     * 人脸校验
     *
     * @param context     主动传入上下文，一般可以为 Activity 或者 Application
     * @param certName    证件上的姓名
     * @param certNo      证件号码
     * @param landScreen  是否横屏
     * @param iFaceVerify 回调
     */
    public void verifyFace(Context context, String certName, String certNo,
                           boolean landScreen, IdrCallback.ICommon iFaceVerify) {
        // A null context fails fast with 10001, before any SDK or network work starts.
        if (context == null) {
            Log.w(TAG, "verifyFace: context is null!");
            iFaceVerify.onError(10001);
            return;
        }

        // The SDK gets the application context, so it keeps no reference to a passed-in Activity.
        Context appCtx = context.getApplicationContext();

        // 支付宝 SDK
        ZIMFacade.install(appCtx);
        // 收集 metaInfo
        String metaData = ZIMFacade.getMetaInfos(appCtx);

        // 从自己的服务端获取 ZIM 初始化时需要的 certifyId
        ApiResult.FaceVerifyResult certResult = getCertifyIdFromServer(metaData, certName, certNo);
        // getCertifyIdFromServer blocks this thread on the network and returns null on any
        // transport, read or parse failure, which ends up here as 10002, the same as an
        // unsuccessful reply.
        if (certResult == null || !certResult.success || certResult.data == null) {
            Log.w(TAG, "verifyFace: certResult is null!");
            iFaceVerify.onError(10002);
            return;
        }

        // A reply can be successful yet carry no certifyId, and then wrapErr turns the server's
        // data.code into the error, so "401" gives 401 and an absent code gives 500.
        String certifyIdTmp = null;
        if (certResult.data.resultObject != null) {
            certifyIdTmp = certResult.data.resultObject.certifyId;
        }
        if (certifyIdTmp == null) {
            Log.w(TAG, "verifyFace: certifyId is null!");
            iFaceVerify.onError(wrapErr(certResult.data.code));
            return;
        }

        // The id is copied into a final variable so the SDK callback lambda can capture it.
        final String certifyId = certifyIdTmp;

        // 扩展参数：不使用视频
        HashMap<String, String> extMap = new HashMap<>();
        extMap.put("ext_params_key_use_video", "false");
        // 设置横竖屏
        String orientation = landScreen ? "ext_params_val_screen_land" : "ext_params_val_screen_port";
        extMap.put("ext_params_key_screen_orientation", orientation);
        ZIMFacade zimFacade = ZIMFacadeBuilder.create(appCtx);
        // 调用 zimFacade 开始人脸认证
        zimFacade.verify(certifyId, true, extMap, zimResponse -> {
            Log.d(TAG, "verifyFace: " + zimResponse.code);
            // Only SDK codes 1000 and 2006 lead on to the server-side result query, so the SDK
            // outcome alone never reports success, and every other code is reported as 403.
            if (zimResponse.code == 1000 || zimResponse.code == 2006) {
                // 从服务端获取最终的认证结果
                getFinalResultInfo(certifyId, iFaceVerify);
            } else {
                // 其他结果码视为认证失败
                iFaceVerify.onError(403);
            }
            return true;
        });
    }

    /**
     * 身份校验
     *
     * @param certName 证件上的姓名
     * @param certNo   证件号码
     * @param iCommon  回调
     */
    public void verifyID(String certName, String certNo, IdrCallback.ICommon iCommon) {
        // The whole request runs synchronously, so the callback fires on the calling thread before
        // this method returns.
        ApiParam.IDVerifyParam param = new ApiParam.IDVerifyParam();
        param.paramType = "normal";
        param.identifyNum = certNo;
        param.userName = certName;

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                param.toJson());
        Request request = new Request.Builder()
                .url(MoIDR.HOST + API_ID_VERIFY)
                .header("Api-Token", AESUtil.genAPIToken())
                .post(body)
                .build();
        // try-with-resources closes the response on every path, including the early returns.
        try (Response response = mHttpClient.newCall(request).execute()) {
            if (response.body() == null) {
                Log.w(TAG, "verifyID: response body is null!");
                iCommon.onError(10002);
                return;
            }
            String result = response.body().string();
            Log.d(TAG, String.format("verifyID: %s", result));
            ApiResult.IDVerifyResult verifyResult = mGson.fromJson(result, ApiResult.IDVerifyResult.class);
            if (verifyResult == null || !verifyResult.success || verifyResult.data == null) {
                Log.w(TAG, "verifyID: result is null!");
                iCommon.onError(10002);
                return;
            }
            // The ID counts as matched only when resultObject.bizCode is exactly "1", and any
            // other value, or a missing resultObject, is mapped from data.code through wrapErr.
            if (verifyResult.data.resultObject == null || !"1".equals(verifyResult.data.resultObject.bizCode)) {
                iCommon.onError(wrapErr(verifyResult.data.code));
                return;
            }
            // Success is signalled through onError with code 0.
            iCommon.onError(0);
        } catch (Exception e) {
            // Any exception, including network errors and malformed JSON, becomes 99999.
            Log.e(TAG, "verifyID: ", e);
            iCommon.onError(99999);
        }
    }

    /**
     * 从服务器获取 certifyId
     *
     * @param metaInfo 设备信息
     * @param certName 证件姓名
     * @param certNo   证件号码
     * @return 获取结果
     */
    private ApiResult.FaceVerifyResult getCertifyIdFromServer(String metaInfo, String certName, String certNo) {
        // The returned object is whatever Gson parsed, so callers must still check success and
        // data themselves.
        ApiParam.FaceVerifyParam param = new ApiParam.FaceVerifyParam();
        param.sceneId = SCENE_ID;
        // The order number is built from the current time in milliseconds.
        param.outerOrderNo = "face" + System.currentTimeMillis();
        param.productCode = "ID_PRO";
        param.certType = "IDENTITY_CARD";
        param.certName = certName;
        param.certNo = certNo;
        param.metaInfo = metaInfo;

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                param.toJson());
        Request request = new Request.Builder()
                .url(MoIDR.HOST + API_FACE_VERIFY)
                .header("Api-Token", AESUtil.genAPIToken())
                .post(body)
                .build();
        // This blocks until the response arrives, and a null body, an exception, or an empty body
        // that Gson parses to null all yield null.
        try (Response response = mHttpClient.newCall(request).execute()) {
            if (response.body() == null) {
                Log.w(TAG, "getCertifyIdFromServer: response body is null!");
                return null;
            }
            String result = response.body().string();
            Log.d(TAG, String.format("getCertifyIdFromServer: %s", result));
            return mGson.fromJson(result, ApiResult.FaceVerifyResult.class);
        } catch (Exception e) {
            Log.e(TAG, "getCertifyIdFromServer: ", e);
        }
        return null;
    }

    /**
     * The call is asynchronous: it returns at once and reports through iCommon on an OkHttp worker
     * thread, so the final face result arrives after the SDK callback has returned.
     */
    private void getFinalResultInfo(String certifyId, IdrCallback.ICommon iCommon) {
        ApiParam.GetFaceInfoParam param = new ApiParam.GetFaceInfoParam();
        param.sceneId = SCENE_ID;
        param.certifyId = certifyId;

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                param.toJson());
        Request request = new Request.Builder()
                .url(MoIDR.HOST + API_GET_FACE_VERIFY_INFO)
                .header("Api-Token", AESUtil.genAPIToken())
                .post(body)
                .build();
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "getFinalResultInfo: ", e);
                call.cancel();
                iCommon.onError(99999);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.body() == null) {
                    Log.w(TAG, "getFinalResultInfo: response body is null!");
                    iCommon.onError(10002);
                    return;
                }
                try {
                    String result = response.body().string();
                    Log.d(TAG, String.format("onResponse: getFinalResultInfo > %s", result));
                    ApiResult.GetFaceInfoResult faceInfoResult = mGson.fromJson(
                            result, ApiResult.GetFaceInfoResult.class);
                    if (faceInfoResult == null || !faceInfoResult.success || faceInfoResult.data == null) {
                        Log.w(TAG, "getFinalResultInfo: response is not success!");
                        iCommon.onError(10002);
                        return;
                    }
                    // A pass requires resultObject.passed to equal "T", and anything else,
                    // including a missing resultObject, is mapped from data.code through wrapErr.
                    if (faceInfoResult.data.resultObject != null && "T".equals(faceInfoResult.data.resultObject.passed)) {
                        iCommon.onError(0);
                    } else {
                        iCommon.onError(wrapErr(faceInfoResult.data.code));
                    }
                } catch (IOException | JsonParseException e) {
                    Log.e(TAG, "onResponse: getFinalResultInfo ", e);
                    iCommon.onError(10002);
                }
            }
        });
    }

    /**
     * Only the server codes 400, 401, 403, 418 and 424 pass through as numbers, and null, empty or
     * any other string, such as "404" or "200", becomes 500.
     */
    private int wrapErr(String code) {
        if (TextUtils.isEmpty(code)) {
            return 500;
        }
        switch (code) {
            case "400":
                return 400;
            case "401":
                return 401;
            case "403":
                return 403;
            case "418":
                return 418;
            case "424":
                return 424;
        }
        return 500;
    }

    private static class Inner {
        private static final ZimCtrl INSTANCE = new ZimCtrl();
    }
}
