/*
 * Fetches the video IDs of a playlist from the YouTube Data API and reports them through a
 * callback. getVideos builds the request URL and queues an uncached GET on the application's
 * request queue. Its success handler parses the "items" array and calls onResult with the IDs in
 * response order, and onError is called when parsing throws or the request fails.
 */
package co.branotec.model;

import android.content.Context;
import android.util.Log;

import co.branotec.R;
import co.branotec.application.MyApplication;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubePlaylist {

	public interface OnGetVideosResponseListener{
		public void onResult(String[] response);
		public void onError(ServerResponse error);
	}

	public static void getVideos(final Context context, String playlist_id, final OnGetVideosResponseListener listener){

		// maxResults=20 caps the reply at 20 items, and no further page is requested, so a longer
		// playlist returns only its first 20 IDs.
		String url = String.format("%splaylistItems?part=snippet&playlistId=%s&key=%s&maxResults=20",
				MyApplication.getInstance().getYoutubeApiUrl(), playlist_id, context.getString(R.string.youtube_api_key));

		Request<String> request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject data = new JSONObject(response);
					JSONArray jsonArray = data.optJSONArray("items");
					String[] out = new String[jsonArray.length()];
					for(int i=0; i<jsonArray.length(); i++){
						// A missing "snippet" throws JSONException and routes to onError, while a
						// missing videoId leaves an empty string in that slot.
						out[i] = jsonArray.optJSONObject(i).getJSONObject("snippet").optJSONObject("resourceId").optString("videoId");
						Log.i("TAG_DEBUG_YOUTUBE", "YOUTUBE ID: "+out[i]);
					}
					listener.onResult(out);
				} catch (JSONException e) {
					e.printStackTrace();
					listener.onError(new ServerResponse(e.getLocalizedMessage()));
				}

				Log.i("TAG_DEBUG_YOUTUBE", "RESPONSE: "+response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ServerResponse err = new ServerResponse(context, error);

				if(listener!=null) listener.onError(err);
			}
		});
		// With the cache disabled, every call fetches the current playlist instead of replaying an
		// earlier response.
		request.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(request);
	}

}
