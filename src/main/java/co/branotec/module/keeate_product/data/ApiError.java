package co.branotec.module.keeate_product.data;

import android.content.Context;

import co.branotec.R;

import e.a.a.a_2;
import e.a.a.i_2;
import e.a.a.k_2;
import e.a.a.l;
import e.a.a.r;
import e.a.a.s;
import e.a.a.t;

import org.json.JSONObject;

/**
 * An error code and a user-facing message. Both start as "" rather than null.
 */
public class ApiError {

    public String code = "";
    public String message = "";

    /**
     * Request error types not listed below leave message as "".
     */
    public ApiError(Context context, t error) {
        int errorId = -1;

        if (error instanceof s || error instanceof k_2) { // network timeout error
            errorId = R.string.error_network_timeout;
        } else if (error instanceof a_2) { // authentication failure error
            errorId = R.string.error_auth_failure;
        } else if (error instanceof r) { // server error
            errorId = R.string.error_server;
        } else if (error instanceof i_2) { // network error
            errorId = R.string.error_network;
        } else if (error instanceof l) { // json parse error
            errorId = R.string.error_json_parse;
        }

        if (errorId != -1) {
            message = context.getString(errorId);
        }
    }

    /**
     * Looks for a string resource named "err_" plus the server code. For example, code "42" looks
     * up err_42. getIdentifier returns 0 when there is no such resource, and then the server's
     * "detail" text is used. With no "error" object at all, the fixed fallback text is used.
     */
    public ApiError(Context context, JSONObject jsonObject) {
        JSONObject oError = jsonObject.optJSONObject("error");
        if(oError == null) {
            code ="";
            message = "Service Unavailable! Please contact administrator";
        } else {
            code = oError.optString("code");

            int errorCodeId = context.getResources().getIdentifier("err_" + code, "string", context.getPackageName());
            message = errorCodeId == 0 ? oError.optString("detail") : context.getString(errorCodeId);
        }
    }

    /**
     * A null or empty message is replaced by the fixed fallback text.
     */
    public ApiError(String message) {
        this.message = message;
        if(message == null || message.equals("")) {
            this.message = "Service Unavailable! Please contact administrator";
        }
    }

}
