/*
 * Plays the video files found on attached storage full-screen, while polling the server every 60
 * seconds for campaign changes and sending the app back through SplashScreenActivity whenever
 * anything it would show has changed. onCreate builds a VideoPlaylistView2 from the files found
 * under /storage, starts a one-second tick and checks the standby window. onResume starts the
 * poll, whose answer is compared with the JSON the last successful poll stored in shared
 * preferences, and is then stored again. At second 0 the tick checks for a schedule change, a
 * scheduled power-off or reboot, and the standby window. The static helpers take the Activity as a
 * parameter and work on state held by MyApplication and the app's shared preferences; pausing
 * stops both loops, and the next resume relaunches the splash screen.
 */
package co.branotec.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.CryptoUtil;
import app.video.VideoPlaylistView2;
import co.branotec.R;
import co.branotec.application.MyApplication;
import co.branotec.model.Campaign;
import co.branotec.model.EventCampaign;
import co.branotec.model.Player;
import co.branotec.model.RepeatingCampaign;
import co.branotec.model.ScheduleCampaign;
import co.branotec.model.ServerResponse;
import co.branotec.service.LoadAdvancedCampaignService;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Most exits clear the playlist through clearView before starting another activity and calling
 * finish(); restartIfCampaignChanged starts the splash screen without clearing first.
 */
public class USBExternalSourceActivity extends AppCompatActivity {
    private RelativeLayout rootLayout;
    /**
     * The campaign the schedule selected when this screen started, or the latest one
     * restartIfCampaignChanged returned; the tick and each successful poll compare the schedule's
     * current pick against it by id.
     */
    private Campaign activeCampaign;

    /**
     * Carries the 60-second server poll, while tickHandler carries the one-second tick; Handlers
     * built with the no-argument constructor use the looper of the thread that creates the
     * activity, so their runnables run on the main thread alongside the UI.
     */
    Handler refreshHandler = new Handler();
    Handler tickHandler = new Handler();
    Handler fixedRateHandler = new Handler();
    private boolean firstTickDone = false;
    /**
     * Wall-clock milliseconds of the latest checkCampaign call, or -1 until the first one; the
     * tick skips its staleness test while it stays -1.
     */
    private long lastCheckStamp = -1;

