/*
 * Plays a list of mixed media items one at a time in an endless loop: still images, video
 * playlists and web pages. index names the current item, and showNext wraps it back to 0. Images
 * go on two stacked ImageViews that take turns, and a Handler timer advances them. Each video item
 * gets a new playlist view, which advances through its end callback. A web page gets a new
 * WebPageView and advances on the same Handler after its set time. The handler field holds any
 * pending timed advance, so stop() can cancel it. When reports are enabled, an ad display report
 * is filed for an image that has metadata when it leaves the screen.
 */
package app.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import co.branotec.application.MyApplication;
import co.branotec.model.AdsDisplayReport;
import co.branotec.model.MixedMedia;
import co.branotec.model.MixedMediaImage;
import co.branotec.model.MixedMediaVideo;
import co.branotec.model.MixedMediaWebsite;

import java.io.File;
import java.util.Date;
import java.util.List;

public class MixedMediaSlider extends RelativeLayout {

    private ImageView primaryImageView;
    private ImageView secondaryImageView;
    private Context context;
    private List<MixedMedia> mediaList;
    /**
     * -1 while nothing is shown, for example when the list is empty.
     */
    private int index = -1;
    private VideoPlaylistView gaplessVideoView;
    private VideoPlaylistView2 videoView;
    private WebPageView websiteView;
    /**
     * Built on the thread that calls showCurrent, which therefore needs a Looper, normally the
     * main thread.
     */
    private Handler handler;
    private int backgroundColor;
    private String scaleMode;
    private int width;
    private int height;
    private boolean audioEnabled = false;
    /**
     * Time in ms when the current image was shown. It is reset to -1 once a report is filed.
     */
    private long imageShownAt = -1;

