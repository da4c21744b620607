package com.ellefen.idrsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry point of the SDK. Callbacks may be null; every callback reaches the caller on the main
 * thread.
 */
public final class MoIDR {

    /**
     * Base URL of the IDR cloud, from the system property idr.host.
     */
    static final String HOST = System.getProperty("idr.host", "https://api.idr.example:8020");

    // ZimCtrl's calls block, so they run here.
    private static final ExecutorService sWorker = Executors.newCachedThreadPool();

    private MoIDR() {

    }

    /**
     * Prepares speech and fetches the assistant's token when none is kept or it has expired;
     * iCommon gets 0 or the token's error code.
     */
    public static void init(Context context, IdrCallback.ICommon iCommon) {
        Context appCtx = context.getApplicationContext();
        TtsCtrl.getInstance().init(appCtx);
        AsrCtrl.getInstance().init(appCtx);
        AiCtrl.getInstance().init(appCtx, onMain(IdrCallback.ICommon.class, iCommon));
    }

    /**
     * Stops recognition, speech and the assistant and frees the speech engine; answers 0.
     */
    public static void release(IdrCallback.ICommon iCommon) {
        AiCtrl.getInstance().abort();
        AsrCtrl.getInstance().release();
        TtsCtrl.getInstance().release();
        onMain(IdrCallback.ICommon.class, iCommon).onError(0);
    }

    public static void startAsr(IdrCallback.IAsr iAsr) {
        IdrCallback.IAsr callback = onMain(IdrCallback.IAsr.class, iAsr);
        runOnMain(() -> AsrCtrl.getInstance().start(callback));
    }

    public static void stopAsr(IdrCallback.ICommon iCommon) {
        IdrCallback.ICommon callback = onMain(IdrCallback.ICommon.class, iCommon);
        runOnMain(() -> AsrCtrl.getInstance().stop(callback));
    }

    public static void startTTS(String text, IdrCallback.ITts iTts) {
        TtsCtrl.getInstance().speak(text, onMain(IdrCallback.ITts.class, iTts));
    }

    public static void stopTTS(IdrCallback.ICommon iCommon) {
        TtsCtrl.getInstance().stop();
        onMain(IdrCallback.ICommon.class, iCommon).onError(0);
    }

    public static void askAI(String question, String city, double latitude, double longitude,
                             IdrCallback.IAssistant iAssistant) {
        AiCtrl.getInstance().ask(question, city, latitude, longitude,
                onMain(IdrCallback.IAssistant.class, iAssistant));
    }

    public static void abortAI() {
        AiCtrl.getInstance().abort();
    }

    public static void newAISession() {
        AiCtrl.getInstance().newSession();
    }

    public static void recognizeGenText(OcrParam ocrParam, IdrCallback.IOcr iOcr) {
        OcrCtrl.getInstance().startOcr(ocrParam, onMain(IdrCallback.IOcr.class, iOcr));
    }

    public static void verifyID(String certName, String certNo, IdrCallback.ICommon iCommon) {
        IdrCallback.ICommon callback = onMain(IdrCallback.ICommon.class, iCommon);
        sWorker.execute(() -> ZimCtrl.getInstance().verifyID(certName, certNo, callback));
    }

    public static void verifyFace(Context context, String certName, String certNo,
                                  boolean landScreen, IdrCallback.ICommon iCommon) {
        IdrCallback.ICommon callback = onMain(IdrCallback.ICommon.class, iCommon);
        sWorker.execute(() -> ZimCtrl.getInstance().verifyFace(context, certName, certNo,
                landScreen, callback));
    }

    static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Wraps a callback so that each of its calls runs on the main thread; a null callback gives
     * one that ignores every call.
     */
    static <T> T onMain(Class<T> type, T callback) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(callback != null ? callback : type, args);
                    }
                    if (callback != null) {
                        runOnMain(() -> {
                            try {
                                method.invoke(callback, args);
                            } catch (InvocationTargetException e) {
                                throw new RuntimeException(e.getCause());
                            } catch (IllegalAccessException e) {
                                throw new IllegalStateException(e);
                            }
                        });
                    }
                    return null;
                }));
    }
}
