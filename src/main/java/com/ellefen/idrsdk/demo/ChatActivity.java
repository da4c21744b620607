/*
 * Drives a chat screen that sends questions, typed or spoken, to MoIDR.askAI together with the
 * device coordinates, and shows each question and its streamed answer as bubbles in a container.
 * Speech recognition results build up in finalAsrResult. When that text contains the wake phrase,
 * the current answer is aborted and, 200 ms later, mRunnable speaks the ready reply; on play state
 * 10 it clears the text and sets isNeedToAsk, so the next final result becomes the question.
 * Location is taken once from the network provider and then geocoded off the main thread. Audio
 * and then location permission must both be granted before any of this is set up.
 */
package com.ellefen.idrsdk.demo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.ellefen.idrsdk.IdrCallback;
import com.ellefen.idrsdk.MoIDR;
import com.ellefen.idrsdk.demo.databinding.ActivityChatBinding;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ChatActivity extends BaseActivity<ActivityChatBinding> {
    /**
     * Compared in containsWakeWord only after both strings are cut down to Latin letters and CJK
     * ideographs, so the punctuation inside it never has to match.
     */
    private  static  final  String KEY_WAKEUP ="你好，小云";
    private static final String KEY_READY = "我在";
    /**
     * Final recognition results appended since recognition started or since the last clear;
     * partial results are shown after this text but are never stored in it.
     */
    private String finalAsrResult = "";
    /**
     * Set only when the ready reply finishes speaking; the next final result without the wake
     * phrase is then sent through ask, and the flag is reset.
     */
    private boolean isNeedToAsk = false;
    private static final String[] AUDIO_PERMISSION = {Manifest.permission.RECORD_AUDIO};
    private static final String[] LOCATION_PERMISSION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private LoadingTextView mLoadingTextView;
    private LocationListener mLocationListener;
    /**
     * Stay 0.0 until the first location update arrives, so a question asked before that is sent
     * with zero coordinates.
     */
    private double mLatitude,mLongitude;
    private final Handler mHandler = new Handler();
    /**
     * Posted by readyNewAsk, so it always runs after the current answer has been aborted.
     */
    private final Runnable mRunnable = ()-> MoIDR.startTTS(KEY_READY, new IdrCallback.ITts() {
        @Override
        public void onPlayState(int state) {
            // Only play state 10 is handled; other states leave the text and the flag unchanged.
            if(state== 10){
                //停止播报后清除原有的唤醒词并告诉大模型准备好了
                finalAsrResult = "";
                // Clearing the accumulated text here removes the wake word, so the next final
                // result does not match the wake word again and is sent by ask instead.
                showAsrText(finalAsrResult);
                isNeedToAsk = true;
            }
        }

        @Override
        public void onError(int status) {

        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here leaves location and every button listener unset for this instance; the
        // location check below is reached only once audio is already granted. A granted request
        // recreates the activity (onRequestPermissionsResult), which runs these checks again.
        if (ActivityCompat.checkSelfPermission(this, AUDIO_PERMISSION[0]) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, AUDIO_PERMISSION, 111);
            return;
        }

        // Both fine and coarse location must be granted; if either is denied, both are requested
        // under code 333.
        if(ActivityCompat.checkSelfPermission(this, LOCATION_PERMISSION[0]) == PackageManager.PERMISSION_DENIED
        || ActivityCompat.checkSelfPermission(this, LOCATION_PERMISSION[1]) == PackageManager.PERMISSION_DENIED){
            ActivityCompat.requestPermissions(this, LOCATION_PERMISSION, 333);
            return;
        }
        //获取经纬度
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Takes only the first update it receives: each callback stores the coordinates,
        // unregisters this listener and starts the address lookup.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                Log.i(TAG, "onLocationChanged: "+location);
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
                locationManager.removeUpdates(mLocationListener);
                updateLocation();
            }

            @Override
            public void onLocationChanged(@NonNull List<Location> locations) {
                // Keeps the first location whose coordinates are both nonzero; if none qualify,
                // the last one in the list wins, and an empty list leaves the old values while
                // updateLocation still runs.
                for (Location location : locations) {
                    mLatitude = location.getLatitude();
                    mLongitude = location.getLongitude();
                    if(mLatitude!=0&&mLongitude!=0)
                        break;
                }
                locationManager.removeUpdates(mLocationListener);
                updateLocation();
            }
        };
        // Zero minimum time and distance take the first fix the network provider delivers; the
        // listener removes itself after that one.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);


        //发问
        mBinding.btnAsk.setOnClickListener(v->{
            String text = String.valueOf(mBinding.et.getText());
            if(TextUtils.isEmpty(text)){
                return;
            }
            ask(text);
        });

        //打断播放
        mBinding.btnStop.setOnClickListener(v->MoIDR.abortAI());

        //重置session
        mBinding.btnNew.setOnClickListener(v->{
            MoIDR.newAISession();
            MoIDR.abortAI();
            mBinding.container.removeAllViews();
        });

        // Switching on starts recognition with the wake-phrase flow below; switching off stops
        // recognition and clears the stored text once stop reports back.
        mBinding.swt.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked){
                MoIDR.startAsr(new IdrCallback.IAsr() {
                    @Override
                    public void onFinalResult(String result) {
                        // Final results are joined, so a wake phrase split across two final
                        // results still matches once they are combined.
                        finalAsrResult += result;
                        showAsrText(finalAsrResult);
                        // The wake check runs first, so text that still holds the wake phrase
                        // starts a new ready cycle instead of a question; mRunnable clears that
                        // text before it arms isNeedToAsk.
                        if(containsWakeWord(finalAsrResult)){
                            readyNewAsk();
                        }else if(isNeedToAsk){
                            ask(finalAsrResult);
                            isNeedToAsk = false;
                        }
                    }

                    @Override
                    public void onPartialResult(String result) {
                        // Shows the phrase being spoken after the stored text without storing it.
                        showAsrText(finalAsrResult+result);
                    }

                    @Override
                    public void onRecState(int state) {

                    }

                    @Override
                    public void onError(int status) {

                    }
                });
            }else{
                MoIDR.stopAsr(code -> {
                    //清除上次结果
                    finalAsrResult = "";
                    showAsrText(finalAsrResult);
                });
            }

        });

    }


    @Override
    protected void onDestroy() {
        // Teardown: remove the bubbles, cancel a pending ready reply so it cannot speak after the
        // screen is gone, unregister location if the listener exists, then stop speech, the AI
        // answer and recognition with null callbacks.
        mBinding.container.removeAllViews();
        mHandler.removeCallbacks(mRunnable);
        // mLocationListener is still null when onCreate returned early to ask for a permission.
        if (mLocationListener != null) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mLocationListener);
        }
        MoIDR.stopTTS(null);
        MoIDR.abortAI();
        MoIDR.stopAsr(null);

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked and the request code is ignored; a grant recreates the
        // activity so onCreate runs its permission checks again, while a denial leaves the screen
        // with no listeners.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }


    @Override
    protected ActivityChatBinding createViewBinding() {
        return ActivityChatBinding.inflate(getLayoutInflater());
    }

    //定义问题文本视图
    private TextView genAskTv(){
        TextView askTv = new TextView(this);
        // Bubbles are capped at four fifths of the screen width in integer pixels; for example
        // 1080 px gives 864 px.
        askTv.setMaxWidth(getResources().getDisplayMetrics().widthPixels * 4 / 5);
        askTv.setBackgroundColor(Color.GREEN);
        askTv.setTextColor(Color.BLACK);
        askTv.setPadding(16,16,16,16);
        return askTv;
    }
    //定义答案文本视图
    private LoadingTextView genAnswerTv(){
        LoadingTextView answerTv = new LoadingTextView(this);
        answerTv.setMaxWidth(getResources().getDisplayMetrics().widthPixels * 4 / 5);
        // Minimum width of 100 px; the loading dots are centred in whatever width results.
        answerTv.setMinWidth(100);
        answerTv.setBackgroundColor(Color.BLUE);
        answerTv.setTextColor(Color.WHITE);
        answerTv.setPadding(16,16,16,16);
        return answerTv;
    }

    private void addView(TextView textView,boolean isAsk){
        // Questions align to the end and answers to the start, each with a 32 px gap below.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = isAsk ? Gravity.END : Gravity.START;
        layoutParams.bottomMargin = 32;
        textView.setLayoutParams(layoutParams);
        mBinding.container.addView(textView);
    }

    private void showToast(String text){
        // Uses the application instance from DemoApp as the toast context rather than this
        // activity.
        Toast.makeText(DemoApp.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    private void showAsrText(String str){
        // Skips the update when the binding is null.
        if(mBinding==null)
            return;
        mBinding.et.setText(str);

    }

    /**
     * Null text never matches. This is a substring test, not equality, so the wake phrase followed
     * by a question in the same text still counts as a wake.
     */
    private boolean containsWakeWord(String recognizedText){
        if(recognizedText==null)
            return false;
        // 去掉非中英文字符
        String fixedString = recognizedText.replaceAll("[^a-zA-Z\\u4e00-\\u9fa5]", "");

        // 判断是否包含子字符串
        String fixedKeyword = KEY_WAKEUP.replaceAll("[^a-zA-Z\\u4e00-\\u9fa5]", "");
        return fixedString.contains(fixedKeyword);
    }

    /**
     * Adds a question bubble and an empty answer bubble, then streams the answer. mLoadingTextView
     * is replaced on every call and onAnswerFlow reads the field as each chunk arrives, so chunks
     * go to the newest answer bubble.
     */
    private void ask(String text){
        TextView askTv = genAskTv();
        askTv.setText(text);
        addView(askTv, true);
        mLoadingTextView = genAnswerTv();
        addView(mLoadingTextView, false);

        // The coordinates passed here are 0.0 if no location update has arrived yet.
        MoIDR.askAI(text, null, mLatitude, mLongitude, new IdrCallback.IAssistant() {
            @Override
            public void onPlayState(int status) {
                switch (status) {
                    case 0:
                        break;
                }
            }

            /**
             * @param finishCode 本次回答结束的状态码，0 代表本次回答结束
             *                   10001:             请求参数异常
             *                   10002:             来自服务端的 错误消息格式
             *                   10003:             消息链接异常中断
             *                   10004:             上次请求还没结束，请勿频繁操作
             *                   10005:             接收信息超时，可以尝试重新提问
             */
            @Override
            public void onFinish(int finishCode) {
                // Each listed code, 10006 included, maps to its own toast; 0 marks a normal end,
                // and any other code gets a generic failure toast.
                switch (finishCode){
                    case 10001:
                        showToast("请求参数异常");
                        break;
                    case 10002:
                        showToast("来自服务端的错误消息格式");
                        break;
                    case 10003:
                        showToast("消息链接异常中断");
                        break;
                    case 10004:
                        showToast("上次请求还没结束，请勿频繁操作");
                        break;
                    case 10005:
                        showToast("接收信息超时，可以尝试重新提问");
                        break;
                    case 10006:
                        showToast("很抱歉，我没有听清您的问题，能再说一次吗？");
                        break;
                    case 0:
                        showToast("本次回答结束");
                        break;
                    default:
                        showToast("请求失败，请稍后重试");
                        break;
                }
            }


            @Override
            public void onAnswerFlow(String answerStr) {
                // Appends each chunk to the text already shown; the first setText also stops the
                // loading dots.
                String old = String.valueOf(mLoadingTextView.getText());
                mLoadingTextView.setText(old.concat(answerStr));
            }

        });
    }

    private void readyNewAsk(){
        // Aborts the current answer first, then speaks the ready reply 200 ms later; each wake
        // match posts mRunnable again.
        MoIDR.abortAI();
        //停止播放并延迟200ms后播报
        mHandler.postDelayed(mRunnable, 200);

    }
    private void updateLocation(){
        // The geocoder lookup blocks, so it runs on its own thread; the view update is posted to
        // the main thread and skipped once the binding is gone.
        new Thread(()->{
            String city = getLocalCity();
            runOnUiThread(()->{
                if(mBinding!=null){
                    // Longitude comes first, then latitude, then the joined address lines, which
                    // are empty if geocoding found nothing or failed.
                    String tip = String.format("经度：%s\n纬度：%s\n地址：%s",mLongitude,mLatitude,city);
                    mBinding.tvAddress.setText(tip);
                }

            });
        }).start();
    }

    //经纬度解析用户所在城市
    private String getLocalCity(){
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        //解析经纬度
        List<Address> addresses = null;
        String city = "";
        try {
            // Asks for at most one address for the stored coordinates.
            addresses = geocoder.getFromLocation(mLatitude, mLongitude, 1);
            if(addresses!=null&&!addresses.isEmpty()){
                Address address = addresses.get(0);
                StringBuilder builder = new StringBuilder();
                // Joins the address lines of the first result with "-"; for example lines A and B
                // give "A-B". A max index of -1 yields an empty string.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if(i>0){
                        builder.append("-");
                    }
                    builder.append(address.getAddressLine(i));
                }
                city = builder.toString();
            }

        } catch (IOException e) {
            // A failed lookup is logged and the empty string is returned.
            Log.e(TAG, "getLocalCity: ", e);
        }
        return city;
    }
}
