/*
 * Wraps two device-registration calls to the API host. getNewDeviceID posts the device MAC address
 * and gets back a device ID and an embedded-license flag. verifyDeviceID posts a device ID and
 * gets back the business, player, package and access token tied to it. Both build a Volley POST
 * StringRequest with caching off, queue it on the application's request queue and return at once.
 * The result arrives later through a listener, which receives either parsed data with a null
 * ServerResponse or nulls plus a ServerResponse describing the failure.
 */
package co.branotec.model;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import co.branotec.R;
import co.branotec.activity.SplashScreenActivity;
import co.branotec.application.MyApplication;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import app.shared.helper.NetworkHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Core {

    /**
     * On success deviceID is non-null and response is null. On every error path deviceID is null,
     * isEmbeddedLicense is false and response carries the error.
     */
    public interface OnGetNewDeviceIDResponseListener {
        void onEvent(@Nullable String deviceID, boolean isEmbeddedLicense, @Nullable ServerResponse response);
    }

    public static void getNewDeviceID(final Context context, final OnGetNewDeviceIDResponseListener listener) {
        String url = String.format("%s/getNewDeviceIDWithCheckingEmbeddedLicense", MyApplication.getInstance().getApiHostname());

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    // optInt returns 0 when status is missing or not a number, so a reply without
                    // a status is handled like an explicit failure and passed to ServerResponse.
                    int status = jsonResponse.optInt("status");
                    if (status == 0) {
                        ServerResponse responseData = new ServerResponse(jsonResponse);

                        if (listener != null) listener.onEvent(null, false, responseData);
                    } else {
                        JSONObject jsonData = jsonResponse.optJSONObject("data");

                        String deviceID = jsonData.optString("device_id");
                        // Only the value 1 counts as embedded; 0, a missing key or another number
                        // such as 2 maps to false.
                        int isEmbeddedLicense = jsonData.optInt("is_embedded_license", 0);

                        if (listener != null) listener.onEvent(deviceID, isEmbeddedLicense == 1, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // Reached when the body is not valid JSON; the listener then gets a localized
                    // parse-error message instead of server details.
                    ServerResponse responseData = new ServerResponse(context.getString(R.string.error_json_parse));

                    if (listener != null) listener.onEvent(null, false, responseData);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley routes network failures, timeouts and non-success HTTP statuses here; the
                // ServerResponse is built from the VolleyError together with the context.
                ServerResponse responseData = new ServerResponse(context, error);

                if (listener != null) listener.onEvent(null, false, responseData);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params to newest device id url
                Map<String, String> params = new HashMap<>();

                // Volley calls getParams while building the body, so the MAC address is read at
                // send time and posted as a form field.
                params.put("mac_address", NetworkHelper.getDeviceMacAddress());
                Log.i("TAG_DEBUG_MAC", params.get("mac_address"));

                return params;
            }
        };

        // Turns off Volley's response cache so each call reaches the server instead of reusing an
        // earlier reply.
        strReq.setShouldCache(false);

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(strReq);
    }

    /**
     * On success the four data arguments come from the reply and response is null; on any error
     * all four are null and response carries the error.
     */
    public interface OnVerifyDeviceIDResponseListener {
        void onEvent(@Nullable Business business, @Nullable Player player, @Nullable Package signagePackage, @Nullable String accessToken, @Nullable ServerResponse response);
    }

    /**
     * Shorthand that shows the splash progress indicator.
     */
    public static void verifyDeviceID(final Context context, final String deviceID, final OnVerifyDeviceIDResponseListener listener) {
        verifyDeviceID(context, deviceID, true, listener);
    }

    public static void verifyDeviceID(final Context context, final String deviceID, final boolean isShowProgress, final OnVerifyDeviceIDResponseListener listener) {
        String url = String.format("%s/verifyDeviceID", MyApplication.getInstance().getApiHostname());

        // Progress is toggled only when the caller is a SplashScreenActivity; with any other
        // Context the request runs without UI changes.
        if (isShowProgress) {
            if (context instanceof SplashScreenActivity) {
                ((SplashScreenActivity) context).setProgressVisible(true);
            }
        }

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isShowProgress) {
                    if (context instanceof SplashScreenActivity) {
                        ((SplashScreenActivity) context).setProgressVisible(false);
                    }
                }

                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    int status = jsonResponse.optInt("status");
                    if (status == 0) {
                        ServerResponse responseData = new ServerResponse(jsonResponse);

                        if (listener != null) listener.onEvent(null, null, null, null, responseData);
                    } else {
                        JSONObject jsonData = jsonResponse.optJSONObject("data");

                        Business business = Business.convertToObject(jsonData.optJSONObject("business"));
                        Player player = Player.convertToObject(jsonData.optJSONObject("player"));
                        Package pack = Package.convertToObject(jsonData.optJSONObject("package"));
                        // access_token becomes an empty string when absent, and each converter
                        // above receives null when its section is missing.
                        String accessToken = jsonData.optString("access_token");

                        if (listener != null) listener.onEvent(business, player, pack, accessToken, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    ServerResponse responseData = new ServerResponse(context.getString(R.string.error_json_parse));

                    if (listener != null) listener.onEvent(null, null, null, null, responseData);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The indicator is hidden here for a splash-screen caller whatever value
                // isShowProgress had.
                if (context instanceof SplashScreenActivity) {
                    ((SplashScreenActivity) context).setProgressVisible(false);
                }

                ServerResponse responseData = new ServerResponse(context, error);

                if (listener != null) listener.onEvent(null, null, null, null, responseData);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting params to verify device id url
                Map<String, String> params = new HashMap<>();
                params.put("device_id", deviceID);
                return params;
            }
        };

        strReq.setShouldCache(false);

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(strReq);
    }
}
