/*
 * Runs the assistant flow. Each ask copies the question and the current session id into a chat
 * request. One worker thread then makes sure a saved, unexpired token exists, streams the reply
 * line by line to onAnswerFlow and, on success, hands the whole text to TtsCtrl. A ticket in
 * mAsking admits one question at a time; abort clears it and cancels the live Call, and a run
 * whose ticket is gone ends without a finish. init must run first, since it creates the token
 * store.
 */
package com.ellefen.idrsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSource;

/**
 * The assistant: keeps its token in SpUtil and a session id until newSession, streams each answer
 * piece by piece, then speaks the whole answer. Finish codes: 10001 empty question, 10002 bad
 * reply, 10003 broken connection, 10004 a request still running, 10005 timeout, 10006 no content.
 */
final class AiCtrl {

    private static final String URL_TOKEN = "/model/api/assistant/token";
    private static final String URL_CHAT = "/model/api/assistant/chat";
    private static final String TAG = "-#- MoIDR";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * The read timeout also applies between lines of the streamed answer, so a pause longer than
     * 10 seconds ends chat with 10005.
     */
    private final OkHttpClient mHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();
    private final Gson mGson = new Gson();
    /**
     * One worker runs init's token fetch and every chat in order, so a chat queued behind init
     * finds the token that init saved.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    // the ticket of the question being answered, null when none runs
    private final AtomicReference<Object> mAsking = new AtomicReference<>();
    private SpUtil mSpUtil;
    /**
     * Copied into each request when ask is called, so newSession does not change a question
     * already under way.
     */
    private volatile String mSessionId = UUID.randomUUID().toString();
    /**
     * Set by the worker and read by abort on the caller's thread; null when no request is open.
     */
    private volatile Call mCall;

    private AiCtrl() {

    }

    public static AiCtrl getInstance() {
        return Inner.INSTANCE;
    }

    void init(Context context, IdrCallback.ICommon iCommon) {
        mSpUtil = new SpUtil(context);
        // The fetch runs on the worker; iCommon gets 0, 10002 or 10003.
        mExecutor.execute(() -> iCommon.onError(fetchToken()));
    }

    void ask(String question, String city, double latitude, double longitude,
             IdrCallback.IAssistant iAssistant) {
        // A null or empty question finishes at once with 10001, before any ticket is taken.
        if (TextUtils.isEmpty(question)) {
            iAssistant.onFinish(10001);
            return;
        }
        Object ticket = new Object();
        // Fails while another question holds mAsking; for example, a second ask during a streaming
        // answer gets 10004 and the first answer goes on.
        if (!mAsking.compareAndSet(null, ticket)) {
            iAssistant.onFinish(10004);
            return;
        }
        ApiParam.ChatParam param = new ApiParam.ChatParam();
        param.question = question;
        param.city = city;
        param.latitude = latitude;
        param.longitude = longitude;
        param.sessionId = mSessionId;
        mExecutor.execute(() -> {
            StringBuilder answer = new StringBuilder();
            int code = chat(ticket, param, answer, iAssistant);
            // Aborted: no finish and no speech.
            if (!mAsking.compareAndSet(ticket, null)) {
                return;
            }
            // The body ended cleanly but no line carried content, which is reported as 10006.
            if (code == 0 && answer.length() == 0) {
                code = 10006;
            }
            if (code == 0) {
                // Speech starts only on success and with the full text; speech errors are logged
                // and do not change the finish code.
                TtsCtrl.getInstance().speak(answer.toString(), new IdrCallback.ITts() {
                    @Override
                    public void onPlayState(int state) {
                        iAssistant.onPlayState(state);
                    }

                    @Override
                    public void onError(int error) {
                        Log.w(TAG, "ask: speech failed " + error);
                    }
                });
            }
            // Sent right after speech is requested, without waiting for playback to end.
            iAssistant.onFinish(code);
        });
    }

