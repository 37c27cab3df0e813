/*
 * Sends a form's answers to the API's submitForm endpoint with Volley and reports the result
 * through OnSubmitResponseListener. submit builds a POST StringRequest and queues it, so the
 * listener is called later, on either a response or an error. The request headers carry the API
 * credentials and access token held by MyApplication. The body parameters are the form id and the
 * Gson-serialized answers. When isShowProgress is set and the context is a MainActivity, a
 * progress indicator is shown before queuing and hidden again on both paths.
 */
package co.branotec.model;

import android.content.Context;

import co.branotec.R;
import co.branotec.activity.MainActivity;
import co.branotec.activity.SplashScreenActivity;
import co.branotec.application.MyApplication;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Form {
    public static void submit(final Context context, final String questionUUID, final List<JsonObject> answers, final boolean isShowProgress, final OnSubmitResponseListener listener) {
        String url = String.format("%s/submitForm", MyApplication.getInstance().getApiHostname());
        if (isShowProgress && (context instanceof MainActivity)) {
            ((MainActivity) context).showProgress(true);
        }
        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (isShowProgress && (context instanceof MainActivity)) {
                            ((MainActivity) context).showProgress(false);
                        }
                        try {
                            JSONObject objResponse = new JSONObject(response);
                            // Status 0 passes a ServerResponse built from the body; any other
                            // status passes null, so callers must handle a null argument. A body
                            // with no status key reads as 0 through optInt.
                            int status = objResponse.optInt("status");
                            if (status==0) {
                                ServerResponse serverResponse = new ServerResponse(objResponse);
                                if (listener!=null) {
                                    listener.onEvent(serverResponse);
                                }
                            }
                            else {
                                if (listener!=null) {
                                    listener.onEvent(null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not JSON yields a ServerResponse carrying the
                            // localized parse-error text instead.
                            ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
                            if (listener!=null) {
                                listener.onEvent(serverResponse);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isShowProgress && (context instanceof MainActivity)) {
                            ((MainActivity) context).showProgress(false);
                        }
                        // The splash screen's progress indicator is hidden here on the error path
                        // only; the success path does not touch it.
                        if (context instanceof SplashScreenActivity) {
                            SplashScreenActivity controller = (SplashScreenActivity) context;
                            controller.setProgressVisible(false);
                        }
                        ServerResponse serverResponse = new ServerResponse(context, error);
                        if (listener!=null) {
                            listener.onEvent(serverResponse);
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Authorization is the API key and secret joined by a colon, so key k and secret s
                // give "k:s".
                headers.put("Authorization", String.format("%s:%s", MyApplication.getInstance().getApiKey(), MyApplication.getInstance().getApiSecret()));
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("form", questionUUID);
                Gson gson = new Gson();
                // The answers travel as one form field holding a JSON array string, next to the
                // "form" field holding questionUUID.
                params.put("answers", gson.toJson(answers));
                return params;
            }
        };
        // Turns off Volley's response caching, so no stored reply is kept or reused for this
        // submission.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Callback whose argument is null when the server reports a non-zero status.
     */
    public interface OnSubmitResponseListener {
        void onEvent(ServerResponse serverResponse);
    }
}
