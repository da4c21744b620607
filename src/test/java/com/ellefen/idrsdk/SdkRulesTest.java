package com.ellefen.idrsdk;

import static com.ellefen.idrsdk.Cloud.waitUntil;
import static com.ellefen.idrsdk.MainActivityTest.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.SpeechRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * The rules and error paths that the features rest on, through the SDK's facade.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    private static final String CHAT = "/model/api/assistant/chat";
    private static final String ID = "/model/api/face/id2MetaVerify";
    private static final String INIT_FACE = "/model/api/face/initFaceVerify";
    private static final String DESCRIBE_FACE = "/model/api/face/describeFaceVerify";

    private Cloud mCloud;
    private final List<Integer> mCodes = new ArrayList<>();

    @Before
    public void setUp() {
        mCloud = Cloud.reset();
    }

    @After
    public void tearDown() {
        MoIDR.abortAI();
        MoIDR.release(null);
    }

    private IdrCallback.IAssistant finishInto(List<Integer> codes) {
        return new IdrCallback.IAssistant() {
            @Override
            public void onPlayState(int state) {
            }

            @Override
            public void onFinish(int finishCode) {
                codes.add(finishCode);
            }

            @Override
            public void onAnswerFlow(String answer) {
            }
        };
    }

    private int finishCode(MockResponse reply) {
        mCloud.replies.put(CHAT, reply);
        mCodes.clear();
        MoIDR.askAI("问题", null, 0, 0, finishInto(mCodes));
        waitUntil(() -> !mCodes.isEmpty());
        return mCodes.get(0);
    }

    @Test
    public void assistantFinishCodes() {
        MoIDR.askAI("", null, 0, 0, finishInto(mCodes));
        assertEquals(List.of(10001), mCodes);
        assertEquals(10002, finishCode(new MockResponse().setResponseCode(500)));
        assertEquals(10002, finishCode(new MockResponse().setBody("{\"content\":\"a\"}\nnot json\n")));
        assertEquals(10003, finishCode(new MockResponse().setBody("{\"content\":\"a\"}\n")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)));
        assertEquals(10006, finishCode(new MockResponse().setBody("")));
        assertEquals(10005, finishCode(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)));
    }

    @Test
    public void secondQuestionWhileOneRunsIsRefusedAndAbortEndsIt() {
        mCloud.reply(CHAT, "{\"content\":\"a\"}\n").setBodyDelay(5, TimeUnit.SECONDS);
        List<Integer> first = new ArrayList<>();
        MoIDR.askAI("一", null, 0, 0, finishInto(first));
        assertEquals(10004, finishCode(new MockResponse()));

        MoIDR.abortAI();
        assertEquals(0, finishCode(new MockResponse().setBody("{\"content\":\"b\"}\n")));
        assertTrue(first.isEmpty());
    }

    @Test
    public void expiredTokenIsFetchedAgain() {
        SpUtil spUtil = new SpUtil(RuntimeEnvironment.getApplication());
        // the token that init fetched is saved, its expiry last
        waitUntil(() -> spUtil.getTokenExpire() > 0);
        spUtil.saveToken("old");
        spUtil.saveTokenExpire(System.currentTimeMillis() - 1);
        mCloud.requests.clear();

        assertEquals(0, finishCode(new MockResponse().setBody("{\"content\":\"b\"}\n")));
        mCloud.request(Cloud.TOKEN);
        assertEquals("tk", mCloud.request(CHAT).getHeader("Token"));
        assertEquals("tk", spUtil.getToken());
    }

    @Test
    public void recognitionListensAgainUntilAnotherError() {
        List<String> seen = new ArrayList<>();
        MoIDR.startAsr(new IdrCallback.IAsr() {
            @Override
            public void onFinalResult(String result) {
                seen.add(result);
            }

            @Override
            public void onPartialResult(String result) {
            }

            @Override
            public void onRecState(int state) {
            }

            @Override
            public void onError(int code) {
                seen.add("error " + code);
            }
        });
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        Intent listening = recognizer.getLastRecognizerIntent();
        recognizer.triggerOnResults(results("一"));
        assertNotSame(listening, listening = recognizer.getLastRecognizerIntent());
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertNotSame(listening, listening = recognizer.getLastRecognizerIntent());
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertSame(listening, recognizer.getLastRecognizerIntent());
        recognizer.triggerOnResults(results("二"));
        assertEquals(List.of("一", "error " + SpeechRecognizer.ERROR_NETWORK), seen);

        MoIDR.stopAsr(mCodes::add);
        assertEquals(List.of(0), mCodes);
    }

    @Test
    public void speechReportsStartThenEnd() {
        Cloud.ttsReady();
        MoIDR.startTTS("你好", new IdrCallback.ITts() {
            @Override
            public void onPlayState(int state) {
                mCodes.add(state);
            }

            @Override
            public void onError(int code) {
                mCodes.add(-code);
            }
        });
        waitUntil(() -> mCodes.size() == 2);
        assertEquals(List.of(0, 10), mCodes);
    }

    private int verify(boolean face) {
        mCodes.clear();
        if (face) {
            MoIDR.verifyFace(RuntimeEnvironment.getApplication(), "张三", "11010519491231002X", false, mCodes::add);
        } else {
            MoIDR.verifyID("张三", "11010519491231002X", mCodes::add);
        }
        waitUntil(() -> !mCodes.isEmpty());
        return mCodes.get(0);
    }

    @Test
    public void verificationCodesAreMapped() {
        mCloud.reply(ID, "{\"success\":true,\"data\":{\"code\":\"418\",\"resultObject\":{\"bizCode\":\"2\"}}}");
        assertEquals(418, verify(false));
        mCloud.reply(ID, "{\"success\":true,\"data\":{\"code\":\"404\"}}");
        assertEquals(500, verify(false));
        mCloud.reply(ID, "not json");
        assertEquals(99999, verify(false));
        // a rejected Api-Token
        mCloud.replies.put(ID, new MockResponse().setResponseCode(401).setBody("{\"success\":false,\"code\":\"401\"}"));
        assertEquals(10002, verify(false));

        mCloud.reply(INIT_FACE, "{\"success\":true,\"data\":{\"code\":\"401\"}}");
        assertEquals(401, verify(true));
        mCloud.reply(INIT_FACE, "{\"success\":true,\"data\":{\"code\":\"200\",\"resultObject\":{\"certifyId\":\"c\"}}}");
        mCloud.reply(DESCRIBE_FACE, "{\"success\":true,\"data\":{\"code\":\"424\"}}");
        assertEquals(424, verify(true));
    }

    @Test
    public void ocrChecksParamsAndUploadsFile() throws Exception {
        List<String> seen = new ArrayList<>();
        IdrCallback.IOcr iOcr = new IdrCallback.IOcr() {
            @Override
            public void onResult(String result) {
                seen.add(result);
            }

            @Override
            public void onError(int code) {
                seen.add("error " + code);
            }
        };
        MoIDR.recognizeGenText(new OcrParam(), iOcr);
        waitUntil(() -> seen.size() == 1);
        assertEquals("error 10001", seen.get(0));

        mCloud.reply("/model/api/ocr/recognizeGeneral", "{\"success\":true}");
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.png");
        Files.write(png.toPath(), new byte[]{1, 2, 3});
        OcrParam param = new OcrParam();
        param.file = png;
        MoIDR.recognizeGenText(param, iOcr);
        waitUntil(() -> seen.size() == 2);
        assertEquals("{\"success\":true}", seen.get(1));
        String body = mCloud.request("/model/api/ocr/recognizeGeneral").getBody().readUtf8();
        assertTrue(body, body.contains("name=\"file\"; filename=\"page.png\"") && body.contains("image/png"));
        assertTrue(mCloud.request("/model/api/ocr/recognizeGeneral").getHeader("Api-Token").length() > 0);
    }
}
