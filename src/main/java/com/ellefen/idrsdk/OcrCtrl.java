/*
 * Uploads an image for OCR and hands back the raw response text. startOcr validates the OcrParam,
 * builds a multipart form holding either the url or the file, adds an Api-Token header from
 * AESUtil.genAPIToken and sends it asynchronously on one shared OkHttpClient. The outcome reaches
 * the IOcr callback either as onResult with the body or as onError with a numeric code. Only one
 * instance exists, and getInstance returns it.
 */
package com.ellefen.idrsdk;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class OcrCtrl {

    private final OkHttpClient mHttpClient = new OkHttpClient();
    private static final String URL_RECOGNIZE = "/model/api/ocr/recognizeGeneral";
    private static final String TAG = "-#- MoIDR";

    private OcrCtrl() {

    }

    public static OcrCtrl getInstance() {
        return Inner.INSTANCE;
    }

    /**
     * Error 10001 is delivered synchronously on the calling thread, but every other outcome
     * arrives later on an OkHttp worker thread, so callers must not assume the callback runs on
     * the main thread.
     */
    public void startOcr(OcrParam ocrParam, IdrCallback.IOcr iOcr) {
        if (!checkParams(ocrParam)) {
            iOcr.onError(10001);
            return;
        }

        RequestBody requestBody;
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // A non-empty url takes precedence, so when both url and file are set only the url is sent
        // and the file is ignored.
        if (!TextUtils.isEmpty(ocrParam.url)) {
            requestBody = builder.addFormDataPart("url", ocrParam.url).build();
        } else {
            // The part's content type comes only from the file name's extension, and the file
            // contents are not inspected.
            String mime = getMimeType(ocrParam.file.getName());
            final RequestBody image = RequestBody.create(Objects.requireNonNull(MediaType.parse(mime)), ocrParam.file);
            requestBody = builder.addFormDataPart("file", ocrParam.file.getName(), image).build();
        }
        Request request = new Request.Builder()
                .url(MoIDR.HOST + URL_RECOGNIZE)
                .header("Api-Token", AESUtil.genAPIToken())
                .post(requestBody)
                .build();

        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "onFailure: ", e);
                iOcr.onError(99999);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body text is passed on as it is, whatever the HTTP status code, while a
                    // missing body or a read failure gives 10002.
                    if (response.body() != null) {
                        String result = response.body().string();
                        Log.i(TAG, "onResponse: " + result);
                        iOcr.onResult(result);
                    } else {
                        iOcr.onError(10002);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "onResponse: ", e);
                    iOcr.onError(10002);
                }
            }
        });
    }


    private boolean checkParams(OcrParam param) {
        // The check passes when the param exists and has a non-empty url or a non-null file, so an
        // empty url with a file still passes.
        return param != null && (!TextUtils.isEmpty(param.url) || param.file != null);
    }

    private String getMimeType(String path) {
        if (path.endsWith(".png")) {
            return "image/png";
        }
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (path.endsWith(".gif")) {
            return "image/gif";
        }
        if (path.endsWith(".webp")) {
            return "image/webp";
        }
        return "image/*";
    }

    private static class Inner {
        private static final OcrCtrl INSTANCE = new OcrCtrl();
    }
}
