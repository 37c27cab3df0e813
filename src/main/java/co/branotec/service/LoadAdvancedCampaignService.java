/*
 * Downloads the media files that a pending campaign needs into the app's cache folder, one file at
 * a time, and adds each finished file to the download cache. onHandleIntent first applies an
 * optional daily download window from the server settings. It then picks the first repeating,
 * schedule or event campaign that may download now and is not fully cached. collectResources walks
 * that campaign and its linked campaigns into downloadQueue and campaignFiles. After
 * Player.startDownload succeeds, downloadNext steps position through the queue, running one
 * DownloadTask per item whose end calls downloadNext again, and finishDownload follows the last
 * item.
 */
package co.branotec.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.branotec.application.MyApplication;
import co.branotec.model.Block;
import co.branotec.model.Campaign;
import co.branotec.model.CampaignLayout;
import co.branotec.model.DownloadObject;
import co.branotec.model.EventCampaign;
import co.branotec.model.Player;
import co.branotec.model.RepeatingCampaign;
import co.branotec.model.ScheduleCampaign;
import co.branotec.model.ServerResponse;
import co.branotec.model.Timeline;

import app.core.util.BitmapUtils;
import app.core.util.CommonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onHandleIntent runs on the IntentService worker thread, but the downloads go on afterwards
 * through Player callbacks and AsyncTask main-thread callbacks, so the fields below are state
 * shared across those callbacks.
 */
public class LoadAdvancedCampaignService extends IntentService {

    /**
     * Index in downloadQueue of the item being downloaded, -1 before the first one. downloadNext
     * raises it before each DownloadTask is built, and failed or cancelled tasks lower it by one.
     */
    private int position = -1;

    /**
     * Random 10-character id made in onCreate; passed to every Player call, and cancelRequests is
     * called with it before each of them.
     */
    private String requestId;

    /**
     * Distinct list of the URLs collectResources met, each added once; onHandleIntent swaps in an
     * empty list before checking each campaign.
     */
    private List<String> resourceUrls;

    /**
     * Files that were neither cached nor already queued, in the order collectResources found them;
     * downloadNext consumes it by index and sets it to null after the last item.
     */
    private List<DownloadObject> downloadQueue;

    /**
     * Set by startCampaignDownload before any download starts; finishDownload picks its path by
     * whether it is null.
     */
    private Campaign currentCampaign;

    /**
     * Task for the item at position; downloadNext cancels it, if it has not finished, before
     * building the next one.
     */
    private DownloadTask downloadTask;

    /**
     * URLs already put in downloadQueue, so a file shared by several timelines or linked campaigns
     * is fetched once; every value stored is true.
     */
    private Map<String, Boolean> queuedUrls;

    /**
     * For each campaign walked, every URL its layouts name, in walk order, duplicates kept; the
     * whole map goes to each Player call.
     */
    private Map<Campaign, List<String>> campaignFiles = new HashMap<>();

    /**
     * Snapshot from DownloadObject.getAllCached, loaded by the first isCached call and null until
     * then.
     */
    private List<DownloadObject> cachedObjects = null;

    /**
     * Settings parsed from the server key; an empty object when that key is null or not valid
     * JSON, so the policy check then finds nothing.
     */
    private JSONObject settings;

    /**
     * IntentService names its worker thread with this string.
     */
    public LoadAdvancedCampaignService() {
        super("load-advanced-campaign-service");
    }

    /**
     * Sends a broadcast through LocalBroadcastManager, so only receivers registered with it in
     * this process get it; the action is this class's full name, with resultCode RESULT_OK and a
     * fixed resultValue text. finishDownload calls it only when no campaign is set.
     */
    private void sendResult() {
        Intent intent = new Intent("co.branotec.service.LoadAdvancedCampaignService");
        intent.putExtra("resultCode", Activity.RESULT_OK);
        intent.putExtra("resultValue", "My Result Value. Passed in: John Smith");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        // Runs once per service instance before any intent is handled, so every intent handled by
        // one instance shares one requestId.
        super.onCreate();
        requestId = CommonUtils.randomString(10);
    }

    /**
     * Overwrites the file at path with the bitmap as PNG. Errors are only printed, and the caller
     * carries on as if the write had worked.
     */
    private void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 85 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A server key that fails to parse falls back to an empty object instead of stopping the
        // run.
        if (MyApplication.getInstance().getServerKey() != null) {
            try {
                settings = new JSONObject(MyApplication.getInstance().getServerKey());
            } catch (JSONException e) {
                settings = new JSONObject();
                e.printStackTrace();
            }
        } else {
            settings = new JSONObject();
        }

