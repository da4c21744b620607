package com.ellefen.idrsdk;

/**
 * Replies of the cloud calls, read by Gson: {success, data: {code, resultObject}}.
 */
final class ApiResult {

    private ApiResult() {

    }

    static class Result<T> {
        boolean success;
        Data<T> data;
    }

    static class Data<T> {
        String code;
        T resultObject;
    }

    static final class IDVerifyResult extends Result<IDVerifyResult.Verdict> {
        static final class Verdict {
            // "1": name and number match
            String bizCode;
        }
    }

    static final class FaceVerifyResult extends Result<FaceVerifyResult.Certify> {
        static final class Certify {
            String certifyId;
        }
    }

    static final class GetFaceInfoResult extends Result<GetFaceInfoResult.Verdict> {
        static final class Verdict {
            // "T": the face matches
            String passed;
        }
    }

    /** {success, data: {token, expireTime}} */
    static final class TokenResult {
        boolean success;
        Token data;

        static final class Token {
            String token;
            long expireTime;
        }
    }

    /** One line of the streamed answer. */
    static final class AnswerPiece {
        String content;
    }
}
