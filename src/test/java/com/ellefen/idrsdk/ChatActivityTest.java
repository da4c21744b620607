/*
 * Drives ChatActivity under Robolectric against the test cloud. Each test types or speaks a
 * question, clicks the screen's buttons and checks the chat bubbles, the text spoken through the
 * TTS shadow and the chat request the cloud recorded. setUp builds a fresh cloud and activity with
 * audio and location granted and a default two-piece answer. tearDown aborts the assistant and
 * frees speech, because the SDK controllers are singletons that outlive one test.
 */
package com.ellefen.idrsdk;

import static com.ellefen.idrsdk.Cloud.waitUntil;
import static com.ellefen.idrsdk.MainActivityTest.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.ellefen.idrsdk.demo.ChatActivity;
import com.ellefen.idrsdk.demo.databinding.ActivityChatBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * What a user does on ChatActivity, against the test cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    static final String CHAT = "/model/api/assistant/chat";
    /**
     * Two streamed lines whose contents AiCtrl joins into one answer, 你好 then 世界 giving 你好世界.
     */
    static final String ANSWER = "{\"content\":\"你好\"}\n{\"content\":\"世界\"}\n";

    private Cloud mCloud;
    private ActivityChatBinding mBinding;
    private ShadowTextToSpeech mTts;

    @Before
    public void setUp() {
        mCloud = Cloud.reset();
        // Granted before the activity is built so its permission checks pass at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // The binding is a protected field of BaseActivity in another package, so the test reads
        // it by reflection.
        mBinding = ReflectionHelpers.getField(activity, "mBinding");
        mTts = Cloud.ttsReady();
        mCloud.reply(CHAT, ANSWER);
    }

    @After
    public void tearDown() {
        MoIDR.abortAI();
        // A null callback is accepted because MoIDR wraps it in one that ignores every call.
        MoIDR.release(null);
    }

    private String ask(String question) {
        mBinding.et.setText(question);
        mBinding.btnAsk.performClick();
        waitUntil(() -> "本次回答结束".equals(ShadowToast.getTextOfLatestToast()));
        RecordedRequest request = mCloud.request(CHAT);
        // Removed so the next ask finds its own request rather than this one.
        mCloud.requests.remove(request);
        // Every chat must carry the token the test cloud issued.
        assertEquals("tk", request.getHeader("Token"));
        return request.getBody().readUtf8();
    }

    private String bubble(int index) {
        // Bubbles are the container's children in order: the question at 0 and the answer at 1.
        return ((TextView) mBinding.container.getChildAt(index)).getText().toString();
    }

    @Test
    public void askStreamsAnswerAndSpeaksIt() {
        String body = ask("今天天气");
        assertTrue(body, body.contains("\"question\":\"今天天气\""));
        assertEquals("今天天气", bubble(0));
        assertEquals("你好世界", bubble(1));
        // Speech is started from the worker thread, so the spoken text is awaited.
        waitUntil(() -> "你好世界".equals(mTts.getLastSpokenText()));
    }

    @Test
    public void stopCutsRunningAnswer() {
        // The body goes out 18 bytes per second. The first line is 21 bytes and completes in the
        // second chunk; the second line ends at byte 42, in the third chunk. So 你好 shows about a
        // second before 世界 could.
        mCloud.reply(CHAT, ANSWER).throttleBody(18, 1, TimeUnit.SECONDS);
        mBinding.et.setText("今天天气");
        mBinding.btnAsk.performClick();
        waitUntil(() -> "你好".equals(bubble(1)));
        mBinding.btnStop.performClick();

        mCloud.reply(CHAT, "{\"content\":\"再见\"}\n");
        // Ends on the new answer's toast, as the aborted run sends no finish.
        ask("再问");
        // The cut answer keeps only its first piece.
        assertEquals("你好", bubble(1));
    }

    @Test
    public void newSessionClearsBubbles() {
        String first = ask("一");
        mBinding.btnNew.performClick();
        assertEquals(0, mBinding.container.getChildCount());
        String second = ask("二");
        assertNotEquals(sessionId(first), sessionId(second));
    }

    @Test
    public void voiceModeWakesThenAsks() {
        mBinding.swt.setChecked(true);
        // Lets the switch's main-thread work run so that a recognizer exists.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnResults(results("你好小云。"));
        // 200 ms of main-thread time lets the answer to the wake phrase be spoken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("我在", mTts.getLastSpokenText());
        shadowOf(Looper.getMainLooper()).idle();

        recognizer.triggerOnResults(results("讲个笑话"));
        waitUntil(() -> "本次回答结束".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mCloud.request(CHAT).getBody().readUtf8().contains("\"question\":\"讲个笑话\""));

        mBinding.swt.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", mBinding.et.getText().toString());
    }

    @Test
    public void grantingAudioOnFirstLaunchMakesScreenWork() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Simulates the user granting audio after a first launch without it.
        controller.get().onRequestPermissionsResult(111, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // Re-read because ask works on this field and this is a new activity.
        mBinding = ReflectionHelpers.getField(controller.get(), "mBinding");
        assertTrue(ask("今天天气").contains("\"question\":\"今天天气\""));
    }

    /** The host's geocoder, knowing one address; it blocks, so it must not run on the main thread. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        static volatile boolean sOnMain;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Records the thread of the latest lookup for the test to check.
            sOnMain = Looper.myLooper() == Looper.getMainLooper();
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, "北京市海淀区");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = OneAddressGeocoder.class)
    public void locationShowsAndGoesWithQuestion() {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(39.9);
        location.setLongitude(116.3);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Simulates a location fix; the address text then shows longitude, latitude and the
        // shadow's one address line.
        shadowOf(manager).simulateLocation(location);
        waitUntil(() -> mBinding.tvAddress.getText().toString().equals("经度：116.3\n纬度：39.9\n地址：北京市海淀区"));
        assertFalse(OneAddressGeocoder.sOnMain);

        String body = ask("附近有什么");
        // Relies on Gson writing latitude and longitude next to each other, in ChatParam's field
        // order.
        assertTrue(body, body.contains("\"latitude\":39.9,\"longitude\":116.3"));
    }

    private static String sessionId(String body) {
        // Replaces the whole one-line body with the captured id; for example, a body ending in
        // "sessionId":"s1"} gives s1, and a body without the key comes back unchanged.
        return body.replaceAll(".*\"sessionId\":\"([^\"]+)\".*", "$1");
    }
}
