/*
 * Keeps one process-wide instance, published in onCreate and reached through getInstance, that
 * shares one Volley queue, an image loader, an OkHttp client and the player's mutable state. URL
 * settings resolve on every call: a system property of the given name wins over the packaged
 * string resource. Registration data (business, player, access token, config) load lazily from the
 * private preferences file whenever the field is still unset, so after a restart they come back
 * without a new registration. Many methods are aliases of others, so two or three names read or
 * write one field. Actions at the end use this state to reload the player, reboot, reconnect Wi-Fi
 * and describe the device.
 */
package co.branotec.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.shared.helper.NetworkHelper;
import co.branotec.R;
import co.branotec.activity.SplashScreenActivity;
import co.branotec.model.Business;
import co.branotec.model.Campaign;
import co.branotec.model.CampaignLayout;
import co.branotec.model.Debug;
import co.branotec.model.DownloadObject;
import co.branotec.model.EventCampaign;
import co.branotec.model.Package;
import co.branotec.model.Player;
import co.branotec.model.RepeatingCampaign;
import co.branotec.model.ScheduleCampaign;
import okhttp3.OkHttpClient;

/**
 * The application: a singleton holding the request queues, the server settings and the state of
 * the player (registration, campaigns, the command last received). Server URLs come from string
 * resources, each overridable by a Java system property of the same name.
 */
public class MyApplication extends Application {

    /**
     * Name of the private preferences file that holds the stored access token, business, player
     * and config; clearCache wipes every key in it.
     */
    private static final String PREFERENCES_NAME = "signage_player";
    /** Salt appended before hashing values whose integrity is checked later (CommonUtils.encrypt). */
    private static final String SECRET_KEY = "co.branotec.player.integrity";
    /**
     * 60 * 60 = 3600 seconds, one hour, handed out only through getIdleTimeoutSeconds.
     */
    private static final long IDLE_TIMEOUT_SECONDS = 60 * 60;

    /**
     * Set only in onCreate, so getInstance returns null before the Application object has been
     * created.
     */
    private static MyApplication instance;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    /**
     * Built with the instance itself, unlike the Volley queue and image loader, which are made on
     * first use.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Created by keepAlive on its first call and reused by every later call.
     */
    private PowerManager.WakeLock wakeLock;

    private Business business;
    private Player player;
    private Package signagePackage;
    private String accessToken;
    private Campaign mainCampaign, motionCampaign, currentCampaign;
    private CampaignLayout specificLayout;
    private List<ScheduleCampaign> scheduleCampaigns;
    private List<RepeatingCampaign> repeatingCampaigns;
    private List<EventCampaign> eventCampaigns;
    /**
     * Used as a stack by pushLinkCampaign and popLinkCampaign; the field is final, so
     * getLinkCampaigns hands out this live list, not a copy.
     */
    private final List<Campaign> linkCampaigns = new ArrayList<>();
    private String config;
    private String playerCommand;
    private String storagePath;
    private boolean online, initialized, openingAnotherApp;
    /**
     * Starts as the time this object was built, until setLastUpdated replaces it.
     */
    private Date lastUpdated = new Date();
    private String latitude, longitude;
    /**
     * Keeps a strong reference to the activity last passed to setCurrentActivity until another one
     * replaces it.
     */
    private Activity currentActivity;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before the handler is installed, so getInstance works in every component
        // started after this.
        instance = this;

