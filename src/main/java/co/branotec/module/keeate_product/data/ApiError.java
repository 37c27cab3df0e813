/*
 * Turns the ways a request can fail (a Volley transport error, a JSON reply with an "error"
 * object, or plain text) into one code and message pair that the fetch callbacks pass on. Each
 * constructor fills the public fields. Only the JSON constructor sets a code.
 */
package co.branotec.module.keeate_product.data;

import android.content.Context;

import co.branotec.R;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class ApiError {

    /**
     * Both fields start empty, so a Volley error of a type not matched below leaves message as ""
     * rather than null.
     */
    public String code = "";
    public String message = "";

    public ApiError(Context context, VolleyError error) {
        int errorId = -1;

        // In Volley, NoConnectionError is a subclass of NetworkError, so it must be tested before
        // NetworkError or it would get the generic network message.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) { // network timeout error
            errorId = R.string.error_network_timeout;
        } else if (error instanceof AuthFailureError) { // authentication failure error
            errorId = R.string.error_auth_failure;
        } else if (error instanceof ServerError) { // server error
            errorId = R.string.error_server;
        } else if (error instanceof NetworkError) { // network error
            errorId = R.string.error_network;
        } else if (error instanceof ParseError) { // json parse error
            errorId = R.string.error_json_parse;
        }

        if (errorId != -1) {
            message = context.getString(errorId);
        }
    }

    public ApiError(Context context, JSONObject jsonObject) {
        JSONObject oError = jsonObject.optJSONObject("error");
        if(oError == null) {
            code ="";
            message = "Service Unavailable! Please contact administrator";
        } else {
            code = oError.optString("code");

            // getIdentifier returns 0 when no such resource exists. For code "404" it looks up the
            // string named "err_404", and the server's "detail" text is used only when that
            // resource is absent.
            int errorCodeId = context.getResources().getIdentifier("err_" + code, "string", context.getPackageName());
            message = errorCodeId == 0 ? oError.optString("detail") : context.getString(errorCodeId);
        }
    }

    public ApiError(String message) {
        this.message = message;
        // Null or empty text falls back to the fixed unavailable message, so this constructor
        // never leaves message empty.
        if(message == null || message.equals("")) {
            this.message = "Service Unavailable! Please contact administrator";
        }
    }

}