    private boolean systemUiVisible;
    /**
     * Set by onPause and never cleared: onResume then relaunches the splash screen, and
     * scheduleRefresh posts nothing while it is set.
     */
    private boolean paused = false;
    /**
     * Null until onCreate builds it, which clearView allows for.
     */
    private VideoPlaylistView2 fileListView;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // When the is_preview resource is true the poll does nothing; since only
            // checkCampaign's answer reschedules, and the tick's catch-up needs lastCheckStamp
            // above -1, polling then ends after this run.
            if (!getResources().getBoolean(R.bool.is_preview)) {
                checkCampaign();
            }
        }
    };

    /**
     * Registered in onResume for the local broadcast whose action is the load service's class
     * name, and unregistered in onPause; it reads the resultCode extra with a default of 0.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = intent.getIntExtra("resultCode", 0);
        }

    };

    /**
     * Records the call time before anything else, so the tick's 30-minute test measures from the
     * request and not from the answer. If the device has been offline past its limit, the app
     * restarts and no request is sent.
     */
    private void checkCampaign() {
        lastCheckStamp = new Date().getTime();
        if (restartIfOfflineTooLong(this, this::clearView)) {
            return;
        }

        // else (still in range of restart_app_when_disconnect value or restart_app_when_disconnect value is 0)
        // check for updated campaign
        Player.checkCampaign(USBExternalSourceActivity.this, MyApplication.getInstance().getPlayer().getDeviceId(), "usb_external", 0, 0, false, new Player.OnCheckCampaignResponseListener() {
            @Override
            public void onEvent(String playerCommand, String newDateUpdated, final Campaign resultCampaign, final Campaign resultScheduledCampaign, List<ScheduleCampaign> resultScheduledCampaigns,
                                List<RepeatingCampaign> resultRepeatingCampaigns, List<EventCampaign> resultEventCampaigns, Player resultPlayer, String businessConfig, long timeStamp, ServerResponse response) {
                // A null response means success. Each result is serialized with Gson and compared
                // as text with what the last success stored; the first difference clears the view
                // and restarts through the splash screen, and nothing from this answer is stored.
                if (response == null) {
                    markOnline(USBExternalSourceActivity.this);

                    // Serializing here yields the same strings that are later written to
                    // preferences, so the next answer is compared in the same form; Gson turns a
                    // null campaign or list into the text "null".
                    Gson gson = new Gson();
                    String campaignJson = gson.toJson(resultCampaign);
                    String scheduledCampaignJson = gson.toJson(resultScheduledCampaign);
                    String scheduledCampaignsJson = gson.toJson(resultScheduledCampaigns);
                    String repeatingCampaignsJson = gson.toJson(resultRepeatingCampaigns);
                    String eventCampaignsJson = gson.toJson(resultEventCampaigns);

                    SharedPreferences pref = USBExternalSourceActivity.this.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
                    // A key that is missing from preferences, as before the first successful
                    // check, skips its comparison; the value is written at the end of this success
                    // path.
                    if (pref.contains("campaign")) {
                        // Restarts when the default campaign's JSON differs, or when the player
                        // held in memory serializes differently from the player just returned.
                        if (!pref.getString("campaign", "").equals(campaignJson)
                                || !Player.getJSONString(MyApplication.getInstance().getPlayer()).equals(Player.getJSONString(resultPlayer))) {

                            Log.i("TAG_DEBUG_CLEAR_VIEW", "2");
                            clearView();
                            MyApplication.getInstance().setCurrentCampaign(null);
                            Log.i("TAG_DEBUG_HANG", "CASE 3");

                            Intent intent = new Intent(USBExternalSourceActivity.this, SplashScreenActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                            return;
                        }
                    }
                    // The motion key holds the scheduled campaign's JSON. The player comparison
                    // repeats here, but whenever the campaign key exists, a player change has
                    // already caused a restart in the block above.
                    if (pref.contains("motion")) {
                        if (!pref.getString("motion", null).equals(scheduledCampaignJson)
                                || !Player.getJSONString(MyApplication.getInstance().getPlayer()).equals(Player.getJSONString(resultPlayer))) {

                            Log.i("TAG_DEBUG_CLEAR_VIEW", "3");
                            clearView();
                            MyApplication.getInstance().setCurrentCampaign(null);
                            Log.i("TAG_DEBUG_HANG", "CASE 3");

                            Intent intent = new Intent(USBExternalSourceActivity.this, SplashScreenActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                            return;
                        }
                    }
                    // The comparison is plain text, so it depends on order: the same schedule
                    // campaigns returned in a different order serialize differently and also cause
                    // a restart.
                    if (pref.contains("schedule_campaigns")) {
                        if (!pref.getString("schedule_campaigns", "").equals(scheduledCampaignsJson)) {
                            Log.i("TAG_DEBUG_CLEAR_VIEW", "4");
                            clearView();
                            MyApplication.getInstance().setCurrentCampaign(null);

                            Intent intent = new Intent(USBExternalSourceActivity.this, SplashScreenActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                            return;
                        }
                    }
                    if (pref.contains("repeating_campaigns")) {
                        if (!pref.getString("repeating_campaigns", "").equals(repeatingCampaignsJson)) {

                            Log.i("TAG_DEBUG_CLEAR_VIEW", "5");
                            clearView();
                            MyApplication.getInstance().setCurrentCampaign(null);

                            Intent intent = new Intent(USBExternalSourceActivity.this, SplashScreenActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                            return;
                        }
                    }

                    if (pref.contains("event_campaigns")) {
                        if (!pref.getString("event_campaigns", "").equals(eventCampaignsJson)) {

                            Log.i("TAG_DEBUG_CLEAR_VIEW", "6");
                            clearView();
                            MyApplication.getInstance().setCurrentCampaign(null);

                            Intent intent = new Intent(USBExternalSourceActivity.this, SplashScreenActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                            return;
                        }
                    }

                    // Reached only when nothing differed, or no earlier copy was stored. The
                    // app-wide lists are updated here, before restartIfCampaignChanged reads them
                    // through findCurrentCampaign.
                    MyApplication.getInstance().setCampaign(resultCampaign);
                    MyApplication.getInstance().setScheduledCampaign(resultScheduledCampaign);
                    MyApplication.getInstance().setDateUpdated(playerCommand, USBExternalSourceActivity.this);
                    MyApplication.getInstance().setScheduleCampaigns(resultScheduledCampaigns);
                    MyApplication.getInstance().setRepeatingCampaigns(resultRepeatingCampaigns);
                    MyApplication.getInstance().setEventCampaigns(resultEventCampaigns);
                    MyApplication.getInstance().setServerKey(businessConfig);

                    // The load service starts on every successful poll. The next poll is queued
                    // before the campaign check, which may finish this screen; onDestroy then
                    // removes that queued poll.
                    startLoadService(USBExternalSourceActivity.this);
                    scheduleRefresh();
                    activeCampaign = restartIfCampaignChanged(USBExternalSourceActivity.this, activeCampaign);

                    // save current campaign to shared preferences
                    SharedPreferences sp = USBExternalSourceActivity.this.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();

                    // The update date is stored twice: once as plain text, and once appended to
                    // the app's key string and encrypted by CryptoUtil.
                    editor.putString("updated_cached_date_encrypted", CryptoUtil.encrypt(newDateUpdated + MyApplication.getInstance().getKeyString()));
                    editor.putString("updated_cached_date", newDateUpdated);

                    editor.putString("campaign", campaignJson);
                    editor.putString("motion", scheduledCampaignJson);
                    editor.putString("schedule_campaigns", scheduledCampaignsJson);
                    editor.putString("repeating_campaigns", repeatingCampaignsJson);
                    editor.putString("event_campaigns", eventCampaignsJson);
                    editor.putString("business_config", businessConfig);

                    // resultPlayer can be null, and the stored device name then keeps its old
                    // value.
                    if (resultPlayer != null) {
                        editor.putString("device_name", resultPlayer.getName());
                    }

                    // commit, unlike apply, writes to storage before it returns, so the stored
                    // copies are in place for the next comparison.
                    editor.commit();
                } else {
                    // Any non-null response is an error. handleCheckError chooses between a dialog
                    // and a retry, and passes scheduleRefresh as the retry so polling continues.
                    handleCheckError(USBExternalSourceActivity.this, response, USBExternalSourceActivity.this::clearView, USBExternalSourceActivity.this::scheduleRefresh);
                }
            }
        });
    }

    /**
     * Restarts the app through the splash screen, and returns true, when the device has been
     * offline (see handleCheckError) past the player's restart_app_when_disconnect minutes.
     */
    static boolean restartIfOfflineTooLong(Activity activity, Runnable clearView) {
        SharedPreferences prefs = activity.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
        // No stamp means no failure has been recorded since the last success, because markOnline
        // removes the stamp.
        if (prefs.contains("network_disconnected_stamp")) {
            Log.i("TAG_DEBUG_STAMP", "LAST NETWORK DISCONNECTED: " + prefs.getLong("network_disconnected_stamp", 0));

            Date current = new Date();
            Date compare = new Date(prefs.getLong("network_disconnected_stamp", current.getTime()));
            long diff = current.getTime() - compare.getTime();
            // Whole minutes, rounded down: diff / 60 is long division, then / 1000f gives a float
            // that is cast back to int; for example 125000 ms gives 2083, then 2.083, so 2.
            int minutes = (int) (diff/60L/1000f);

            Log.i("TAG_DEBUG_STAMP", "DIFFERENCE AT: " + diff + " CONVERT TO MIN: " + minutes);

            // A restart_app_when_disconnect value of 0 or less turns this off, and the stamp is
            // kept.
            if (MyApplication.getInstance().getPlayer().getRestartAppWhenDisconnect() > 0) {
                // Example: with a limit of 5 minutes, a stamp 7 minutes old restarts the app,
                // while one 4 minutes old returns false and the poll goes ahead.
                if (minutes >= MyApplication.getInstance().getPlayer().getRestartAppWhenDisconnect()) {

                    // reset the network disconnected stamp
                    SharedPreferences pref = activity.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // The stamp is removed before the restart, so a later call here finds no stamp
                    // until a new failure records one.
                    editor.remove("network_disconnected_stamp");
                    editor.commit();

                    Log.i("TAG_DEBUG_CLEAR_VIEW", "1");
                    clearView.run();
                    MyApplication.getInstance().setCurrentCampaign(null);

                    Intent intent = new Intent(activity, SplashScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                    return true;
                }
            }
        }
        return false;
    }

    /** A check answered: the device is online again, so its offline stamp goes. */
    static void markOnline(Context context) {
        // reset the network disconnected stamp
        SharedPreferences stampPref = context.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor stampEditor = stampPref.edit();
        stampEditor.remove("network_disconnected_stamp");
        stampEditor.commit();

        // setActive(true) pairs with the setActive(false) that handleCheckError sets on every
        // error.
        MyApplication.getInstance().setActive(true);
    }

    /** A check refused or failed: the same handling for each screen that polls the server. */
    static void handleCheckError(final Activity activity, ServerResponse response, final Runnable clearView, Runnable retry) {
        SharedPreferences prefs = activity.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
        // The app is marked inactive for every error response, whether or not a dialog follows.
        MyApplication.getInstance().setActive(false);
        // response must be non-null, since its code is read directly. Codes 0009 and 0001 show the
        // server's detail text in a dialog that cannot be cancelled; OK clears the view, finishes
        // this screen and opens the home screen, and no retry is queued.
        if (response.getCode().equals("0009") || response.getCode().equals("0001")) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.warning)
                    .setMessage(response.getDetail())
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Log.i("TAG_DEBUG_CLEAR_VIEW", "7");
                            clearView.run();
                            activity.finish();
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(startMain);
                        }
                    })
                    .show();
        } else if (response.getCode().equals("2000") || response.getCode().equals("1001")) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.warning)
                    .setMessage(response.getDetail())
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Log.i("TAG_DEBUG_CLEAR_VIEW", "8");
                            clearView.run();

                            MyApplication.getInstance().clearCache();
                            MyApplication.getInstance().setCurrentCampaign(null);
                            Log.i("TAG_DEBUG_HANG", "CASE 4");
                            Intent myIntent = new Intent(activity, SplashScreenActivity.class);
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(myIntent);
                            activity.finish();
                        }
                    })
                    .show();
        } else {
            // record when the network was first lost
            if (!prefs.contains("network_disconnected_stamp")) {
                Log.i("TAG_DEBUG_STAMP", "START STAMP: " + new Date().getTime());

                SharedPreferences pref = activity.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putLong("network_disconnected_stamp", new Date().getTime());
                editor.commit();
            } else {
                Log.i("TAG_DEBUG_STAMP", "START STAMP: " + prefs.getLong("network_disconnected_stamp", 0));
            }

            // Tries the preferred Wi-Fi first, then runs the retry; for this screen the retry is
            // scheduleRefresh, so the next poll comes 60 seconds later.
            MyApplication.getInstance().connectPreferredWifi(activity);
            retry.run();
        }
    }

    /**
     * Restarts through the splash screen when the schedule now selects a different campaign from
     * the one this screen started with. Ids are compared with !=. Returns the campaign the
     * schedule selects now.
     */
    static Campaign restartIfCampaignChanged(Activity activity, Campaign activeCampaign) {
        // Reads the campaign lists held by MyApplication, so they must be set before this is
        // called; checkCampaign sets them before it calls here.
        Campaign currentCampaign = findCurrentCampaign();

        // Both campaigns must be non-null, because their ids are read for this log before any
        // comparison.
        Log.i("TAG_DEBUG_USB", "CAMPAIGN ID: " + currentCampaign.getId() + ", ACTIVE CAMPAIGN ID: " + activeCampaign.getId());

        if (currentCampaign.getId() != activeCampaign.getId()) {
            // Only the local copy changes here; the caller must store the returned campaign, as
            // both the tick and checkCampaign do.
            activeCampaign = currentCampaign;

            Intent myIntent = new Intent(activity, SplashScreenActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(myIntent);
            activity.finish();
        }
        return activeCampaign;
    }

    /**
     * Runs once a minute from the tick. A player value of "-1" turns off power-off or the daily
     * restart. The su call asks for root. A daily restart whose plain reboot fails falls back to
     * su; a failed command inside the su process is not detected here.
     */
    static void handleScheduledReboot() {
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();

        // ----- reboot and power off begin ----- //

        // check power off
        if (!MyApplication.getInstance().getPlayer().getShutdownTime().equals("-1")) {
            String shutdownDate = sdfDate.format(date);
            String shutdownDateTime = String.format("%s %s", shutdownDate, MyApplication.getInstance().getPlayer().getShutdownTime());
            try {
                Date dtShutdownDate = sdfDateTime.parse(shutdownDateTime);
                if (sdfDateTime.format(dtShutdownDate).equals(sdfDateTime.format(date))) {
                    try {
                        // do the shutdown
                        Process proc = Runtime.getRuntime().exec(new String[]{"/system/bin/su", "-c", "reboot -p"});
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();

                // A power-off time that does not parse returns here, so the daily restart below is
                // not checked in this call either.
                return; // exit method
            }
        }

        // check reboot
        if (!MyApplication.getInstance().getPlayer().getDailyRestart().equals("-1")) {
            String restartDate = sdfDate.format(date);
            // Here ":00" is appended, so the daily restart value is expected to hold only the
            // hour; for example "03" becomes today's date followed by 03:00.
            String restartDateTime = String.format("%s %s:00", restartDate, MyApplication.getInstance().getPlayer().getDailyRestart());
            try {
                Date dtRestartDate = sdfDateTime.parse(restartDateTime);
                if (sdfDateTime.format(dtRestartDate).equals(sdfDateTime.format(date))) {
                    try {
                        // do the reboot
                        Process proc = Runtime.getRuntime().exec(new String[]{"sh", "-c", "/system/bin/reboot"});
                        // waitFor blocks the calling thread, here the tick's, until the shell
                        // exits; a non-zero exit code is turned into an IOException so that the su
                        // reboot below runs.
                        if (proc.waitFor() != 0) throw new IOException("reboot refused");
                    } catch (IOException | InterruptedException e) {
                        // The shell could not start, or its reboot failed (it needs root). Only
                        // then is the su reboot tried.
                        try {
                            Process proc = Runtime.getRuntime().exec(new String[]{"/system/bin/su", "-c", "reboot now"});
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        e.printStackTrace();
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // ----- reboot and power off end ----- //
    }

    /**
     * Sends the app to StandbyActivity when the current time falls outside today's active window,
     * taken from the config's standby_duration. Policy "all" uses one window for every day, and
     * policy "specific" uses one per weekday key; any other policy, a missing key, or a window
     * without both start and end changes nothing.
     */
    static void handleStandbyDuration(Activity activity, Runnable clearView) {
        Date date = new Date();

        // cannot initialize if a wrong time was given
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // A device year below the current_year resource is taken as a clock that has not been set,
        // and the whole check is skipped.
        if (currentYear < activity.getResources().getInteger(R.integer.current_year)) {
            return;
        }

        JSONObject standbyDuration = null;

        if (MyApplication.getInstance().getConfig() == null || !MyApplication.getInstance().getConfig().has("standby_policy") || !MyApplication.getInstance().getConfig().has("standby_duration")) {
            return;
        }

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        JSONObject durationJSON = MyApplication.getInstance().getConfig().optJSONObject("standby_duration");
        if (MyApplication.getInstance().getConfig().optString("standby_policy", "disable").equals("all")) {
            if (durationJSON.has("all")) {
                standbyDuration = durationJSON.optJSONObject("all");
            }
        } else if (MyApplication.getInstance().getConfig().optString("standby_policy", "disable").equals("specific")) {
            String dow = null;
            // Calendar numbers the days from Sunday as 1 to Saturday as 7, and each number maps to
            // a three-letter key such as "wed".
            int currentDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            if (currentDayOfWeek == Calendar.SUNDAY) {
                dow = "sun";
            } else if (currentDayOfWeek == Calendar.MONDAY) {
                dow = "mon";
            } else if (currentDayOfWeek == Calendar.TUESDAY) {
                dow = "tue";
            } else if (currentDayOfWeek == Calendar.WEDNESDAY) {
                dow = "wed";
            } else if (currentDayOfWeek == Calendar.THURSDAY) {
                dow = "thu";
            } else if (currentDayOfWeek == Calendar.FRIDAY) {
                dow = "fri";
            } else if (currentDayOfWeek == Calendar.SATURDAY) {
                dow = "sat";
            }
            if (dow != null) {
                if (durationJSON.has(dow)) {
                    standbyDuration = durationJSON.optJSONObject(dow);
                }
            }
        }

        if (standbyDuration != null && standbyDuration.has("start") && standbyDuration.has("end")) {
            Log.i("TAG_DEBUG_PLAYER_CONFIG", "PLAYER ACTIVE DURATION IS: " + standbyDuration.optString("start") + " TO " + standbyDuration.optString("end"));

            // Both ends of the window are placed on today's date in the same minute format as the
            // tick's clock.
            String todayActiveEnd = String.format("%s %s", sdfDate.format(date), standbyDuration.optString("end"));
            String todayActiveStart = String.format("%s %s", sdfDate.format(date), standbyDuration.optString("start"));

            Log.i("TAG_DEBUG_PLAYER_CONFIG", "TODAY ACTIVE END: " + todayActiveEnd);

            try {
                Date todayActiveEndDateTime = sdfDateTime.parse(todayActiveEnd);
                Date todayActiveStartDateTime = sdfDateTime.parse(todayActiveStart);

                // Example: with a window of 08:00 to 22:00, a check at 21:59 keeps playing and one
                // at 23:15 clears the view and opens the standby screen.
                if (date.getTime() >= todayActiveStartDateTime.getTime() && date.getTime() <= todayActiveEndDateTime.getTime()) {
                    Log.i("TAG_DEBUG_PLAYER_CONFIG", "NOT YET END OF ACTIVE");
                } else {
                    Log.i("TAG_DEBUG_PLAYER_CONFIG", "STANDBY ACTIVITY FIRED");
                    Log.i("TAG_DEBUG_CLEAR_VIEW", "10");
                    clearView.run();
                    MyApplication.getInstance().setCurrentCampaign(null);

                    Intent intent = new Intent(activity, StandbyActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls release on the playlist and empties the root layout. rootLayout must already be
     * assigned, which is why onCreate sets it before its first standby check.
     */
    private void clearView() {
        if (fileListView != null) {
            fileListView.release();
        }
        rootLayout.removeAllViews();
    }

    public USBExternalSourceActivity() {
        super();
    }

    /**
     * Reposts itself every second. Removing any pending copy first keeps a single tick chain, even
     * if run is entered while another post is queued.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            tickHandler.removeCallbacks(tickRunnable);

            Calendar now = Calendar.getInstance();
            int second = now.get(Calendar.SECOND);

            // run the per-minute checks at the start of each minute
            if (second == 0) {
                Log.i("TAG_DEBUG_USB", "SECOND = 0");

                // Broadcast an event
                Intent intent = new Intent("ZERO_SEC_BROADCAST_ACTION");
                // sendBroadcast is app-wide here, not the LocalBroadcastManager path that
                // resultReceiver listens on.
                sendBroadcast(intent);

                // The schedule check runs first; if it finishes this screen, the reboot and
                // standby checks still run during this tick.
                activeCampaign = restartIfCampaignChanged(USBExternalSourceActivity.this, activeCampaign);
                handleScheduledReboot();
                handleStandbyDuration(USBExternalSourceActivity.this, USBExternalSourceActivity.this::clearView);

                if (!firstTickDone) {
                    firstTickDone = true;
                }

                // log last time it was done
                if (lastCheckStamp > -1) {
                    Log.i("TAG_DEBUG_STAMP", "LAST TIME CHECKED CAMPAIGN: " + lastCheckStamp);

                    Date current = new Date();
                    Date compare = new Date(lastCheckStamp);
                    long diff = current.getTime() - compare.getTime();
                    // Minutes are rounded down the same way as in restartIfOfflineTooLong: 31.5
                    // minutes gives 31.
                    int min = (int) (diff/60l/1000f);

                    Log.i("TAG_DEBUG_STAMP", "DIFFERENCE AT: " + diff + " CONVERT TO MIN: " + min);
                    // Handler.hasCallbacks exists only from API 29, so older devices skip this
                    // catch-up poll.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ){
                        // More than 30 whole minutes since the last checkCampaign, with no poll
                        // queued, means the poll chain has stopped, so a new poll is queued.
                        if (min > 30 && !refreshHandler.hasCallbacks(refreshRunnable)) {
                            // no campaign check for over 30 minutes and none pending
                            scheduleRefresh();
                        }
                    }
                }
            }
            // reschedule for the next second
            tickHandler.postDelayed(tickRunnable, 1000);
        }
    };

    /**
     * Picks the campaign to show now. It returns the first repeating campaign whose date range and
     * daily time window both contain the present, otherwise the first schedule campaign that has
     * started and is either permanent or not yet ended, otherwise the default campaign. Entries
     * whose dates do not parse are skipped.
     */
    static Campaign findCurrentCampaign() {
        Campaign campaignResult = MyApplication.getInstance().getCampaign();

        if (MyApplication.getInstance().getRepeatingCampaigns() != null) {
            for (int i = 0; i < MyApplication.getInstance().getRepeatingCampaigns().size(); i++) {
                RepeatingCampaign item = MyApplication.getInstance().getRepeatingCampaigns().get(i);

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                try {
                    Date start = dateFormat.parse(String.format("%s %s", item.getStartdate(), item.getStarttime()));
                    Date end = dateFormat.parse(String.format("%s %s", item.getEnddate(), item.getEndtime()));
                    Date cur = new Date();
                    int currentDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

                    // Both ends of the date range are inclusive.
                    if ((start.before(cur) || start.equals(cur)) && (end.after(cur) || end.equals(cur))) {
                        Log.i("TAG_DEBUG_DOW", "TYPE: " + item.getType());
                        if (item.getType().equals("weekly")) {
                            // shift Calendar's day of week (Sunday = 1) so that Sunday is 0
                            Log.i("TAG_DEBUG_DOW", "WEEKLY CURRENT DAY OF WEEK: " + (currentDayOfWeek - 1) + " BUT SET OF DOW IS " + item.getDOWString());
                            // Example: Wednesday is 4 in Calendar, so "3" is searched for; a DOW
                            // string of "1,3,5" keeps the entry and "0,6" skips it. The search is
                            // a plain substring match.
                            if (item.getDOWString().indexOf(String.valueOf(currentDayOfWeek - 1)) <= -1) {
                                continue;
                            }
                        } else {
                            Log.i("TAG_DEBUG_DOW", "DAILY");
                        }

                        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
                        // The date range only admits the entry; today's start and end times must
                        // also bracket the present, for example 09:00 to 17:00 on each day of the
                        // range.
                        String startTime = String.format("%s %s", dfDate.format(cur), item.getStarttime());
                        String endTime = String.format("%s %s", dfDate.format(cur), item.getEndtime());

                        try {
                            Date startTimeInDate = dateFormat.parse(startTime);
                            Date endTimeInDate = dateFormat.parse(endTime);

                            if (cur.getTime() >= startTimeInDate.getTime() && cur.getTime() <= endTimeInDate.getTime()) {
                                return item.getCampaign();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        // Schedule campaigns are tried only when no repeating campaign matched, so repeating
        // campaigns take priority.
        if (MyApplication.getInstance().getScheduleCampaigns() != null) {
            for (int i = 0; i < MyApplication.getInstance().getScheduleCampaigns().size(); i++) {
                ScheduleCampaign item = MyApplication.getInstance().getScheduleCampaigns().get(i);

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                try {
                    Date start = dateFormat.parse(String.format("%s %s", item.getStartdate(), item.getStarttime()));
                    Date cur = new Date();

                    if (start.before(cur) || start.equals(cur)) {

                        // A permanent schedule never ends, so its end date and time are not
                        // parsed.
                        if (item.is_permanent()) {
                            return item.getCampaign();
                        } else {
                            Date end = dateFormat.parse(String.format("%s %s", item.getEnddate(), item.getEndtime()));

                            if (end.after(cur) || end.equals(cur)) {
                                return item.getCampaign();
                            }
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        return campaignResult;
    }

    /**
     * Collects the paths of the visible regular files directly inside each entry of /storage, one
     * level deep; subfolders are skipped, not searched. A missing or unreadable /storage gives an
     * empty list.
     */
    private List<String> listUsbFiles() {
        File storageDir = new File("/storage");

        if (!storageDir.exists()) {
            return new ArrayList<String>();
        }

        // listFiles returns null when the path is not a directory or cannot be read.
        File[] filesInDir = storageDir.listFiles();

        if (filesInDir == null) {
            return new ArrayList<String>();
        }

        List<String> resultArr = new ArrayList<>();
        for (int i = 0; i < filesInDir.length; i++) {
            File dir = new File(filesInDir[i].getAbsolutePath());
            Log.i("TAG_DEBUG_USB", "USB STORAGE DIR: " + dir.getAbsolutePath());

            if (!dir.exists()) {
                Log.i("TAG_DEBUG_USB", "   - NOT EXISTS");
            } else {
                File[] filesInUsb = dir.listFiles();
                if (filesInUsb != null) {
                    Log.i("TAG_DEBUG_USB", "   - TOTAL FILES IN USB: " + filesInUsb.length);
                    for (int j = 0; j < filesInUsb.length; j++) {
                        File file = filesInUsb[j];

                        if (file.isHidden()) {
                            continue;
                        }

                        if (file.isDirectory()) {
                            continue;
                        }

                        if (file.getAbsolutePath().endsWith("mp4") || file.getAbsolutePath().endsWith("mov") || file.getAbsolutePath().endsWith("wmv") || file.getAbsolutePath().endsWith("avi")) {
                            Log.i("TAG_DEBUG_USB", "PATH: " + file.getAbsolutePath());
                        }

                        resultArr.add(file.getAbsolutePath());
                    }
                } else {
                    Log.i("TAG_DEBUG_USB", "   - FILES IN USB IS NULL");
                }
            }
        }

        return resultArr;
    }

    private void scheduleRefresh() {
        // Removing first keeps at most one poll queued, however many times this is called.
        refreshHandler.removeCallbacks(refreshRunnable);
        // an answer that arrives after onPause polls no more
        if (paused) return;

        int seconds = 60;
        Log.i("TAG_DEBUG_REFRESH_RATE", "REFRESH RATE: " + seconds);
        // One poll per minute: 60 seconds times 1000 gives 60000 ms.
        refreshHandler.postDelayed(refreshRunnable, seconds * 1000);
    }

    /**
     * Starts LoadAdvancedCampaignService with a plain intent; checkCampaign calls this after each
     * successful poll.
     */
    public static void startLoadService(Context context) {
        Intent intent = new Intent(context, LoadAdvancedCampaignService.class);
        context.startService(intent);
    }

    // BEGIN LIFE CYCLE

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Keeps the display awake while this screen is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rootLayout = this.findViewById(R.id.rootView);
        // A tap on the background hides the system bars again, using the same flags that onResume
        // sets.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                USBExternalSourceActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        });

        // The campaign the schedule selects now becomes the baseline for restartIfCampaignChanged;
        // the app-wide current campaign is set only when it is still null.
        activeCampaign = findCurrentCampaign();
        if (MyApplication.getInstance().getCurrentCampaign() == null) {
            MyApplication.getInstance().setCurrentCampaign(activeCampaign);
        }

        rootLayout.setBackgroundColor(Color.BLACK);

        // The first tick runs one second after creation.
        tickHandler.postDelayed(tickRunnable, 1000);

        MyApplication.getInstance().connectPreferredWifi(this);

        // quick check for standby duration
        handleStandbyDuration(this, this::clearView);

        // run the media list for USB
        List<String> filesInUsb = listUsbFiles();
        // The file list is read once here, so files added to storage later are not picked up by
        // this screen.
        fileListView = new VideoPlaylistView2(this, -1, -1, filesInUsb);
        rootLayout.addView(fileListView);
    }

    @Override
    protected void onDestroy() {
        // a finished screen runs no more per-minute checks (they would start standby or splash again)
        tickHandler.removeCallbacks(tickRunnable);
        refreshHandler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Once this is set, this instance never plays again, because onResume relaunches the
        // splash screen.
        paused = true;
        // The per-minute checks and the poll stop here; the relaunched screen runs its own.
        tickHandler.removeCallbacks(tickRunnable);
        refreshHandler.removeCallbacks(refreshRunnable);
        // Undoes the registration made in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        // stop all views
        clearView();

        // When the player locks the device to this app and force_exit is not set, the task is
        // brought straight back to the front; moveTaskToFront requires the REORDER_TASKS
        // permission.
        if (MyApplication.getInstance().getPlayer() != null && MyApplication.getInstance().getPlayer().getLockScreenApp() == 1 && !this.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE).getBoolean("force_exit", false)) {
             ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
             activityManager.moveTaskToFront(getTaskId(), 0);
         }

        SharedPreferences pref = this.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE);
        Log.i("TAG_DEBUG_EXIT", "FORCE EXIT IS: " + (pref.getBoolean("force_exit", false) ? "TRUE" : "FALSE"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back after a pause never resumes playback here: the splash screen starts again
        // and this screen finishes.
        if (paused) {
            Log.i("TAG_DEBUG_CLEAR_VIEW", "13");
            clearView();
            MyApplication.getInstance().setCurrentCampaign(null);

            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            finish();

            return;
        }

        MyApplication.getInstance().setInitialized(false);

        // The filter's action is the service's class name, and broadcasts reach resultReceiver
        // only through LocalBroadcastManager.
        IntentFilter resultFilter = new IntentFilter("co.branotec.service.LoadAdvancedCampaignService");
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, resultFilter);

        if (refreshHandler == null) {
            refreshHandler = new Handler();
        }

        // Immersive sticky full-screen mode keeps the bars hidden; a swipe shows them briefly, and
        // then they hide again.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Note that system bars will only be "visible" if none of the
                // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                systemUiVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
            }
        });

        // The first poll comes 60 seconds after resume, and each answer then queues the next one.
        scheduleRefresh();
    }
}