        // Keeps the trace of a crash for SplashScreenActivity to upload on the next start.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the process-wide handler but keeps the one installed before, which is called
        // afterwards so the usual crash handling still runs.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                StringWriter trace = new StringWriter();
                error.printStackTrace(new PrintWriter(trace));
                // commit writes synchronously rather than in the background like apply, because
                // the process is about to end and a pending write could be lost.
                getSharedPreferences("STACKTRACE", MODE_PRIVATE).edit()
                        .putString("stacktrace", trace.toString()).commit();
                // With no earlier handler the trace is saved and the method simply returns.
                if (previous != null) previous.uncaughtException(thread, error);
            }
        });
    }

    // ------------------------------------------------------------------ requests

    private RequestQueue getRequestQueue() {
        // Created on first use with the application context, so the queue holds no reference to an
        // activity.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    /**
     * The tag lets cancelRequests drop every request added under it in one call.
     */
    public <T> void addToRequestQueueWithTag(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public void cancelRequests(String tag) {
        // Requests queued through addToRequestQueue carry no tag, so no tag passed here ever
        // matches them.
        getRequestQueue().cancelAll(tag);
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // Made once and reused, so every image request shares the one cache below.
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // sizeOf is not overridden, so the LruCache counts entries rather than bytes: at
                // most 20 bitmaps, the least recently used evicted first.
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    // ------------------------------------------------------------------ settings

    private String setting(int resource, String name) {
        // For example, after System.setProperty("media_url", x) getMediaUrl returns x; with the
        // property unset it returns the resource value.
        String value = System.getProperty(name);
        return value != null ? value : getString(resource);
    }

    public String getPreferencesName() {
        return PREFERENCES_NAME;
    }

    /** Base URL of the API, without a trailing slash. */
    public String getApiHostname() {
        return setting(R.string.api_hostname, "api_hostname");
    }

    public String getApiUrl() {
        // Alias: getApiHostname and getApiUrl return the same value.
        return getApiHostname();
    }

    public String getMediaUrl() {
        return setting(R.string.media_url, "media_url");
    }

    public String getKeeateApiUrl() {
        return setting(R.string.keeate_api_url, "keeate_api_url");
    }

    public String getYoutubeApiUrl() {
        return setting(R.string.youtube_api_url, "youtube_api_url");
    }

    public String getYoutubeApiKey() {
        // Unlike the URLs, this key has no property override and always comes from the resource.
        return getString(R.string.youtube_api_key);
    }

    public String getApiKey() {
        // Empty rather than null when no business is set or stored, so callers can build requests
        // without a null check; the first getBusiness call may load it from preferences.
        return getBusiness() != null ? getBusiness().getApiKey() : "";
    }

    public String getApiSecret() {
        return getBusiness() != null ? getBusiness().getApiSecret() : "";
    }

    /** The token, else the one SplashScreenActivity stored at registration. */
    public String getAccessToken() {
        // Preferences are read only while the field is null, so setAccessToken(null) makes the
        // next call read the stored token again.
        if (accessToken == null) accessToken = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getString("access_token", null);
        // Empty string, never null, when neither the field nor the preferences hold a token.
        return accessToken != null ? accessToken : "";
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getSecretKey() {
        return SECRET_KEY;
    }

    public String getKeyString() {
        // Alias: returns the same salt as getSecretKey.
        return getSecretKey();
    }

    public String getAppVersion() {
        try {
            // versionName of this package; an empty string comes back if the package manager
            // cannot find it.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Folder of the downloaded media, created when missing. */
    public String getCacheFolder() {
        // Lives inside the app's private files directory, so the media go when the app's data is
        // cleared.
        File folder = new File(getFilesDir(), "media");
        if (!folder.exists()) folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public String getCacheDirectory() {
        // Alias of getCacheFolder, including its folder creation.
        return getCacheFolder();
    }

    /** Root folder of a campaign played from USB storage. */
    public String getStoragePath() {
        // Null until setStoragePath is called.
        return storagePath;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public long getIdleTimeoutSeconds() {
        return IDLE_TIMEOUT_SECONDS;
    }

    // ------------------------------------------------------------------ player state

    /** A JSON object SplashScreenActivity stored in the preferences, or null. */
    private JSONObject stored(String key) {
        try {
            // A missing key gives null, and text that is not a JSON object also gives null through
            // the catch, so callers see both cases alike.
            String json = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getString(key, null);
            return json != null ? new JSONObject(json) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The business, else the one stored at registration (as after a restart). */
    public Business getBusiness() {
        // Loaded only while the field is null, so setBusiness(null) makes the next call read the
        // stored copy again.
        if (business == null) business = Business.convertToObject(stored("business"));
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    /** The player, else the one stored at registration. */
    public Player getPlayer() {
        // Same lazy load as getBusiness: setPlayer(null) makes the next call read the stored
        // player again.
        if (player == null) player = Player.convertToObject(stored("player"));
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setPackage(Package signagePackage) {
        this.signagePackage = signagePackage;
    }

    public void setBusinessConfig(String config) {
        this.config = config;
    }

    public void setServerKey(String config) {
        // setServerKey and setBusinessConfig write one field, which getServerKey,
        // getManagerSettings and getConfig all read.
        setBusinessConfig(config);
    }

    /** The config text, else the one stored with the last campaign check. */
    public String getServerKey() {
        // While the field is null the preferences are read on every call; "{}" is the fallback, so
        // with nothing stored getConfig parses to an empty object.
        return config != null ? config : getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getString("business_config", "{}");
    }

    public String getManagerSettings() {
        return getServerKey();
    }

    /** The config text parsed, or null when it is missing or no JSON object. */
    public JSONObject getConfig() {
        // Text from either the field or the preferences, so a set but malformed config makes this
        // return null even if a valid one is stored.
        String text = getServerKey();
        try {
            return text != null ? new JSONObject(text) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setActive(boolean active) {
        // Alias: setActive and setOnline write the same flag.
        setOnline(active);
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void setPlayerCommand(String playerCommand) {
        this.playerCommand = playerCommand;
    }

    public void setDateUpdated(String playerCommand, Context context) {
        // Records the command just as setPlayerCommand does.
        setPlayerCommand(playerCommand);
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public boolean isOpeningAnotherApp() {
        return openingAnotherApp;
    }

    public void setOpeningAnotherApp(boolean openingAnotherApp) {
        this.openingAnotherApp = openingAnotherApp;
    }

    // ------------------------------------------------------------------ campaigns

    public Campaign getMainCampaign() {
        return mainCampaign;
    }

    public void setMainCampaign(Campaign campaign) {
        this.mainCampaign = campaign;
    }

    public Campaign getCampaign() {
        return getMainCampaign();
    }

    public void setCampaign(Campaign campaign) {
        setMainCampaign(campaign);
    }

    public Campaign getMotionCampaign() {
        return motionCampaign;
    }

    public void setMotionCampaign(Campaign campaign) {
        this.motionCampaign = campaign;
    }

    public void setScheduledCampaign(Campaign campaign) {
        // Alias: a scheduled campaign is stored in the motion campaign field.
        setMotionCampaign(campaign);
    }

    public List<ScheduleCampaign> getScheduleCampaigns() {
        return scheduleCampaigns;
    }

    public void setScheduleCampaigns(List<ScheduleCampaign> campaigns) {
        this.scheduleCampaigns = campaigns;
    }

    public List<RepeatingCampaign> getRepeatingCampaigns() {
        return repeatingCampaigns;
    }

    public void setRepeatingCampaigns(List<RepeatingCampaign> campaigns) {
        this.repeatingCampaigns = campaigns;
    }

    public List<EventCampaign> getEventCampaigns() {
        return eventCampaigns;
    }

    public void setEventCampaigns(List<EventCampaign> campaigns) {
        this.eventCampaigns = campaigns;
    }

    public Campaign getCurrentCampaign() {
        return currentCampaign;
    }

    public void setCurrentCampaign(Campaign campaign) {
        this.currentCampaign = campaign;
    }

    /** The campaign to play is one value: Splash clears it under this name, MainActivity reads it as current. */
    public void setSelectedCampaign(Campaign campaign) {
        setCurrentCampaign(campaign);
    }

    public void setSpecificLayout(CampaignLayout layout) {
        this.specificLayout = layout;
    }

    /** The one layout a preview asked for (extra specific_layout), or null to play them all. */
    public CampaignLayout getSpecificLayout() {
        return specificLayout;
    }

    /** The campaigns left to follow a link, the latest last. */
    public List<Campaign> getLinkCampaigns() {
        return linkCampaigns;
    }

    public void pushLinkCampaign(Campaign parent) {
        // Push the campaign to return to before following a link; popLinkCampaign gives them back
        // in reverse order.
        linkCampaigns.add(parent);
    }

    /** The campaign to return to, or null when no link was followed. */
    public Campaign popLinkCampaign() {
        // Example: push A then B, and the pops return B, then A, then null.
        return linkCampaigns.isEmpty() ? null : linkCampaigns.remove(linkCampaigns.size() - 1);
    }

    // ------------------------------------------------------------------ actions

    /** The same command as the last one does nothing; a new one reloads the campaign. */
    public void handlePlayerCommand(String command, Activity activity) {
        // TextUtils.equals counts two nulls as equal, so a null command with none recorded also
        // returns early without reloading.
        if (TextUtils.equals(command, playerCommand)) return;
        setPlayerCommand(command);
        Intent intent = new Intent(activity, SplashScreenActivity.class);
        // NEW_TASK allows the start from any context; CLEAR_TOP removes activities above an
        // existing SplashScreenActivity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        // The calling activity finishes so the splash screen replaces it instead of stacking on
        // top.
        activity.finish();
    }

    /** Forgets the registration and the cached campaigns, and deletes the downloaded media. */
    public void clearCache() {
        // Removes every key synchronously, including the stored token, business, player and
        // config; the fields in this object keep their values until replaced.
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit().clear().commit();
        File[] files = new File(getCacheFolder()).listFiles();
        if (files != null) {
            // Only the folder's direct entries are deleted; File.delete removes a subfolder only
            // when it is empty.
            for (File file : files) file.delete();
        }
        DownloadObject.clearAllCache(this);
    }

    /** Keeps the device awake while media download (a wake lock that lapses by itself). */
    public void keepAlive() {
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "player:download");
            // Not reference counted, so any number of acquire calls need only one release, and
            // each call restarts the timeout.
            wakeLock.setReferenceCounted(false);
        }
        // 10 * 60 * 1000 = 600000 ms: the lock lapses ten minutes after the latest keepAlive call.
        wakeLock.acquire(10 * 60 * 1000L);
    }

    /** After repeated failed downloads, sends the server the list of files that are cached. */
    public void reportDownloadFailure(Context context) {
        // list returns null when the folder cannot be read; an empty list is sent instead.
        String[] files = new File(getCacheFolder()).list();
        Debug.cachedFiles(context, files != null ? Arrays.asList(files) : new ArrayList<String>());
    }

    /** Reboots a device that lets the app do so; elsewhere restarts the player. */
    public void restartDevice(Context context) {
        try {
            ((PowerManager) context.getSystemService(POWER_SERVICE)).reboot(null);
        } catch (SecurityException e) {
            // PowerManager.reboot needs the REBOOT permission, held only by system-signed apps;
            // without it this path relaunches the splash screen instead.
            Intent intent = new Intent(context, SplashScreenActivity.class);
            // NEW_TASK with CLEAR_TASK empties the task, so the splash screen starts alone.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /** Connects to the player's preferred Wi-Fi network when it is among the saved ones. */
    public void connectPreferredWifi(Context context) {
        // Reads the field, not getPlayer, so a player not yet loaded from preferences leaves Wi-Fi
        // untouched.
        String ssid = player != null ? player.getPreferredWIFISSID() : null;
        if (TextUtils.isEmpty(ssid)) return;
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
            if (!wifi.isWifiEnabled()) wifi.setWifiEnabled(true);
            List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
            if (networks == null) return;
            for (WifiConfiguration network : networks) {
                // Saved configurations keep the SSID in double quotes, so a preferred name Office
                // is compared with "\"Office\"".
                if (("\"" + ssid + "\"").equals(network.SSID)) {
                    // true disables the other saved networks, so the device stays on this one.
                    wifi.enableNetwork(network.networkId, true);
                    wifi.reconnect();
                    return;
                }
            }
        } catch (SecurityException e) {
            // Missing Wi-Fi permission only prints the trace; the method ends without
            // reconnecting.
            e.printStackTrace();
        }
    }

    /** Facts about this device as JSON text, sent with each campaign check. */
    public String buildDeviceInfo(Context context, String currentCampaignUuid) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // HashMap keeps no key order, so the order of fields in the JSON text may vary.
        Map<String, Object> info = new HashMap<>();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("sdk", Build.VERSION.SDK_INT);
        info.put("app_version", getAppVersion());
        info.put("screen_width", metrics.widthPixels);
        info.put("screen_height", metrics.heightPixels);
        // the same address activation sends (Core.getNewDeviceID)
        info.put("mac_address", NetworkHelper.getDeviceMacAddress());
        info.put("current_campaign_uuid", currentCampaignUuid);
        return new JSONObject(info).toString();
    }

    public String getDeviceInfo() {
        // Uses the campaign set through setCurrentCampaign or setSelectedCampaign; with none set
        // the uuid passed is null.
        return buildDeviceInfo(this, currentCampaign != null ? currentCampaign.getUuid() : null);
    }
}
