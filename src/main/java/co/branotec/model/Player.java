/*
 * Holds one player device's settings and wraps the backend calls that report download progress and
 * ad displays and fetch campaigns for that device. A Player is filled from server JSON by
 * convertToObject, turned back into JSON by getJSONString for the "player" preference, and passed
 * between components as a Parcel. Each network method builds a POST from MyApplication's host,
 * credentials and stored FileDownloadStatusLog entries, then sends it through Volley or OkHttp. A
 * reply whose "status" is 0 becomes a ServerResponse error. Other replies are unpacked, in some
 * cases committed to SharedPreferences, and handed to one of the listener interfaces declared at
 * the end.
 */
package co.branotec.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import co.branotec.R;
import co.branotec.activity.SplashScreenActivity;
import co.branotec.application.MyApplication;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain mutable holder. Every setter stores its argument with no range or null check, so any value
 * the server sends, including negatives or empty text, is kept as is. When a field is added it
 * must be added in four places that are kept in step by hand: the Parcel constructor,
 * writeToParcel, convertToObject and getJSONString.
 */
public class Player implements Parcelable {
    /**
     * Values meant for the player_campaign_source parameters below. The short overloads of
     * checkCampaign and getCampaignMetadata pass 0, which equals neither constant.
     */
    public final static int PLAYER_CAMPAIGN_SOURCE_CAMPAIGN = 1;
    public final static int PLAYER_CAMPAIGN_SOURCE_USB = 2;
    /**
     * These defaults hold only for a Player made with the no-argument constructor and not yet
     * changed by setters. The Parcel constructor overwrites every field, and convertToObject
     * applies its own fallbacks, for example 0 rather than 270 for portrait_rotation_angle when
     * the key is absent.
     */
    private int regular_portrait = 0, portrait_rotation_angle = 270, low_performance_device = 0, delay_time_startup = 10, lock_screen_app = 0, large_data_format = 0;
    /**
     * These start at 0. In convertToObject, no_motion_delay, restart_app_when_disconnect and
     * use_gapless_video keep that 0 when their key is absent or JSON null.
     */
    private int status, no_motion_delay, restart_app_when_disconnect, use_gapless_video;
    /**
     * Text settings; shutdown_time and daily_restart start as "-1". The fields that
     * convertToObject guards (data_latitude, data_longitude, config, motion_software_path) stay
     * null when the server omits them, so readers of these getters must allow null.
     */
    private String name, device_id, created, updated, date_expire, shutdown_time = "-1", daily_restart = "-1", preferred_wifi_ssid = null, unlock_screen_passcode, uuid, data_latitude, data_longitude, config, motion_software_path;

    /**
     * Used by convertToObject; leaves the field initialisers above in effect until the setters
     * run.
     */
    public Player() {
    }

    /**
     * Reads the 24 fields in exactly the order writeToParcel writes them. A Parcel carries no
     * field names, so reordering, adding or dropping one read without the matching write shifts
     * every later value into the wrong field, or reads a string slot as an int.
     */
    protected Player(Parcel in) {
        uuid = in.readString();
        name = in.readString();
        device_id = in.readString();
        created = in.readString();
        updated = in.readString();
        date_expire = in.readString();
        regular_portrait = in.readInt();
        portrait_rotation_angle = in.readInt();
        low_performance_device = in.readInt();
        shutdown_time = in.readString();
        daily_restart = in.readString();
        delay_time_startup = in.readInt();
        lock_screen_app = in.readInt();
        unlock_screen_passcode = in.readString();
        preferred_wifi_ssid = in.readString();
        large_data_format = in.readInt();
        status = in.readInt();
        data_latitude = in.readString();
        data_longitude = in.readString();
        motion_software_path = in.readString();
        no_motion_delay = in.readInt();
        config = in.readString();
        restart_app_when_disconnect = in.readInt();
        use_gapless_video = in.readInt();
    }

