/*
 * Request bodies for the cloud calls; each subclass turns its own fields into JSON through one
 * shared Gson.
 */
package com.ellefen.idrsdk;

import com.google.gson.Gson;

/**
 * Request bodies of the cloud calls, sent as JSON.
 */
final class ApiParam {

    private static final Gson GSON = new Gson();

    private ApiParam() {

    }

    abstract static class Param {
        String toJson() {
            // Gson reads the runtime class here, so a ChatParam is written with question, city,
            // latitude, longitude and sessionId as keys, and a null field is left out.
            return GSON.toJson(this);
        }
    }

    static final class IDVerifyParam extends Param {
        String paramType;
        String identifyNum;
        String userName;
    }

    static final class FaceVerifyParam extends Param {
        long sceneId;
        String outerOrderNo;
        String productCode;
        String certType;
        String certName;
        String certNo;
        String metaInfo;
    }

    static final class GetFaceInfoParam extends Param {
        long sceneId;
        String certifyId;
    }

    static final class ChatParam extends Param {
        String question;
        String city;
        double latitude;
        double longitude;
        String sessionId;
    }
}