    /**
     * Cancels the running request and stops the speech of an answer.
     */
    void abort() {
        // Clearing the ticket first makes the running chat fail its final compareAndSet, so it
        // sends no finish; chat's own ticket check covers a call created after mCall was read
        // here.
        mAsking.set(null);
        Call call = mCall;
        if (call != null) {
            call.cancel();
        }
        TtsCtrl.getInstance().stop();
    }

    void newSession() {
        mSessionId = UUID.randomUUID().toString();
    }

    /**
     * Fetches a token when none is kept or it has expired. Returns 0, or 10002 for a bad reply and
     * 10003 when the server can't be reached.
     */
    private int fetchToken() {
        // expireTime is compared with currentTimeMillis, so it is read as epoch milliseconds; a
        // kept token with a later expiry skips the request.
        if (!TextUtils.isEmpty(mSpUtil.getToken()) && mSpUtil.getTokenExpire() > System.currentTimeMillis()) {
            return 0;
        }
        Request request = new Request.Builder()
                .url(MoIDR.HOST + URL_TOKEN)
                .header("Api-Token", AESUtil.genAPIToken())
                .post(RequestBody.create(JSON, "{}"))
                .build();
        try (Response response = mHttpClient.newCall(request).execute()) {
            ApiResult.TokenResult result = response.body() == null ? null
                    : mGson.fromJson(response.body().string(), ApiResult.TokenResult.class);
            if (result == null || !result.success || result.data == null || TextUtils.isEmpty(result.data.token)) {
                Log.w(TAG, "fetchToken: no token in the reply");
                return 10002;
            }
            mSpUtil.saveToken(result.data.token);
            mSpUtil.saveTokenExpire(result.data.expireTime);
            return 0;
        } catch (JsonParseException e) {
            Log.e(TAG, "fetchToken: ", e);
            return 10002;
        } catch (IOException e) {
            Log.e(TAG, "fetchToken: ", e);
            return 10003;
        }
    }

    /**
     * Streams one answer into answer, piece by piece to onAnswerFlow. Returns 0 at the end of the
     * body or a finish code.
     */
    private int chat(Object ticket, ApiParam.ChatParam param, StringBuilder answer, IdrCallback.IAssistant iAssistant) {
        // Runs before every chat so an expired token is renewed; a token error code becomes the
        // finish code.
        int tokenCode = fetchToken();
        if (tokenCode != 0) {
            return tokenCode;
        }
        Request request = new Request.Builder()
                .url(MoIDR.HOST + URL_CHAT)
                .header("Api-Token", AESUtil.genAPIToken())
                .header("Token", mSpUtil.getToken())
                .post(RequestBody.create(JSON, param.toJson()))
                .build();
        Call call = mHttpClient.newCall(request);
        // Published before the ticket check. If abort ran earlier and saw no call, the check below
        // cancels this one, and execute then throws.
        mCall = call;
        if (mAsking.get() != ticket) {
            call.cancel();
        }
        try (Response response = call.execute()) {
            // A non-2xx status or a missing body counts as a bad reply, 10002.
            if (!response.isSuccessful() || response.body() == null) {
                Log.w(TAG, "chat: status " + response.code());
                return 10002;
            }
            BufferedSource source = response.body().source();
            String line;
            // Each non-blank line is one JSON object; for example, two lines with contents A and B
            // give pieces A then B and the answer AB.
            while ((line = source.readUtf8Line()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // One malformed line ends the run with 10002 even after pieces were shown, and the
                // partial answer is not spoken.
                ApiResult.AnswerPiece piece = mGson.fromJson(line, ApiResult.AnswerPiece.class);
                if (piece != null && !TextUtils.isEmpty(piece.content)) {
                    answer.append(piece.content);
                    iAssistant.onAnswerFlow(piece.content);
                }
            }
            return 0;
        } catch (JsonParseException e) {
            Log.e(TAG, "chat: ", e);
            return 10002;
        } catch (IOException e) {
            Log.e(TAG, "chat: ", e);
            // A read or connect timeout; any other failure is a broken connection.
            return e instanceof InterruptedIOException ? 10005 : 10003;
        } finally {
            mCall = null;
        }
    }

    private static class Inner {
        private static final AiCtrl INSTANCE = new AiCtrl();
    }
}
