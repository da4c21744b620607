/*
 * Persists the token and its expiry value in the private "MoIDR" SharedPreferences file. Saves use
 * apply, so they return before the write reaches disk. Reads fall back to an empty string and 0
 * when nothing is stored.
 */
package com.ellefen.idrsdk;

import android.content.Context;
import android.content.SharedPreferences;

final class SpUtil {

    private static final String KEY_TOKEN = "key_token";
    private static final String KEY_TOKEN_EXPIRE = "key_token_expire";

    private final SharedPreferences mPreferences;

    public SpUtil(Context context) {
        mPreferences = context.getSharedPreferences("MoIDR", Context.MODE_PRIVATE);
    }

    public void saveToken(String token) {
        mPreferences.edit().putString(KEY_TOKEN, token).apply();
    }

    public String getToken() {
        return mPreferences.getString(KEY_TOKEN, "");
    }

    public void saveTokenExpire(long tokenLifeTime) {
        mPreferences.edit().putLong(KEY_TOKEN_EXPIRE, tokenLifeTime).apply();
    }

    public long getTokenExpire() {
        return mPreferences.getLong(KEY_TOKEN_EXPIRE, 0L);
    }

}
