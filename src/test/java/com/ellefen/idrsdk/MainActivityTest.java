package com.ellefen.idrsdk;

import static com.ellefen.idrsdk.Cloud.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;

import com.ellefen.idrsdk.demo.ChatActivity;
import com.ellefen.idrsdk.demo.MainActivity;
import com.ellefen.idrsdk.demo.databinding.ActivityMainBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * What a user does on MainActivity, against the test cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Cloud mCloud;
    private MainActivity mActivity;
    private ActivityMainBinding mBinding;

    @Before
    public void setUp() {
        mCloud = Cloud.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        mBinding = ReflectionHelpers.getField(mActivity, "mBinding");
    }

    @After
    public void tearDown() {
        MoIDR.release(null);
    }

    @Test
    public void verifyIdShowsProgressThenVerdict() {
        mCloud.reply("/model/api/face/id2MetaVerify",
                "{\"success\":true,\"data\":{\"code\":\"200\",\"resultObject\":{\"bizCode\":\"1\"}}}");
        mBinding.etName.setText("张三");
        mBinding.etCertNo.setText("11010519491231002X");
        mBinding.btnVerifyID.performClick();
        assertEquals(View.VISIBLE, mBinding.pb.getVisibility());

        waitUntil(() -> "验证通过".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, mBinding.pb.getVisibility());
        String body = mCloud.request("/model/api/face/id2MetaVerify").getBody().readUtf8();
        assertTrue(body, body.contains("\"identifyNum\":\"11010519491231002X\""));
    }

    @Test
    public void verifyFaceAsksServerForVerdict() {
        mCloud.reply("/model/api/face/initFaceVerify",
                "{\"success\":true,\"data\":{\"code\":\"200\",\"resultObject\":{\"certifyId\":\"c1\"}}}");
        mCloud.reply("/model/api/face/describeFaceVerify",
                "{\"success\":true,\"data\":{\"code\":\"200\",\"resultObject\":{\"passed\":\"T\"}}}");
        mBinding.etName.setText("张三");
        mBinding.etCertNo.setText("11010519491231002X");
        mBinding.btnVerifyFace.performClick();

        waitUntil(() -> "验证通过".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mCloud.request("/model/api/face/describeFaceVerify").getBody().readUtf8().contains("\"c1\""));

        // An error page in place of the verdict is an error, not a lost answer.
        mCloud.reply("/model/api/face/describeFaceVerify", "<html>502 Bad Gateway</html>");
        mBinding.btnVerifyFace.performClick();
        waitUntil(() -> "身份信息与人脸不匹配".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ocrShowsServerReply() {
        String reply = "{\"success\":true,\"data\":{\"content\":\"你好 world\"}}";
        mCloud.reply("/model/api/ocr/recognizeGeneral", reply);
        mBinding.btnOcr.performClick();

        waitUntil(() -> reply.equals(mBinding.tvOcrResult.getText().toString()));
        assertTrue(mCloud.request("/model/api/ocr/recognizeGeneral").getBody().readUtf8()
                .contains("name=\"url\""));
    }

    @Test
    public void speechRecognitionFollowsState() {
        mBinding.btnStart.performClick();
        waitUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        assertEquals("停止实时语音识别", mBinding.btnStart.getText().toString());

        recognizer.triggerOnPartialResults(results("今天"));
        recognizer.triggerOnResults(results("今天天气"));
        recognizer.triggerOnPartialResults(results("很好"));
        assertEquals("今天天气很好", mBinding.tvAsrResult.getText().toString());
        recognizer.triggerOnResults(results("很好。"));
        assertEquals("今天天气很好。", mBinding.tvAsrResult.getText().toString());

        mBinding.btnStart.performClick();
        assertEquals("开启实时语音识别", mBinding.btnStart.getText().toString());
    }

    @Test
    public void speechSynthesisSpeaksAndStops() {
        ShadowTextToSpeech tts = Cloud.ttsReady();
        mBinding.btnStartTTS.performClick();
        assertNull(tts.getLastSpokenText());

        mBinding.etTTS.setText("欢迎使用");
        mBinding.btnStartTTS.performClick();
        assertEquals("欢迎使用", tts.getLastSpokenText());
        mBinding.btnStopTTS.performClick();
        assertTrue(tts.isStopped());
    }

    @Test
    public void askAiOpensChat() {
        mBinding.btnAskAI.performClick();
        assertEquals(ChatActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }
}
