/*
 * Plain stand-in for the face-capture SDK's factory (the SDK is not served and drives a camera).
 */
package com.alipay.face.api;

import android.content.Context;

public class ZIMFacadeBuilder {

    public static ZIMFacade create(Context context) {
        return new ZIMFacade();
    }
}
