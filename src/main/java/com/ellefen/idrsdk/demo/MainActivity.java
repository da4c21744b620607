/*
 * Demo screen that connects buttons to MoIDR features: toggling real-time speech recognition,
 * recognizing text from an image URL, opening ChatActivity, speaking or stopping typed text, and
 * verifying a name and ID number either directly or with a face check. bStart records whether
 * recognition is on, and toggleButtonState relabels the start button from it. Final results build
 * up in finalAsrResult, with partial results shown after it. Audio and camera permissions are
 * requested only when their button is pressed, and that click returns once the request has been
 * made.
 */
package com.ellefen.idrsdk.demo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ellefen.idrsdk.IdrCallback;
import com.ellefen.idrsdk.MoIDR;
import com.ellefen.idrsdk.OcrParam;
import com.ellefen.idrsdk.demo.databinding.ActivityMainBinding;

public class MainActivity extends BaseActivity<ActivityMainBinding> {
    /**
     * Set to true as soon as startAsr is called, then corrected by its onError status or by the
     * stop callback.
     */
    private boolean bStart;
    /**
     * Nothing in this class clears it, so each session's final results are appended after those of
     * earlier sessions.
     */
    private String finalAsrResult = "";
    //申请权限
    private static final String[] AUDIO_PERMISSION = {Manifest.permission.RECORD_AUDIO};
    private static final String[] CAMERA_PERMISSION = {Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBinding.btnStart.setOnClickListener(v -> {
            if (ActivityCompat.checkSelfPermission(this, AUDIO_PERMISSION[0]) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, AUDIO_PERMISSION, 111);
                return;
            }
            // A nonzero stop code keeps recognition marked as running, so the button keeps its
            // stop label.
            if (bStart) {
                MoIDR.stopAsr(code -> {
                    if (code == 0) {
                        bStart = false;
                    } else {
                        bStart = true;
                        Toast.makeText(this, "停止语音识别失败：" + code, Toast.LENGTH_SHORT).show();
                    }
                    toggleButtonState();
                });
            } else {
                MoIDR.startAsr(new IdrCallback.IAsr() {

                    @Override
                    public void onRecState(int i) {

                    }

                    @Override
                    public void onFinalResult(String s) {
                        finalAsrResult += s;
                        showAsrText(finalAsrResult);
                    }

                    @Override
                    public void onPartialResult(String s) {
                        showAsrText(finalAsrResult + s);
                    }

                    @Override
                    public void onError(int error) {
                        // Status 0 is treated as recognition running; any other status marks it
                        // stopped and shows the code.
                        if (error == 0) {
                            bStart = true;
                        } else {
                            bStart = false;
                            Toast.makeText(MainActivity.this, "语音识别失败：" + error, Toast.LENGTH_SHORT).show();
                        }
                        toggleButtonState();
                    }
                });
                // Set before any callback so the button switches to its stop label at once;
                // onError can override it later.
                bStart = true;
                toggleButtonState();
            }
        });

        mBinding.btnOcr.setOnClickListener(v -> {
            // Only the image URL is set on the parameters; a successful result replaces the OCR
            // text view.
            OcrParam ocrParam = new OcrParam();
            ocrParam.url = "https://img1.baidu.com/it/u=149603282,3938195964&fm=253&fmt=auto&app=138&f=JPEG?w=800&h=1132";
            MoIDR.recognizeGenText(ocrParam, new IdrCallback.IOcr() {
                @Override
                public void onResult(String s) {
                    mBinding.tvOcrResult.setText(s);
                }

                @Override
                public void onError(int errorCode) {
                    Toast.makeText(MainActivity.this, "文字识别失败：" + errorCode, Toast.LENGTH_SHORT).show();
                }
            });
        });

        //跳转到chat界面
        mBinding.btnAskAI.setOnClickListener(v -> startActivity(new Intent(this, ChatActivity.class)));

        //触发语音合成
        mBinding.btnStartTTS.setOnClickListener(v->{
            String key = String.valueOf(mBinding.etTTS.getText());
            if(TextUtils.isEmpty(key)){
                return;
            }
            MoIDR.startTTS(key, new IdrCallback.ITts() {
                @Override
                public void onPlayState(int i) {

                }

                @Override
                public void onError(int i) {

                }
            });
        });

        //停止语音合成
        mBinding.btnStopTTS.setOnClickListener(v->MoIDR.stopTTS(i -> {

        }));

        //身份验证（二要素）
        mBinding.btnVerifyID.setOnClickListener(v->{
            String name = String.valueOf(mBinding.etName.getText());
            String idNo = String.valueOf(mBinding.etCertNo.getText());
            // Both fields must be non-empty; the progress bar stays visible until verifyID reports
            // back, and any nonzero code is shown as invalid identity.
            if(TextUtils.isEmpty(name) || TextUtils.isEmpty(idNo)){
                return;
            }
            mBinding.pb.setVisibility(View.VISIBLE);
            MoIDR.verifyID(name, idNo, code -> {
                mBinding.pb.setVisibility(View.GONE);
                if(code== 0){
                    Toast.makeText(MainActivity.this, "验证通过", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(MainActivity.this, "非法身份信息", Toast.LENGTH_SHORT).show();
                }
            });
        });
        //身份验证（人脸识别）
        mBinding.btnVerifyFace.setOnClickListener(v->{
            // Camera permission is checked before the fields, so even an empty form triggers the
            // request, with code 222.
            if (ActivityCompat.checkSelfPermission(this, CAMERA_PERMISSION[0]) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, CAMERA_PERMISSION, 222);
                return;
            }
            String name = String.valueOf(mBinding.etName.getText());
            String idNo = String.valueOf(mBinding.etCertNo.getText());
            if(TextUtils.isEmpty(name) || TextUtils.isEmpty(idNo)){
                return;
            }
            // Passes the application context and whether the current configuration is landscape.
            MoIDR.verifyFace(getApplicationContext(), name, idNo, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE, code -> {
                // Code 0 passes, 400, 401, 403, 418 and 424 each get their own message, and any
                // other code is reported as a face mismatch.
                switch(code){
                    case 0:
                        Toast.makeText(MainActivity.this, "验证通过", Toast.LENGTH_SHORT).show();
                        break;
                    case 400:
                        //参数为空
                        Toast.makeText(MainActivity.this, "参数为空", Toast.LENGTH_SHORT).show();
                        break;
                    case 401: //非法参数
                        Toast.makeText(MainActivity.this, "非法参数", Toast.LENGTH_SHORT).show();
                        break;
                    case 403://中断
                        Toast.makeText(MainActivity.this, "认证中断", Toast.LENGTH_SHORT).show();
                        break;
                    case 418://失败次数过多
                        Toast.makeText(MainActivity.this, "失败次数过多，请明天再试", Toast.LENGTH_SHORT).show();
                        break;
                    case 424://不存在
                        Toast.makeText(MainActivity.this, "认证信息不存在", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(MainActivity.this, "身份信息与人脸不匹配", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // MoIDR.release runs after the base class teardown, with a null callback.
        MoIDR.release(null);
    }

    @Override
    protected ActivityMainBinding createViewBinding() {
        return ActivityMainBinding.inflate(getLayoutInflater());
    }

    private void toggleButtonState() {
        if (mBinding != null) {
            // The label follows bStart: the stop text while recognition is marked running, the
            // start text otherwise.
            mBinding.btnStart.setText(bStart ? "停止实时语音识别" : "开启实时语音识别");
        }
    }

    private void showAsrText(String str) {
        if (mBinding != null) {
            mBinding.tvAsrResult.setText(str);
        }
    }
}
