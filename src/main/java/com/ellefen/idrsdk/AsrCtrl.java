/*
 * Wraps the platform recognizer for continuous zh-CN dictation. start creates the recognizer once
 * and listens; each final result is passed on and listening restarts, and silence errors restart
 * it quietly. mCallback works as the on switch: stop, release and any other error clear it, after
 * which listener events are ignored.
 */
package com.ellefen.idrsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

/**
 * Continuous speech recognition on the platform's SpeechRecognizer: after each final result it
 * listens again until stop. All methods run on the main thread.
 */
final class AsrCtrl {

    private static final String TAG = "-#- MoIDR";

    private Context mContext;
    /**
     * Made on the first start and kept across stop; only release destroys it.
     */
    private SpeechRecognizer mRecognizer;
    private IdrCallback.IAsr mCallback;

    private AsrCtrl() {

    }

    public static AsrCtrl getInstance() {
        return Inner.INSTANCE;
    }

    void init(Context context) {
        mContext = context;
    }

    void start(IdrCallback.IAsr iAsr) {
        // mContext comes from init, which must run before the first start.
        if (mRecognizer == null) {
            mRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
            mRecognizer.setRecognitionListener(mListener);
        }
        mCallback = iAsr;
        listen();
    }

    /**
     * Stops listening and answers 0.
     */
    void stop(IdrCallback.ICommon iCommon) {
        // Cleared before cancel so any event the cancel still delivers is ignored.
        mCallback = null;
        if (mRecognizer != null) {
            mRecognizer.cancel();
        }
        iCommon.onError(0);
    }

    void release() {
        mCallback = null;
        if (mRecognizer != null) {
            mRecognizer.destroy();
            // Nulled so the next start makes a new recognizer.
            mRecognizer = null;
        }
    }

    private void listen() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
        // Partial results feed onPartialResult while the user is still speaking.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        mRecognizer.startListening(intent);
    }

    /**
     * Takes the top hypothesis; a null bundle or an absent or empty list gives an empty string.
     */
    private static String first(Bundle results) {
        ArrayList<String> texts = results == null ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return texts == null || texts.isEmpty() ? "" : texts.get(0);
    }

    private final RecognitionListener mListener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
            if (mCallback != null) {
                // Code 0 here signals that the recognizer is ready, not a failure.
                mCallback.onError(0);
            }
        }

        @Override
        public void onBeginningOfSpeech() {
            if (mCallback != null) {
                mCallback.onRecState(1);
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {
            if (mCallback != null) {
                mCallback.onRecState(2);
            }
        }

        @Override
        public void onError(int error) {
            if (mCallback == null) {
                return;
            }
            // Silence is no failure: listen again.
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                // Keeps the same callback, so the caller sees no error for these two codes.
                listen();
                return;
            }
            Log.w(TAG, "asr onError: " + error);
            IdrCallback.IAsr callback = mCallback;
            // Cleared before the call so a start made inside the callback keeps its new callback.
            mCallback = null;
            callback.onError(error);
        }

        @Override
        public void onResults(Bundle results) {
            if (mCallback == null) {
                return;
            }
            mCallback.onFinalResult(first(results));
            // Checked again because onFinalResult may have called stop, and listening must not
            // resume then.
            if (mCallback != null) {
                listen();
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            if (mCallback != null) {
                mCallback.onPartialResult(first(partialResults));
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }
    };

    private static class Inner {
        private static final AsrCtrl INSTANCE = new AsrCtrl();
    }
}
