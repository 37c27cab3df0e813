/*
 * Builds the screen from the current campaign. onCreate picks the campaign and works out the
 * screen size, rotated for portrait. showNextLayout then lays out one TimelineView per block,
 * scaled from the campaign's size to the screen's, and rotates layouts on the main handler. Two
 * loops run beside it: minuteTick at each clock minute, and refresh one minute after each answer;
 * onPause stops both and onResume restarts them. Taps on blocks open another app or a linked
 * campaign. Linked campaigns are stacked in MyApplication so that back, or a finished page,
 * returns to the campaign that linked them; each move restarts this activity.
 */
package co.branotec.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.video.TimelineView;
import co.branotec.R;
import co.branotec.application.MyApplication;
import co.branotec.model.AdsDisplayReport;
import co.branotec.model.Block;
import co.branotec.model.Campaign;
import co.branotec.model.CampaignLayout;
import co.branotec.model.Player;
import co.branotec.model.ServerResponse;
import co.branotec.model.Timeline;

/**
 * The player screen: plays the current campaign's layouts one after another, each block of a
 * layout in a TimelineView placed and sized from the campaign's size to the screen's. Like the USB
 * screen, it runs the schedule, reboot and standby checks each minute and polls the server.
 */
public class MainActivity extends AppCompatActivity implements TimelineView.TimelineClickListener,
        TimelineView.ContentChangeListener {

    /**
     * Created on the main thread during field initialisation, so it posts to the main looper, and
     * every runnable here runs there.
     */
    private final Handler handler = new Handler();
    /**
     * The blocks of the layout on screen, used to pass QR content between them. Cleared whenever a
     * new layout is shown.
     */
    private final List<TimelineView> blockViews = new ArrayList<>();
    private RelativeLayout rootLayout;
    /**
     * What plays now: the application's current campaign, which may be a linked one, or else
     * activeCampaign.
     */
    private Campaign campaign;
    /** The campaign the schedule selected when this screen started (campaign may be a linked one). */
    private Campaign activeCampaign;
    /**
     * Target size in pixels that block positions are scaled to. Set in onCreate, and only when
     * there is a campaign.
     */
    private Point size;
    /**
     * Starts at -1 so that the first showNextLayout shows layout 0.
     */
    private int layoutIndex = -1;
    private KProgressHUD progressHud;
    /** Set from onPause to onResume: no minute checks or polls run then. */
    private boolean paused;

    private final Runnable nextLayout = new Runnable() {
        @Override
        public void run() {
            showNextLayout();
        }
    };

    private final Runnable clearView = new Runnable() {
        @Override
        public void run() {
            // Handed to the USB screen's standby, offline and error handlers as their way to empty
            // the screen.
            rootLayout.removeAllViews();
        }
    };

    /**
     * At each second 0: tells the views that refresh on the minute (MeetingRoomAgendaView), then
     * runs the USB screen's schedule, reboot and standby checks.
     */
    private final Runnable minuteTick = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(new Intent("ZERO_SEC_BROADCAST_ACTION"));
            // Runs only while something is playing. The returned campaign is the one the next
            // check compares against.
            if (campaign != null) activeCampaign = USBExternalSourceActivity.restartIfCampaignChanged(MainActivity.this, activeCampaign);
            USBExternalSourceActivity.handleScheduledReboot();
            USBExternalSourceActivity.handleStandbyDuration(MainActivity.this, clearView);
            // Re-posted on every run, so the tick repeats until onPause or onDestroy removes it.
            scheduleMinuteTick();
        }
    };

    /** The one-minute server poll; preview builds make none, as on the USB screen. */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // Not re-posted here; the next poll is scheduled from the answer, so polls never
            // overlap. In a preview build nothing re-posts it, so polling stops after this run.
            if (!getResources().getBoolean(R.bool.is_preview)) checkCampaignMetadata();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rootLayout = findViewById(R.id.rootView);

        // activeCampaign always comes from the schedule. campaign prefers the application's value,
        // which open sets before restarting; only when that is null is the scheduled campaign used
        // and stored.
        activeCampaign = USBExternalSourceActivity.findCurrentCampaign();
        campaign = MyApplication.getInstance().getCurrentCampaign();
        if (campaign == null) {
            campaign = activeCampaign;
            MyApplication.getInstance().setCurrentCampaign(campaign);
        }
        // with nothing to play yet the checks and the poll still run, so a new command reloads through Splash
        scheduleMinuteTick();
        scheduleRefresh();
        // Nothing below runs without a campaign, so size stays unset, and showNextLayout, which
        // needs it, is never called.
        if (campaign == null) return;

        // The portrait path also needs a player; rotatePortrait turns the root and returns the
        // rotated size.
        if (campaign.getOrientation() == Campaign.ORIENTATION_PORTRAIT && MyApplication.getInstance().getPlayer() != null) {
            size = SplashScreenActivity.rotatePortrait(this, rootLayout, MyApplication.getInstance().getPlayer());
        } else {
            size = new Point();
            // getRealSize gives the full size of the display, including areas used by system
            // decorations.
            getWindowManager().getDefaultDisplay().getRealSize(size);
        }
        showNextLayout();
    }

    private void scheduleMinuteTick() {
        // Delay to the next whole minute: at 42.5 s past the minute, currentTimeMillis % 60000 is
        // 42500, so the tick comes 17500 ms later.
        handler.postDelayed(minuteTick, 60000 - System.currentTimeMillis() % 60000);
    }

    private void scheduleRefresh() {
        // Removing first keeps at most one poll pending, however many answers call this.
        handler.removeCallbacks(refresh);
        // an answer that arrives after onPause polls no more
        if (paused) return;
        handler.postDelayed(refresh, 60000);
    }

    /**
     * Asks the server for the command and config of the campaign playing. A new command reloads
     * through SplashScreenActivity; the config is kept as the USB screen keeps it; the background
     * download service then looks for campaigns to fetch, and the recorded ad displays go up.
     */
    private void checkCampaignMetadata() {
        // When restartIfOfflineTooLong acts, this poll ends and nothing here schedules another.
        if (USBExternalSourceActivity.restartIfOfflineTooLong(this, clearView)) return;
        String deviceId = MyApplication.getInstance().getPlayer().getDeviceId();
        Player.OnGetCampaignMetadataResponseListener listener = new Player.OnGetCampaignMetadataResponseListener() {
                    @Override
                    public void onEvent(String command, Player player, String config, String metadata, ServerResponse response) {
                        // A non-null response is an error. handleCheckError gets clearView and the
                        // runnable that keeps polling.
                        if (response != null) {
                            USBExternalSourceActivity.handleCheckError(MainActivity.this, response, clearView, new Runnable() {
                                @Override
                                public void run() {
                                    scheduleRefresh();
                                }
                            });
                            return;
                        }
                        USBExternalSourceActivity.markOnline(MainActivity.this);
                        MyApplication.getInstance().handlePlayerCommand(command, MainActivity.this);
                        MyApplication.getInstance().setServerKey(config);
                        // commit writes synchronously, so the config is stored before the load
                        // service starts below.
                        getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE).edit()
                                .putString("business_config", config).commit();
                        USBExternalSourceActivity.startLoadService(MainActivity.this);
                        trackAds();
                        scheduleRefresh();
                    }
                };
        // With no campaign playing, the shorter request sends only the device id.
        if (campaign == null) Player.getCampaignMetadata(this, deviceId, false, listener);
        else Player.getCampaignMetadata(this, deviceId, campaign.getUuid(), Player.PLAYER_CAMPAIGN_SOURCE_CAMPAIGN, campaign.getId(), false, listener);
    }

    /** Uploads the recorded ad displays when the business asks for them, then deletes those rows. */
    private void trackAds() {
        final List<AdsDisplayReport> reports = AdsDisplayReport.getAll(this);
        // Uploads only when the business flag is exactly 1 and there is at least one recorded row.
        if (MyApplication.getInstance().getBusiness().getEnableAdsReport() != 1 || reports.isEmpty()) return;
        final Context context = getApplicationContext();
        Player.trackingAd(this, reports, false, new Player.OnTrackingResponseListener() {
            @Override
            public void onEvent(int tracked, ServerResponse response) {
                // A null response means success. removeCurrentAndBefore then gets the id of the
                // last report in the list that was sent.
                if (response == null) AdsDisplayReport.removeCurrentAndBefore(context, reports.get(reports.size() - 1).getId());
            }
        });
    }

    /** Replaces the blocks on screen by those of the next layout, which stays for its duration. */
    private void showNextLayout() {
        // The old layout's blocks are removed first, so only one layout's views are ever on
        // screen.
        rootLayout.removeAllViews();
        blockViews.clear();
        List<CampaignLayout> layouts = campaign.getLayouts();
        CampaignLayout specificLayout = MyApplication.getInstance().getSpecificLayout();
        // a preview of one layout plays that layout alone (not in a campaign linked from it)
        if (layouts != null && layouts.contains(specificLayout)) layouts = Collections.singletonList(specificLayout);
        // With no layouts the screen stays empty and nothing is posted, so no rotation starts.
        if (layouts == null || layouts.isEmpty()) return;

        // Wraps around: with 3 layouts, index 2 goes back to 0; with one layout it stays at 0.
        layoutIndex = (layoutIndex + 1) % layouts.size();
        CampaignLayout layout = layouts.get(layoutIndex);
        // Campaign coordinates scale to the screen. A 1920x1080 campaign on a 1280x720 screen
        // gives 0.667 on each axis, so a block 960 wide at x 480 becomes 640 wide at x 320.
        float scaleX = (float) size.x / campaign.getWidth();
        float scaleY = (float) size.y / campaign.getHeight();
        for (Block block : layout.getBlocks()) {
            float width = block.getWidth() * scaleX, height = block.getHeight() * scaleY;
            TimelineView view = new TimelineView(this, block, width, height, block.getX() * scaleX,
                    block.getY() * scaleY, false, this);
            view.setOnClickTimelineListener(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
            // The margins place the block where the TimelineView computed it from the scaled x and
            // y.
            params.leftMargin = (int) view.getLeftPosition();
            params.topMargin = (int) view.getTopPosition();
            rootLayout.addView(view, params);
            blockViews.add(view);
        }
        // A single layout is never replaced. With more than one, the next is shown after this
        // layout's duration in seconds.
        if (layouts.size() > 1) handler.postDelayed(nextLayout, layout.getDuration() * 1000L);
    }

    /** Restarts this screen on another campaign (as FormSurveyView does when it goes back). */
    private void open(Campaign next) {
        // Set before restarting, because the new instance's onCreate reads the current campaign.
        MyApplication.getInstance().setCurrentCampaign(next);
        Intent intent = new Intent(this, MainActivity.class);
        // finish ends this instance, so only the restarted one plays.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private boolean goBack() {
        // Pops the campaign that linked here; the result is null when this is the top campaign.
        Campaign parent = MyApplication.getInstance().popLinkCampaign();
        if (parent != null) open(parent);
        return parent != null;
    }

    @Override
    public void onTimelineClicked(Timeline timeline) {
        // A block with a package name opens that app. If the app is not installed, nothing happens
        // and no link is tried.
        if (!TextUtils.isEmpty(timeline.getPackageName())) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(timeline.getPackageName());
            if (intent != null) {
                // Cleared again in onResume, when this screen comes back.
                MyApplication.getInstance().setOpeningAnotherApp(true);
                startActivity(intent);
            }
            return;
        }
        if (campaign.getLinkCampaigns() == null) return;
        for (Campaign link : campaign.getLinkCampaigns()) {
            // The first link whose id matches the timeline's link campaign wins. The current
            // campaign is pushed first so goBack can return to it.
            if (link.getId() == timeline.getLinkCampaign()) {
                MyApplication.getInstance().pushLinkCampaign(campaign);
                open(link);
                return;
            }
        }
    }

    @Override
    public void onFinishedPageClicked(Timeline timeline, boolean isExpire) {
        // Returns to the linking campaign; at the top campaign nothing happens.
        goBack();
    }

    @Override
    public void onBackPressed() {
        // Leaves the screen only when there is no linking campaign to go back to.
        if (!goBack()) super.onBackPressed();
    }

    /** A dynamic QR code's new content goes to every block that shows it. */
    @Override
    public void onContentChanged(String contentType, String contentValue) {
        for (TimelineView view : blockViews) view.updateContent(contentType, contentValue);
    }

    /** A block that starts showing a content type gets the content a QR block shows now. */
    @Override
    public void onContentTypeChanged(TimelineView view, String contentType) {
        for (TimelineView other : blockViews) {
            // Every block is asked, the new one included, and each URL found for the type is
            // applied to the new block in block order.
            String url = other.getQrCodeUrl(contentType);
            if (url != null) view.updateContent(contentType, url);
        }
    }

    public void showProgress(boolean show) {
        // Created once, on first use, as a spinning indeterminate indicator.
        if (progressHud == null) progressHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        if (show) progressHud.show();
        else progressHud.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Both loops stop here. The paused flag also keeps an answer that arrives later from
        // rescheduling the poll.
        handler.removeCallbacks(minuteTick);
        handler.removeCallbacks(refresh);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.getInstance().setOpeningAnotherApp(false);
        // onCreate started the minute checks and the poll; after a pause they start again
        if (paused) {
            // Without this guard a second post would run each loop twice.
            paused = false;
            scheduleMinuteTick();
            scheduleRefresh();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops every pending post, layout rotation included, so nothing touches the views after
        // the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (rootLayout != null) rootLayout.removeAllViews();
        super.onDestroy();
    }
}