    /**
     * Required by Parcelable: the framework looks up this static field by name to rebuild Players,
     * and arrays of them, from a Parcel.
     */
    public static final Creator<Player> CREATOR = new Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel in) {
            // Delegates to the protected constructor, which consumes the Parcel from its current
            // read position.
            return new Player(in);
        }

        @Override
        public Player[] newArray(int size) {
            // Returns an array of nulls of the requested length; the framework fills the slots
            // afterwards.
            return new Player[size];
        }
    };

    /**
     * Raw config text as the server sent it, or null when it was missing or null. It is not parsed
     * here.
     */
    public String getConfig() {
        return config;
    }

    public String getCreated() {
        return created;
    }

    /**
     * "-1" unless set otherwise; convertToObject uses the same "-1" fallback when the key is
     * absent.
     */
    public String getDailyRestart() {
        return daily_restart;
    }

    public String getDataLatitude() {
        return data_latitude;
    }

    public String getDataLongitude() {
        return data_longitude;
    }

    public String getDateExpire() {
        return date_expire;
    }

    /**
     * 10 on a fresh Player and when convertToObject finds no delay_time_startup key. The metadata
     * and campaign checks also commit this value to its own "delay_time_startup" preference next
     * to the serialized player.
     */
    public int getDelayTimeStartup() {
        return delay_time_startup;
    }

    public String getDeviceId() {
        return device_id;
    }

    public int getLargeDataFormat() {
        return large_data_format;
    }

    public int getLockScreenApp() {
        return lock_screen_app;
    }

    public int getLowPerformanceDevice() {
        return low_performance_device;
    }

    public String getMotionSoftwarePath() {
        return motion_software_path;
    }

    public String getName() {
        return name;
    }

    public int getNoMotionDelay() {
        return no_motion_delay;
    }

    /**
     * 270 on a fresh Player but 0 after convertToObject when the key is absent, so the source of
     * the object decides the default.
     */
    public int getPortraitRotationAngle() {
        return portrait_rotation_angle;
    }

    /**
     * Empty text, not null, after convertToObject when the key is absent; null on a fresh Player.
     */
    public String getPreferredWIFISSID() {
        return preferred_wifi_ssid;
    }

    public int getRegularPortrait() {
        return regular_portrait;
    }

    public int getRestartAppWhenDisconnect() {
        return restart_app_when_disconnect;
    }

    public String getShutdownTime() {
        return shutdown_time;
    }

    public int getStatus() {
        return status;
    }

    /**
     * convertToObject falls back to the literal "9999" when this key is missing.
     */
    public String getUnlockScreenPasscode() {
        return unlock_screen_passcode;
    }

    public String getUpdated() {
        return updated;
    }

    public int getUseGaplessVideo() {
        return use_gapless_video;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * No parsing or validation; the text is stored and later written back out unchanged by
     * getJSONString and writeToParcel.
     */
    public void setConfig(String config) {
        this.config = config;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setDailyRestart(String daily_restart) {
        this.daily_restart = daily_restart;
    }

    public void setDataLatitude(String data_latitude) {
        this.data_latitude = data_latitude;
    }

    public void setDataLongitude(String data_longitude) {
        this.data_longitude = data_longitude;
    }

    public void setDateExpire(String date_expire) {
        this.date_expire = date_expire;
    }

    public void setDelayTimeStartup(int delay_time_startup) {
        this.delay_time_startup = delay_time_startup;
    }

    public void setDeviceId(String device_id) {
        this.device_id = device_id;
    }

    public void setLargeDataFormat(int large_data_format) {
        this.large_data_format = large_data_format;
    }

    public void setLockScreenApp(int lock_screen_app) {
        this.lock_screen_app = lock_screen_app;
    }

    public void setLowPerformanceDevice(int low_performance_device) {
        this.low_performance_device = low_performance_device;
    }

    public void setMotionSoftwarePath(String motion_software_path) {
        this.motion_software_path = motion_software_path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNoMotionDelay(int no_motion_delay) {
        this.no_motion_delay = no_motion_delay;
    }

    /**
     * Any int is accepted; no check limits it to particular angles.
     */
    public void setPortraitRotationAngle(int portrait_rotation_angle) {
        this.portrait_rotation_angle = portrait_rotation_angle;
    }

    public void setPreferredWIFISSID(String preferred_wifi_ssid) {
        this.preferred_wifi_ssid = preferred_wifi_ssid;
    }

    public void setRegularPortrait(int regular_portrait) {
        this.regular_portrait = regular_portrait;
    }

    public void setRestartAppWhenDisconnect(int restart_app_when_disconnect) {
        this.restart_app_when_disconnect = restart_app_when_disconnect;
    }

    public void setShutdownTime(String shutdown_time) {
        this.shutdown_time = shutdown_time;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUnlockScreenPasscode(String unlock_screen_passcode) {
        this.unlock_screen_passcode = unlock_screen_passcode;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void setUseGaplessVideo(int use_gapless_video) {
        this.use_gapless_video = use_gapless_video;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * A null array gives an empty list rather than null. An entry that is not a JSON object comes
     * back from optJSONObject as null, convertToObject returns null for it, and it is dropped. For
     * example [{...}, 5, {...}] yields two Players, so the result can be shorter than the input.
     */
    public static List<Player> convertToArray(JSONArray jsonArray) {
        if (jsonArray == null)
            return new ArrayList<>();
        List<Player> rv = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Player m = Player.convertToObject(jsonArray.optJSONObject(i));
            if (m != null)
                rv.add(m);
        }
        return rv;
    }

    /**
     * Returns null only for a null input; any object, even {}, yields a Player. Plain opt calls
     * turn an absent key into "" for strings and 0 for ints unless a fallback is given, so {}
     * gives uuid "", status 0, delay_time_startup 10, daily_restart "-1" and preferred_wifi_ssid
     * "".
     */
    public static Player convertToObject(JSONObject json) {
        if (json == null)
            return null;
        Player player = new Player();
        player.setUuid(json.optString("uuid"));
        player.setName(json.optString("name"));
        player.setDeviceId(json.optString("device_id"));
        player.setCreated(json.optString("created"));
        player.setUpdated(json.optString("updated"));
        player.setDateExpire(json.optString("date_expire"));
        // No fallback is given, so a missing or non-numeric status reads as 0.
        player.setStatus(json.optInt("status"));
        player.setRegularPortrait(json.optInt("regular_portrait", 0));
        // Absent key gives 0 here, which differs from the 270 field default of a fresh Player.
        player.setPortraitRotationAngle(json.optInt("portrait_rotation_angle", 0));
        player.setLowPerformanceDevice(json.optInt("low_performance_device", 0));
        player.setShutdownTime(json.optString("shutdown_time", "-1"));
        player.setDailyRestart(json.optString("daily_restart", "-1"));
        // The fallback of 10 matches the field default, so a missing value gives the same startup
        // delay either way.
        player.setDelayTimeStartup(json.optInt("delay_time_startup", 10));
        player.setLockScreenApp(json.optInt("lock_screen_app", 0));
        player.setUnlockScreenPasscode(json.optString("unlock_screen_passcode", "9999"));
        player.setPreferredWIFISSID(json.optString("preferred_wifi_ssid", ""));
        // Read without a guard; absent or non-numeric gives 0, matching the field default.
        player.setLargeDataFormat(json.optInt("large_data_format"));

        // isNull is true both when the key is missing and when it holds JSON null, and the equals
        // check also skips the four-letter text "null". In all three cases the setter is not
        // called and the field stays null.
        if (!json.isNull("data_latitude") && !json.optString("data_latitude").equals("null"))
            player.setDataLatitude(json.optString("data_latitude"));
        if (!json.isNull("data_longitude") && !json.optString("data_longitude").equals("null"))
            player.setDataLongitude(json.optString("data_longitude"));
        // Once the guard passes, the key exists, so config receives the server's text; a missing
        // config leaves the field null rather than "{}".
        if (!json.isNull("config") && !json.optString("config").equals("null"))
            player.setConfig(json.optString("config", "{}"));
        if (!json.isNull("motion_software_path") && !json.optString("motion_software_path").equals("null"))
            player.setMotionSoftwarePath(json.optString("motion_software_path", ""));
        // Unlike the string guards there is no check for the text "null"; optInt itself falls back
        // to 0 for a value it cannot read as a number.
        if (!json.isNull("no_motion_delay"))
            player.setNoMotionDelay(json.optInt("no_motion_delay", 0));
        // Set only when the key is present and not JSON null; otherwise the field keeps 0.
        if (json.has("restart_app_when_disconnect") && !json.isNull("restart_app_when_disconnect"))
            player.setRestartAppWhenDisconnect(json.optInt("restart_app_when_disconnect"));
        if (json.has("use_gapless_video") && !json.isNull("use_gapless_video"))
            player.setUseGaplessVideo(json.optInt("use_gapless_video"));
        return player;
    }

    /**
     * Posts every stored download log to notifyDownloadingFileInCampaign and reports a boolean.
     * The listener gets (false, error) on transport, HTTP or parse failure or when status is 0,
     * otherwise (data, null). So (false, null) means the server answered normally but "data" was
     * false or absent.
     */
    public static void downloading(Context context, String player_uuid, int player_campaign_source, int player_campaign_source_id, String tag, final OnBooleanResponseListener listener) {
        // The route is appended to the API host with a slash, so a host "H" gives
        // "H/notifyDownloadingFileInCampaign". The host is read once, when this method runs.
        String url = String.format("%s/notifyDownloadingFileInCampaign", MyApplication.getInstance().getApiHostname());
        Request<?> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.i("TAG_DEBUG_TRACK", response);
                    // A body that is not JSON throws JSONException and is reported through the
                    // catch below with the localized parse-error text.
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing status also reads as 0, so any reply without a nonzero status
                    // counts as an error and the whole object is handed to ServerResponse.
                    if (jsonObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(jsonObject);
                        if (listener != null) listener.onEvent(false, serverResponse);
                    } else {
                        // optBoolean accepts true or the text "true"; anything else, including a
                        // missing key, gives false.
                        boolean status = jsonObject.optBoolean("data", false);
                        if (listener != null) listener.onEvent(status, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
                    if (listener != null) listener.onEvent(false, serverResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the splash progress indicator whenever the context is a
                // SplashScreenActivity, regardless of whether it was shown; other contexts have
                // nothing to hide.
                if (context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);

                // Wraps the VolleyError, with the context passed along, so the listener receives
                // the same ServerResponse type as on the other failure paths.
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) listener.onEvent(false, serverResponse);
            }
        }) {
            // Volley calls this when it sends the request. Authorization is the API key and secret
            // joined by a colon, and AccessToken goes in its own header. Both are read from
            // MyApplication at send time, so a token that changes after queuing is still used.
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            // Logs are loaded from storage when Volley builds the body, not when downloading is
            // called. Each log adds three indexed fields. With two logs the body has clog_uuid[0],
            // clog_total_file[0], clog_downloaded_file[0] and the same three with [1], six in all.
            // With no logs the body is empty.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                List<FileDownloadStatusLog> logs = FileDownloadStatusLog.getLogs(context);
                for (int i = 0; i < logs.size(); i++) {
                    params.put("clog_uuid[" + i + "]", logs.get(i).getCampaign().getUuid());
                    params.put("clog_total_file[" + i + "]", String.valueOf(logs.get(i).getTotalFile()));
                    params.put("clog_downloaded_file[" + i + "]", String.valueOf(logs.get(i).getDownloaded()));
                }

                return params;
            }

        };
        // Turns off Volley's response cache, so every call reaches the server and no earlier reply
        // is replayed.
        request.setShouldCache(false);
        // Queued under the caller's tag, unlike the campaign checks, which use the untagged queue
        // method.
        MyApplication.getInstance().addToRequestQueueWithTag(request, tag);
    }

    /**
     * Sends ad display reports to the business's report server as OkHttp multipart form data. The
     * listener gets the count returned in "data", or 0 plus a ServerResponse on failure. So 0 with
     * a null ServerResponse means the server accepted the call but reported none tracked.
     */
    public static void trackingAd(Context context, List<AdsDisplayReport> reports, boolean isShowProgress, final OnTrackingResponseListener listener) {
        // The indicator is shown only when asked for and only for a splash context; both callbacks
        // below hide it under the same condition.
        if (isShowProgress && context instanceof SplashScreenActivity)
            ((SplashScreenActivity) context).setProgressVisible(true);

        // The host comes from Business rather than from the API host the other calls use;
        // checkCampaign updates Business from the reply's ads_report_server.
        String url = String.format("%s/index.php/api/service/v1/tracking", MyApplication.getInstance().getBusiness().getAdsReportServer());
        Log.i("TAG_DEBUG_TRACKING", "URL: " + url);

        // player_uuid comes from the application's current Player, not from a parameter, so that
        // Player must already be set before this call.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("player_uuid", MyApplication.getInstance().getPlayer().getUuid());

        // Six parts per report, each indexed by its position in the list. Three reports give 18
        // parts plus player_uuid, 19 in all; an empty list sends player_uuid alone.
        for (int i = 0; i < reports.size(); i++) {
            multipartBuilder.addFormDataPart("ad_id[" + i + "]", String.valueOf(reports.get(i).getId()));
            multipartBuilder.addFormDataPart("ad_uuid[" + i + "]", reports.get(i).getAd_uuid());
            multipartBuilder.addFormDataPart("ad_name[" + i + "]", reports.get(i).getAd_name());
            multipartBuilder.addFormDataPart("display_start[" + i + "]", String.valueOf(reports.get(i).getDisplay_start()));
            multipartBuilder.addFormDataPart("display_end[" + i + "]", String.valueOf(reports.get(i).getDisplay_end()));
            multipartBuilder.addFormDataPart("duration[" + i + "]", String.valueOf(reports.get(i).getDuration()));
        }

        // build() freezes the parts; nothing can be added after this point.
        MultipartBody multipartBody = multipartBuilder.build();

        // Only the business's ads report API key is sent as Authorization. This call carries no
        // AccessToken header and no key:secret pair.
        okhttp3.Request request = new okhttp3.Request.Builder()
                .addHeader("Authorization", MyApplication.getInstance().getBusiness().getAdsReportApiKey())
                .url(url)
                .post(multipartBody)
                .build();

        // enqueue returns at once. OkHttp runs both callbacks on its own worker thread, so the
        // listener is called off the main thread, unlike the Volley methods, whose listeners
        // Volley delivers on the main thread.
        MyApplication.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();

                if (isShowProgress && context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);

                // The exception's message becomes the error text; getLocalizedMessage can return
                // null for some exceptions.
                ServerResponse serverResponse = new ServerResponse(e.getLocalizedMessage());
                if (listener != null) listener.onEvent(0, serverResponse);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                if (isShowProgress && context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);

                // The body can be read only once, and string() also closes it, so it is kept in a
                // local for logging and parsing.
                String responseString = response.body().string();

                try {
                    Log.i("TAG_DEBUG_TRACKING", responseString);
                    JSONObject jsonObject = new JSONObject(responseString);
                    // As in the Volley calls, a missing status counts as 0 and is reported as an
                    // error.
                    if (jsonObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(jsonObject);
                        if (listener != null) listener.onEvent(0, serverResponse);
                    } else {
                        // "data" is read as an int; a missing or non-numeric value yields 0, the
                        // same number the failure paths pass.
                        if (listener != null) listener.onEvent(jsonObject.optInt("data"), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // A non-JSON body, such as an HTML error page from the report server, ends
                    // here with the parse-error text.
                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
                    if (listener != null) listener.onEvent(0, serverResponse);
                }
            }
        });
    }

    /**
     * Same request and reply handling as the single-campaign downloading, sent to the plural
     * notifyDownloadingFileInCampaigns route. The body again holds all stored logs, read at send
     * time.
     */
    public static void downloading(Context context, Map<Campaign, List<String>> map, String tag, final OnBooleanResponseListener listener) {
        List<DownloadObject> all = DownloadObject.getAllCached(context);
        Map<String, Boolean> has_file = new HashMap<>();
        for (int i = 0; i < all.size(); i++) {
            if (!has_file.containsKey(all.get(i).getUrl()))
                has_file.put(all.get(i).getUrl(), true);
        }

        // Host plus "/notifyDownloadingFileInCampaigns"; the single-campaign route differs only by
        // the final "s".
        String url = String.format("%s/notifyDownloadingFileInCampaigns", MyApplication.getInstance().getApiHostname());
        Request<?> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.i("TAG_DEBUG_TRACK", response);
                    JSONObject jsonObject = new JSONObject(response);
                    // A zero or missing status becomes (false, ServerResponse) so the caller can
                    // show the server's message.
                    if (jsonObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(jsonObject);
                        if (listener != null) listener.onEvent(false, serverResponse);
                    } else {
                        // (status, null) is the only success path; a false "data" arrives with a
                        // null ServerResponse.
                        boolean status = jsonObject.optBoolean("data", false);
                        if (listener != null) listener.onEvent(status, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
                    if (listener != null) listener.onEvent(false, serverResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the splash progress indicator for any splash context, even though this
                // method does not show it.
                if (context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) listener.onEvent(false, serverResponse);
            }
        }) {
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            // Three fields per stored log, indexed from 0, exactly as in the other log-based
            // notifications.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                List<FileDownloadStatusLog> logs = FileDownloadStatusLog.getLogs(context);
                for (int i = 0; i < logs.size(); i++) {
                    params.put("clog_uuid[" + i + "]", logs.get(i).getCampaign().getUuid());
                    params.put("clog_total_file[" + i + "]", String.valueOf(logs.get(i).getTotalFile()));
                    params.put("clog_downloaded_file[" + i + "]", String.valueOf(logs.get(i).getDownloaded()));
                }
                return params;
            }
        };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueueWithTag(request, tag);
    }

    /**
     * Reports completion to notifyFinishDownloadCampaign. Body and reply handling match
     * downloading: every stored log is posted, and the listener receives (data, null) or (false,
     * error).
     */
    public static void finishDownload(Context context, String player_uuid, int player_campaign_source, int player_campaign_source_id, String tag, final OnBooleanResponseListener listener) {
        String url = String.format("%s/notifyFinishDownloadCampaign", MyApplication.getInstance().getApiHostname());
        Request<?> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.i("TAG_DEBUG_TRACK", response);
                    JSONObject jsonObject = new JSONObject(response);
                    // Missing status counts as 0 and is treated as a server error.
                    if (jsonObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(jsonObject);
                        if (listener != null) listener.onEvent(false, serverResponse);
                    } else {
                        boolean status = jsonObject.optBoolean("data", false);
                        if (listener != null) listener.onEvent(status, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
                    if (listener != null) listener.onEvent(false, serverResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) listener.onEvent(false, serverResponse);
            }
        }) {
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            // The body is the full set of stored logs, so the server sees the counts as they stand
            // when Volley sends the request.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                List<FileDownloadStatusLog> logs = FileDownloadStatusLog.getLogs(context);
                for (int i = 0; i < logs.size(); i++) {
                    params.put("clog_uuid[" + i + "]", logs.get(i).getCampaign().getUuid());
                    params.put("clog_total_file[" + i + "]", String.valueOf(logs.get(i).getTotalFile()));
                    params.put("clog_downloaded_file[" + i + "]", String.valueOf(logs.get(i).getDownloaded()));
                }

                return params;
            }

        };
        // No caching, so a repeated completion notice is always sent again.
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueueWithTag(request, tag);
    }

    /**
     * Plural-route counterpart of finishDownload, posting to notifyFinishDownloadCampaigns with
     * the same log-based body and the same boolean reply handling.
     */
    public static void finishDownload(Context context, Map<Campaign, List<String>> map, String tag, final OnBooleanResponseListener listener) {
        String url = String.format("%s/notifyFinishDownloadCampaigns", MyApplication.getInstance().getApiHostname());
        Request<?> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.i("TAG_DEBUG_TRACK", response);
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(jsonObject);
                        if (listener != null) listener.onEvent(false, serverResponse);
                    } else {
                        // optBoolean gives true for true or "true"; anything else reports false
                        // with no error object.
                        boolean status = jsonObject.optBoolean("data", false);
                        if (listener != null) listener.onEvent(status, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
                    if (listener != null) listener.onEvent(false, serverResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) listener.onEvent(false, serverResponse);
            }
        }) {
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            // Logs are read when the request is sent, so entries written between queuing and
            // sending are included.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                List<FileDownloadStatusLog> logs = FileDownloadStatusLog.getLogs(context);
                for (int i = 0; i < logs.size(); i++) {
                    params.put("clog_uuid[" + i + "]", logs.get(i).getCampaign().getUuid());
                    params.put("clog_total_file[" + i + "]", String.valueOf(logs.get(i).getTotalFile()));
                    params.put("clog_downloaded_file[" + i + "]", String.valueOf(logs.get(i).getDownloaded()));
                }
                return params;
            }

        };
        request.setShouldCache(false);
        // Tagged like the other download notifications, keeping it in the caller's named group in
        // the request queue.
        MyApplication.getInstance().addToRequestQueueWithTag(request, tag);
    }

    /**
     * Asks the server for the device's campaign metadata and, when the reply includes a player,
     * stores it before notifying. On error the listener gets four nulls and a ServerResponse. On
     * success it gets the command, the parsed Player or null, the config text and the raw data
     * text as metadata.
     */
    public static void getCampaignMetadata(final Context context, final String device_id, final String current_campaign_uuid, final int player_campaign_source, final int player_campaign_source_id, final boolean isShowProgress, final Player.OnGetCampaignMetadataResponseListener listener) {
        String url = String.format("%s/getCampaignMetadata", MyApplication.getInstance().getApiHostname());
        Log.i("TAG_DEBUG_SPECIAL", url);
        Log.i("TAG_DEBUG_SPECIAL", device_id);
        Log.i("TAG_DEBUG_SPECIAL", MyApplication.getInstance().getDeviceInfo());
        // Shown only when asked for and only for a splash context; the success handler hides it
        // under the same condition, while the error handler hides it for any splash context.
        if (isShowProgress && context instanceof SplashScreenActivity)
            ((SplashScreenActivity) context).setProgressVisible(true);
        Request<?> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isShowProgress && context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Missing or zero status is an error; the listener then receives only the
                    // ServerResponse.
                    if (jsonObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(jsonObject);
                        if (listener != null) {
                            listener.onEvent(null, null, null, null, serverResponse);
                        }
                    } else {
                        // optString returns the text of "data" whether it arrives as a JSON string
                        // or a nested object, and that text is both parsed below and passed
                        // unchanged to the listener as metadata. A missing "data" gives "", which
                        // fails to parse and is reported as a JSON error.
                        String campaign_json = jsonObject.optString("data");

                        Log.i("TAG_DEBUG_SPECIAL", "FOUND METADATA");

                        jsonObject = new JSONObject(campaign_json);
                        // A missing command gives "" rather than null.
                        String command = jsonObject.optString("command");
                        // Defaults to "{}" only when the key is absent; a present config is passed
                        // on as its text.
                        String config = "{}";
                        if (jsonObject.has("config"))
                            config = jsonObject.optString("config");
                        Player player = null;
                        if (!jsonObject.isNull("player")) {
                            player = Player.convertToObject(jsonObject.optJSONObject("player"));
                            // The player is saved before the listener is called, and commit()
                            // writes synchronously. The listener and anything it starts can
                            // therefore read the new "player" and "delay_time_startup" preferences
                            // right away. A reply without "player", or with null, leaves the
                            // previously stored one in place.
                            SharedPreferences.Editor editor = context.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE).edit();
                            // Stored as getJSONString output, whose keys are the ones
                            // convertToObject reads back.
                            editor.putString("player", getJSONString(player));
                            editor.putInt("delay_time_startup", player.getDelayTimeStartup());
                            editor.commit();
                        }

                        if (listener != null) {
                            Log.i("TAG_DEBUG_SPECIAL", "RETURN AS NORMAL");
                            // command, player, config and the raw data text are passed together;
                            // serverResponse is null on this path.
                            listener.onEvent(command, player, config, campaign_json, null);
                        } else {
                            Log.i("TAG_DEBUG_SPECIAL", "NOT RETURN");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
                    if (listener != null) {
                        Log.i("TAG_DEBUG_SPECIAL", "JSON ERROR");
                        // A parse failure yields four nulls and the parse-error ServerResponse,
                        // the same shape as a server error.
                        listener.onEvent(null, null, null, null, serverResponse);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides progress for any splash context, regardless of isShowProgress.
                if (context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) {
                    Log.i("TAG_DEBUG_SPECIAL", "VOLLEY ERROR");
                    listener.onEvent(null, null, null, null, serverResponse);
                }
            }
        }) {
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            // Besides the logs, sends device_id and a device description built for
            // current_campaign_uuid, which is null when the short overload is used.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device_id", device_id);
                params.put("device_info", MyApplication.getInstance().buildDeviceInfo(context, current_campaign_uuid));

                List<FileDownloadStatusLog> logs = FileDownloadStatusLog.getLogs(context);
                for (int i = 0; i < logs.size(); i++) {
                    params.put("clog_uuid[" + i + "]", logs.get(i).getCampaign().getUuid());
                    params.put("clog_total_file[" + i + "]", String.valueOf(logs.get(i).getTotalFile()));
                    params.put("clog_downloaded_file[" + i + "]", String.valueOf(logs.get(i).getDownloaded()));
                }

                return params;
            }
        };
        request.setShouldCache(false);
        // Untagged: this request is not part of the tagged groups used by the download
        // notifications.
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Short form: no current campaign uuid, and 0 for both source and source id.
     */
    public static void getCampaignMetadata(final Context context, final String device_id, final boolean isShowProgress, final OnGetCampaignMetadataResponseListener listener) {
        getCampaignMetadata(context, device_id, null, 0, 0, isShowProgress, listener);
    }

    /**
     * Same /checkCampaign call as checkCampaign, sent as OkHttp multipart form data instead of a
     * Volley form post. Reply handling matches checkCampaign, except that ads report settings are
     * not refreshed and Business is saved only when override_download_page is present. The
     * listener runs on OkHttp's worker thread.
     */
    public static void checkCampaignLargeData(final Context context, final String device_id, final String current_campaign_uuid, final int player_campaign_source, final int player_campaign_source_id, final boolean isShowProgress, final OnCheckCampaignResponseListener listener) {
        if (isShowProgress && context instanceof SplashScreenActivity)
            ((SplashScreenActivity) context).setProgressVisible(true);

        String url = String.format("%s/checkCampaign", MyApplication.getInstance().getApiHostname());
        Log.i("TAG_DEBUG_CHK", "URL: " + url);

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("device_id", device_id)
                .addFormDataPart("device_info", MyApplication.getInstance().buildDeviceInfo(context, current_campaign_uuid));

        // Logs are read once, when this method runs, unlike the Volley variant, which reads them
        // when the request is sent.
        List<FileDownloadStatusLog> logs = FileDownloadStatusLog.getLogs(context);
        for (int i = 0; i < logs.size(); i++) {
            multipartBuilder.addFormDataPart("clog_uuid[" + i + "]", logs.get(i).getCampaign().getUuid());
            multipartBuilder.addFormDataPart("clog_total_file[" + i + "]", String.valueOf(logs.get(i).getTotalFile()));
            multipartBuilder.addFormDataPart("clog_downloaded_file[" + i + "]", String.valueOf(logs.get(i).getDownloaded()));

            Log.i("TAG_DEBUG_CHK", "clog_uuid[" + i + "]: " + logs.get(i).getCampaign().getUuid());
            Log.i("TAG_DEBUG_CHK", "clog_total_file[" + i + "]: " + String.valueOf(logs.get(i).getTotalFile()));
            Log.i("TAG_DEBUG_CHK", "clog_downloaded_file[" + i + "]: " + String.valueOf(logs.get(i).getDownloaded()));
        }

        Log.i("TAG_DEBUG_CHK", "device_id: " + device_id);
        Log.i("TAG_DEBUG_CHK", "device_info: " + MyApplication.getInstance().buildDeviceInfo(context, current_campaign_uuid));

        MultipartBody multipartBody = multipartBuilder.build();

        // Carries the same key:secret Authorization and AccessToken headers as the Volley calls.
        okhttp3.Request request = new okhttp3.Request.Builder()
                .addHeader("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret())
                .addHeader("AccessToken", MyApplication.getInstance().getAccessToken())
                .url(url)
                .post(multipartBody)
                .build();
        MyApplication.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();

                if (isShowProgress && context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);

                ServerResponse serverResponse = new ServerResponse(e.getLocalizedMessage());
                // Transport failure: nine nulls, 0 and a ServerResponse holding the exception
                // message.
                if (listener != null) listener.onEvent(null, null, null, null, null, null, null, null, null, 0, serverResponse);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                if (isShowProgress && context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);

                // An HTTP error page that is not JSON fails to parse below and is reported as a
                // JSON error rather than through onFailure.
                String responseString = response.body().string();

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(jsonObject);
                        if (listener != null) listener.onEvent(null, null, null, null, null, null, null, null, null, 0, serverResponse);
                    } else {
                        // optJSONObject and optJSONArray return null for a missing key or a value
                        // of another type; those nulls are passed on to the converters below.
                        JSONObject jsonResponse = jsonObject.optJSONObject("data");
                        String command = jsonResponse.optString("command");
                        String updated = jsonResponse.optString("updated");
                        // Defaults to 0 and is only stored, inside the player branch below; it is
                        // not passed to the listener.
                        long system_datetime = jsonResponse.optLong("system_datetime", 0);
                        Campaign campaign = Campaign.convertToObject(jsonResponse.optJSONObject("campaign"));

                        Campaign campaign_motion = null;
                        // The motion campaign is optional; absent or JSON null leaves it null.
                        if (jsonResponse.has("motion") && !jsonResponse.isNull("motion"))
                            campaign_motion = Campaign.convertToObject(jsonResponse.optJSONObject("motion"));


                        List<ScheduleCampaign> schedule_campaigns = ScheduleCampaign.convertToArray(jsonResponse.optJSONArray("advance_and_schedule_campaigns"));
                        List<RepeatingCampaign> repeating_campaigns = RepeatingCampaign.convertToArray(jsonResponse.optJSONArray("repeating_campaigns"));
                        List<EventCampaign> event_campaigns = EventCampaign.convertToArray(jsonResponse.optJSONArray("event_campaigns"));

                        // Business fields are changed in memory first, then the whole Business is
                        // serialized and committed under "business", so the stored copy matches
                        // the in-memory one.
                        if (jsonResponse.has("override_download_page")) {
                            MyApplication.getInstance().getBusiness().setIsOverrideDownloadPage(jsonResponse.optInt("override_download_page"));
                            MyApplication.getInstance().getBusiness().setDownloadPageBGLand(jsonResponse.optString("download_page_bg_land"));
                            MyApplication.getInstance().getBusiness().setDownloadPageBGPort(jsonResponse.optString("download_page_bg_port"));
                            SharedPreferences.Editor editor = context.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE).edit();
                            editor.putString("business", Business.getJSONString(MyApplication.getInstance().getBusiness()));
                            editor.commit();
                        }

                        // "{}" when the key is absent, otherwise the server's text unchanged.
                        String config = "{}";
                        if (jsonResponse.has("config")) {
                            config = jsonResponse.optString("config");
                        }

                        Player player = null;
                        // Commits player, delay_time_startup and system_datetime together before
                        // the listener runs; a reply without a player writes none of the three.
                        if (!jsonResponse.isNull("player")) {

                            player = Player.convertToObject(jsonResponse.optJSONObject("player"));
                            SharedPreferences.Editor editor = context.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE).edit();
                            editor.putString("player", getJSONString(player));
                            editor.putInt("delay_time_startup", player.getDelayTimeStartup());
                            editor.putLong("system_datetime", system_datetime);
                            editor.commit();
                        }

                        // Stored as text whenever the key exists; when it is absent, the
                        // previously stored metadata is left alone.
                        if (jsonResponse.has("metadata")) {
                            SharedPreferences.Editor editor = context.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE).edit();
                            editor.putString("metadata", jsonResponse.optString("metadata"));
                            editor.commit();
                        }

                        // The system_datetime argument is passed as 0 here; callers needing the
                        // server time read the "system_datetime" preference written above.
                        if (listener != null) listener.onEvent(command, updated, campaign, campaign_motion, schedule_campaigns, repeating_campaigns, event_campaigns, player, config, 0, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
                    if (listener != null) listener.onEvent(null, null, null, null, null, null, null, null, null, 0, serverResponse);
                }
            }
        });
    }

    /**
     * Fetches the device's campaign, motion campaign, schedule, repeating and event campaign
     * lists, player and config from /checkCampaign. It commits business, player and metadata data,
     * then notifies. Every failure reaches the listener as nine nulls, 0 and a ServerResponse.
     */
    public static void checkCampaign(final Context context, final String device_id, final String current_campaign_uuid, final int player_campaign_source, final int player_campaign_source_id, final boolean isShowProgress, final OnCheckCampaignResponseListener listener) {
        String url = String.format("%s/checkCampaign", MyApplication.getInstance().getApiHostname());
        if (isShowProgress && context instanceof SplashScreenActivity)
            ((SplashScreenActivity) context).setProgressVisible(true);
        Request<?> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("TAG_DEBUG_CHK_CAMPAIGN", "RESPONSE1: " + response);
                // Hidden before parsing, so the indicator is gone whether the reply turns out to
                // be data, a server error or unparseable.
                if (isShowProgress && context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Zero or missing status is reported as a server error with no campaign data.
                    if (jsonObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(jsonObject);
                        if (listener != null) {
                            listener.onEvent(null, null, null, null, null, null, null, null, null, 0, serverResponse);
                        }
                    } else {
                        JSONObject jsonResponse = jsonObject.optJSONObject("data");
                        String command = jsonResponse.optString("command");
                        // Defaults to 0 when the reply has no system_datetime; it is only ever
                        // written to preferences.
                        long system_datetime = jsonResponse.optLong("system_datetime", 0);
                        String updated = jsonResponse.optString("updated");
                        Campaign campaign = Campaign.convertToObject(jsonResponse.optJSONObject("campaign"));

                        Campaign campaign_motion = null;
                        if (jsonResponse.has("motion") && !jsonResponse.isNull("motion"))
                            campaign_motion = Campaign.convertToObject(jsonResponse.optJSONObject("motion"));


                        // Each list converter receives null when its key is missing or not an
                        // array.
                        List<ScheduleCampaign> schedule_campaigns = ScheduleCampaign.convertToArray(jsonResponse.optJSONArray("advance_and_schedule_campaigns"));
                        List<RepeatingCampaign> repeating_campaigns = RepeatingCampaign.convertToArray(jsonResponse.optJSONArray("repeating_campaigns"));
                        List<EventCampaign> event_campaigns = EventCampaign.convertToArray(jsonResponse.optJSONArray("event_campaigns"));

                        // Both branches refresh the ads report settings and save Business; only
                        // the override branch also sets the download page flag and background
                        // images. A missing enable_ads_report becomes 0 and a missing server or
                        // key becomes empty text, so a reply without them clears the stored
                        // values.
                        if (jsonResponse.has("override_download_page")) {
                            MyApplication.getInstance().getBusiness().setIsOverrideDownloadPage(jsonResponse.optInt("override_download_page"));
                            MyApplication.getInstance().getBusiness().setDownloadPageBGLand(jsonResponse.optString("download_page_bg_land"));
                            MyApplication.getInstance().getBusiness().setDownloadPageBGPort(jsonResponse.optString("download_page_bg_port"));

                            MyApplication.getInstance().getBusiness().setEnableAdsReport(jsonResponse.optInt("enable_ads_report", 0));
                            MyApplication.getInstance().getBusiness().setAdsReportServer(jsonResponse.optString("ads_report_server"));
                            MyApplication.getInstance().getBusiness().setAdsReportApiKey(jsonResponse.optString("ads_report_api_key"));

                            SharedPreferences.Editor editor = context.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE).edit();
                            editor.putString("business", Business.getJSONString(MyApplication.getInstance().getBusiness()));
                            editor.commit();
                        } else {
                            MyApplication.getInstance().getBusiness().setEnableAdsReport(jsonResponse.optInt("enable_ads_report", 0));
                            MyApplication.getInstance().getBusiness().setAdsReportServer(jsonResponse.optString("ads_report_server"));
                            MyApplication.getInstance().getBusiness().setAdsReportApiKey(jsonResponse.optString("ads_report_api_key"));

                            SharedPreferences.Editor editor = context.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE).edit();
                            editor.putString("business", Business.getJSONString(MyApplication.getInstance().getBusiness()));
                            editor.commit();
                        }

                        // "{}" only when the key is absent.
                        String config = "{}";
                        if (jsonResponse.has("config")) {
                            config = jsonResponse.optString("config");
                        }

                        Player player = null;
                        // Business is committed before the player block, so both are on disk by
                        // the time the listener runs.
                        if (!jsonResponse.isNull("player")) {
                            player = Player.convertToObject(jsonResponse.optJSONObject("player"));
                            SharedPreferences.Editor editor = context.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE).edit();
                            editor.putString("player", getJSONString(player));
                            editor.putInt("delay_time_startup", player.getDelayTimeStartup());
                            editor.putLong("system_datetime", system_datetime);
                            editor.commit();
                        }

                        // Stored whenever the key exists; absence keeps the old value.
                        if (jsonResponse.has("metadata")) {
                            SharedPreferences.Editor editor = context.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE).edit();
                            editor.putString("metadata", jsonResponse.optString("metadata"));
                            editor.commit();
                        }

                        if (listener != null) {
                            // system_datetime is passed as 0; the real value lives only in the
                            // preference written above.
                            listener.onEvent(command, updated, campaign, campaign_motion, schedule_campaigns, repeating_campaigns, event_campaigns, player, config, 0, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
                    if (listener != null)
                        listener.onEvent(null, null, null, null, null, null, null, null, null, 0, serverResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);

                // Transport or HTTP error: the listener sees nine nulls, 0 and this
                // ServerResponse.
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null)
                    listener.onEvent(null, null, null, null, null, null, null, null, null, 0, serverResponse);
            }
        }) {
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            // device_id, device_info and three fields per stored log, all built at send time.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device_id", device_id);
                params.put("device_info", MyApplication.getInstance().buildDeviceInfo(context, current_campaign_uuid));

                List<FileDownloadStatusLog> logs = FileDownloadStatusLog.getLogs(context);
                for (int i = 0; i < logs.size(); i++) {
                    params.put("clog_uuid[" + i + "]", logs.get(i).getCampaign().getUuid());
                    params.put("clog_total_file[" + i + "]", String.valueOf(logs.get(i).getTotalFile()));
                    params.put("clog_downloaded_file[" + i + "]", String.valueOf(logs.get(i).getDownloaded()));
                }

                return params;
            }
        };
        request.setShouldCache(false);
        // Untagged, like getCampaignMetadata.
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Short form: no current campaign uuid, and 0 for source and source id.
     */
    public static void checkCampaign(final Context context, final String device_id, final boolean isShowProgress, final OnCheckCampaignResponseListener listener) {
        checkCampaign(context, device_id, null, 0, 0, isShowProgress, listener);
    }

    /**
     * Tells the server that the device updated. The reply body is not parsed: any successful HTTP
     * reply reports true, and only a Volley error, such as an error status or no connection,
     * reports false with a ServerResponse.
     */
    public static void notifyUpdate(final Context context, final String device_id, final OnBooleanResponseListener listener) {
        String url = String.format("%s/notifyUpdate", MyApplication.getInstance().getApiHostname());
        Request<?> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // true is reported even if the body carries status 0.
                if (listener != null)
                    listener.onEvent(true, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null)
                    listener.onEvent(false, serverResponse);
            }
        }) {
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only device_id is sent; no download logs are attached to this call.
                params.put("device_id", device_id);
                return params;
            }
        };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Same pattern as notifyUpdate for the notifyRestart route; the reply text is ignored and only
     * the transport outcome decides true or false.
     */
    public static void notifyRestart(final Context context, final String device_id, final OnBooleanResponseListener listener) {
        String url = String.format("%s/notifyRestart", MyApplication.getInstance().getApiHostname());
        Request<?> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener != null)
                    listener.onEvent(true, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) listener.onEvent(false, serverResponse);
            }
        }) {
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // device_id is the sole form field.
                params.put("device_id", device_id);
                return params;
            }
        };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Loads a campaign by QR code for preview. getHeaders returns an empty map, so no
     * Authorization or AccessToken is sent, and the body holds only qrcode. The listener gets the
     * command, updated text, campaign and motion campaign; the lists, player and config are null
     * and nothing is written to preferences.
     */
    public static void preview(final Context context, final String qrcode, final boolean isShowProgress, final OnCheckCampaignResponseListener listener) {
        String url = String.format("%s/previewByQRCode", MyApplication.getInstance().getApiHostname());
        if (isShowProgress && context instanceof SplashScreenActivity)
            ((SplashScreenActivity) context).setProgressVisible(true);
        Request<?> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isShowProgress && context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(jsonObject);
                        if (listener != null) {
                            listener.onEvent(null, null, null, null, null, null, null, null, null, 0, serverResponse);
                        }
                    } else {
                        // Unlike the campaign checks, only command, updated, campaign and motion
                        // are read from data.
                        JSONObject jsonResponse = jsonObject.optJSONObject("data");
                        String command = jsonResponse.optString("command");
                        String updated = jsonResponse.optString("updated");
                        Campaign campaign = Campaign.convertToObject(jsonResponse.optJSONObject("campaign"));

                        Campaign campaign_motion = null;
                        if (jsonResponse.has("motion") && !jsonResponse.isNull("motion"))
                            campaign_motion = Campaign.convertToObject(jsonResponse.optJSONObject("motion"));

                        if (listener != null) {
                            // The list, player and config arguments are null here, so listener
                            // code shared with checkCampaign must allow for that.
                            listener.onEvent(command, updated, campaign, campaign_motion, null, null, null, null, null, 0, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
                    if (listener != null)
                        listener.onEvent(null, null, null, null, null, null, null, null, null, 0, serverResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null)
                    listener.onEvent(null, null, null, null, null, null, null, null, null, 0, serverResponse);
            }
        }) {
            // Overrides Volley's headers with an empty map, so this call sends no credentials.
            public Map<String, String> getHeaders() {
                return new HashMap<>();
            }

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("qrcode", qrcode);
                return params;
            }
        };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Same as preview but against previewByQRCodeOfCampaign, and it also logs the raw reply.
     */
    public static void previewCampaign(final Context context, final String qrcode, final boolean isShowProgress, final OnCheckCampaignResponseListener listener) {
        String url = String.format("%s/previewByQRCodeOfCampaign", MyApplication.getInstance().getApiHostname());
        if (isShowProgress && context instanceof SplashScreenActivity)
            ((SplashScreenActivity) context).setProgressVisible(true);
        Request<?> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (isShowProgress && context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);
                try {
                    Log.i("TAG_DEBUG_PREVIEW", "RESPONSE: " + response);
                    JSONObject jsonObject = new JSONObject(response);
                    // Zero or missing status yields nine nulls, 0 and the server's ServerResponse.
                    if (jsonObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(jsonObject);
                        if (listener != null) {
                            listener.onEvent(null, null, null, null, null, null, null, null, null, 0, serverResponse);
                        }
                    } else {
                        JSONObject jsonResponse = jsonObject.optJSONObject("data");
                        String command = jsonResponse.optString("command");
                        long system_datetime = jsonResponse.optLong("system_datetime", 0);
                        String updated = jsonResponse.optString("updated");
                        Campaign campaign = Campaign.convertToObject(jsonResponse.optJSONObject("campaign"));

                        Campaign campaign_motion = null;
                        if (jsonResponse.has("motion") && !jsonResponse.isNull("motion"))
                            campaign_motion = Campaign.convertToObject(jsonResponse.optJSONObject("motion"));

                        if (listener != null) {
                            // Same argument shape as preview: only the first four values are
                            // filled.
                            listener.onEvent(command, updated, campaign, campaign_motion, null, null, null, null, null, 0, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
                    if (listener != null)
                        listener.onEvent(null, null, null, null, null, null, null, null, null, 0, serverResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null)
                    listener.onEvent(null, null, null, null, null, null, null, null, null, 0, serverResponse);
            }
        }) {
            public Map<String, String> getHeaders() {
                // No credentials on this call, as with preview.
                return new HashMap<>();
            }

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("qrcode", qrcode);
                return params;
            }
        };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Unlike the other download notifications, sends the given campaign's counts directly instead
     * of the stored logs. For example, arguments "abc", 12 and 0 produce campaign_uuid "abc",
     * total_file "12" and downloaded_file "0".
     */
    public static void startDownload(Context context, String campaign_uuid, int total_file, int downloaded_file, String tag, final OnBooleanResponseListener listener) {
        String url = String.format("%s/notifyStartDownloadCampaign", MyApplication.getInstance().getApiHostname());
        Request<?> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.i("TAG_DEBUG_TRACK", response);
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(jsonObject);
                        if (listener != null) listener.onEvent(false, serverResponse);
                    } else {
                        // false for a missing or non-boolean "data", reported with no
                        // ServerResponse.
                        boolean status = jsonObject.optBoolean("data", false);
                        if (listener != null) listener.onEvent(status, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
                    if (listener != null) listener.onEvent(false, serverResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) listener.onEvent(false, serverResponse);
            }
        }) {
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            // Counts are the caller's arguments converted to text, read when the request is sent.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("campaign_uuid", campaign_uuid);
                params.put("total_file", String.valueOf(total_file));
                params.put("downloaded_file", String.valueOf(downloaded_file));

                return params;
            }

        };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueueWithTag(request, tag);
    }

    /**
     * Plural route; posts all stored logs like the other log-based notifications and logs each
     * entry before adding it.
     */
    public static void startDownload(Context context, Map<Campaign, List<String>> map, String tag, final OnBooleanResponseListener listener) {
        String url = String.format("%s/notifyStartDownloadCampaigns", MyApplication.getInstance().getApiHostname());
        Request<?> request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.i("TAG_DEBUG_TRACK", response);
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(jsonObject);
                        if (listener != null) listener.onEvent(false, serverResponse);
                    } else {
                        boolean status = jsonObject.optBoolean("data", false);
                        if (listener != null) listener.onEvent(status, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
                    if (listener != null) listener.onEvent(false, serverResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof SplashScreenActivity)
                    ((SplashScreenActivity) context).setProgressVisible(false);

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) listener.onEvent(false, serverResponse);
            }
        }) {
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", MyApplication.getInstance().getApiKey() + ":" + MyApplication.getInstance().getApiSecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());
                return headers;
            }

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Same three indexed fields per log as the other plural routes; with no logs the
                // body is empty.
                List<FileDownloadStatusLog> logs = FileDownloadStatusLog.getLogs(context);
                for (int i = 0; i < logs.size(); i++) {
                    Log.i("TAG_DEBUG_LOG", "UUID: " + logs.get(i).getCampaign().getUuid());
                    Log.i("TAG_DEBUG_LOG", "TOTAL FILE: " + logs.get(i).getTotalFile());
                    Log.i("TAG_DEBUG_LOG", "DOWNLOAD FILE: " + logs.get(i).getDownloaded());
                    params.put("clog_uuid[" + i + "]", logs.get(i).getCampaign().getUuid());
                    params.put("clog_total_file[" + i + "]", String.valueOf(logs.get(i).getTotalFile()));
                    params.put("clog_downloaded_file[" + i + "]", String.valueOf(logs.get(i).getDownloaded()));
                }

                return params;
            }

        };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueueWithTag(request, tag);
    }

    /**
     * Writes the same 24 keys convertToObject reads, with numbers for the int fields and text for
     * the rest, so the saved "player" preference can be parsed back with convertToObject. A null
     * player argument throws NullPointerException.
     */
    public static String getJSONString(Player player) {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", player.getUuid());
        json.addProperty("name", player.getName());
        json.addProperty("device_id", player.getDeviceId());
        json.addProperty("created", player.getCreated());
        json.addProperty("updated", player.getUpdated());
        json.addProperty("date_expire", player.getDateExpire());
        json.addProperty("portrait_rotation_angle", player.getPortraitRotationAngle());
        json.addProperty("regular_portrait", player.getRegularPortrait());
        json.addProperty("low_performance_device", player.getLowPerformanceDevice());
        json.addProperty("shutdown_time", player.getShutdownTime());
        json.addProperty("daily_restart", player.getDailyRestart());
        json.addProperty("delay_time_startup", player.getDelayTimeStartup());
        json.addProperty("lock_screen_app", player.getLockScreenApp());
        json.addProperty("unlock_screen_passcode", player.getUnlockScreenPasscode());
        json.addProperty("preferred_wifi_ssid", player.getPreferredWIFISSID());
        json.addProperty("large_data_format", player.getLargeDataFormat());
        json.addProperty("status", player.getStatus());
        json.addProperty("data_latitude", player.getDataLatitude());
        json.addProperty("data_longitude", player.getDataLongitude());
        json.addProperty("motion_software_path", player.getMotionSoftwarePath());
        json.addProperty("no_motion_delay", player.getNoMotionDelay());
        json.addProperty("config", player.getConfig());
        json.addProperty("restart_app_when_disconnect", player.getRestartAppWhenDisconnect());
        json.addProperty("use_gapless_video", player.getUseGaplessVideo());
        // Gson serializes the tree built above rather than reflecting over Player, so a new field
        // appears in the output only when it is added here by hand.
        return new Gson().toJson(json);
    }

    /**
     * 0 means the Parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags are ignored. Null strings are allowed, since writeString and readString carry null
     * through.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(device_id);
        dest.writeString(created);
        dest.writeString(updated);
        dest.writeString(date_expire);
        dest.writeInt(regular_portrait);
        dest.writeInt(portrait_rotation_angle);
        dest.writeInt(low_performance_device);
        dest.writeString(shutdown_time);
        dest.writeString(daily_restart);
        dest.writeInt(delay_time_startup);
        dest.writeInt(lock_screen_app);
        dest.writeString(unlock_screen_passcode);
        dest.writeString(preferred_wifi_ssid);
        dest.writeInt(large_data_format);
        dest.writeInt(status);
        dest.writeString(data_latitude);
        dest.writeString(data_longitude);
        dest.writeString(motion_software_path);
        dest.writeInt(no_motion_delay);
        dest.writeString(config);
        dest.writeInt(restart_app_when_disconnect);
        dest.writeInt(use_gapless_video);
    }

    /**
     * On failure every argument except serverResponse is null. On success serverResponse is null
     * and metadata is the raw data text.
     */
    public interface OnGetCampaignMetadataResponseListener {
        void onEvent(String command, Player player, String config, String metadata, ServerResponse serverResponse);
    }

    /**
     * Shared by checkCampaign, checkCampaignLargeData, preview and previewCampaign. A non-null
     * serverResponse marks failure, and system_datetime is passed as 0 by each of these callers.
     */
    public interface OnCheckCampaignResponseListener {
        void onEvent(String command, String updated, Campaign campaign, Campaign campaign_motion, List<ScheduleCampaign> schedule_campaigns, List<RepeatingCampaign> repeating_campaigns, List<EventCampaign> event_campaigns, Player player, String config, long system_datetime, ServerResponse serverResponse);
    }

    /**
     * false with a null serverResponse means the server replied but "data" was false; false with a
     * non-null one means a failure.
     */
    public interface OnBooleanResponseListener {
        void onEvent(boolean status, ServerResponse serverResponse);
    }

    /**
     * tracked is the server's count from "data", and 0 on every failure path.
     */
    public interface OnTrackingResponseListener {
        void onEvent(int tracked, ServerResponse serverResponse);
    }
}
