/*
 * Drives the platform TextToSpeech. The engine is created lazily. speak either holds one pending
 * text until onInit reports readiness or speaks at once under a fresh utterance id, and the
 * progress listener routes start, done and error events to the callback stored under that id.
 * init, speak, stop, release and onInit share the object lock.
 */
package com.ellefen.idrsdk;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Speech synthesis on the platform's TextToSpeech, made at init and again after release. Text
 * given before the engine is ready is spoken once it is.
 */
final class TtsCtrl {

    private static final String TAG = "-#- MoIDR";

    private Context mContext;
    private TextToSpeech mTts;
    /**
     * Set only by a successful onInit and reset by release; until then speak stores the text
     * instead of speaking it.
     */
    private boolean mReady;
    private String mPendingText;
    private IdrCallback.ITts mPendingCallback;
    // utterance id -> its callback
    private final Map<String, IdrCallback.ITts> mCallbacks = new ConcurrentHashMap<>();

    private TtsCtrl() {

    }

    public static TtsCtrl getInstance() {
        return Inner.INSTANCE;
    }

    synchronized void init(Context context) {
        mContext = context;
        if (mTts == null) {
            create();
        }
    }

    /**
     * Speaks with flush: onPlayState(0) on start, onPlayState(10) when done.
     */
    synchronized void speak(String text, IdrCallback.ITts iTts) {
        if (mTts == null) {
            create();
        }
        if (!mReady) {
            // Only one text waits: speak a then speak b before the engine is ready, and only b is
            // spoken, while a's callback is never called.
            mPendingText = text;
            mPendingCallback = iTts;
            return;
        }
        String utteranceId = UUID.randomUUID().toString();
        mCallbacks.put(utteranceId, iTts);
        // QUEUE_FLUSH drops anything queued or playing; those utterances reach onStop and lose
        // their callbacks without any call.
        int result = mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        if (result != TextToSpeech.SUCCESS) {
            // Removed so the map holds only utterances the engine accepted.
            mCallbacks.remove(utteranceId);
            iTts.onError(result);
        }
    }

    synchronized void stop() {
        mPendingText = null;
        if (mTts != null) {
            mTts.stop();
        }
    }

    synchronized void release() {
        mPendingText = null;
        mCallbacks.clear();
        if (mTts != null) {
            mTts.shutdown();
            mTts = null;
        }
        // The next speak or init builds a new engine and waits for its onInit again.
        mReady = false;
    }

    private void create() {
        TextToSpeech tts = new TextToSpeech(mContext, status -> onInit(status));
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                // Uses get, not remove, because onDone or onError must still find the same entry.
                IdrCallback.ITts callback = mCallbacks.get(utteranceId);
                if (callback != null) {
                    callback.onPlayState(0);
                }
            }

            @Override
            public void onDone(String utteranceId) {
                IdrCallback.ITts callback = mCallbacks.remove(utteranceId);
                if (callback != null) {
                    callback.onPlayState(10);
                }
            }

            @Override
            public void onError(String utteranceId) {
                onError(utteranceId, TextToSpeech.ERROR);
            }

            @Override
            public void onError(String utteranceId, int errorCode) {
                IdrCallback.ITts callback = mCallbacks.remove(utteranceId);
                if (callback != null) {
                    callback.onError(errorCode);
                }
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                // Interrupted or flushed utterances drop their callback without reporting any
                // state.
                mCallbacks.remove(utteranceId);
            }
        });
        mTts = tts;
    }

    private synchronized void onInit(int status) {
        String text = mPendingText;
        IdrCallback.ITts callback = mPendingCallback;
        // Taken and cleared first so the speak below starts with no pending text; speak re-enters
        // the same lock, which Java allows.
        mPendingText = null;
        mPendingCallback = null;
        if (status != TextToSpeech.SUCCESS) {
            Log.w(TAG, "tts onInit: " + status);
            if (text != null) {
                // The waiting caller learns of the failed engine through onError with the init
                // status.
                callback.onError(status);
            }
            return;
        }
        mReady = true;
        mTts.setLanguage(Locale.CHINA);
        if (text != null) {
            speak(text, callback);
        }
    }

    private static class Inner {
        private static final TtsCtrl INSTANCE = new TtsCtrl();
    }
}
