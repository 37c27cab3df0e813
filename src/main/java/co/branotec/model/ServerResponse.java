/*
 * Carries a failed call back to its caller as a code plus a detail. It is built from one of three
 * sources: a status-0 reply body, a plain message, or a Volley error that ApiError turns into
 * text. Callers branch on getCode and show getDetail.
 */
package co.branotec.model;

import android.content.Context;

import co.branotec.module.keeate_product.data.ApiError;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Why a call to the content server failed: the server's error code and detail, or a local
 * message. The code is never null, and a failure found on this side has the code "", which none
 * of the server codes that the screens compare (0001, 0009, 1001, 2000, 2001) matches.
 */
public class ServerResponse {

    /**
     * Starts as "" because the message and Volley constructors never assign it, and a body without
     * an error object leaves it unchanged too.
     */
    private String code = "";
    private String detail;

    /**
     * A reply whose status is 0: {"status":0,"error":{"code":"…","detail":"…"}}.
     */
    public ServerResponse(JSONObject body) {
        JSONObject error = body.optJSONObject("error");
        if (error != null) {
            // optString gives "" for a missing key, so an error object that has no code still
            // leaves code non-null.
            code = error.optString("code");
            detail = error.optString("detail");
        }
    }

    public ServerResponse(String message) {
        detail = message;
    }

    /**
     * The message for the Volley error class, mapped by ApiError.
     */
    public ServerResponse(Context context, VolleyError error) {
        detail = new ApiError(context, error).message;
    }

    public String getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }
}