        // checking for policy setting to allow download media resources
        Log.i("TAG_DEBUG_AVAILABLE", "CHECKING POLICY SETTING");
        if (settings.has("policy")) {
            Log.i("TAG_DEBUG_AVAILABLE", " - HAS POLICY");
            JSONObject policy = settings.optJSONObject("policy");
            if (policy.has("download_time")) {
                Log.i("TAG_DEBUG_AVAILABLE", " -- HAS DOWNLOAD TIME");
                JSONObject downloadTime = policy.optJSONObject("download_time");
                // optString turns a numeric 1 into "1" as well, so either form turns the window
                // on; any other value, or no flag, skips the window check.
                if (downloadTime.has("is_specific") && downloadTime.optString("is_specific").equals("1")) {
                    Log.i("TAG_DEBUG_AVAILABLE", " --- SPECIFIC DURATION");
                    String start = downloadTime.optString("start");
                    String end = downloadTime.optString("end");

                    // The window is built on today's date: start and end are HH:mm times appended
                    // to today's yyyy-MM-dd and parsed back. With start 08:00 and end 18:00, a run
                    // at 19:30 returns below before any campaign is looked at, while 12:00 passes.
                    // An end earlier than the start, such as 22:00 to 02:00, rejects every moment
                    // of the day.
                    SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {

                        Date now = new Date();
                        Date startDate = dtf.parse(String.format("%s %s", sdf.format(now), start));
                        Date endDate = dtf.parse(String.format("%s %s", sdf.format(now), end));
                        if (now.before(startDate) || now.after(endDate)) {
                            Log.i("TAG_DEBUG_AVAILABLE", " ---- NOT ALLOWED TO DOWNLOAD");
                            return;
                        } else {
                            Log.i("TAG_DEBUG_AVAILABLE", " ---- ALLOW TO DOWNLOAD");
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i("TAG_DEBUG_AVAILABLE", " --- DO NOT SPECIFIC");
                }
            }
        }

        Log.i("TAG_DEBUG_SERVICE", "ON HANDLE INTENT METHOD CALLED");
        // Only all three lists being null stops here; a non-null list, even an empty one, goes on.
        if (MyApplication.getInstance().getRepeatingCampaigns() == null && MyApplication.getInstance().getScheduleCampaigns() == null && MyApplication.getInstance().getEventCampaigns() == null) {
            return;
        }

        // prepare
        downloadQueue = new ArrayList<>();
        resourceUrls = new ArrayList<>();
        queuedUrls = new HashMap<>();
        campaignFiles = new HashMap<>();

        // Set once a download has been started, which keeps later groups from being checked.
        // Repeating campaigns come first, then schedule, then event campaigns, and only the first
        // campaign that passes is collected.
        boolean startedDownloadQueue = false;
        if (MyApplication.getInstance().getRepeatingCampaigns() != null) {
            for (int i = 0; i < MyApplication.getInstance().getRepeatingCampaigns().size(); i++) {
                RepeatingCampaign repeatingCampaign = MyApplication.getInstance().getRepeatingCampaigns().get(i);
                Log.i("TAG_DEBUG_SERVICE", "    - REPEATING CAMPAIGN AT: " + repeatingCampaign.getStartdate() + " " + repeatingCampaign.getStarttime());
                // Single-letter day, hour and minute fields parse with or without a leading zero,
                // so 9:5 and 09:05 both work. A start that fails to parse leaves date null, and
                // the campaign is skipped with no cache check.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d H:m");
                Date date = null;
                try {
                    date = sdf.parse(repeatingCampaign.getStartdate() + " " + repeatingCampaign.getStarttime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (date != null) {
                    boolean canDownload = true;
                    // Read again on each iteration from the app's private preferences; 0 when
                    // nothing is stored.
                    long lastDownload = getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE).getLong("last_download", 0);
                    Date currentDate = Calendar.getInstance().getTime();
                    // canDownload turns false while the idle timeout since a stored last_download
                    // (ms) has not passed, unless the campaign starts within an hour. A stored 0
                    // means no earlier download and never blocks.
                    if (lastDownload != 0 && lastDownload + MyApplication.getInstance().getIdleTimeoutSeconds() * 1000 > currentDate.getTime()) {
                        canDownload = false;
                    }
                    // Any campaign whose start is already past also passes this override. Example:
                    // with an idle timeout of 1800 s and a last download 600000 ms ago, last +
                    // 1800000 is still ahead of now, so the first test blocks. A start 45 minutes
                    // away gives now + 3600000 > start, and the download is allowed again.
                    if (!canDownload && currentDate.getTime() + 60 * 60 * 1000 > date.getTime()) {
                        canDownload = true;
                    }

                    // Reset per campaign, so it holds only the URLs of the campaign collected in
                    // this pass; the break below lets at most one campaign reach collectResources.
                    resourceUrls = new ArrayList<>();
                    // check if media resource files has been downloaded
                    if (canDownload && !isCampaignCached(repeatingCampaign.getCampaign())) {
                        collectResources(repeatingCampaign.getCampaign());
                        startCampaignDownload(repeatingCampaign.getCampaign());
                        startedDownloadQueue = true;
                        break;
                    }
                    Log.i("TAG_DEBUG_SERVICE", "      - RESOURCE FILE EXISTS FOR THIS CAMPAIGN");
                }
            }
        }

        // Same gate as for repeating campaigns, reached only when no repeating campaign started a
        // download.
        if (!startedDownloadQueue && MyApplication.getInstance().getScheduleCampaigns() != null) {
            for (int i = 0; i < MyApplication.getInstance().getScheduleCampaigns().size(); i++) {
                ScheduleCampaign scheduleCampaign = MyApplication.getInstance().getScheduleCampaigns().get(i);
                Log.i("TAG_DEBUG_SERVICE", "    - SCHEDULE CAMPAIGN AT: " + scheduleCampaign.getStartdate() + " " + scheduleCampaign.getStarttime());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-d H:m");
                Date date = null;
                try {
                    date = sdf.parse(scheduleCampaign.getStartdate() + " " + scheduleCampaign.getStarttime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (date != null) {
                    boolean canDownload = true;
                    long lastDownload = getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE).getLong("last_download", 0);
                    Date currentDate = Calendar.getInstance().getTime();
                    if (lastDownload != 0 && lastDownload + MyApplication.getInstance().getIdleTimeoutSeconds() * 1000 > currentDate.getTime()) {
                        canDownload = false;
                    }
                    if (!canDownload && currentDate.getTime() + 60 * 60 * 1000 > date.getTime()) {
                        canDownload = true;
                    }

                    resourceUrls = new ArrayList<>();
                    // check if media resource files has been downloaded
                    if (canDownload && !isCampaignCached(scheduleCampaign.getCampaign())) {
                        collectResources(scheduleCampaign.getCampaign());
                        startCampaignDownload(scheduleCampaign.getCampaign());
                        startedDownloadQueue = true;
                        break;
                    }
                    Log.i("TAG_DEBUG_SERVICE", "      - RESOURCE FILE EXISTS FOR THIS CAMPAIGN");
                }
            }
        }

        // Event campaigns have no start date here, so only the idle timeout decides: there is no
        // one-hour override, and no date parse can skip them.
        if (!startedDownloadQueue && MyApplication.getInstance().getEventCampaigns() != null) {
            for (int i = 0; i < MyApplication.getInstance().getEventCampaigns().size(); i++) {
                EventCampaign eventCampaign = MyApplication.getInstance().getEventCampaigns().get(i);
                boolean canDownload = true;
                long lastDownload = getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE).getLong("last_download", 0);
                Date currentDate = Calendar.getInstance().getTime();
                if (lastDownload != 0 && lastDownload + MyApplication.getInstance().getIdleTimeoutSeconds() * 1000 > currentDate.getTime()) {
                    canDownload = false;
                }

                resourceUrls = new ArrayList<>();
                // As the last group it does not set startedDownloadQueue; the break alone ends the
                // search.
                if (canDownload && !isCampaignCached(eventCampaign.getCampaign())) {
                    collectResources(eventCampaign.getCampaign());
                    startCampaignDownload(eventCampaign.getCampaign());
                    break;
                }
                Log.i("TAG_DEBUG_SERVICE", "      - RESOURCE FILE EXISTS FOR THIS CAMPAIGN");
            }
        }
    }

    /**
     * Returns false at the first referenced file isCached does not find, and true when every
     * checked file is found. It looks only at image, video, video program, slideshow, animation,
     * mixed playlist and PDF timelines; the layout audio, form pages and font files that
     * collectResources queues are not consulted. A timeline whose JSON does not parse counts as
     * having nothing to check.
     */
    private boolean isCampaignCached(Campaign campaign) {
        for (int i = 0; i < campaign.getLayouts().size(); i++) {
            CampaignLayout layout = campaign.getLayouts().get(i);
            for (int j = 0; j < layout.getBlocks().size(); j++) {
                Block block = layout.getBlocks().get(j);
                for (int k = 0; k < block.getTimelines().size(); k++) {
                    Timeline timeline = block.getTimelines().get(k);
                    // Each branch reads its URL with the same JSON keys collectResources uses, so
                    // both methods agree on which file a timeline names.
                    if (timeline.getFeature() == Timeline.FEATURE_IMAGE) {
                        // check if image exists
                        try {
                            JSONObject jsonData = new JSONObject(timeline.getJsondata());
                            // isNull is true both for a missing key and for JSON null; the empty
                            // string and the text "null" are caught just below.
                            if (!jsonData.isNull("image")) {
                                // check if is string
                                if (jsonData.opt("image") instanceof String) {
                                    if (TextUtils.isEmpty(jsonData.optString("image", "")) || jsonData.optString("image", "").equals("null")) {
                                        continue;
                                    }
                                }
                                JSONObject image = jsonData.optJSONObject("image");
                                // any other plain string names no file either
                                if (image == null) continue;
                                // The URL is the "o" field of the image object; a missing "o"
                                // gives an empty string, which is then looked up like any URL.
                                String url = image.optString("o");
                                if (!isCached(url)) {
                                    return false;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_VIDEO) {
                        try {
                            JSONObject jsonData = new JSONObject(timeline.getJsondata());
                            // For video, animation and PDF timelines, an empty or missing src
                            // means no file, and such a timeline does not make the campaign
                            // uncached.
                            String src = jsonData.optString("src", "");
                            if (TextUtils.isEmpty(src)) {
                                continue;
                            }
                            if (!isCached(src)) {
                                return false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_VIDEO_PROGRAM) {
                        try {
                            JSONObject jsonData = new JSONObject(timeline.getJsondata());
                            JSONArray array = jsonData.optJSONArray("videoprogram");
                            for (int t = 0; t < array.length(); t++) {
                                String src = array.optJSONObject(t).optString("src", "");
                                if (!TextUtils.isEmpty(src)) {
                                    if (!isCached(src)) {
                                        return false;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_SLIDESHOW) {
                        try {
                            JSONObject jsonData = new JSONObject(timeline.getJsondata());
                            JSONArray slideshow = jsonData.optJSONArray("slideshow");
                            for (int t = 0; t < slideshow.length(); t++) {
                                String url = slideshow.optJSONObject(t).optString("src");
                                if (!isCached(url)) {
                                    return false;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_ANIMATION) {
                        try {
                            JSONObject jsonData = new JSONObject(timeline.getJsondata());
                            String src = jsonData.optString("src", "");
                            if (TextUtils.isEmpty(src)) {
                                continue;
                            }

                            if (!isCached(src)) {
                                return false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_MIXED_PLAYLIST) {
                        try {
                            JSONObject jsonData = new JSONObject(timeline.getJsondata());
                            JSONArray items = jsonData.optJSONArray("items");
                            for (int t = 0; t < items.length(); t++) {
                                JSONObject item = items.optJSONObject(t);
                                if (item.isNull("type")) {
                                    continue;
                                }

                                // Mixed playlist items name a file only when type is image or
                                // video and src is non-empty; items of any other type, or with a
                                // null type, are passed over.
                                if (item.optString("type").equals("image")) {
                                    String src = item.optString("src", "");
                                    if (!TextUtils.isEmpty(src)) {
                                        if (!isCached(src)) {
                                            return false;
                                        }
                                    }
                                } else if (item.optString("type").equals("video")) {
                                    String src = item.optString("src", "");
                                    if (!TextUtils.isEmpty(src)) {
                                        if (!isCached(src)) {
                                            return false;
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_PDF) {
                        try {
                            JSONObject jsonData = new JSONObject(timeline.getJsondata());
                            String src = jsonData.optString("src", "");
                            if (TextUtils.isEmpty(src)) {
                                continue;
                            }

                            if (!isCached(src)) {
                                return false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // A campaign counts as cached only if each linked campaign, and each of their own links in
        // turn, is cached as well.
        if (campaign.getLinkCampaigns() != null && campaign.getLinkCampaigns().size() > 0) {
            // check linked campaigns
            for (int i = 0; i < campaign.getLinkCampaigns().size(); i++) {
                Campaign linkCampaign = campaign.getLinkCampaigns().get(i);
                if (!isCampaignCached(linkCampaign)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks the campaign like isCampaignCached, plus layout audio, form pages and fonts. For every
     * URL it appends it to the campaign's list in campaignFiles, adds it once to resourceUrls, and
     * queues a DownloadObject when isCached misses it and queuedUrls has not seen it. The
     * DownloadObject type follows the feature: image, video, animation, PDF, audio or font. Linked
     * campaigns are walked afterwards with the same shared maps, so a file they share with the
     * parent is queued once.
     */
    private void collectResources(Campaign campaign) {
        List<String> files = new ArrayList<>();
        // An existing list for this campaign is extended, not replaced, so walking the same
        // campaign twice lists its files twice.
        if (campaignFiles.containsKey(campaign)) {
            files = campaignFiles.get(campaign);
            if (files == null) {
                files = new ArrayList<>();
            }
        }

        // collect resources from campaign
        for (int i = 0; i < campaign.getLayouts().size(); i++) {
            CampaignLayout layout = campaign.getLayouts().get(i);
            // getAudios is a list of URLs and getAudio a single URL; a layout may carry both, and
            // each is handled.
            if (layout.getAudios() != null && layout.getAudios().size() > 0) {
                for (int t = 0; t < layout.getAudios().size(); t++) {
                    files.add(layout.getAudios().get(t));
                    if (!resourceUrls.contains(layout.getAudios().get(t))) {
                        resourceUrls.add(layout.getAudios().get(t));
                    }
                    if (!isCached(layout.getAudios().get(t)) && !queuedUrls.containsKey(layout.getAudios().get(t))) {
                        queuedUrls.put(layout.getAudios().get(t), true);
                        downloadQueue.add(new DownloadObject("", layout.getAudios().get(t), DownloadObject.TYPE_AUDIO));
                    }
                }
            }
            if (layout.getAudio() != null) {
                files.add(layout.getAudio());
                if (!resourceUrls.contains(layout.getAudio())) {
                    resourceUrls.add(layout.getAudio());
                }
                if (!isCached(layout.getAudio()) && !queuedUrls.containsKey(layout.getAudio())) {
                    queuedUrls.put(layout.getAudio(), true);
                    downloadQueue.add(new DownloadObject("", layout.getAudio(), DownloadObject.TYPE_AUDIO));
                }
            }
            for (int j = 0; j < layout.getBlocks().size(); j++) {
                Block block = layout.getBlocks().get(j);
                for (int k = 0; k < block.getTimelines().size(); k++) {
                    Timeline timeline = block.getTimelines().get(k);
                    if (timeline.getFeature() == Timeline.FEATURE_IMAGE) {
                        // check if image exists
                        try {
                            JSONObject jsonData = new JSONObject(timeline.getJsondata());
                            if (!jsonData.isNull("image")) {
                                // check if is string
                                if (jsonData.opt("image") instanceof String) {
                                    if (TextUtils.isEmpty(jsonData.optString("image", "")) || jsonData.optString("image", "").equals("null")) {
                                        continue;
                                    }
                                }
                                JSONObject image = jsonData.optJSONObject("image");
                                // any other plain string names no file either
                                if (image == null) continue;
                                String url = image.optString("o");
                                // files keeps every occurrence, so a URL used by two timelines
                                // appears twice in campaignFiles, while resourceUrls and the queue
                                // hold it once.
                                files.add(url);
                                if (!resourceUrls.contains(url)) {
                                    resourceUrls.add(url);
                                }
                                // Checking queuedUrls matters because isCached only sees the
                                // snapshot taken before this run, not the items queued since.
                                if (!isCached(url) && !queuedUrls.containsKey(url)) {
                                    queuedUrls.put(url, true);
                                    downloadQueue.add(new DownloadObject("", url, DownloadObject.TYPE_IMAGE));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_VIDEO) {
                        try {
                            JSONObject jsonData = new JSONObject(timeline.getJsondata());
                            String src = jsonData.optString("src", "");
                            if (TextUtils.isEmpty(src)) {
                                continue;
                            }
                            files.add(src);
                            if (!resourceUrls.contains(src)) {
                                resourceUrls.add(src);
                            }
                            if (!isCached(src) && !queuedUrls.containsKey(src)) {
                                queuedUrls.put(src, true);
                                downloadQueue.add(new DownloadObject("", src, DownloadObject.TYPE_VIDEO));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_VIDEO_PROGRAM) {
                        try {
                            JSONObject jsonData = new JSONObject(timeline.getJsondata());
                            JSONArray array = jsonData.optJSONArray("videoprogram");
                            for (int t = 0; t < array.length(); t++) {
                                String src = array.optJSONObject(t).optString("src", "");
                                files.add(src);
                                if (!resourceUrls.contains(src)) {
                                    resourceUrls.add(src);
                                }
                                if (!isCached(src) && !queuedUrls.containsKey(src)) {
                                    queuedUrls.put(src, true);
                                    downloadQueue.add(new DownloadObject("", src, DownloadObject.TYPE_VIDEO));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_SLIDESHOW) {
                        try {
                            JSONObject jsonData = new JSONObject(timeline.getJsondata());
                            JSONArray slideshow = jsonData.optJSONArray("slideshow");
                            for (int t = 0; t < slideshow.length(); t++) {
                                String url = slideshow.optJSONObject(t).optString("src");
                                files.add(url);
                                if (!resourceUrls.contains(url)) {
                                    resourceUrls.add(url);
                                }
                                if (!isCached(url) && !queuedUrls.containsKey(url)) {
                                    queuedUrls.put(url, true);
                                    downloadQueue.add(new DownloadObject("", url, DownloadObject.TYPE_IMAGE));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_ANIMATION) {
                        try {
                            JSONObject jsonData = new JSONObject(timeline.getJsondata());
                            String src = jsonData.optString("src", "");
                            if (TextUtils.isEmpty(src)) {
                                continue;
                            }
                            files.add(src);
                            if (!resourceUrls.contains(src)) {
                                resourceUrls.add(src);
                            }
                            if (!isCached(src) && !queuedUrls.containsKey(src)) {
                                queuedUrls.put(src, true);
                                downloadQueue.add(new DownloadObject("", src, DownloadObject.TYPE_ANIMATION));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_MIXED_PLAYLIST) {
                        try {
                            JSONObject jsonData = new JSONObject(timeline.getJsondata());
                            // Only image and video items are collected, each queued with its
                            // matching download type.
                            JSONArray items = jsonData.optJSONArray("items");
                            for (int t = 0; t < items.length(); t++) {
                                JSONObject item = items.optJSONObject(t);
                                if (item.isNull("type")) {
                                    continue;
                                }

                                if (item.optString("type").equals("image")) {
                                    String src = item.optString("src", "");
                                    if (!TextUtils.isEmpty(src)) {
                                        files.add(src);
                                        if (!resourceUrls.contains(src)) {
                                            resourceUrls.add(src);
                                        }
                                        if (!isCached(src) && !queuedUrls.containsKey(src)) {
                                            queuedUrls.put(src, true);
                                            downloadQueue.add(new DownloadObject("", src, DownloadObject.TYPE_IMAGE));
                                        }
                                    }
                                } else if (item.optString("type").equals("video")) {
                                    String src = item.optString("src", "");
                                    if (!TextUtils.isEmpty(src)) {
                                        files.add(src);
                                        if (!resourceUrls.contains(src)) {
                                            resourceUrls.add(src);
                                        }
                                        if (!isCached(src) && !queuedUrls.containsKey(src)) {
                                            queuedUrls.put(src, true);
                                            downloadQueue.add(new DownloadObject("", src, DownloadObject.TYPE_VIDEO));
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_FORM) {
                        try {
                            JSONObject jsonData = new JSONObject(timeline.getJsondata());
                            JSONObject formQuestion = jsonData.optJSONObject("form");
                            // Feature 15 carries two finished-page images, one per orientation.
                            // Both are queued whatever the current orientation is; a missing page
                            // gives an empty URL.
                            JSONObject pagePortrait = formQuestion.optJSONObject("finished_page_portrait");
                            JSONObject pageLandscape = formQuestion.optJSONObject("finished_page_landscape");
                            String urlPortrait = pagePortrait != null ? pagePortrait.optString("o") : "";
                            String urlLandscape = pageLandscape != null ? pageLandscape.optString("o") : "";
                            files.add(urlPortrait);
                            files.add(urlLandscape);
                            if (!resourceUrls.contains(urlPortrait)) {
                                resourceUrls.add(urlPortrait);
                            }
                            if (!resourceUrls.contains(urlLandscape)) {
                                resourceUrls.add(urlLandscape);
                            }
                            if (!isCached(urlPortrait) && !queuedUrls.containsKey(urlPortrait)) {
                                queuedUrls.put(urlPortrait, true);
                                downloadQueue.add(new DownloadObject("", urlPortrait, DownloadObject.TYPE_IMAGE));
                            }
                            if (!isCached(urlLandscape) && !queuedUrls.containsKey(urlLandscape)) {
                                queuedUrls.put(urlLandscape, true);
                                downloadQueue.add(new DownloadObject("", urlLandscape, DownloadObject.TYPE_IMAGE));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_PDF) {
                        try {
                            JSONObject jsonData = new JSONObject(timeline.getJsondata());
                            String src = jsonData.optString("src", "");
                            if (TextUtils.isEmpty(src)) {
                                continue;
                            }
                            files.add(src);
                            if (!resourceUrls.contains(src)) {
                                resourceUrls.add(src);
                            }
                            if (!isCached(src) && !queuedUrls.containsKey(src)) {
                                queuedUrls.put(src, true);
                                downloadQueue.add(new DownloadObject("", src, DownloadObject.TYPE_PDF));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_MARQUEE ||
                            timeline.getFeature() == Timeline.FEATURE_MESSAGE ||
                            timeline.getFeature() == Timeline.FEATURE_MEETING_ROOM ||
                            timeline.getFeature() == Timeline.FEATURE_CHART ||
                            timeline.getFeature() == Timeline.FEATURE_BUILDING_DIRECTORY ||
                            timeline.getFeature() == Timeline.FEATURE_WEATHER_FORECAST ||
                            timeline.getFeature() == Timeline.FEATURE_DATETIME) {
                        // features that may carry a custom font file
                        try {
                            // Only these seven features are checked for a font, and only the
                            // fontObject's file entry is fetched; an empty file moves straight on
                            // to the next timeline.
                            JSONObject jsonData = new JSONObject(timeline.getJsondata());
                            if (jsonData.has("fontObject")) {
                                JSONObject fontObject = jsonData.optJSONObject("fontObject");
                                String src = fontObject.optString("file", "");

                                if (TextUtils.isEmpty(src)) {
                                    continue;
                                }
                                files.add(src);
                                if (!resourceUrls.contains(src)) {
                                    resourceUrls.add(src);
                                }
                                if (!isCached(src) && !queuedUrls.containsKey(src)) {
                                    queuedUrls.put(src, true);
                                    downloadQueue.add(new DownloadObject("", src, DownloadObject.TYPE_FONT));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // The list is stored before the linked campaigns are walked, and each linked campaign gets
        // its own entry keyed by itself.
        campaignFiles.put(campaign, files);
        if (campaign.getLinkCampaigns() != null && campaign.getLinkCampaigns().size() > 0) {
            // collect resources
            for (int i = 0; i < campaign.getLinkCampaigns().size(); i++) {
                Campaign linkCampaign = campaign.getLinkCampaigns().get(i);
                collectResources(linkCampaign);
            }
        }
    }

    /**
     * Removes any media-store entry left for a file the caller has already deleted. The scan
     * callback deletes the content URI the scanner reports, and a null URI means nothing is
     * indexed for that path. The FileProvider delete and the scan broadcast run right away,
     * without waiting for the scan.
     */
    private void deleteFromMediaStore(final File file) {
        MediaScannerConnection.scanFile(this,
                new String[] { file.getAbsolutePath() }, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (uri == null) {
                            return;
                        }

                        Log.i("TAG_DEBUG_HC", "ON SCANNED COMPLETED: " + uri);
                        getContentResolver().delete(uri, null, null);
                    }
                });

        // The authority is the package name plus ".provider"; getUriForFile throws
        // IllegalArgumentException for a file outside the paths configured for that provider.
        Uri excludeUri = FileProvider.getUriForFile(LoadAdvancedCampaignService.this, getApplicationContext().getPackageName() + ".provider", file);
        getContentResolver().delete(excludeUri, null, null);

        // ACTION_MEDIA_SCANNER_SCAN_FILE asks the scanner to check the path again, so a file that
        // is gone drops out of the index.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /**
     * Matches the URL by exact string equality against each cached DownloadObject, with no
     * normalisation. The snapshot is loaded once and not reloaded here, so files cached by
     * DownloadTask during this run are not seen; queuedUrls is what keeps them from being queued
     * twice.
     */
    private boolean isCached(String url) {
        // load cache list once
        if (cachedObjects == null) {
            cachedObjects = DownloadObject.getAllCached(this);
        }

        // A null result leaves cachedObjects null, so loading is tried again on the next call, and
        // every URL counts as uncached until it succeeds.
        if (cachedObjects == null) {
            return false;
        }

        for (int i = 0; i < cachedObjects.size(); i++) {
            DownloadObject item = cachedObjects.get(i);
            if (item.getUrl().equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves through downloadQueue one item per call. Calls come from Player.startDownload's
     * success callback, from a DownloadTask that ends or is cancelled, and from finishDownload's
     * success callback. With three items, position goes from -1 to 0, 1 and 2 over the first three
     * calls; the fourth call, with position 2 equal to size - 1, takes the finish branch.
     */
    private void downloadNext() {
        Log.i("TAG_DEBUG_SERVICE", "        - START DOWNLOAD METHOD CALLED");
        // Keeps repeated step-backs from driving the index below its start value, so the increment
        // below always gives at least 0.
        if (position < -1) {
            position = -1;
        }

        Log.i("TAG_DEBUG_SERVICE", "          - START WITH POSITION: " + position);
        if (downloadQueue != null && downloadQueue.size() > 0) {
            if (position < downloadQueue.size() - 1) {
                position++;

                // cancelRequests and Player.downloading are called with the whole campaignFiles
                // map before each item; the result is not used.
                MyApplication.getInstance().cancelRequests(requestId);
                Player.downloading(getApplicationContext(), campaignFiles, requestId, new Player.OnBooleanResponseListener() {
                    @Override
                    public void onEvent(boolean result, ServerResponse response) {

                    }
                });
                // cancel a download task that is still running
                if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED)
                    downloadTask.cancel(true);
                // Orientation is taken from the app's current campaign when the task is built, not
                // from the campaign being downloaded.
                boolean landscape = MyApplication.getInstance().getCampaign().getOrientation() == Campaign.ORIENTATION_LANDSCAPE;
                Log.i("TAG_DEBUG_SERVICE", "          - DOWNLOAD ASYNC TASK");
                // The task reads its item from downloadQueue at position when it is constructed,
                // so position must already be raised here.
                downloadTask = new DownloadTask(landscape);
                downloadTask.execute();
            } else {
                // finish
                Log.i("TAG_DEBUG_SERVICE", "          - DONE");
                // finishDownload is called while the queue is still set; right after, the queue is
                // cleared and position reset to -1, so a later downloadNext call finds no queue
                // and only logs.
                finishDownload();
                downloadQueue = null;
                position = -1;
            }
        } else {
            // An empty or cleared queue ends here without calling finishDownload.
            Log.i("TAG_DEBUG_SERVICE", "          - NO NEED DOWNLOAD ANY FILES");
        }
    }

    /**
     * Sets currentCampaign and calls Player.startDownload with the full campaignFiles map.
     * Downloading begins only when the callback reports true, so a false result leaves the queue
     * untouched.
     */
    private void startCampaignDownload(final Campaign campaign) {
        // download campaign
        MyApplication.getInstance().cancelRequests(requestId);
        this.currentCampaign = campaign;
        Player.startDownload(getApplicationContext(), campaignFiles, requestId, new Player.OnBooleanResponseListener() {
            @Override
            public void onEvent(boolean result, ServerResponse response) {
                if (result) {
                    downloadNext();
                }
            }
        });
    }

    /**
     * With a campaign set, it calls Player.finishDownload and on a true result calls downloadNext
     * again, which only logs once the queue has been cleared. With no campaign set it just sends
     * the local result broadcast.
     */
    private void finishDownload() {
        if (currentCampaign == null) {
            sendResult();
            return;
        }

        MyApplication.getInstance().cancelRequests(requestId);
        Player.finishDownload(getApplicationContext(), campaignFiles, requestId, new Player.OnBooleanResponseListener() {
            @Override
            public void onEvent(boolean result, ServerResponse response) {
                if (result) {
                    downloadNext();
                }
            }
        });
    }

    /**
     * Downloads one queued item into a new, randomly named file in the cache folder. As an inner
     * class it reads downloadQueue and position and calls downloadNext, so success, failure and
     * cancellation all hand control back to the queue. onPreExecute, onPostExecute and onCancelled
     * run on the main thread, doInBackground on a background thread.
     */
    class DownloadTask extends AsyncTask<Void, String, Void> {
        private String fileName;
        private String filePath;
        /**
         * Evaluated at construction, before the constructor body, so it captures the item at the
         * position current at that moment.
         */
        private DownloadObject item = downloadQueue.get(position);
        /**
         * Set to true in onPreExecute, and set to false by any failure or cancellation in
         * doInBackground.
         */
        private boolean success;
        /** The server refused the item or its URL is malformed: trying it again won't help. */
        private boolean refused;
        /**
         * Whether the width limit for images adds the navigation bar height.
         */
        private boolean landscape;

        public DownloadTask(boolean landscape) {
            this.landscape = landscape;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            success = true;
            // getFileExtensionFromUrl returns an empty string when the URL has no usable
            // extension, and the name then ends in a bare dot. A random name lets two items with
            // the same last path segment sit side by side.
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(item.getUrl());
            fileName = CommonUtils.randomString(25) + "." + fileExtension;
            filePath = MyApplication.getInstance().getCacheFolder() + File.separator + fileName;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(item.getUrl());
                connection = (HttpURLConnection) url.openConnection();

                // A read that stalls for 30 seconds throws an IOException, which counts as a
                // failure that is tried again, not as refused.
                connection.setReadTimeout(30000);
                connection.connect();
                // expect HTTP 200, so that no error page is cached as media
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    success = false;
                    refused = true;
                    return null;
                }
                // getContentLength is -1 when the server sends no length, and then no progress is
                // published.
                int fileLength = connection.getContentLength();

                input = connection.getInputStream();
                // The output file is opened only after a 200 response, so an item that is refused
                // leaves no file behind.
                output = new FileOutputStream(filePath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Reads in 4096-byte chunks. Progress is a whole percentage: with fileLength 8192,
                // the first chunk gives 4096 * 100 / 8192 = 50 and the second 100. total is a
                // long, so total * 100 does not overflow for large files.
                while ((count = input.read(data)) != -1) {
                    // Cancellation is checked once per chunk; a cancelled task stops writing and
                    // marks failure, and onCancelled removes its partial file.
                    if (isCancelled()) {
                        Log.i("TAG_DEBUG_NETWORK", "IS CANCELLED CALLED");
                        input.close();
                        success = false;
                        break;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress("" + (int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                output.flush();
            } catch (FileNotFoundException e) {
                success = false;
                e.printStackTrace();
                Log.i("TAG_DEBUG_SERVICE", "            - FILE NOT FOUND EXCEPTION: " + filePath + " WITH " + e.getLocalizedMessage());
            } catch (MalformedURLException e) {
                success = false;
                refused = true;
                e.printStackTrace();
                Log.i("TAG_DEBUG_SERVICE", "            - MALFORMED URL EXCEPTION: " + filePath + " WITH " + e.getLocalizedMessage());
            } catch (IOException e) {
                success = false;
                e.printStackTrace();
                Log.i("TAG_DEBUG_SERVICE", "            - IO EXCEPTION: " + filePath + " WITH " + e.getLocalizedMessage());
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            } finally {
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }

                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    Log.i("TAG_DEBUG_NETWORK", "ERROR PRINT START HERE");
                    e.printStackTrace();
                }

                if (connection != null) {
                    Log.i("TAG_DEBUG_NETWORK", "DO IN BG DISCONNECT CONNECTION");
                    connection.disconnect();
                }
            }

            return null;
        }

        /**
         * Receives the percentages from doInBackground; nothing is done with them.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // On failure any partial file is deleted and removed from the media store before the
            // queue moves on.
            if (!success) {
                Log.i("TAG_DEBUG_SERVICE", "            - LOAD FILE NOT SUCCESSFUL: " + filePath);
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                    deleteFromMediaStore(file);
                }
                // Stepping back one makes the next increment in downloadNext land on the same
                // index, so a failed item is tried again, unless it was refused: that one is
                // skipped, so the queue still reaches finishDownload. No cache entry is written
                // for it, so the next run of the service queues it again.
                if (!refused) position--;
            } else {
                // Images are narrowed to fit the screen before they are cached; other types are
                // cached as downloaded.
                if (item.getType() == DownloadObject.TYPE_IMAGE) {
                    // image file, check for resize image
                    try {
                        Resources resources = getResources();
                        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                        int navigationHeight = 0;
                        if (resourceId > 0) {
                            navigationHeight = resources.getDimensionPixelSize(resourceId);
                        }

                        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
                        int height;
                        int width;

                        // Landscape widens the limit by the navigation bar height. For example,
                        // widthPixels 1104 with a 96-pixel bar gives a limit of 1200; a 2400×1350
                        // image then scales by 0.5 to 1200×675 and overwrites the downloaded file.
                        // An image no wider than the limit is left as it is.
                        if (landscape) {
                            height = metrics.heightPixels;
                            width = metrics.widthPixels + navigationHeight;
                        } else {
                            height = metrics.heightPixels;
                            width = metrics.widthPixels;
                        }

                        // Only width sets the scale, so a tall, narrow image keeps its full
                        // height. Any failure while decoding or scaling is swallowed, and the file
                        // is cached as downloaded.
                        Bitmap bm = BitmapUtils.decodeFile(filePath);
                        int bmWidth = bm.getWidth();
                        int bmHeight = bm.getHeight();
                        float scaleW = 1;
                        if (bmWidth > width) {
                            scaleW = (float) width / bmWidth;
                        }

                        if (scaleW != 1) {
                            bm = Bitmap.createScaledBitmap(bm, (int) (bmWidth * scaleW), (int) (bmHeight * scaleW), true);
                            // save scaled image
                            saveBitmap(bm, filePath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Only successful items get a cache entry, stored with the random local file name;
                // the stored item carries the URL that isCached matches on a later run.
                item.setLocalFilename(fileName);
                DownloadObject.addToCache(LoadAdvancedCampaignService.this, item);
            }
            // Called on both paths, so the chain goes on after a failure too.
            downloadNext();
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            Log.i("TAG_DEBUG_NETWORK", " REMOVE FILE");
            // The file may be partial, or absent if the task was cancelled before the output was
            // opened.
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
                deleteFromMediaStore(file);
            }
            // AsyncTask calls onCancelled instead of onPostExecute after a cancel. This includes a
            // task cancelled by downloadNext before a new one starts. This path does the same
            // cleanup and the same step back as a failed download that was not refused.
            position--;

            // download next items
            downloadNext();
        }
    }

}
