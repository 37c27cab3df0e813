/*
 * Sends the list of cached file names to the API in a Volley POST to sendCachedFiles. The request
 * carries the application's key, secret and access token as headers. The call returns at once, and
 * the outcome is only written to the log; nothing is returned to the caller.
 */
package co.branotec.model;

import android.content.Context;
import android.util.Log;

import co.branotec.R;
import co.branotec.activity.SplashScreenActivity;
import co.branotec.application.MyApplication;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Debug {

    public static void cachedFiles(final Context context, final List<String> files) {
        String url = String.format("%s/sendCachedFiles", MyApplication.getInstance().getApiHostname());

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    // A status of 0, or a missing status because optInt defaults to 0, logs the
                    // server's error detail; any other status counts as success and is not logged.
                    int status = jsonResponse.optInt("status");
                    if (status == 0) {
                        ServerResponse responseData = new ServerResponse(jsonResponse);

                        Log.i("TAG_DEBUG_FILES", "ERROR: " + responseData.getDetail());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // Reached when the body is not JSON; only a localized parse-error message is
                    // logged.
                    ServerResponse responseData = new ServerResponse(context.getString(R.string.error_json_parse));

                    Log.i("TAG_DEBUG_FILES", "ERROR: " + responseData.getDetail());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the splash progress indicator on failure, although this method never shows
                // it.
                if (context instanceof SplashScreenActivity) {
                    ((SplashScreenActivity) context).setProgressVisible(false);
                }

                ServerResponse responseData = new ServerResponse(context, error);

                Log.i("TAG_DEBUG_FILES", "ERROR: " + responseData.getDetail());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Authorization is the API key and secret joined by a colon; Volley reads these
                // headers when it sends the request.
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // Adding cached files to params
                for (int i = 0; i < files.size(); i++) {
                    // Each name becomes an indexed form field, so ["a.mp4","b.png"] is sent as
                    // files[0]=a.mp4 and files[1]=b.png; an empty list sends no fields.
                    params.put("files[" + i + "]", files.get(i));
                    Log.i("TAG_DEBUG_FILES", "FILE: " + files.get(i));
                }
                return params;
            }
        };

        strReq.setShouldCache(false);

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(strReq);
    }
}
