/*
 * Counts, for each campaign the app holds, how many media files its timelines reference and how
 * many of those are already in the download cache. getLogs reads every cached URL once from
 * DownloadObject.getAllCached. It then runs getLogByCampaign on the current campaign and on each
 * scheduled, repeating and event campaign that has one. getLogByCampaign walks layouts, blocks and
 * timelines, parses each timeline's jsondata according to its feature, and adds to the counts. A
 * file counts as downloaded only when its URL string matches a cached URL exactly.
 */
package co.branotec.model;

import android.content.Context;
import android.text.TextUtils;

import co.branotec.application.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDownloadStatusLog {
    private Campaign campaign;
    /**
     * Number of file references found. downloaded never exceeds it, because every increment of the
     * downloaded count directly follows an increment of this one.
     */
    private int total_file;
    private int downloaded;

    public FileDownloadStatusLog() {
    }

    /**
     * Returns null for a null campaign; otherwise it returns a log tied to that campaign, with
     * counts starting at zero. For example, one layout with an image timeline whose "o" URL is
     * cached and a video timeline whose "src" is not cached gives total 2 and downloaded 1. A URL
     * referenced by two timelines is counted twice.
     */
    private static FileDownloadStatusLog getLogByCampaign(Context context, Campaign campaign, List<String> listCachedUrls) {
        if (campaign==null) {
            return null;
        }
        FileDownloadStatusLog log = new FileDownloadStatusLog();
        log.setCampaign(campaign);
        int totalFile = 0;
        int downloaded = 0;
        CampaignLayout layout;
        Block block;
        Timeline timeline;
        for (int i = 0; i < campaign.getLayouts().size(); i++) {
            layout = campaign.getLayouts().get(i);
            for (int j = 0; j < layout.getBlocks().size(); j++) {
                block = layout.getBlocks().get(j);
                for (int k = 0; k < block.getTimelines().size(); k++) {
                    timeline = block.getTimelines().get(k);
                    try {
                        // Image timelines keep their file under image.o; a missing or JSON-null
                        // image adds nothing.
                        if (timeline.getFeature() == Timeline.FEATURE_IMAGE) {
                            JSONObject objImage = new JSONObject(timeline.getJsondata());
                            if (!objImage.isNull("image")) {
                                if (objImage.opt("image") instanceof String) {
                                    // an image given as an empty or "null" string has no file
                                    if (TextUtils.isEmpty(objImage.optString("image", ""))
                                            || objImage.optString("image", "").equals("null")) {
                                        continue;
                                    }
                                }
                                // any other plain string names no file either
                                if (objImage.optJSONObject("image") == null) continue;
                                // Counted whenever image is an object; a missing "o" key yields an
                                // empty URL, which still adds one to the total.
                                String url = objImage.optJSONObject("image").optString("o");
                                totalFile++;
                                if (listCachedUrls.contains(url)) downloaded++;
                            }
                        } else if (timeline.getFeature() == Timeline.FEATURE_VIDEO) {
                            JSONObject objVideo = new JSONObject(timeline.getJsondata());
                            // Video, animation and PDF timelines each name one file in "src" and
                            // count it only when that value is non-empty.
                            String url = objVideo.optString("src", "");
                            if (!TextUtils.isEmpty(url)) {
                                totalFile++;
                                if (listCachedUrls.contains(url)) downloaded++;
                            }
                        } else if (timeline.getFeature() == Timeline.FEATURE_SLIDESHOW) {
                            JSONObject objSlideshow = new JSONObject(timeline.getJsondata());
                            JSONArray arrSlideshow = objSlideshow.optJSONArray("slideshow");
                            // Every slideshow entry counts as one file with no check on its "src",
                            // so three slides always add three to the total.
                            for (int l = 0; l < arrSlideshow.length(); l++) {
                                JSONObject objSlide = arrSlideshow.optJSONObject(l);
                                String url = objSlide.optString("src");
                                totalFile++;
                                if (listCachedUrls.contains(url)) downloaded++;
                            }
                        } else if (timeline.getFeature() == Timeline.FEATURE_ANIMATION) {
                            JSONObject objWidget = new JSONObject(timeline.getJsondata());
                            String url = objWidget.optString("src", "");
                            if (!TextUtils.isEmpty(url)) {
                                totalFile++;
                                if (listCachedUrls.contains(url)) downloaded++;
                            }
                        } else if (timeline.getFeature() == Timeline.FEATURE_VIDEO_PROGRAM) {
                            JSONObject objAttachedVideoProgram = new JSONObject(timeline.getJsondata());
                            JSONArray arrVideoProgram = objAttachedVideoProgram.optJSONArray("videoprogram");
                            // Each video program entry likewise adds one to the total, whatever
                            // its "src" holds.
                            for (int l = 0; l < arrVideoProgram.length(); l++) {
                                JSONObject objMedia = arrVideoProgram.optJSONObject(l);
                                String url = objMedia.optString("src", "");
                                totalFile++;
                                if (listCachedUrls.contains(url)) downloaded++;
                            }
                        } else if (timeline.getFeature() == Timeline.FEATURE_MIXED_PLAYLIST) {
                            JSONObject objPMedias = new JSONObject(timeline.getJsondata());
                            JSONArray items = objPMedias.optJSONArray("items");
                            for (int l = 0; l < items.length(); l++) {
                                JSONObject item = items.optJSONObject(l);
                                // Only items typed "image" or "video" with a non-empty "src"
                                // count; items of other types, or with no type, are passed over.
                                if (!item.isNull("type")) {
                                    if (item.optString("type").equals("image")) {
                                        String url = item.optString("src", "");
                                        if (!TextUtils.isEmpty(url)) {
                                            totalFile++;
                                            if (listCachedUrls.contains(url)) downloaded++;
                                        }
                                    } else if (item.optString("type").equals("video")) {
                                        String url = item.optString("src", "");
                                        if (!TextUtils.isEmpty(url)) {
                                            totalFile++;
                                            if (listCachedUrls.contains(url)) downloaded++;
                                        }
                                    }
                                }
                            }
                        } else if (timeline.getFeature() == Timeline.FEATURE_FORM) {
                            JSONObject objForm = new JSONObject(timeline.getJsondata());
                            JSONObject form = objForm.optJSONObject("form");
                            // A form can add up to two files: the finished-page images for
                            // portrait and landscape. Each is read from its "o" key and skipped
                            // when absent or empty.
                            JSONObject finishedPortrait = form.optJSONObject("finished_page_portrait");
                            JSONObject finishedLandscape = form.optJSONObject("finished_page_landscape");

                            String finished_portrait_o = finishedPortrait != null ? finishedPortrait.optString("o") : "";
                            String finished_landscape_o = finishedLandscape != null ? finishedLandscape.optString("o") : "";

                            if (!TextUtils.isEmpty(finished_portrait_o)) {
                                totalFile++;
                                if (listCachedUrls.contains(finished_portrait_o)) downloaded++;
                            }
                            if (!TextUtils.isEmpty(finished_landscape_o)) {
                                totalFile++;
                                if (listCachedUrls.contains(finished_landscape_o)) downloaded++;
                            }
                        } else if (timeline.getFeature() == Timeline.FEATURE_MARQUEE || timeline.getFeature() == Timeline.FEATURE_MESSAGE
                                || timeline.getFeature() == Timeline.FEATURE_MEETING_ROOM || timeline.getFeature() == Timeline.FEATURE_CHART
                                || timeline.getFeature() == Timeline.FEATURE_BUILDING_DIRECTORY || timeline.getFeature() == Timeline.FEATURE_WEATHER_FORECAST
                                || timeline.getFeature() == Timeline.FEATURE_DATETIME) {
                            // text features may carry a custom font file
                            JSONObject objDiv = new JSONObject(timeline.getJsondata());
                            // Font files count only when the timeline's JSON has a "fontObject"
                            // whose "file" value is non-empty.
                            if (objDiv.has("fontObject")) {
                                JSONObject objFont = objDiv.optJSONObject("fontObject");
                                String url = objFont.optString("file", "");
                                if (!TextUtils.isEmpty(url)) {
                                    totalFile++;
                                    if (listCachedUrls.contains(url)) downloaded++;
                                }
                            }
                        } else if (timeline.getFeature() == Timeline.FEATURE_PDF) {
                            JSONObject objSource = new JSONObject(timeline.getJsondata());
                            String url = objSource.optString("src", "");
                            if (!TextUtils.isEmpty(url)) {
                                totalFile++;
                                if (listCachedUrls.contains(url)) downloaded++;
                            }
                        }
                    } catch (JSONException e) {
                        // jsondata that is not valid JSON fails before any count changes, so the
                        // timeline adds nothing and the loop moves on to the next one.
                        e.printStackTrace();
                    }
                }
            }
        }
        log.setTotalFile(totalFile);
        log.setDownloaded(downloaded);
        return log;
    }

    /**
     * Returns one log per campaign found, in the order current, scheduled, repeating, event. A
     * campaign held in several of these places gets a separate entry each time. An app holding no
     * campaigns gets an empty list.
     */
    public static List<FileDownloadStatusLog> getLogs(Context context) {
        // get list cached url
        List<FileDownloadStatusLog> listLogs = new ArrayList<>();
        List<String> listUrls = new ArrayList<>();
        // The cached URL list is built once, so every campaign is checked against the same
        // snapshot of the cache.
        List<DownloadObject> listDownload = DownloadObject.getAllCached(context);
        for (int i = 0; i < listDownload.size(); i++) {
            listUrls.add(listDownload.get(i).getUrl());
        }
        // collect the status
        if (MyApplication.getInstance().getCampaign() != null) {
            // getLogByCampaign returns null only for a null campaign, which each surrounding check
            // excludes, so no null entries enter the list.
            FileDownloadStatusLog log = getLogByCampaign(context, MyApplication.getInstance().getCampaign(), listUrls);
            listLogs.add(log);
        }
        if (MyApplication.getInstance().getScheduleCampaigns() != null) {
            for (int i = 0; i < MyApplication.getInstance().getScheduleCampaigns().size(); i++) {
                ScheduleCampaign sc = MyApplication.getInstance().getScheduleCampaigns().get(i);
                // Schedule entries without a campaign are skipped, so the result can be shorter
                // than the schedule list.
                if (sc.getCampaign() != null) {
                    FileDownloadStatusLog log = getLogByCampaign(context, sc.getCampaign(), listUrls);
                    listLogs.add(log);
                }
            }
        }
        if (MyApplication.getInstance().getRepeatingCampaigns() != null) {
            for (int i = 0; i < MyApplication.getInstance().getRepeatingCampaigns().size(); i++) {
                RepeatingCampaign rc = MyApplication.getInstance().getRepeatingCampaigns().get(i);
                if (rc.getCampaign() != null) {
                    FileDownloadStatusLog log = getLogByCampaign(context, rc.getCampaign(), listUrls);
                    listLogs.add(log);
                }
            }
        }
        if (MyApplication.getInstance().getEventCampaigns() != null) {
            for (int i = 0; i < MyApplication.getInstance().getEventCampaigns().size(); i++) {
                EventCampaign ec = MyApplication.getInstance().getEventCampaigns().get(i);
                if (ec.getCampaign() != null) {
                    FileDownloadStatusLog log = getLogByCampaign(context, ec.getCampaign(), listUrls);
                    listLogs.add(log);
                }
            }
        }
        return listLogs;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public int getTotalFile() {
        return total_file;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }

    public void setTotalFile(int total_file) {
        this.total_file = total_file;
    }
}
