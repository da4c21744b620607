package com.ellefen.idrsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.IOException;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The cloud of the tests: one MockWebServer on the port that idr.host names, answering by path.
 */
final class Cloud extends Dispatcher {

    static final String TOKEN = "/model/api/assistant/token";
    static final Cloud CLOUD = new Cloud();

    final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    final Queue<RecordedRequest> requests = new ConcurrentLinkedQueue<>();

    private Cloud() {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(this);
        try {
            server.start(Integer.getInteger("test.port"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clears the replies but the token's, and the recorded requests. */
    static Cloud reset() {
        CLOUD.replies.clear();
        CLOUD.requests.clear();
        CLOUD.reply(TOKEN, "{\"success\":true,\"data\":{\"token\":\"tk\",\"expireTime\":"
                + (System.currentTimeMillis() + 3_600_000) + "}}");
        return CLOUD;
    }

    MockResponse reply(String path, String json) {
        MockResponse response = new MockResponse().setBody(json);
        replies.put(path, response);
        return response;
    }

    RecordedRequest request(String path) {
        waitUntil(() -> requests.stream().anyMatch(r -> r.getPath().equals(path)));
        return requests.stream().filter(r -> r.getPath().equals(path)).findFirst().get();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        MockResponse response = replies.get(request.getPath());
        return response != null ? response : new MockResponse().setResponseCode(404);
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The speech engine reports itself ready, as the platform does once it is bound. */
    static ShadowTextToSpeech ttsReady() {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }
}
