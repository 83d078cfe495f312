package com.zalvitro.bf;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "data" object of the SDK's login answer, which carries the access token.
 */
public class TokenInfo {
    private String accessToken;

    /**
     * Returns null when the text is no JSON object.
     */
    public static TokenInfo parseJson(String json) {
        try {
            TokenInfo tokenInfo = new TokenInfo();
            tokenInfo.accessToken = new JSONObject(json).optString("access_token");
            return tokenInfo;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(accessToken);
    }
}