    public MixedMediaSlider(Context context, int backgroundColor, int width, int height, List<MixedMedia> mediaList, boolean enableAudio, String scaleMode) {
        super(context);
        this.context = context;
        this.mediaList = mediaList;
        this.backgroundColor = backgroundColor;
        this.scaleMode = scaleMode;
        this.width = width;
        this.height = height;
        this.audioEnabled = enableAudio;

        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        this.setBackgroundColor(backgroundColor);

        primaryImageView = new ImageView(context);
        secondaryImageView = new ImageView(context);
        secondaryImageView.setBackgroundColor(backgroundColor);
        primaryImageView.setBackgroundColor(backgroundColor);

        primaryImageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        secondaryImageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        this.addView(primaryImageView);
        this.addView(secondaryImageView);
        primaryImageView.setVisibility(GONE);
        secondaryImageView.setVisibility(GONE);
        // scaleMode must not be null. "center" crops to fill, "stretch" fills ignoring aspect, and
        // any other value fits inside. The same string goes to the video views.
        if(scaleMode.equals("center")){
            primaryImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            secondaryImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }else{
            if(scaleMode.equals("stretch")){
                primaryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                secondaryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }else{
                primaryImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                secondaryImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }

        // The first item shows at once from the constructor. Both image views start GONE, so the
        // first image goes on the primary view.
        if(mediaList.size() > 0){
            index = 0;
            showCurrent();
        }
    }

    private Runnable slideRunnable = new Runnable() {
        @Override
        public void run() {
            // The cast holds because this runnable is posted only from the image branch of
            // showCurrent, while index still names that image.
            MixedMediaImage image = (MixedMediaImage) mediaList.get(index);
            if(image.getMetadata() != null){
                long currentTimestamp = new Date().getTime();
                long diff = currentTimestamp - imageShownAt;
                if(diff > 0 && MyApplication.getInstance().getBusiness().getEnableAdsReport() == 1){
                    AdsDisplayReport report = new AdsDisplayReport(
                            image.getMetadata().optString("content_uuid"),
                            image.getMetadata().optString("content_name"),
                            imageShownAt,
                            currentTimestamp,
                            Math.round(diff / 1000.0f)
                    );
                    AdsDisplayReport.insert(context, report);
                }
                imageShownAt = -1;
            }
            showNext();
        }
    };

    private void showNext(){
        // For example, with 3 items, index 2 becomes 0. With an empty list it becomes 0 and
        // showCurrent then sets it to -1.
        index = (index + 1 >= mediaList.size()) ? 0 : index + 1;
        showCurrent();
    }

    private void showCurrent(){

        Log.i("TAG_DEBUG_USB", "CURRENT MEDIA INDEX: " + index + ", TOTAL MIXED MEDIA LIST: " + mediaList.size());

        if(mediaList.size() <=0 ){
            index = -1;
            return;
        }

        if(index < 0) index = 0;

        Log.i("TAG_DEBUG_USB", "CURRENT MEDIA INDEX: " + index + ", TOTAL MIXED MEDIA LIST: " + mediaList.size());

        // Clamps to the last item if the list has shrunk since index was set.
        if(index >= mediaList.size()) {
            index = mediaList.size() - 1;
        }

        if(mediaList.get(index) instanceof MixedMediaImage){

            Log.i("TAG_DEBUG_USB", "    TYPE IMAGE");

            imageShownAt = new Date().getTime();

            Bitmap bitmap = null;
            MixedMediaImage item = (MixedMediaImage) mediaList.get(index);
            File imageFile = new File(item.getSource());
            // A missing or undecodable file leaves bitmap null. The view is then shown empty, but
            // the timer still advances.
            if (imageFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeFile(item.getSource(), options);
            }
            // Alternate between the two image views, showing the new image on the hidden one
            if (primaryImageView.getVisibility() == VISIBLE) {
                primaryImageView.setVisibility(GONE);
                primaryImageView.setImageResource(android.R.color.transparent);
                secondaryImageView.setImageBitmap(bitmap);
                secondaryImageView.bringToFront();
                secondaryImageView.setVisibility(VISIBLE);
            } else {
                secondaryImageView.setVisibility(GONE);
                secondaryImageView.setImageResource(android.R.color.transparent);
                primaryImageView.setImageBitmap(bitmap);
                primaryImageView.bringToFront();
                primaryImageView.setVisibility(VISIBLE);
            }

            // Only slideRunnable is cancelled on the old handler before a new one replaces it. A
            // later image timer then starts fresh.
            if(handler != null){
                handler.removeCallbacks(slideRunnable);
                handler = null;
            }
            handler = new Handler();
            // The slide time is in seconds, so 5 gives a 5000 ms delay.
            handler.postDelayed(slideRunnable, item.getImage_slide_time() * 1000);

        }else{
            if(mediaList.get(index) instanceof MixedMediaVideo){

                Log.i("TAG_DEBUG_USB", "    TYPE VIDEO");

                final MixedMediaVideo video = (MixedMediaVideo) mediaList.get(index);
                primaryImageView.setVisibility(GONE);
                secondaryImageView.setVisibility(GONE);
                primaryImageView.setImageResource(android.R.color.transparent);
                secondaryImageView.setImageResource(android.R.color.transparent);
                // A value of 0 selects VideoPlaylistView2 and its play() call. Any other value
                // selects VideoPlaylistView, which also takes per-clip volumes. No timer is posted
                // for either. The slider advances only when the playlist calls back.
                if(MyApplication.getInstance().getPlayer().getUseGaplessVideo() == 0){
                    videoView = new VideoPlaylistView2(context, width, height, null, audioEnabled, scaleMode);
                    videoView.setBackgroundColor(backgroundColor);
                    videoView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    ));
                    addView(videoView);
                    videoView.play(video.getSources(), video.getMetadatas(), new VideoPlaylistView2.PlaylistListener(){
                        @Override
                        public void onPlaylistEnded() {
                            // The view is released and removed before showNext, so a new one is
                            // built for the next video item rather than reused.
                            videoView.release();
                            videoView.removeAllViews();
                            removeView(videoView);
                            showNext();
                        }
                    });
                    videoView.setVisibility(VISIBLE);
                    videoView.bringToFront();
                }else{
                    gaplessVideoView = new VideoPlaylistView(context, width, height, null, audioEnabled, scaleMode);
                    gaplessVideoView.setBackgroundColor(backgroundColor);
                    gaplessVideoView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    ));
                    addView(gaplessVideoView);
                    gaplessVideoView.setPlaylistWithVolumes(video.getSources(), video.getVolumes(), video.getMetadatas(), new VideoPlaylistView.PlaylistEndListener() {
                        @Override
                        public void onPlaylistEnd() {
                            Log.i("TAG_DEBUG_GAPLESS", "FINISHED LIST");
                            gaplessVideoView.release();
                            gaplessVideoView.removeAllViews();
                            removeView(gaplessVideoView);
                            showNext();
                        }
                    });
                    gaplessVideoView.setVisibility(VISIBLE);
                    gaplessVideoView.bringToFront();
                }
            }else{
                if(mediaList.get(index) instanceof MixedMediaWebsite){

                    final MixedMediaWebsite website = (MixedMediaWebsite) mediaList.get(index);
                    primaryImageView.setVisibility(GONE);
                    secondaryImageView.setVisibility(GONE);
                    if(websiteView != null){
                        websiteView.setVisibility(GONE);
                    }
                    primaryImageView.setImageResource(android.R.color.transparent);
                    secondaryImageView.setImageResource(android.R.color.transparent);

                    Log.i("TAG_DEBUG_MIXED", "WEBSITE URL: " + website.getSource());

                    // The page view starts GONE and shows only once the page reports loaded. Until
                    // then the slider background is shown.
                    websiteView = new WebPageView(context, null, width, height, website.getSource(), true, new WebPageView.PageLoadListener() {
                        @Override
                        public void onPageLoaded() {
                            websiteView.setVisibility(VISIBLE);
                        }
                    });
                    Log.i("TAG_DEBUG_WEB", "SETTING GONE");
                    websiteView.setVisibility(GONE);
                    addView(websiteView);

                    // A single website item stays on screen: no advance is scheduled.
                    if(mediaList.size() <= 1) return;
                    // The image timer's handler also holds this advance, so stop() cancels it.
                    if(handler == null) handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This acts on the websiteView field at run time, which is the view
                            // made for this item because no other website can be created before
                            // this advance.
                            websiteView.reset();
                            removeView(websiteView);
                            websiteView.setVisibility(GONE);
                            showNext();
                        }
                    }, website.getWebsite_time() * 1000);
                }
            }
        }
    }

    /**
     * Cancels the image timer and the website advance, then releases the current video or files a
     * report for the current image.
     */
    public void stop(){
        if(handler != null){
            // The null token removes every pending runnable on this handler, whether it is the
            // image timer or the website advance.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if(index > -1 && index < mediaList.size()){
            // Type 2 is handled as video and type 1 as image. Website items need nothing beyond
            // the cancelled timer.
            if(mediaList.get(index).getType() == 2){
                // videoView is checked first. gaplessVideoView is released only when videoView is
                // null.
                if(videoView != null){
                    videoView.release();
                }else{
                    if(gaplessVideoView != null){
                        gaplessVideoView.release();
                    }
                }
            }else{
                if(mediaList.get(index).getType() == 1 && index > -1){
                    MixedMediaImage image = (MixedMediaImage) mediaList.get(index);
                    if(image.getMetadata() != null){
                        long currentTimestamp = new Date().getTime();
                        long diff = currentTimestamp - imageShownAt;
                        if(diff > 0 && MyApplication.getInstance().getBusiness().getEnableAdsReport() == 1){
                            AdsDisplayReport report = new AdsDisplayReport(
                                    image.getMetadata().optString("content_uuid"),
                                    image.getMetadata().optString("content_name"),
                                    imageShownAt,
                                    currentTimestamp,
                                    Math.round(diff / 1000.0f)
                            );
                            AdsDisplayReport.insert(context, report);
                        }
                        imageShownAt = -1;
                    }
                }
            }
        }
    }

    public int getShowingContentType(){
        // Needs a non-empty list. With index -1, get throws.
        return mediaList.get(index).getType();
    }

    public Bitmap getVideoScreenshot(){
        // Returns null if no video view has been created yet.
        if(videoView != null){
            return videoView.getScreenshot();
        }
        if(gaplessVideoView != null){
            return gaplessVideoView.getScreenshot();
        }

        return null;
    }

}
