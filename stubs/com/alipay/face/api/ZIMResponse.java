/*
 * Plain stand-in for the face-capture SDK's result (the SDK is not served and drives a camera).
 */
package com.alipay.face.api;

public class ZIMResponse {
    /** 1000: capture done. The verdict itself is the server's. */
    public int code;
}
