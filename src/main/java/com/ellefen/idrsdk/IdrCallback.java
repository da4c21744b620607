package com.ellefen.idrsdk;

/**
 * Callbacks of the MoIDR calls. Every callback reaches the caller on the main thread.
 */
public interface IdrCallback {

    /**
     * Result of a call without data: 0 is success, anything else an error code.
     */
    interface ICommon {
        void onError(int code);
    }

    interface IOcr {
        /** The server's raw reply. */
        void onResult(String result);

        void onError(int code);
    }

    interface ITts {
        /** 0: playback started, 10: playback finished. */
        void onPlayState(int state);

        void onError(int code);
    }

    interface IAsr {
        void onFinalResult(String result);

        void onPartialResult(String result);

        /** 1: speech began, 2: speech ended. */
        void onRecState(int state);

        /** 0: ready and listening, anything else an error code. */
        void onError(int code);
    }

    interface IAssistant {
        /** 0: playback of the answer started, 10: finished. */
        void onPlayState(int state);

        /** 0: the answer is complete, else 10001 to 10006. */
        void onFinish(int finishCode);

        void onAnswerFlow(String answer);
    }
}
