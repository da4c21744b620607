/*
 * Plain stand-in for the face-capture SDK's callback (the SDK is not served and drives a camera).
 */
package com.alipay.face.api;

public interface ZIMCallback {
    /** Returns true when the SDK may close its screen. */
    boolean response(ZIMResponse response);
}
