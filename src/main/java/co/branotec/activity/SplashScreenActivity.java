/*
 * Runs the startup sequence that ends in MainActivity, with three ways through onCreate. A preview
 * build without a QR code goes to PreviewMainActivity. A campaign found in a metadata folder under
 * /storage goes to USBExternalSourceActivity. Every other start binds the views, asks for
 * permissions, restores or obtains the device registration, and fetches campaigns from the server,
 * or from the cached copy when offline. prepareCampaigns then turns every campaign into a download
 * queue. startDownloadStep, downloadNextFile and DownloadFileTask work through that queue one file
 * at a time, sharing downloadIndex and guarded by a two-minute watchdog, before
 * finishDownloadAndLaunch opens MainActivity. A static alarm receiver relaunches this activity
 * while neither this app nor a second package is in front.
 */
package co.branotec.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import co.branotec.R;
import co.branotec.application.MyApplication;
import co.branotec.model.Block;
import co.branotec.model.Business;
import co.branotec.model.Campaign;
import co.branotec.model.CampaignLayout;
import co.branotec.model.Core;
import co.branotec.model.DownloadObject;
import co.branotec.model.EventCampaign;
import co.branotec.model.Player;
import co.branotec.model.RepeatingCampaign;
import co.branotec.model.ScheduleCampaign;
import co.branotec.model.ServerResponse;
import co.branotec.model.Timeline;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;

import app.core.util.AppStateUtils;
import app.core.util.BitmapUtils;
import app.core.util.CommonUtils;
import app.core.util.FileSizeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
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
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields mix view references, which exist only after initViews on the normal path of onCreate,
 * with download state that prepareCampaigns rebuilds. The preview and storage branches of onCreate
 * return before initViews, so none of the view fields may be touched on those paths.
 */
public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Bound in initViews. The activation, device-id and progress panels start hidden there and are
     * shown later by fetchDeviceId and prepareCampaigns.
     */
    private TextView messageText;
    private ProgressBar progressBar;
    private View activateCodeView;
    private View progressView;
    private TextView activateCodeText;
    private TextView verifyText;
    private View gettingDeviceIdView;
    private View deviceIdView;

    /**
     * Created only on the normal path of onCreate; setProgressVisible returns early while it is
     * still null.
     */
    protected KProgressHUD progressHud;

    /**
     * Passed to both permission requests; onRequestPermissionsResult does not compare it, so any
     * permission result leads to the same cache wipe and reload.
     */
    private int permissionRequestCode = 9381;

    /**
     * Overwritten in onPreExecute with the path of the file the current task is about to write.
     */
    private String lastDownloadPath;

    private TextView downloadStatusText;
    /**
     * At most one task is meant to be live: downloadNextFile cancels an unfinished task before
     * starting the next one, and onPause, onDestroy and the watchdog cancel it and set the field
     * to null.
     */
    private DownloadFileTask downloadTask;
    /**
     * Counts failed or cancelled downloads for the whole lifetime of the activity and is never
     * reset. The report fires on equality with 5, so it is sent once, on the fifth failure, and
     * not again on later ones.
     */
    private int failedDownloads = 0;
    /**
     * Stays null until downloadNextFile starts the first watched download. After that, each
     * progress update and each task start refresh it, and the watchdog measures the silence from
     * it.
     */
    private Date lastProgressTime = null;

    /**
     * A main-thread handler that carries the watchdog and the five-second notify retry.
     * finishDownloadAndLaunch clears every callback on it, which also drops any pending retry.
     */
    private Handler timeoutHandler = new Handler();

    /**
     * Set to true just before a lifecycle cancel so the task callbacks stop chaining into
     * downloadNextFile. onCreate and onResume set it back to false.
     */
    private boolean stopped = false;
    /**
     * URLs that campaigns active right now need. Each is added once, and only when
     * collectCampaignFiles runs with allowDownload.
     */
    private List<String> activeUrls;
    /**
     * Used as a set: a URL present as a key has already been put in downloadQueue, so a file
     * shared by several timelines or campaigns is downloaded once.
     */
    private Map<String, Boolean> queuedUrls;

    /**
     * Ten random characters made on every onCreate and sent with the start, downloading and finish
     * notifications, so the server can group the calls of one run.
     */
    private String randomToken;
    /**
     * Every URL that any campaign refers to, whether or not it is downloaded now.
     * cleanupUnusedFiles keeps only the cache entries whose URL appears here, so a URL missing
     * from this list loses its cached file.
     */
    private List<String> knownUrls;

    /**
     * Posts checkCampaignRunnable every 60 seconds once a server check has succeeded. onPause and
     * onDestroy remove the pending run.
     */
    Handler checkHandler = new Handler();
    private Runnable checkCampaignRunnable = new Runnable() {
        @Override
        public void run() {
            // Preview builds never poll. In other builds checkPlayerCommand queues the next run
            // itself, but only when its request succeeds.
            if(!getResources().getBoolean(R.bool.is_preview)) checkPlayerCommand();
        }
    };

    /**
     * Watchdog that runs every second while downloads are watched. Once more than 120 seconds pass
     * since lastProgressTime, it either cancels the running task, whose cancel callback retries
     * the same file, or, with no task running, starts the current queue item again.
     */
    private Runnable timeoutCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if(lastProgressTime != null) {
                Log.i("TAG_DEBUG_TIMEOUT", "RUNNABLE CHECK TIMEOUT TASK FIRED");
                Date currentDate = new Date();
                // The order of subtraction does not matter because of Math.abs. toSeconds
                // truncates, so 120999 ms counts as 120 and does not fire, while 121000 ms counts
                // as 121 and does.
                long diffInMs = lastProgressTime.getTime() - currentDate.getTime();
                long diffInSec = TimeUnit.MILLISECONDS.toSeconds(Math.abs(diffInMs));

                Log.i("TAG_DEBUG_TIMEOUT", "- DIFF IN SEC: " + diffInSec);

                // The limit is 120 seconds, and the test is strictly greater than.
                if(diffInSec > (60 * 2)) { // CONNECTION TIMEOUT
                    // The watchdog removes itself and returns before startTimeoutCheck, so it
                    // stays off until downloadNextFile starts it again after a successful notify.
                    timeoutHandler.removeCallbacks(timeoutCheckRunnable);

                    Log.i("TAG_DEBUG_NETWORK", "FORCE CANCEL DOWNLOAD ASYNC TASK");
                    if(downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
                        // THERE ARE ASYNC PROCESS WAIT FOR TO FINISH
                        Log.i("TAG_DEBUG_NETWORK", "DOING CANCEL");
                        // cancel(true) also interrupts the background thread, which can end a
                        // blocked read with an InterruptedIOException. The task then gets its
                        // cancel callbacks instead of onPostExecute.
                        downloadTask.cancel(true);
                        downloadTask = null;
                    } else {
                        // THERE ARE NO ASYNC TASK RUNNING AT THIS TIME, SO OKAY TO EXECUTE NEXT BEFORE
                       // WE GOTO THE ERROR. THIS CASE WILL RUN ON ASYNC TASK NOT WENT CORRECT
                        Log.i("TAG_DEBUG_NETWORK", "UNHANDLE CASE, SUCH AS WE STUCK IN ANOTHER CASE NOT RELATED TO ASYNC TASK");

                        // WE DECREMENT THE DOWNLOAD INDEX SECOND TIME, BECAUSE THIS INSIDE HERE
                        //  WE WILL CALL DOWNLOAD NEXT FILE, AND DOWNLOAD NEXT FILE WILL INCREMENT
                        //  THE VALUE BY ONE
                        downloadIndex--;
                        // Example: with downloadIndex at 4, the decrement gives 3 and
                        // downloadNextFile raises it back to 4, so item 4 is started again.
                        downloadNextFile();
                    }

                    return;
                }
            }

            // Reached while lastProgressTime is null or the silence is still within the limit; it
            // queues the next check one second later.
            startTimeoutCheck();
        }
    };

    /**
     * Static, so the system can create it from an alarm without an activity. Each time it runs it
     * re-arms itself five minutes ahead. It then relaunches SplashScreenActivity unless the user
     * left with Back, the application reports that another app is being opened, or either this
     * package or the second package checked below is in the foreground.
     */
    public static class AlwaysForegroundAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("TAG_DEBUG_ALARM", "ALWAYS FOREGROUND ALARM RECEIVER");

            Calendar calendar = Calendar.getInstance();
            // The next alarm is five minutes from the moment this broadcast is handled.
            calendar.add(Calendar.MINUTE, 5);
            // The incoming intent still carries the data and action that scheduleForegroundAlarm
            // set, and the request code is also 0, so this PendingIntent matches the one
            // registered there. cancel therefore removes the five-second repeating alarm, and set
            // replaces it with one wake-up alarm, which every later delivery re-arms.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Log.i("TAG_DEBUG_TIME", "SYSTEM: " + System.currentTimeMillis() + ", CALENDAR: " + calendar.getTimeInMillis());

            ((AlarmManager) context.getSystemService(ALARM_SERVICE)).cancel(pending);
            ((AlarmManager) context.getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);

            // force_exit is written true by onBackPressed and false on every normal onCreate.
            SharedPreferences prefs = context.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), MODE_PRIVATE);

            if(prefs.contains("force_exit") && prefs.getBoolean("force_exit", false)) {
                // FORCE EXITED, NEED TO LAUNCH MANUALLY
                Log.i("TAG_DEBUG_ALARM", "FORCE EXIT TRUE");
            } else {
                Log.i("TAG_DEBUG_ALARM", "FORCE EXIT FALSE");

                // While the application says another app is opening, nothing is relaunched; the
                // alarm has already been re-armed above.
                if(MyApplication.getInstance().isOpeningAnotherApp()) {
                    Log.i("TAG_DEBUG_ALARM", "IS OPENING ANOTHER APPLICATION");
                } else {
                    if(!AppStateUtils.isAppOpening(context, context.getPackageName())) {
                        Log.i("TAG_DEBUG_ALARM", "IS NOT OPENING NOVADISPLAY PLAYER APP");
                    }

                    if(!AppStateUtils.isAppOpening(context, "co.branotec.playerinfo")) {
                        Log.i("TAG_DEBUG_ALARM", "IS NOT OPENING NOVADISPLAY INFO APP");
                    }

                    // The two checks above only log which apps are not in front. This return is
                    // what stops the relaunch when either of them is.
                    if(AppStateUtils.isAppOpening(context, context.getPackageName())
                        || AppStateUtils.isAppOpening(context, "co.branotec.playerinfo"))
                        return;

                    Log.i("TAG_DEBUG_ALARM", " ENTERING HERE WITH ALL CONDITION AND RELAUNCH PACKAGE NAME: " + context.getPackageName());

                    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver has no activity task.
                    // CLEAR_TASK together with it replaces any existing task of this app with a
                    // fresh splash screen.
                    Intent i = new Intent(context.getApplicationContext(), SplashScreenActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    Log.i("TAG_DEBUG_ALARM", "LAUNCH INTENT NOT NULL");
                    context.startActivity(i);
                }
            }
        }
    }

    /**
     * Shows or dismisses the HUD only when its state differs. It does nothing before onCreate has
     * built the HUD, and any exception from show or dismiss is printed rather than thrown.
     */
    public void setProgressVisible(boolean visible) {
        if(progressHud == null) return;
        try {
            if(visible) {
                if(!progressHud.isShowing()) progressHud.show();
            } else {
                if(progressHud.isShowing()) progressHud.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a repeating RTC_WAKEUP alarm that first fires now and then every 5000 ms. The
     * fixed number in both data and action makes the intent match the one the receiver rebuilds,
     * and cancelling first keeps a single registration however often onCreate runs.
     */
    public final void scheduleForegroundAlarm() {
        Intent intent = new Intent(this, AlwaysForegroundAlarmReceiver.class);
        intent.setData(Uri.parse("custom://" + 102939303));
        intent.setAction("" + 102939303);
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pending);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5 * 1000, pending);
    }

    /**
     * super is not called. Instead, force_exit is stored as true so the alarm receiver leaves the
     * app closed, and the task is sent to the back and this activity finished.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences.Editor editor = getSharedPreferences(MyApplication.getInstance().getPreferencesName(), MODE_PRIVATE).edit();
        editor.putBoolean("force_exit", true);
        editor.commit();
        editor.apply();

        moveTaskToBack(true);
        finish();

        return;
    }

    /**
     * In order: upload any stored stack trace, branch off for preview without a code, branch off
     * for a campaign on storage, then build the normal screen, request permissions, clear
     * force_exit, adjust the clock, and arm the alarm.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("TAG_DEBUG_PREVIEW", "ON CREATED");
        // A new token for each creation, so a restarted splash screen reports as a separate run.
        this.randomToken = CommonUtils.randomString(10);
        this.stopped = false;

        // CHECK FOR STACK TRACE, AND SEND IT TO SERVER
        final SharedPreferences pref = getSharedPreferences("STACKTRACE", Context.MODE_PRIVATE);
        // Traces live in their own STACKTRACE preferences file. The key is removed right after the
        // request is queued, not in the response listener, so each stored trace is sent at most
        // once whatever the upload outcome.
        if(pref.contains("stacktrace")) {
            final String stackTrace = pref.getString("stacktrace", "");
            if(!stackTrace.equals("")) {
                String url = String.format("%s/appStackTrace", MyApplication.getInstance().getApiUrl());
                Request<String> uploadTask = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
                    // Volley sends these as form fields of the POST. Business and player uuids are
                    // added only when the application already holds those objects.
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> param = new HashMap<>();
                        param.put("app_version", MyApplication.getInstance().getAppVersion());
                        param.put("stacktrace", stackTrace);

                        if(MyApplication.getInstance().getBusiness() != null)
                            param.put("business", MyApplication.getInstance().getBusiness().getUuid());
                        if(MyApplication.getInstance().getPlayer() != null)
                            param.put("player", MyApplication.getInstance().getPlayer().getUuid());

                        return param;
                    }
                };

                // Responses are not cached, so a later upload is always sent to the server.
                uploadTask.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(uploadTask);
                SharedPreferences.Editor editor = pref.edit();
                editor.remove("stacktrace");
                editor.commit();
                editor.apply();
            }
        }

        // CHECK IF IS PREVIEW MUST SHOW ANOTHER LOGO
        if(getResources().getBoolean(R.bool.is_preview) && (getIntent() == null || getIntent().getExtras() == null || TextUtils.isEmpty(getIntent().getStringExtra("qrcode")))) {
            // Reached only in a preview build opened without a non-empty qrcode extra; the launch
            // screen shows for two seconds before PreviewMainActivity takes over.
            setContentView(R.layout.activity_launch_screen);

            Log.i("TAG_DEBUG_PREVIEW", "ON FIRED");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(SplashScreenActivity.this, PreviewMainActivity.class);
                    startActivity(i);
                    finish();
                }
            }, 2000);

            // Returning here skips initViews, the permission request and the foreground alarm.
            return;
        }

        // A campaign found on storage is used only when the device is also registered: a device_id
        // whose device_id_encrypted equals encrypt(device_id + secret key), the formula
        // verifyDeviceIDAction writes, plus stored business and player.
        if(loadCampaignFromStorage()) {
            SharedPreferences pref2 = getSharedPreferences(MyApplication.getInstance().getPreferencesName(), MODE_PRIVATE);
            if(pref2.contains("device_id") && pref2.getString("device_id_encrypted", "").equals(CommonUtils.encrypt(pref2.getString("device_id", "") + MyApplication.getInstance().getSecretKey()))
                && pref2.contains("business") && pref2.contains("player")) {
                try {
                    // Puts the stored player into the application before the handoff, since
                    // USBExternalSourceActivity starts with only the main campaign and storage
                    // path set by loadCampaignFromStorage.
                    JSONObject json = new JSONObject(pref2.getString("player", "{}"));
                    Player player = Player.convertToObject(json);

                    MyApplication.getInstance().setPlayer(player);
                } catch (JSONException e) {
                    e.printStackTrace();

                    fetchDeviceId();
                }

                setContentView(R.layout.activity_waited_screen);

                Handler handler = new Handler();
                // After a fixed two-second wait on the waiting screen, this activity is replaced
                // by USBExternalSourceActivity.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(SplashScreenActivity.this, USBExternalSourceActivity.class);

                        startActivity(i);
                        finish();
                    }
                }, 2000);

                return;
            }
        }

        // Registered only on the normal path; the preview and storage branches never set this
        // activity as current.
        MyApplication.getInstance().setCurrentActivity(this);

        setContentView(R.layout.activity_splash_screen);

        progressHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setDetailsLabel(getString(R.string.wait_a_sec))
                .setCancellable(true).setAnimationSpeed(2).setDimAmount(0.5f);

        // BLACK STATUS BAR
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }

        // initViews has to run before requestStoragePermissions, because loadStoredSetup, which it
        // may call at once, uses the views bound there.
        initViews();
        requestStoragePermissions();

        // Clearing force_exit lets the alarm receiver relaunch the app again after an earlier Back
        // exit.
        SharedPreferences.Editor editor = getSharedPreferences(MyApplication.getInstance().getPreferencesName(), MODE_PRIVATE).edit();
        editor.putBoolean("force_exit", false);
        editor.commit();
        editor.apply();

        SharedPreferences prefs = getSharedPreferences(MyApplication.getInstance().getPreferencesName(),Context.MODE_PRIVATE);
        // system_datetime is read as Unix seconds: it is compared with currentTimeMillis()/1000
        // and multiplied by 1000 before use.
        if(prefs.contains("system_datetime")) {
            long systemDateTimeUnix = prefs.getLong("system_datetime", 0);
            long currentUnix = System.currentTimeMillis() / 1000;

            Log.i("TAG_DEBUG_CLOCK", "COMPARE SYSTEM: " + systemDateTimeUnix + " WITH DEVICE: " + currentUnix);

            // The clock is only ever moved forward. Example: stored 1700000100 against device
            // 1700000000 sets the clock to 1700000100000 ms, while a stored value behind the
            // device time is ignored.
            if(systemDateTimeUnix > 0 && systemDateTimeUnix > currentUnix) {
                // THIS TIME IS AHEAD OF CURRENT DEVICE TIME, WE NEED TO CHANGE USING THIS
                TimeZone tz = Calendar.getInstance().getTimeZone();
                Log.d( "Time zone: ", tz.getDisplayName() );

                // The formatter only feeds the debug log below; the clock is set from the
                // Calendar.
                SimpleDateFormat jdf = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" );
                jdf.setTimeZone(tz);

                Date currentDT = new Date(systemDateTimeUnix * 1000);

                Log.d("Time: ", jdf.format(currentDT));

                try {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(systemDateTimeUnix * 1000);

                    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // AlarmManager.setTime needs the SET_TIME permission, which ordinary apps are
                    // not granted. The SecurityException is caught, and the clock then stays as it
                    // is.
                    am.setTime(c.getTimeInMillis());
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }

        // Armed only on the normal path, since the preview and storage branches return earlier.
        scheduleForegroundAlarm();
    }

    /**
     * Cancels an unfinished download with stopped set first, so its callbacks do not start another
     * file, then removes the watchdog and the minute poll.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i("TAG_DEBUG_SPLASHSCREEN", "ON DESTROY");

        // WE CANCEL THE DOWNLOAD TASK IF ACTIVITY IS DESTROYED
        if(downloadTask != null && !downloadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            // stopped must be set before cancel; the cancel callbacks read it to decide whether to
            // retry.
            stopped = true;
            downloadTask.cancel(true);
            downloadTask = null;
        }

        if(timeoutHandler != null) timeoutHandler.removeCallbacks(timeoutCheckRunnable);
        if(checkHandler == null) return;
        checkHandler.removeCallbacks(checkCampaignRunnable);
    }

    /**
     * Stops the minute poll and cancels an unfinished download with stopped set. The watchdog is
     * not removed here, so a download cut off while paused is restarted by it once 120 seconds
     * pass without progress.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(checkHandler != null) checkHandler.removeCallbacks(checkCampaignRunnable);

        Log.i("TAG_DEBUG_SPLASHSCREEN", "ON PAUSED");

        // WE CANCEL THE DOWNLOAD TASK IF ACTIVITY IS ONPAUSE
        if(downloadTask != null && !downloadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            stopped = true;
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    /**
     * Whatever was granted, every entry directly inside the cache directory is deleted.
     * loadStoredSetup then checks the storage permission again and either continues or shows the
     * permission dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        File dir = new File(MyApplication.getInstance().getCacheDirectory());
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                new File(dir, children[i]).delete();
            }
        }

        loadStoredSetup();
    }

    /**
     * Built by prepareCampaigns in collection order: override backgrounds, main, motion, schedule,
     * repeating, then event campaigns.
     */
    private List<DownloadObject> downloadQueue;
    /**
     * For each campaign, the URLs first seen while collecting it. This map is what the start,
     * downloading and finish notifications send to the server.
     */
    private Map<Campaign, List<String>> campaignFiles = new HashMap<>();
    /**
     * -1 means no file started. downloadNextFile increments before use, so every retry path
     * decrements first to land on the same item again.
     */
    private int downloadIndex = -1;

    /**
     * Recreates checkHandler if needed and starts a companion package by its launch intent when it
     * is not running. A missing package only logs, and a RuntimeException from the launch is
     * printed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(checkHandler == null) checkHandler = new Handler();

        if(!AppStateUtils.isAppRunning(getBaseContext(), "co.branotec.signmatealivecheck")) {
            Log.i("TAG_DEBUG_CHECK", "NOVADISPLAY ALIVE CHECK IS NOT RUNNING");
            try {
                Intent intent = getPackageManager().
                        getLaunchIntentForPackage("co.branotec.signmatealivecheck");
                if (null != intent) {
                    Log.i("TAG_DEBUG_CHECK", "FOUND NOVADISPLAY ALIVE CHECK APP");
                    startActivity(intent);
                } else {
                    Log.i("TAG_DEBUG_CHECK", "NOT FOUND NOVADISPLAY ALIVE CHECK APP");
                }
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }

        // Allows task callbacks to chain again. Resuming does not restart a download cancelled in
        // onPause; only the watchdog or a new prepareCampaigns run does that.
        stopped = false;
    }

    private boolean isCachedUrl(String url) {
        // A URL counts as downloaded when DownloadObject's cache has an entry for it, not when the
        // file is checked on disk here.
        return DownloadObject.isExistsURLInCache(this, url);
    }

    private void queueCampaign(Campaign camp) {
        // Collecting with allowDownload set: every URL also becomes active and, if not cached,
        // queued.
        collectCampaignFiles(camp, true);
    }

    /**
     * Walks every layout's audio list, single audio, and each block's timelines. Each URL goes
     * through the same steps: record it once in knownUrls and in this campaign's list, and with
     * allowDownload also mark it active and queue it when uncached and not yet queued. Linked
     * campaigns are then walked the same way. prepareCampaigns must have created the lists and
     * queue first, since they are used without null checks.
     */
    private void collectCampaignFiles(Campaign camp, boolean allowDownload) {
        List<String> files = new ArrayList<>();
        // A campaign collected twice keeps adding to its existing list. A URL enters a list only
        // when it is new to knownUrls, so a file shared by two campaigns is listed under whichever
        // was collected first.
        if(campaignFiles.containsKey(camp)) {
            files = campaignFiles.get(camp);
            if(files == null) files = new ArrayList<>();
        }

        Log.i("TAG_DEBUG_TEMP", "_CHECKACTIVEFILE");
        for(int j = 0; j < camp.getLayouts().size(); j++) {
            CampaignLayout layout = camp.getLayouts().get(j);
            if(layout.getAudios() != null && layout.getAudios().size() > 0) {
                for(int k = 0; k < layout.getAudios().size(); k++) {
                    // CHECK IF URL IN KNOWN URL or not
                    if(!knownUrls.contains(layout.getAudios().get(k))) {
                        knownUrls.add(layout.getAudios().get(k));
                        files.add(layout.getAudios().get(k));
                    }

                    if(allowDownload) {
                        if (!activeUrls.contains(layout.getAudios().get(k)))
                            activeUrls.add(layout.getAudios().get(k));

                        // A file already in the cache or already queued is not downloaded again,
                        // though it still counts as active.
                        if (!isCachedUrl(layout.getAudios().get(k))
                                && !queuedUrls.containsKey(layout.getAudios().get(k))) {
                            queuedUrls.put(layout.getAudios().get(k), true);
                            downloadQueue.add(new DownloadObject("", layout.getAudios().get(k),
                                    DownloadObject.TYPE_AUDIO));
                        }
                    }
                }


            }

            // The layout's single audio is handled like each entry of the audio list.
            if(layout.getAudio() != null) {
                // CHECK IF URL IN KNOWN URL or not
                if(!knownUrls.contains(layout.getAudio())) {
                    knownUrls.add(layout.getAudio());
                    files.add(layout.getAudio());
                }

                if(allowDownload) {
                    if (!activeUrls.contains(layout.getAudio()))
                        activeUrls.add(layout.getAudio());

                    if (!isCachedUrl(layout.getAudio())
                            && !queuedUrls.containsKey(layout.getAudio())) {
                        queuedUrls.put(layout.getAudio(), true);
                        downloadQueue.add(new DownloadObject("", layout.getAudio(),
                                DownloadObject.TYPE_AUDIO));
                    }
                }
            }

            for(int i = 0; i < layout.getBlocks().size(); i++) {
                Block block = layout.getBlocks().get(i);
                for(int k = 0; k < block.getTimelines().size(); k++) {
                    Timeline timeline = block.getTimelines().get(k);
                    // Image timelines store the file URL under the "o" key of the "image" object
                    // in their JSON.
                    if (timeline.getFeature() == Timeline.FEATURE_IMAGE) {
                        try {
                            JSONObject json = new JSONObject(timeline.getJsondata());
                            // Passes when "image" is present and not JSON null, and is either a
                            // non-string or a string other than empty and "null". The line below
                            // then drops every string form, so only an object goes on.
                            if (!json.isNull("image") &&
                                    (!(json.opt("image") instanceof String) ||
                                            (!TextUtils.isEmpty(json.optString("image", ""))
                                                    && !json.optString("image", "").equals("null")))) {
                                // a plain string holds no "o" URL to download
                                if (json.optJSONObject("image") == null) continue;
                                String url = json.optJSONObject("image").optString("o");
                                if (!knownUrls.contains(url)) {
                                    files.add(url);
                                    knownUrls.add(url);
                                }

                                if (allowDownload) {
                                    if (!activeUrls.contains(url))
                                        activeUrls.add(url);

                                    if (!isCachedUrl(url)
                                            && !queuedUrls.containsKey(url)) {
                                        queuedUrls.put(url, true);
                                        downloadQueue.add(new DownloadObject("", url, DownloadObject.TYPE_IMAGE));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_VIDEO) {
                        try {
                            JSONObject json = new JSONObject(timeline.getJsondata());

                            String url = json.optString("src", "");
                            if (!TextUtils.isEmpty(url)) {
                                if (!knownUrls.contains(url)) {
                                    files.add(url);
                                    knownUrls.add(url);
                                }

                                if (allowDownload) {
                                    if (!activeUrls.contains(url))
                                        activeUrls.add(url);

                                    if (!isCachedUrl(url)
                                            && !queuedUrls.containsKey(url)) {
                                        queuedUrls.put(url, true);
                                        downloadQueue.add(new DownloadObject("", url,
                                                DownloadObject.TYPE_VIDEO));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_SLIDESHOW) {
                        try {
                            JSONObject json = new JSONObject(timeline.getJsondata());
                            JSONArray slideShowArray = json.optJSONArray("slideshow");
                            for (int m = 0; m < slideShowArray.length(); m++) {
                                JSONObject slideJSON = slideShowArray.optJSONObject(m);
                                String url = slideJSON.optString("src");
                                if (!knownUrls.contains(url)) {
                                    files.add(url);
                                    knownUrls.add(url);
                                }

                                if (allowDownload) {
                                    if (!activeUrls.contains(url))
                                        activeUrls.add(url);

                                    if (!isCachedUrl(url)
                                            && !queuedUrls.containsKey(url)) {
                                        queuedUrls.put(url, true);
                                        downloadQueue.add(new DownloadObject("", url, DownloadObject.TYPE_IMAGE));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_ANIMATION) {
                        try {
                            JSONObject json = new JSONObject(timeline.getJsondata());
                            String url = json.optString("src", "");
                            if (!TextUtils.isEmpty(url)) {
                                if (!knownUrls.contains(url)) {
                                    files.add(url);
                                    knownUrls.add(url);
                                }

                                if (allowDownload) {
                                    if (!activeUrls.contains(url))
                                        activeUrls.add(url);

                                    if (!isCachedUrl(url)
                                            && !queuedUrls.containsKey(url)) {
                                        queuedUrls.put(url, true);
                                        downloadQueue.add(new DownloadObject("", url, DownloadObject.TYPE_ANIMATION));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_VIDEO_PROGRAM) {
                        try {
                            JSONObject json = new JSONObject(timeline.getJsondata());
                            JSONArray videoArray = json.optJSONArray("videoprogram");

                            Log.i("TAG_DEBUG", "VIDEO PROGRAM TOTAL: " + videoArray.length());
                            for (int m = 0; m < videoArray.length(); m++) {
                                JSONObject program = videoArray.optJSONObject(m);
                                String url = program.optString("src", "");

                                if (!knownUrls.contains(url)) {
                                    files.add(url);
                                    knownUrls.add(url);
                                }

                                if (allowDownload) {
                                    if (!activeUrls.contains(url))
                                        activeUrls.add(url);

                                    if (!isCachedUrl(url)
                                            && !queuedUrls.containsKey(url)) {
                                        queuedUrls.put(url, true);
                                        downloadQueue.add(new DownloadObject("", url, DownloadObject.TYPE_VIDEO));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_FORM) {
                        try {
                            JSONObject jsonObject = (new JSONObject(timeline.getJsondata()))
                                    .optJSONObject("form");
                            JSONObject finishedPagePort
                                    = jsonObject.optJSONObject("finished_page_portrait");

                            JSONObject finishedPageLand
                                    = jsonObject.optJSONObject("finished_page_landscape");

                            // a form may have only one of the two pages; a missing one names no file
                            String urlPortrait = finishedPagePort != null ? finishedPagePort.optString("o") : "";
                            // A missing page yields an empty string here; the empty check below
                            // keeps it out of downloadQueue.
                            String urlLandscape = finishedPageLand != null ? finishedPageLand.optString("o") : "";

                            if (!knownUrls.contains(urlPortrait)) {
                                files.add(urlPortrait);
                                knownUrls.add(urlPortrait);
                            }

                            if (!knownUrls.contains(urlLandscape)) {
                                files.add(urlLandscape);
                                knownUrls.add(urlLandscape);
                            }

                            if (allowDownload) {
                                if (!activeUrls.contains(urlPortrait))
                                    activeUrls.add(urlPortrait);

                                if (!activeUrls.contains(urlLandscape))
                                    activeUrls.add(urlLandscape);
                            }

                            // Queued only when non-empty, uncached and not yet queued; the same
                            // holds for the landscape page below.
                            if (allowDownload && !TextUtils.isEmpty(urlPortrait) && !isCachedUrl(urlPortrait)
                                    && !queuedUrls.containsKey(urlPortrait)) {
                                queuedUrls.put(urlPortrait, true);
                                downloadQueue.add(new DownloadObject("",
                                        urlPortrait, DownloadObject.TYPE_IMAGE));
                            }

                            if (allowDownload && !TextUtils.isEmpty(urlLandscape) && !isCachedUrl(urlLandscape)
                                    && !queuedUrls.containsKey(urlLandscape)) {
                                queuedUrls.put(urlLandscape, true);
                                downloadQueue.add(new DownloadObject("",
                                        urlLandscape, DownloadObject.TYPE_IMAGE));
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_MARQUEE
                            || timeline.getFeature() == Timeline.FEATURE_MESSAGE
                            || timeline.getFeature() == Timeline.FEATURE_MEETING_ROOM
                            || timeline.getFeature() == Timeline.FEATURE_CHART
                            || timeline.getFeature() == Timeline.FEATURE_BUILDING_DIRECTORY
                            || timeline.getFeature() == Timeline.FEATURE_WEATHER_FORECAST
                            || timeline.getFeature() == Timeline.FEATURE_DATETIME) {
                        // NEED TO CHECK IF THERE ARE CUSTOM TEXT FONT HERE
                        try {
                            // Text-like features may carry a custom font; fontObject.file is
                            // recorded and queued as TYPE_FONT when non-empty.
                            JSONObject json = new JSONObject(timeline.getJsondata());
                            if (json.has("fontObject")) {
                                String fontUrl = json.optJSONObject("fontObject").optString("file", "");
                                if (!TextUtils.isEmpty(fontUrl)) {
                                    if (!knownUrls.contains(fontUrl)) {
                                        files.add(fontUrl);
                                        knownUrls.add(fontUrl);
                                    }

                                    if (allowDownload) {
                                        if (!activeUrls.contains(fontUrl))
                                            activeUrls.add(fontUrl);
                                    }

                                    if (allowDownload && !isCachedUrl(fontUrl)
                                            && !queuedUrls.containsKey(fontUrl)) {
                                        queuedUrls.put(fontUrl, true);
                                        downloadQueue.add(new DownloadObject("",
                                                fontUrl, DownloadObject.TYPE_FONT));
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    } else if (timeline.getFeature() == Timeline.FEATURE_MIXED_PLAYLIST) { // MULTIFILES
                        try {
                            JSONObject jsonObject = new JSONObject(timeline.getJsondata());
                            JSONArray jsonArray = jsonObject.optJSONArray("items");
                            for (int m = 0; m < jsonArray.length(); m++) {
                                JSONObject jsonItem = jsonArray.optJSONObject(m);
                                if (!jsonItem.isNull("type")) {
                                    if (jsonItem.optString("type").equals("image")) {
                                        String url = jsonItem.optString("src", "");
                                        if (!TextUtils.isEmpty(url)) {
                                            if (!knownUrls.contains(url)) {
                                                files.add(url);
                                                knownUrls.add(url);
                                            }

                                            if (allowDownload) {
                                                if (!activeUrls.contains(url))
                                                    activeUrls.add(url);

                                                if (!isCachedUrl(url)
                                                        && !queuedUrls.containsKey(url)) {
                                                    queuedUrls.put(url, true);
                                                    downloadQueue.add(new DownloadObject("",
                                                            url, DownloadObject.TYPE_IMAGE));
                                                }
                                            }
                                        }
                                    } else if (jsonItem.optString("type").equals("video")) {
                                        String url = jsonItem.optString("src", "");
                                        if (!TextUtils.isEmpty(url)) {
                                            if (!knownUrls.contains(url)) {
                                                files.add(url);
                                                knownUrls.add(url);
                                            }

                                            if (allowDownload) {
                                                if (!activeUrls.contains(url))
                                                    activeUrls.add(url);

                                                if (!isCachedUrl(url)
                                                        && !queuedUrls.containsKey(url)) {
                                                    queuedUrls.put(url, true);
                                                    downloadQueue.add(new DownloadObject("",
                                                            url, DownloadObject.TYPE_VIDEO));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    } else if(timeline.getFeature() == Timeline.FEATURE_PDF) {
                        try {
                            JSONObject jsonObject = new JSONObject(timeline.getJsondata());
                            String bg = jsonObject.optString("src", "");

                            if (!TextUtils.isEmpty(bg)) {
                                if (!knownUrls.contains(bg)) {
                                    files.add(bg);
                                    knownUrls.add(bg);
                                }

                                if (allowDownload) {
                                    if (!activeUrls.contains(bg))
                                        activeUrls.add(bg);

                                    if (!isCachedUrl(bg) && !queuedUrls.containsKey(bg)) {
                                        queuedUrls.put(bg, true);
                                        downloadQueue.add(new DownloadObject("",
                                                bg, DownloadObject.TYPE_PDF));
                                    }
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        // Stored after the walk, so the list holds everything new that this campaign brought in.
        campaignFiles.put(camp, files);

        // Linked campaigns are collected recursively with the same allowDownload, so a link to an
        // inactive campaign is downloaded whenever its parent is.
        if(camp.getLinkCampaigns() != null && camp.getLinkCampaigns().size() > 0) {
            for(int j = 0; j < camp.getLinkCampaigns().size(); j++)
                collectCampaignFiles(camp.getLinkCampaigns().get(j), allowDownload);
        }
    }

    /**
     * Removes all traces of a deleted file. The scan callback deletes any media store row for the
     * path, the FileProvider uri is deleted directly, and a scan broadcast is sent. A provider
     * with authority "<package>.provider" that covers the cache directory must be declared, or
     * getUriForFile throws IllegalArgumentException.
     */
    private void scanAndDeleteMedia(File file) {
        MediaScannerConnection.scanFile(this,
                new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        // A null uri means the scanner found no media entry for the path, so there
                        // is nothing to delete.
                        if(uri == null) return;
                        Log.i("TAG_DEBUG_HC", "ON SCANNED COMPLETED: " + uri);
                        SplashScreenActivity.this.getContentResolver().delete(uri, null, null);
                    }
                });

        Uri imageUri = FileProvider.getUriForFile(this,
                getApplicationContext().getPackageName() + ".provider", file);

        getContentResolver().delete(imageUri, null, null);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Stops the watchdog and any pending retry. In normal builds with a main campaign, it tells
     * the server the download is finished. A failed notify calls this method again at once, so it
     * keeps trying until the server accepts before MainActivity opens.
     */
    private void finishDownloadAndLaunch() {
        timeoutHandler.removeCallbacksAndMessages(null);

        // Preview builds, and runs without a main campaign, skip the finish notification.
        if(MyApplication.getInstance().getMainCampaign() == null || getResources().getBoolean(R.bool.is_preview)) {
            launchAfterSetup();
            return;
        }

        MyApplication.getInstance().keepAlive();
        Player.finishDownload(getApplicationContext(), campaignFiles, randomToken,
                new Player.OnBooleanResponseListener() {
            @Override
            public void onEvent(boolean isSuccess, ServerResponse errorResponse) {
                if (isSuccess) {
                    launchAfterSetup();
                } else {
                    finishDownloadAndLaunch();
                }
            }
        });
    }

    /**
     * Writes the bitmap as PNG over the given path. PNG is lossless, so the quality value 85 has
     * no effect, and I/O errors are printed and leave a partial or unchanged file.
     */
    private void saveBitmapAsPng(Bitmap bmp, String filePath) {
        File file = new File(filePath);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 85, fos);
            fos.flush();
            fos.close();
        } catch(FileNotFoundException ex) {
            ex.printStackTrace();
        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    private void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    /**
     * Removes any pending watchdog before posting a new one, so only one check is ever queued, due
     * one second later.
     */
    private void startTimeoutCheck() {
        if(timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutCheckRunnable);
        }

        Log.i("TAG_DEBUG_TTTT", "RUN HANDLER TO CHECK TIMEOUT");
        timeoutHandler.postDelayed(timeoutCheckRunnable, 1000);
    }

    /**
     * Preview builds skip the server and go to downloadNextFile. Otherwise, stale cached files are
     * removed first and the server is told a download is starting, with the per-campaign file map
     * and the run token. A failed notify repeats this whole step at once, including the cleanup.
     */
    private void startDownloadStep() {
        MyApplication.getInstance().keepAlive();
        if(getResources().getBoolean(R.bool.is_preview)) {
            downloadNextFile();
            return;
        }

        // With downloadIndex still at its initial -1, this status block is skipped and the text
        // stays as it was.
        if(downloadIndex > -1 && downloadIndex < downloadQueue.size()) {
            DownloadObject obj = downloadQueue.get(downloadIndex);

            // TYPE_PDF is not tested here, so a PDF is shown under the last branch.
            String objname = "file";
            if(obj.getType() == DownloadObject.TYPE_VIDEO) {
                objname = "video file";
            } else if(obj.getType() == DownloadObject.TYPE_AUDIO) {
                objname = "audio file";
            } else if(obj.getType() == DownloadObject.TYPE_ANIMATION) {
                objname = "animation file";
            } else if(obj.getType() == DownloadObject.TYPE_FONT) {
                objname = "font file";
            } else {
                objname = "image file";
            }

            downloadStatusText.setText(String.format(Locale.getDefault(), "Prepare to download file %s %d / %d files",
                    objname, downloadIndex + 1, downloadQueue.size()));
        }

        // Runs once prepareCampaigns has filled knownUrls, so only files that no campaign mentions
        // are removed.
        cleanupUnusedFiles();

        messageText.setText("Notifying server to start download file..");

        Player.startDownload(getApplicationContext(), campaignFiles, randomToken,
                new Player.OnBooleanResponseListener() {
            @Override
            public void onEvent(boolean isSuccess, ServerResponse errorResponse) {
                if(isSuccess) {
                    downloadNextFile();
                } else {
                    messageText.setText("Failed to notify server to start download file");
                    startDownloadStep();
                }
            }
        });
    }

    /**
     * Downloads the queue item at downloadIndex into the cache directory under a random name.
     * onPreExecute and the callbacks run on the main thread, and doInBackground on a worker
     * thread. A success records the file in the cache, a failure retries the same item unless it
     * was refused, and both chain to downloadNextFile unless the activity stopped the run.
     */
    class DownloadFileTask extends AsyncTask<Void, String, Void> {
        /**
         * Set true in onPreExecute and false on any error or cancel. onPostExecute reads it to
         * choose between the cache record and a retry.
         */
        private boolean downloadSucceeded;
        /** The server refused the file or its URL is malformed: trying it again won't help. */
        private boolean refused;
        /**
         * Decides the width bound used when images are shrunk: landscape adds the navigation bar
         * height to the screen width.
         */
        private boolean landscape;
        /**
         * Holds -1 when the server sends no length; the percent then stays 0.
         */
        private long contentLength;
        private String typeLabel;

        /**
         * Both the local path and the file name are chosen in onPreExecute; the cache records only
         * fileName, and readers prefix the cache directory.
         */
        private String localPath;
        private DownloadObject downloadObject;
        private String fileName;
        /**
         * Written on the worker thread and shown by onProgressUpdate; reset to 0 once the response
         * is accepted.
         */
        private long bytesDownloaded;

        /**
         * Takes the queue item at the current index when the task is built, so a later change to
         * downloadIndex does not change which file this task fetches.
         */
        public DownloadFileTask(boolean landscape) {
            Log.i("TAG_DEBUG_NETWORK", "CREATE NEW ASYNC TASK");
            this.downloadObject = downloadQueue.get(downloadIndex);
            this.landscape = landscape;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.i("TAG_DEBUG_NETWORK", "DO IN BACKGROUND 1 ");
            OutputStream outputStream = null;
            InputStream in = null;
            HttpURLConnection urlConnection = null;

            Log.i("TAG_DEBUG_NETWORK", "DO IN BACKGROUND 2");
            try {
                URL url = new URL(downloadObject.getUrl());
                Log.i("TAG_DEBUG_NETWORK", "URL DOWNLOAD: " +  downloadObject.getUrl());
                urlConnection = (HttpURLConnection) url.openConnection();
                // Each read may block for up to 30 seconds before a SocketTimeoutException, which
                // is an InterruptedIOException and so is retried.
                urlConnection.setReadTimeout(30000);
                urlConnection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 marks the file refused. onPostExecute then moves
                    // past it instead of fetching it again, and no local file is created.
                    downloadSucceeded = false;
                    refused = true;
                    return null;
                }

                // might be -1: server did not report the length
                contentLength = urlConnection.getContentLength();

                // download the file
                in = urlConnection.getInputStream();
                // The output file is created only after a 200 response, so refused URLs leave
                // nothing on disk.
                outputStream = new FileOutputStream(localPath);

                Log.i("TAG_DEBUG", "SAVE TO : " + localPath);
                byte data[] = new byte[4096];
                bytesDownloaded = 0;
                int count;
                while ((count = in.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        // Checked once per 4096-byte chunk. Breaking out leaves downloadSucceeded
                        // false, though the cancel callbacks, not onPostExecute, handle the
                        // result.
                        Log.i("TAG_DEBUG_NETWORK", "IS CANCELLED CALLED");
                        in.close();
                        downloadSucceeded = false;
                        break;
                    }

                    // Progress is published after every chunk. With contentLength 10000, two
                    // chunks give 8192 bytes and 8192*100/10000 = 81 percent; the arithmetic stays
                    // in long, so large files do not overflow.
                    bytesDownloaded += count;
                    // publishing the progress, whose time keeps the timeout away; the percent
                    // stays 0 when the total length is unknown
                    publishProgress(""+(contentLength > 0 ? (int) (bytesDownloaded * 100 / contentLength) : 0));
                    outputStream.write(data, 0, count);
                }

                outputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                downloadSucceeded = false;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                downloadSucceeded = false;
                // A malformed URL is marked refused, since the same string would fail again.
                refused = true;
            } catch (InterruptedIOException e) {
                e.printStackTrace();
                // This catch also covers read timeouts and the interrupt from cancel(true). Like
                // the generic failures below, these are retried on the same item.
                downloadSucceeded = false;
            } catch (IOException e) {
                e.printStackTrace();
                downloadSucceeded = false;
            } catch (Exception e) {
                e.printStackTrace();
                downloadSucceeded = false;
            } finally {
                // Streams are closed and the connection dropped whatever happened; close errors
                // are only printed.
                try {
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    Log.i("TAG_DEBUG_NETWORK", "ERROR PRINT START HERE");
                    e.printStackTrace();
                }

                if (urlConnection != null) {
                    Log.i("TAG_DEBUG_NETWORK", "DO IN BG DISCONNECT CONNECTION");
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            // AsyncTask's default onCancelled(Result) calls the no-argument onCancelled(), so that
            // method's deletion, toast and failure count run first, before the steps below.
            super.onCancelled(result);

            messageText.setText("Cancelled download file");

            Log.i("TAG_DEBUG_NETWORK", " REMOVE FILE");
            // localPath is set in onPreExecute, which has already run by the time any cancel
            // callback can be called.
            File file = new File(localPath);
            if(file.exists()) {
                Toast.makeText(SplashScreenActivity.this, "ON CANCELLED REMOVING FILE",
                        Toast.LENGTH_LONG).show();
                file.delete();
                scanAndDeleteMedia(file);
            }

            failedDownloads++;
            // Reported only when the shared counter reaches exactly 5.
            if(failedDownloads == 5) { // MAXIMUM FAILED
                MyApplication.getInstance().reportDownloadFailure(SplashScreenActivity.this);
            }

            // A lifecycle cancel set stopped, so the queue pauses here instead of retrying.
            if(stopped) return;
            // Stepping back one lets downloadNextFile retry the same item.
            downloadIndex--;
            downloadNextFile();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Each update resets the watchdog's two-minute window, so a slow but moving download
            // is never cancelled.
            lastProgressTime = new Date();

            downloadStatusText.setText(String.format(Locale.getDefault(),
                    "Downloading %s size %d / %d files [%s of %s]",
                    typeLabel,
                    downloadIndex + 1, downloadQueue.size(),
                    FileSizeUtils.readableFileSize(bytesDownloaded, false),
                    FileSizeUtils.readableFileSize(contentLength, false)));

            if(downloadSucceeded) {
                // The bar follows the published percent only while no failure has been flagged;
                // onPostExecute sets it to 100 at the end.
                progressBar.setProgress(Integer.parseInt(values[0]));
            }
        }

        /**
         * Runs only when the task was not cancelled. A failure removes the partial file, counts
         * it, and steps back unless the file was refused. A success may shrink an image to the
         * screen width before recording fileName in the cache, and either way the next file is
         * started unless the run was stopped.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            progressBar.setProgress(100);

            Log.i("TAG_DEBUG_NETWORK", " ON POST EXECUTE");
            if(!downloadSucceeded) {
                messageText.setText("Failed to download file");

                File file = new File(localPath);
                if(file.exists()) {
                    file.delete();
                    scanAndDeleteMedia(file);
                }

                failedDownloads++;
                if(failedDownloads == 5) { // MAXIMUM FAILED
                    MyApplication.getInstance().reportDownloadFailure(SplashScreenActivity.this);
                }

                // WE GO TO DOWNLOAD THIS FILE AGAIN, UNLESS IT WAS REFUSED: THEN THE QUEUE GOES ON
                if (!refused) downloadIndex--;
            } else {
                messageText.setText("Download file success");

                // Only images are shrunk; other file types are stored exactly as downloaded.
                if(downloadObject.getType() == DownloadObject.TYPE_IMAGE) {
                    // COMPRESS IMAGE
                    try {
                        int navBarHeight = 0;
                        Resources resources = getResources();
                        // Looks up the platform's navigation_bar_height dimension; when it is
                        // absent the id is 0 and the bar height stays 0.
                        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                        if (resourceId > 0)
                            navBarHeight = resources.getDimensionPixelSize(resourceId);

                        int maxWidth = 0;
                        int maxHeight = 0;
                        DisplayMetrics outMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

                        // Only maxWidth is used for scaling below; in landscape it includes the
                        // navigation bar height.
                        if (landscape) {
                            maxHeight = outMetrics.heightPixels;
                            maxWidth = outMetrics.widthPixels + navBarHeight;
                        } else {
                            maxHeight = outMetrics.heightPixels;
                            maxWidth = outMetrics.widthPixels;
                        }

                        // A manager-settings string that cannot be parsed leaves this null, which
                        // counts as asking for compressed images.
                        JSONObject managerSettingObject = null;
                        try {
                            managerSettingObject = new JSONObject(MyApplication.getInstance().getManagerSettings());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Images are shrunk when the settings are missing or image_resolution is
                        // "compressed". Parsed settings without the key, or with any other value,
                        // keep the original file.
                        if(managerSettingObject == null || (managerSettingObject.has("image_resolution") && managerSettingObject.getString("image_resolution").equals("compressed"))) {
                            Log.i("TAG_DEBUG_RESOLUTION", "COMPRESSED");
                            // Any exception in this block, including a failed decode, is caught
                            // below and leaves the downloaded file as it was.
                            Bitmap bitmap = BitmapUtils.decodeFile(localPath);

                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();

                            float scale = 1;

                            // Only width is bounded, and small images are never enlarged. Example:
                            // 3840x2160 with maxWidth 1920 gives scale 0.5 and 1920x1080, while a
                            // 1000-pixel-wide image is left alone.
                            if (width > maxWidth) {
                                scale = (float) maxWidth / width;
                            }

                            if (scale != 1) {
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * scale),
                                        (int) (height * scale), true);
                                // The scaled bitmap replaces the file as PNG, even when the name
                                // keeps another extension from the URL.
                                saveBitmapAsPng(bitmap, localPath);
                            }
                        } else {
                            Log.i("TAG_DEBUG_RESOLUTION", "USE ORIGINAL");
                        }
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Only the bare file name is stored; initViews and cleanupUnusedFiles rebuild the
                // full path from the cache directory.
                downloadObject.setLocalFilename(fileName);
                DownloadObject.addToCache(SplashScreenActivity.this, downloadObject);
            }

            if(stopped) return;
            downloadNextFile();
        }

        /**
         * Removes the partial file and counts the failure but does not move the queue on;
         * onCancelled(Void) above does that after calling into here.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            messageText.setText("Cancelled download file");

            Log.i("TAG_DEBUG_NETWORK", " REMOVE FILE ON CANCALLED");
            File file = new File(localPath);
            if(file.exists()) {
                Toast.makeText(SplashScreenActivity.this, "ON CANCELLED REMOVING FILE",
                        Toast.LENGTH_LONG).show();
                file.delete();
                scanAndDeleteMedia(file);
            }

            failedDownloads++;
            if(failedDownloads == 5) { // MAXIMUM FAILED
                MyApplication.getInstance().reportDownloadFailure(SplashScreenActivity.this);
            }
        }

        /**
         * Each task is a new instance, so refused starts false here while downloadSucceeded is set
         * true. TYPE_FONT is not tested below and keeps the "image file" label.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            downloadSucceeded = true;
            progressBar.setProgress(0);

            typeLabel = "image file";
            if(downloadObject.getType() == DownloadObject.TYPE_VIDEO) {
                typeLabel = "video file";
            } else if(downloadObject.getType() == DownloadObject.TYPE_AUDIO) {
                typeLabel = "audio file";
            } else if(downloadObject.getType() == DownloadObject.TYPE_ANIMATION) {
                typeLabel = "animation file";
            } else if(downloadObject.getType() == DownloadObject.TYPE_PDF) {
                typeLabel = "PDF file";
            }
            
            downloadStatusText.setText(String.format(Locale.getDefault(), "Getting %s size %d / %d files",
                    typeLabel, downloadIndex + 1, downloadQueue.size()));

            // The extension comes from the URL path, with query and fragment ignored, so a path
            // ending in clip.mp4 gives mp4. A URL without one gives an empty extension, and the
            // name then ends with a dot.
            String extension = MimeTypeMap.getFileExtensionFromUrl(downloadObject.getUrl());

            // Twenty-five random characters keep names from colliding and let the same URL be
            // fetched again without overwriting its earlier file.
            fileName = CommonUtils.randomString(25) + "." + extension;
            localPath = MyApplication.getInstance().getCacheDirectory() + File.separator + fileName;

            lastDownloadPath = localPath;
        }
    }

    /**
     * Looks in each directory under /storage for a non-hidden subfolder holding a "metadata" file.
     * The first one that decodes and parses sets the storage path and main campaign and returns
     * true. Unreadable volumes, plain files and any parsing failure are skipped, and false means
     * nothing usable was found.
     */
    private boolean loadCampaignFromStorage() {
        File folder = new File("/storage");
        if(!folder.exists()) {
            return false;
        }

        File[] subdirectories = folder.listFiles();
        if(subdirectories == null) {
            return false;
        }

        for(int i = 0; i < subdirectories.length; i++) {
            File directory = new File(subdirectories[i].getAbsolutePath());
            if(!directory.exists()) {
                // NO DIRECTORY EXIST
                continue;
            }

            File[] childs = directory.listFiles();
            if(childs == null) {
                // DIRECTORY IS BROKEN
                continue;
            }

            for(int j = 0; j < childs.length; j++) {
                File child = childs[j];
                // Plain files and hidden entries are skipped; only visible folders can hold a
                // metadata file.
                if(!child.isHidden() && !child.isFile()) {
                    // MAY BE FOLDER
                    File stateFile = new File(child.getAbsolutePath() + "/metadata");
                    if(!stateFile.exists()) {
                        continue;
                    }

                    try {
                        // PARSE METADATA INTO APPLICATION
                        String encrypted = CommonUtils.readFileContent(stateFile.getAbsolutePath());
                        // The metadata text is Base64-decoded with DEFAULT flags, and the result
                        // is read as JSON.
                        byte[] decodeValue = Base64.decode(encrypted.getBytes("UTF-8"),
                                Base64.DEFAULT);
                        String jsonString = new String(decodeValue);
                        // Logcat cuts long messages, so the JSON is logged in 1000-character
                        // slices. Length 2500 logs 0-1000, 1000-2000 and 2000-2500; length 2000
                        // also runs three times, the last slice empty.
                        for(int m = 0; m <= jsonString.length() / 1000; m++) {
                            Log.v("TAG_DEBUG_METADATA", jsonString.substring(m * 1000,
                                    (((m + 1) * 1000) > jsonString.length()
                                            ? jsonString.length()
                                            : ((m + 1) * 1000))));
                        }

                        // Only the "campaign" object is read; convertToObject turns it into the
                        // main campaign.
                        JSONObject state = new JSONObject(jsonString);
                        Campaign camp = Campaign.convertToObject(
                                state.optJSONObject("campaign"));

                        MyApplication.getInstance().setStoragePath(child.getAbsolutePath());
                        MyApplication.getInstance().setMainCampaign(camp);

                        return true;
                    } catch(Exception ex) {
                        ex.printStackTrace();
                        // A folder whose metadata cannot be read or parsed is passed over, and the
                        // search goes on with the next.
                        continue;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Binds the views and hides every panel until loadStoredSetup picks one. When the stored
     * business overrides the download page and a cached campaign and player exist, it also shows
     * the business background, already downloaded on an earlier run, for the campaign's
     * orientation.
     */
    private void initViews() {
        downloadStatusText = findViewById(R.id.lblDownloadingStatus);
        messageText = findViewById(R.id.lblMessageStatus);
        progressBar = findViewById(R.id.progressBar);
        activateCodeView = findViewById(R.id.viewActivateCode);
        progressView = findViewById(R.id.viewProgress);
        activateCodeText = findViewById(R.id.lblActivateCode);
        verifyText = findViewById(R.id.lblVerify);
        gettingDeviceIdView = findViewById(R.id.viewGettingDeviceID);
        deviceIdView = findViewById(R.id.viewDeviceID);

        activateCodeView.setVisibility(View.GONE);
        gettingDeviceIdView.setVisibility(View.GONE);
        deviceIdView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        // The verify label submits the code shown in activateCodeText.
        verifyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyDeviceIDAction(view);
            }
        });

        // WE CHECK IF THERE IS CACHE CAMPAIGN, IF THERE IS, WE WILL
        // ALSO DISPLAY OTHER VIEW INSTEAD OF DEFAULT, SO WE NEED TO
        // PREPARE SOME VIEW AND CHECK FOR THE APPLICATION IS RUNNING IN REAL CONDITION
        Business business = null;
        Campaign campaign = null;
        Player offlinePlayer = null;

        // Each stored object is parsed separately; a parse failure leaves it null, and the
        // background stays the default.
        SharedPreferences pref = getSharedPreferences(MyApplication.getInstance().getPreferencesName(), MODE_PRIVATE);
        if(pref.contains("business")) {
            try {
                business = Business.convertToObject( new JSONObject(pref.getString("business", "{}")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(pref.contains("campaign")) {
            String json = pref.getString("campaign", "");
            try {
                campaign = Campaign.convertToObject(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(pref.contains("player")) {
            try {
                offlinePlayer = Player.convertToObject( new JSONObject(pref.getString("player", "{}")));
            } catch(JSONException ex) {
                ex.printStackTrace();
            }
        }

        Log.i("TAG_DEBUG_DOWNLOAD_BG", "BEFORE CHECK IS OVERRIDE DOWNLOAD PAGE");
        if(business != null && business.isOverrideDownloadPage() == 1
                && campaign != null && offlinePlayer != null) {

            // Built the same way as the URLs prepareCampaigns queues, so the cache lookup finds
            // the file once any earlier run downloaded it.
            String fileNameLand = MyApplication.getInstance().getMediaUrl() + business.getDownloadPageBGLand();
            String fileNamePort = MyApplication.getInstance().getMediaUrl() + business.getDownloadPageBGPort();
            Log.i("TAG_DEBUG_DOWNLOAD_BG", "CAMPAIGN IS NOT NULL WITH ORIENTATION: " + campaign.getOrientation());
            if(campaign.getOrientation() == Campaign.ORIENTATION_LANDSCAPE) {
                Log.i("TAG_DEBUG_DOWNLOAD_BG", "CAMPAIGN LANDSCAPE");
                if (!business.getDownloadPageBGLand().equals("") && isCachedUrl(fileNameLand)) {
                    // LOAD FILE LANDSCAPE
                    String fullPath = MyApplication.getInstance().getCacheDirectory() + File.separator
                            + DownloadObject.getLocalPathBySourceURL(this, fileNameLand);

                    // The cache entry can outlive its file, so the file is checked before
                    // decoding.
                    File file = new File(fullPath);
                    if (file.exists()) {
                        Bitmap bitmap = null;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmap = BitmapFactory.decodeFile(fullPath, options);
                        ImageView background = findViewById(R.id.imgBG);
                        background.setAlpha(1.0f);
                        background.setImageBitmap(bitmap);

                        View logoView = findViewById(R.id.imgBranoTecLogo);
                        logoView.setVisibility(View.GONE);

                        // 40 dp turned into pixels; at density 2.0 that is 80 px on each side.
                        findViewById(R.id.viewProgress).setPadding((int)(40 * getResources().getDisplayMetrics().density),
                                (int)(40 * getResources().getDisplayMetrics().density),
                                (int)(40 * getResources().getDisplayMetrics().density),
                                (int)(40 * getResources().getDisplayMetrics().density));

                        // The colour is black at alpha 0xcc (204 of 255), so the progress panel
                        // stays readable over the background image.
                        findViewById(R.id.viewProgress).setBackgroundColor(Color.parseColor("#cc000000"));
                    }
                }

            } else {
                Log.i("TAG_DEBUG_DOWNLOAD_BG", "CAMPAIGN PORTRAIT");
                if (!business.getDownloadPageBGPort().equals("") && isCachedUrl(fileNamePort)) {
                    // LOAD FILE PORTRAIT
                    String fullPath = MyApplication.getInstance().getCacheDirectory() + File.separator
                            + DownloadObject.getLocalPathBySourceURL(this, fileNamePort);

                    File file = new File(fullPath);
                    if (file.exists()) {
                        Bitmap bitmap = null;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmap = BitmapFactory.decodeFile(fullPath, options);
                        ImageView background = findViewById(R.id.imgBG);
                        background.setAlpha(1.0f);
                        background.setImageBitmap(bitmap);

                        // The cast expects the parent of wholeLayoutBranoTec to be a
                        // RelativeLayout.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)findViewById(R.id.wholeLayoutBranoTec).getLayoutParams();

                        layoutParams.setMargins((int)(40 * getResources().getDisplayMetrics().density),
                                0,
                                (int)(40 * getResources().getDisplayMetrics().density),
                                0);

                        findViewById(R.id.wholeLayoutBranoTec).setLayoutParams(layoutParams);

                        findViewById(R.id.viewProgress).setPadding((int)(40 * getResources().getDisplayMetrics().density),
                                (int)(40 * getResources().getDisplayMetrics().density),
                                (int)(40 * getResources().getDisplayMetrics().density),
                                (int)(40 * getResources().getDisplayMetrics().density));

                        findViewById(R.id.viewProgress).setBackgroundColor(Color.parseColor("#cc000000"));

                        View logoView = findViewById(R.id.imgBranoTecLogo);
                        logoView.setVisibility(View.GONE);

                        // Portrait campaigns are also turned on players set to landscape only,
                        // using the cached player's settings.
                        rotatePortrait(this, findViewById(R.id.rootView), offlinePlayer);
                    }
                }
            }
        }
    }

    /**
     * Turns rootView a quarter (portrait_rotation_angle) for a portrait campaign on a player that
     * is landscape only (regular_portrait 0), and returns the size rootView then has.
     */
    static Point rotatePortrait(Activity activity, View rootView, Player player) {
        // Reads the navigation bar height, used only on platforms older than API 17.
        int navBarHeight = 0;
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0)
            navBarHeight = resources.getDimensionPixelSize(resourceId);

        // NEED TO ROTATE VIEWS IN PORTRAIT MODE
        int maxWidth = 0;
        int maxHeight = 0;
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        Display display = activity.getWindowManager().getDefaultDisplay();
        // getRealSize includes the system bars; older platforms approximate it by adding the
        // navigation bar height to the width.
        if(android.os.Build.VERSION.SDK_INT >= 17) { // 4.2.2 JELLY BEAN MR1
            Point realSize = new Point();
            display.getRealSize(realSize);
            maxHeight = realSize.y;
            maxWidth = realSize.x;
        } else {
            maxHeight = outMetrics.heightPixels;
            maxWidth = outMetrics.widthPixels + navBarHeight;
        }

        // A regular_portrait of 0 locks the activity to landscape and turns the content instead;
        // any other value leaves the view as is and returns the unrotated size.
        if (player.getRegularPortrait() == 0) {
            activity.setRequestedOrientation(ActivityInfo
                    .SCREEN_ORIENTATION_LANDSCAPE);

            // 270 turns one way, and any other angle, including 0, turns by 90.
            if (player.getPortraitRotationAngle() == 270) {
                rootView.setRotation(270);
            } else {
                rootView.setRotation(90);
            }

            // The view is laid out with its width and height swapped and then moved so its centre
            // meets the screen's. On 1920x1080 it is 1080 wide and 1920 tall, centred at (540,
            // 960), and moving it by (420, -420) brings the centre to (960, 540).
            rootView.setTranslationX((maxWidth - maxHeight) / 2);
            rootView.setTranslationY((maxHeight - maxWidth) / 2);

            // WE FLIP THE HEIGHT AND WIDTH
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();

            layoutParams.height = maxWidth;
            layoutParams.width = maxHeight;

            rootView.requestLayout();
            // The returned size is the rotated one, with width and height swapped.
            return new Point(maxHeight, maxWidth);
        }
        return new Point(maxWidth, maxHeight);
    }

    /**
     * Shows the activation panel in its waiting state and asks the server for a device id. A
     * temporary id is verified straight away. Otherwise it is shown so the user can register it
     * and press verify.
     */
    private void fetchDeviceId() {
        activateCodeView.setVisibility(View.VISIBLE);
        gettingDeviceIdView.setVisibility(View.VISIBLE);
        deviceIdView.setVisibility(View.GONE);

        Core.getNewDeviceID(this, new Core.OnGetNewDeviceIDResponseListener() {
            @Override
            public void onEvent(String deviceID, boolean isTemporary, ServerResponse errorResponse) {
                if(errorResponse == null) {
                    // WE GOT DEVICE ID, DISPLAY IT TO USER
                    Log.i("TAG_DEBUG_CHK_CAMPAIGN", "DEVICE ID: " + deviceID);
                    activateCodeText.setText(deviceID);

                    // A temporary id goes through the same verification as a manual press; success
                    // stores the registration and reruns loadStoredSetup.
                    if(isTemporary) { // AUTO VERIFY THIS ACTIVATION CODE
                        verifyDeviceIDAction(null);
                    } else {
                        gettingDeviceIdView.setVisibility(View.GONE);
                        deviceIdView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // GOT AN ERROR
                    if(errorResponse.getCode().equals("0009") ||
                            errorResponse.getCode().equals("0001")) {
                        // For these two codes the dialog cannot be dismissed; OK finishes this
                        // activity and opens the home screen.
                        new AlertDialog.Builder(SplashScreenActivity.this)
                                .setTitle(R.string.warning)
                                .setMessage(errorResponse.getDetail()).setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                                        startMain.addCategory(Intent.CATEGORY_HOME);
                                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(startMain);
                                    }
                                }).show();
                    } else {
                        // Any other error offers Retry, which runs loadStoredSetup from its start.
                        showRetryDialog(getString(R.string.warning), errorResponse.getDetail());
                    }
                }
            }
        });
    }

    /**
     * From API 23, if storage or either location permission is missing, all three are requested
     * and the result goes to onRequestPermissionsResult. Older platforms grant them at install, so
     * setup loads at once.
     */
    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    permissionRequestCode);
        } else {
            loadStoredSetup();
        }
    }

    /**
     * Only storage write access is required; location may be denied. Without storage access, a
     * dialog either asks again or finishes the activity. With it, the stored registration is
     * restored and campaigns are fetched, from the QR code in preview builds and by device id
     * otherwise.
     */
    private void loadStoredSetup() {
        if(ContextCompat.checkSelfPermission(SplashScreenActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(SplashScreenActivity.this)
                    .setTitle("Permission need!")
                    .setMessage("Please allow this application to access and write your external storage for cache your content to support work offline")
                    .setPositiveButton("OK, Allow", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ActivityCompat.requestPermissions(SplashScreenActivity.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.ACCESS_FINE_LOCATION},
                                    permissionRequestCode);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).setCancelable(false).show();
            return;
        }

        // In a normal build, a missing device_id or player entry always sends the device to
        // fetchDeviceId for activation.
        final SharedPreferences pref = getSharedPreferences(MyApplication.getInstance().getPreferencesName(), MODE_PRIVATE);
        // OKAY, IF NOT PREVIEW MEANING IT IS NORMAL, WE NEED TO CHECK IF
        // WE ALREADY REGISTER ON THE SYSTEM
        if(!getResources().getBoolean(R.bool.is_preview)
                && (!pref.contains("device_id")
                || (pref.getString("device_id", "") != CommonUtils.encrypt(pref.getString("device_id", "") + MyApplication.getInstance().getSecretKey())
                && !pref.contains("business"))
                || !pref.contains("player"))) {

            fetchDeviceId();
            return;
        } else {
            // WE ALSO USE OFFLINE CACHE HERE, SAME AS CACHE BELOW, WHEN WE CANNOT
            // CONNECT TO THE SERVER, WE LOAD LATEST CHECKED CAMPAIGN FROM THE
            // DEVICE, TO SUPPORT SHOWING CONTENT WITHOUT THE INTERNET
            try {
                // Business, player and package are restored in order. Any one that fails to parse
                // sends the device back through activation instead of running with partial state.
                JSONObject json = new JSONObject(pref.getString("business", "{}"));
                Business business = Business.convertToObject(json);
                MyApplication.getInstance().setBusiness(business);
            } catch (JSONException e) {
                e.printStackTrace();

                fetchDeviceId();
                return;
            }

            try {
                JSONObject json = new JSONObject(pref.getString("player", "{}"));
                Player player = Player.convertToObject(json);

                MyApplication.getInstance().setPlayer(player);
            } catch (JSONException e) {
                e.printStackTrace();

                fetchDeviceId();
                return;
            }

            try {
                JSONObject json = new JSONObject(pref.getString("package", "{}"));
                co.branotec.model.Package p = co.branotec.model.Package.convertToObject(json);
                MyApplication.getInstance().setPackage(p);
            } catch (JSONException e) {
                e.printStackTrace();
                fetchDeviceId();
                return;
            }

            // A missing token is stored as an empty string.
            MyApplication.getInstance().setAccessToken(pref.getString("access_token", ""));
        }

        activateCodeView.setVisibility(View.GONE);
        if(getResources().getBoolean(R.bool.is_preview)) {
            // a layout asked for by an earlier preview is not this one's
            MyApplication.getInstance().setSpecificLayout(null);
            // In a preview build, onCreate only reaches this point when the qrcode extra is
            // non-empty, so the extras and the string are present.
            String qrcode = getIntent().getExtras().getString("qrcode");
            // A "player:" code previews what a player shows; the prefix is removed to get its id.
            if(qrcode.startsWith("player:")) {
                Player.preview(this, qrcode.replace("player:", ""), true,
                        new Player.OnCheckCampaignResponseListener() {
                    @Override
                    public void onEvent(String playerCommand, String lastChecked,
                                        Campaign mainCamp, Campaign motionCamp,
                                        List<ScheduleCampaign> schedCamps,
                                        List<RepeatingCampaign> repeatCamps,
                                        List<EventCampaign> eventCamps,
                                        Player serverPlayer, String businessConfig,
                                        long systemDateTime,
                                        ServerResponse errorResponse) {
                        // Preview results fill the same application fields as a normal check, but
                        // nothing is stored for offline use and no polling starts.
                        if(errorResponse == null) {
                            MyApplication.getInstance().setMainCampaign(mainCamp);
                            MyApplication.getInstance().setMotionCampaign(motionCamp);
                            MyApplication.getInstance().setPlayerCommand(playerCommand);
                            MyApplication.getInstance().setScheduleCampaigns(schedCamps);
                            MyApplication.getInstance().setRepeatingCampaigns(repeatCamps);
                            MyApplication.getInstance().setEventCampaigns(eventCamps);

                            prepareCampaigns();
                        } else {
                            // 0009 and 0001 close the app to the home screen; the two branches
                            // that follow both clear the cache and return to PreviewMainActivity.
                            if (errorResponse.getCode().equals("0009") ||
                                    errorResponse.getCode().equals("0001")) {
                                new AlertDialog.Builder(SplashScreenActivity.this)
                                        .setTitle(R.string.warning)
                                        .setMessage(errorResponse.getDetail()).setCancelable(false)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                finish();
                                                Intent startMain = new Intent(Intent.ACTION_MAIN);
                                                startMain.addCategory(Intent.CATEGORY_HOME);
                                                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(startMain);
                                            }
                                        }).show();
                            } else {
                                if(errorResponse.getCode().equals("2001")
                                        || errorResponse.getCode().equals("1001")) {
                                    new AlertDialog.Builder(SplashScreenActivity.this)
                                            .setTitle(R.string.warning)
                                            .setMessage(errorResponse.getDetail()).setCancelable(false)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    MyApplication.getInstance().clearCache();

                                                    Intent intent = new Intent(SplashScreenActivity.this, PreviewMainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }).show();
                                } else {
                                    new AlertDialog.Builder(SplashScreenActivity.this)
                                            .setTitle(R.string.warning)
                                            .setMessage(errorResponse.getDetail()).setCancelable(false)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    MyApplication.getInstance().clearCache();

                                                    Intent intent = new Intent(SplashScreenActivity.this, PreviewMainActivity.class);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }).show();
                                }
                            }
                        }
                    }
                });
            } else if(qrcode.startsWith("campaign:")) {
                // A "campaign:" code previews one campaign; the prefix is removed to get its id.
                String campaignID = qrcode.replace("campaign:", "");
                Log.i("TAG_DEBUG_PREVIEW", "QRCODE: " + campaignID);

                Player.previewCampaign(this, campaignID, true,
                        new Player.OnCheckCampaignResponseListener() {
                            @Override
                            public void onEvent(String playerCommand, String lastChecked,
                                                Campaign mainCamp, Campaign motionCamp,
                                                List<ScheduleCampaign> schedCamps,
                                                List<RepeatingCampaign> repeatCamps,
                                                List<EventCampaign> eventCamps,
                                                Player serverPlayer, String businessConfig,
                                                long systemDateTime,
                                                ServerResponse errorResponse) {
                                if(errorResponse == null) {
                                    MyApplication.getInstance().setMainCampaign(mainCamp);
                                    MyApplication.getInstance().setMotionCampaign(motionCamp);
                                    MyApplication.getInstance().setPlayerCommand(playerCommand);
                                    MyApplication.getInstance().setScheduleCampaigns(schedCamps);
                                    MyApplication.getInstance().setRepeatingCampaigns(repeatCamps);
                                    MyApplication.getInstance().setEventCampaigns(eventCamps);

                                    // An optional specific_layout extra selects the layout whose
                                    // uuid matches. With no match, the layout stays null as set
                                    // above.
                                    if(getIntent().getExtras().containsKey("specific_layout")) {
                                        String id = getIntent().getExtras()
                                                .getString("specific_layout");
                                        for(CampaignLayout layout : mainCamp.getLayouts()) {
                                            if(layout.getUuid().equals(id)) {
                                                // FOUND IT, THIS IS CORRECT LAYOUT
                                                MyApplication.getInstance().setSpecificLayout(layout);
                                                break;
                                            }
                                        }
                                    }

                                    prepareCampaigns();
                                } else {
                                    if (errorResponse.getCode().equals("0009") ||
                                            errorResponse.getCode().equals("0001")) {
                                        new AlertDialog.Builder(SplashScreenActivity.this)
                                                .setTitle(R.string.warning)
                                                .setMessage(errorResponse.getDetail()).setCancelable(false)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        finish();
                                                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                                                        startMain.addCategory(Intent.CATEGORY_HOME);
                                                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(startMain);
                                                    }
                                                }).show();
                                    } else {
                                        if(errorResponse.getCode().equals("2001")
                                                || errorResponse.getCode().equals("1001")) {
                                            new AlertDialog.Builder(SplashScreenActivity.this)
                                                    .setTitle(R.string.warning)
                                                    .setMessage(errorResponse.getDetail()).setCancelable(false)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            MyApplication.getInstance().clearCache();

                                                            Intent intent = new Intent(SplashScreenActivity.this, PreviewMainActivity.class);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                    }).show();
                                        } else {
                                            new AlertDialog.Builder(SplashScreenActivity.this)
                                                    .setTitle(R.string.warning)
                                                    .setMessage(errorResponse.getDetail()).setCancelable(false)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            MyApplication.getInstance().clearCache();

                                                            Intent intent = new Intent(SplashScreenActivity.this, PreviewMainActivity.class);
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                    }).show();
                                        }
                                    }
                                }
                            }
                        });
            } else {
                // A code with neither prefix shows an error; OK clears the cache and returns to
                // the preview screen.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.error_invalid_qrcode).setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                MyApplication.getInstance().clearCache();

                                Intent intent = new Intent(SplashScreenActivity.this, PreviewMainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                startActivity(intent);
                                finish();
                            }
                        }).show();
            }
        } else {
            // The normal path. Success stores everything in the application, saves it for offline
            // use, starts downloads and schedules the minute poll. Codes 0009 and 0001 close the
            // app, 2000 and 1001 clear the cache and restart this screen, and every other error
            // falls back to cached data.
            Player.checkCampaign(SplashScreenActivity.this, MyApplication.getInstance().getPlayer().getDeviceId(),
                    true, new Player.OnCheckCampaignResponseListener() {
                @Override
                public void onEvent(String playerCommand, String lastChecked,
                                    Campaign mainCamp, Campaign motionCamp,
                                    List<ScheduleCampaign> schedCamps,
                                    List<RepeatingCampaign> repeatCamps,
                                    List<EventCampaign> eventCamps,
                                    Player serverPlayer, String businessConfig,
                                    long systemDateTime,
                                    ServerResponse errorResponse) {
                    if(errorResponse == null) {
                        MyApplication.getInstance().setOnline(true);
                        MyApplication.getInstance().setMainCampaign(mainCamp);
                        MyApplication.getInstance().setMotionCampaign(motionCamp);
                        MyApplication.getInstance().setPlayerCommand(playerCommand);
                        MyApplication.getInstance().setScheduleCampaigns(schedCamps);
                        MyApplication.getInstance().setRepeatingCampaigns(repeatCamps);
                        MyApplication.getInstance().setEventCampaigns(eventCamps);
                        MyApplication.getInstance().setBusinessConfig(businessConfig);
                        MyApplication.getInstance().setPlayer(serverPlayer);

                        // FOR MAKE POSSIBLE OFFLINE CHECK
                        Gson gson = new Gson();
                        // checkCachedData later parses these same keys back with convertToObject
                        // and convertToArray.
                        String mainCampJSON = gson.toJson(mainCamp);
                        String motionCampJSON = gson.toJson(motionCamp);
                        String schedCampJSON = gson.toJson(schedCamps);
                        String repeatCampJSON = gson.toJson(repeatCamps);
                        String eventCampJSON = gson.toJson(eventCamps);

                        SharedPreferences.Editor editor = getSharedPreferences(MyApplication.getInstance().getPreferencesName(), MODE_PRIVATE)
                                .edit();
                        // The date is stored next to encrypt(date + secret key); checkCachedData
                        // recomputes that value and refuses the cache on any mismatch.
                        editor.putString("updated_cached_date_encrypted", CommonUtils.encrypt(
                                lastChecked + MyApplication.getInstance().getSecretKey()));
                        editor.putString("updated_cached_date", lastChecked);
                        editor.putString("campaign", mainCampJSON);
                        editor.putString("motion", motionCampJSON);
                        editor.putString("schedule_campaigns", schedCampJSON);
                        editor.putString("repeating_campaigns", repeatCampJSON);
                        editor.putString("event_campaigns", eventCampJSON);
                        editor.putString("business_config", businessConfig);
                        editor.commit();

                        // prepareCampaigns starts the download chain, which ends by opening
                        // MainActivity.
                        prepareCampaigns();

                        // CHECK CAMPAIGN FOR EVERY ONE MINUTE
                        scheduleCampaignCheck();
                    } else {
                        // WE CHECK IF THIS IS REAL ERROR OR IT IS CONNECTION ISSUE
                        if(errorResponse.getCode().equals("0009") ||
                                errorResponse.getCode().equals("0001")) {
                            new AlertDialog.Builder(SplashScreenActivity.this)
                                    .setTitle(R.string.warning)
                                    .setMessage(errorResponse.getDetail()).setCancelable(false)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            finish();
                                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                                            startMain.addCategory(Intent.CATEGORY_HOME);
                                            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(startMain);
                                        }
                                    }).show();
                        } else {
                            if(errorResponse.getCode().equals("2000")
                                    || errorResponse.getCode().equals("1001")) {
                                new AlertDialog.Builder(SplashScreenActivity.this)
                                        .setTitle(R.string.warning)
                                        .setMessage(errorResponse.getDetail()).setCancelable(false)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                MyApplication.getInstance().clearCache();

                                                Intent intent = new Intent(SplashScreenActivity.this, SplashScreenActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                startActivity(intent);
                                                finish();
                                            }
                                        }).show();
                            } else {
                                // Marked offline before the cached campaign is tried.
                                MyApplication.getInstance().setOnline(false);
                                checkCachedData();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Tablet builds set run_on_booted before MainActivity opens; preview builds go straight there.
     */
    private void launchAfterSetup() {
        if(getResources().getBoolean(R.bool.is_preview)) {
            launchMainActivity();
            return;
        }

        if(getResources().getBoolean(R.bool.isTablet)) {
            SharedPreferences.Editor editor = getSharedPreferences(MyApplication.getInstance().getPreferencesName(),
                    MODE_PRIVATE).edit();
            editor.putBoolean("run_on_booted", true);
            editor.commit();
        }

        launchMainActivity();
    }

    /**
     * Clears duplicate cache files and any selected campaign, opens MainActivity with NEW_TASK and
     * CLEAR_TOP, and finishes this screen.
     */
    private void launchMainActivity() {
        DownloadObject.clearDuplicateFile(this);
        MyApplication.getInstance().setSelectedCampaign(null);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Starts from empty collections each time, gathers every URL the campaigns need, and then runs
     * startDownloadStep. downloadIndex is not reset here.
     */
    private void prepareCampaigns() {
        downloadQueue = new ArrayList<>();
        knownUrls = new ArrayList<>();
        activeUrls = new ArrayList<>();
        queuedUrls = new HashMap<>();
        campaignFiles = new HashMap<>();

        // LOAD FROM CAMPAIGNS WITHOUT LINK
        if(MyApplication.getInstance().getBusiness().isOverrideDownloadPage() == 1) {
            // The override backgrounds come first in the queue. They are added to knownUrls and
            // activeUrls but not to campaignFiles, so the server notifications do not list them.
            String filename = "";
            if(!MyApplication.getInstance().getBusiness().getDownloadPageBGLand().equals("")) {
                filename = MyApplication.getInstance().getMediaUrl() + MyApplication.getInstance().getBusiness().getDownloadPageBGLand();
                knownUrls.add(filename);
                activeUrls.add(filename);
                if(!isCachedUrl(filename)
                        && !queuedUrls.containsKey(filename)) {
                    queuedUrls.put(filename, true);
                    downloadQueue.add(new DownloadObject("", filename, DownloadObject.TYPE_IMAGE));
                }
            }

            if(!MyApplication.getInstance().getBusiness().getDownloadPageBGPort().equals("")) {
                filename = MyApplication.getInstance().getMediaUrl() + MyApplication.getInstance().getBusiness().getDownloadPageBGPort();
                knownUrls.add(filename);
                activeUrls.add(filename);
                if(!isCachedUrl(filename)
                        && !queuedUrls.containsKey(filename)) {
                    queuedUrls.put(filename, true);
                    downloadQueue.add(new DownloadObject("", filename, DownloadObject.TYPE_IMAGE));
                }
            }
        }

        // COLLECT FROM MAIN CAMPAIGN AND MOTION CAMPAIGN
        if(MyApplication.getInstance().getMainCampaign() != null) { // MAIN CAMPAIGN
            // Main and motion campaigns are always downloaded when present.
            queueCampaign(MyApplication.getInstance().getMainCampaign());
        }

        if(MyApplication.getInstance().getMotionCampaign() != null) { // MOTION CAMPAIGN
            queueCampaign(MyApplication.getInstance().getMotionCampaign());
        }

        if(MyApplication.getInstance().getScheduleCampaigns() != null) {
            // SCHEDULE CAMPAIGNS
            for (int i = 0; i < MyApplication.getInstance().getScheduleCampaigns().size(); i++) {
                // Dates are parsed with the default time zone and locale. A campaign is downloaded
                // when start <= now and it is permanent or end >= now, and only recorded when it
                // starts later. One that has already ended is not collected at all, so cleanup can
                // delete its files. Example: start 09:00 and end 17:00 today queues it at 12:00
                // and skips it at 18:00.
                ScheduleCampaign campaign = MyApplication.getInstance().getScheduleCampaigns().get(i);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                try {
                    Date startDate = sdf.parse(String.format("%s %s", campaign.getStartdate(), campaign.getStarttime()));

                    Date endDate = null;
                    // Permanent campaigns have no end to parse.
                    if(!campaign.is_permanent()) {
                        endDate = sdf.parse(String.format("%s %s", campaign.getEnddate(), campaign.getEndtime()));
                    }

                    Date currentDate = new Date();
                    if(startDate.before(currentDate) || startDate.equals(currentDate)) {
                        if(campaign.is_permanent()) {
                            // MEANS ALWAYS GREATERTHAN AND CURRENT DATE
                            queueCampaign(campaign.getCampaign());
                        } else {
                            if(endDate.after(currentDate) || endDate.equals(currentDate)) {
                                // FOUND OUT THE CAMPAIGN
                                queueCampaign(campaign.getCampaign());
                            }
                        }
                    } else {
                        // NO NEED TO DOWNLOAD IT
                        collectCampaignFiles(campaign.getCampaign(), false);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    // NO NEED TO DOWNLOAD IT
                    collectCampaignFiles(campaign.getCampaign(), false);
                }
            }
        }

        if(MyApplication.getInstance().getRepeatingCampaigns() != null) {
            // REPEATING CAMPAIGNS
            for(int i = 0; i < MyApplication.getInstance().getRepeatingCampaigns().size(); i++) {
                // Weekly campaigns run only on listed days. DAY_OF_WEEK minus 1 gives Sunday 0
                // through Saturday 6, so a Wednesday (4) looks for "3" in the DOW string, and
                // unlisted days are skipped without collecting anything. The window is then one
                // span from start to end date-time, not a daily time slot.
                RepeatingCampaign campaign = MyApplication.getInstance().getRepeatingCampaigns().get(i);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                try {
                    Date startDate = sdf.parse(String.format("%s %s", campaign.getStartdate(), campaign.getStarttime()));

                    Date currentDate = new Date();

                    Calendar calendar = Calendar.getInstance();
                    int DOW = calendar.get(Calendar.DAY_OF_WEEK);
                    Log.i("TAG_DEBUG_DOW", "TYPE: " + campaign.getType());
                    if(campaign.getType().equals("weekly")) {
                        Log.i("TAG_DEBUG_DOW", "WEEKLY CURRENT DAY OF WEEK: " + (DOW - 1) + " BUT SET OF DOW IS " + campaign.getDOWString());
                        if(campaign.getDOWString().indexOf(String.valueOf(DOW - 1)) <= -1) {
                            continue;
                        }
                    } else {
                        Log.i("TAG_DEBUG_DOW", "DAILY");
                    }

                    if(startDate.before(currentDate) || startDate.equals(currentDate)) {
                        Date endDate = sdf.parse(String.format("%s %s", campaign.getEnddate(), campaign.getEndtime()));

                        if(endDate.after(currentDate) || endDate.equals(currentDate)) {
                            // FOUND OUT THE CAMPAIGN
                            queueCampaign(campaign.getCampaign());
                        }
                    } else {
                        // NO NEED TO DOWNLOAD IT
                        collectCampaignFiles(campaign.getCampaign(), false);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    // NO NEED TO DOWNLOAD IT
                    collectCampaignFiles(campaign.getCampaign(), false);
                }
            }
        }

        if(MyApplication.getInstance().getEventCampaigns() != null) {
            // EVENT CAMPAIGNS
            Log.i("TAG_DEBUG_EVENT_CMP", "EVENT CAMPAIGN IS NOT NULL SIZE IS: " + MyApplication.getInstance().getEventCampaigns().size());
            // Event campaigns are always collected for download, whatever their timing, so they
            // are ready whenever their command arrives.
            for(int i = 0; i < MyApplication.getInstance().getEventCampaigns().size(); i++) {
                EventCampaign ev = MyApplication.getInstance().getEventCampaigns().get(i);

                Log.i("TAG_DEBUG_EVENT_CMP", "  - AT " + i + ": " + ev.getCommand());

                collectCampaignFiles(ev.getCampaign(), true);
            }
        }

        // The progress panel appears only when there is something to download; an empty queue
        // passes through without it.
        if(downloadQueue.size() > 0) progressView.setVisibility(View.VISIBLE);

        startDownloadStep();
    }

    /**
     * Deletes every cached file whose URL no campaign mentions, together with its media store
     * entry and its cache record. Files of inactive but known campaigns stay, since knownUrls
     * includes them.
     */
    private void cleanupUnusedFiles() {
        List<DownloadObject> cachedFiles = DownloadObject.getAllCached(this);

        for(int i = 0; i < cachedFiles.size(); i++) {
            DownloadObject cachedFile = cachedFiles.get(i);

            boolean isFound = false;
            for(int j = 0; j < knownUrls.size(); j++) {
                String url = knownUrls.get(j);
                if(cachedFile.getUrl().equals(url)) {
                    // FOUND IT
                    isFound = true;
                    break;
                }
            }

            if(!isFound) { // THIS FILE NEED TO BE DELETED
                File localFile = new File(MyApplication.getInstance().getCacheDirectory() + File.separator
                        + cachedFile.getLocalFilename());
                if(localFile.exists()) {
                    localFile.delete(); // DELETE FROM FILESYSTEM
                    scanAndDeleteMedia(localFile);
                }

                // DELETE CACHE FROM LOCAL DATABASE
                DownloadObject.removeCacheByURL(this, cachedFile.getUrl());
            }
        }
    }

    /**
     * Moves the queue forward by one. When the queue is done, it stores last_download if anything
     * was queued and finishes. Otherwise a preview build starts the next task directly, while a
     * normal build first tells the server, then restarts the watchdog and starts the task.
     */
    private void downloadNextFile() {
        // Several retry paths decrement, which can push the index below -1; clamping makes the
        // next file item 0. Example: -2 becomes -1, then 0.
        if(downloadIndex < -1) {
            downloadIndex = -1;
        }

        // The last index is size-1. With 3 items, index 2 means done; an empty queue at -1
        // finishes at once.
        if(downloadIndex >= (downloadQueue.size() - 1)) {
            // DOWNLOAD STEP IS DONE, MUST DO FINISH STEP (TO MAKE CAMPAIGN WORK)
            if(downloadQueue != null && downloadQueue.size() > 0) {
                Date date = Calendar.getInstance().getTime();
                SharedPreferences.Editor editor = getSharedPreferences(
                        MyApplication.getInstance().getPreferencesName(),
                        MODE_PRIVATE).edit();
                editor.putLong("last_download", date.getTime());
                editor.commit();
            }

            finishDownloadAndLaunch();
            return;
        }

        // INCREMENT DOWNLOAD INDEX
        downloadIndex++;

        MyApplication.getInstance().keepAlive();
        if(getResources().getBoolean(R.bool.is_preview)) {
            // DOWNLOAD NEXT AND THAT IS ALL, NO OTHER METHOD
            if(downloadTask != null && !downloadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                downloadTask.cancel(true);
                downloadTask = null; // RELEASE MEMORY
            }

            // Without a main campaign, images are scaled with the portrait width bound.
            boolean isLandscape = MyApplication.getInstance().getMainCampaign() != null
                    && MyApplication.getInstance().getMainCampaign().getOrientation() == Campaign.ORIENTATION_LANDSCAPE;

            downloadTask = new DownloadFileTask(isLandscape);
            downloadTask.execute();
        } else {
            messageText.setText("Notifying server to downloading file");
            Player.downloading(getApplicationContext(), campaignFiles, randomToken,
                        new Player.OnBooleanResponseListener() {
                @Override
                public void onEvent(boolean isSuccess, ServerResponse errorResponse) {
                    if(isSuccess) {
                        if(downloadTask != null && !downloadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                            downloadTask.cancel(true);
                            downloadTask = null; // RELEASE MEMORY
                        }

                        timeoutHandler.removeCallbacks(timeoutCheckRunnable);
                        // RUN TIMEOUT CHECK, IF MORE THAN 2 MINUTES, WE WILL RETRY IT
                        lastProgressTime = new Date();

                        // lastProgressTime was just refreshed, so the two-minute window starts at
                        // the task's launch.
                        startTimeoutCheck();

                        boolean isLandscape = MyApplication.getInstance().getMainCampaign() != null
                                && MyApplication.getInstance().getMainCampaign().getOrientation() == Campaign.ORIENTATION_LANDSCAPE;

                        messageText.setText("Downloading a file");

                        downloadTask = new DownloadFileTask(isLandscape);
                        downloadTask.execute();
                    } else {
                        messageText.setText("Failed to notify server to downloading file");

                        // RETRY NOTIFY DOWNLOADING, WITHOUT BLOCKING THE SCREEN MEANWHILE
                        Log.i("TAG_DEBUG_NETWORK", "WAIT FOR RETRY NOTIFY DOWNLOADING");
                        // Waits five seconds, then steps back and calls this method again, so the
                        // same item is re-notified. The retry rides on timeoutHandler, so
                        // finishDownloadAndLaunch's clear would drop it.
                        timeoutHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                downloadIndex--;
                                downloadNextFile();
                            }
                        }, 5000); // WAIT FOR FIVE SECONDS
                    }
                }
            });
        }
    }

    /**
     * Offline fallback. Cache written by a successful check is required, with its date matching
     * the stored encrypted value. After one second the main campaign is parsed, failing with an
     * expiry dialog, and the optional lists are parsed when possible. The app then launches
     * without downloading anything new.
     */
    private void checkCachedData() {
        SharedPreferences pref = getSharedPreferences(MyApplication.getInstance().getPreferencesName(), MODE_PRIVATE);
        String titleWarning = "";
        String messageWarning = "";

        if(!pref.contains("updated_cached_date")) {
            titleWarning = "Internet connection required!";
            messageWarning = "Please connect to the internet to fetch any necessary data";
            showRetryDialog(titleWarning, messageWarning);
            return;
        }

        String updatedCachedDate = pref.getString("updated_cached_date", "");
        String updatedCachedDateEncrypted = pref.getString("updated_cached_date_encrypted", "");

        String cachedCampaignJSON = pref.getString("campaign", "");
        String cachedMotionJSON = pref.getString("motion", "");
        String cachedSchedule = pref.getString("schedule_campaigns", "");
        String cachedRepeat = pref.getString("repeating_campaigns", "");
        String cachedEvent = pref.getString("event_campaigns", "");
        String cachedBusinessJSON = pref.getString("business_config", "{}");

        if(!updatedCachedDateEncrypted.equals(CommonUtils.encrypt(
                updatedCachedDate + MyApplication.getInstance().getSecretKey()))) {
            titleWarning = "Cannot access a data cache";
            messageWarning = "You may access this application inproper way, please connect to the internet to fetch a new updated content";
            showRetryDialog(titleWarning, messageWarning);
            return;
        }

        // OKAY, LOAD THIS CACHED CAMPAIGN AND TELL USER CANNOT CHECK FOR NEW UPDATE
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the main campaign must parse. Motion, schedule, repeating and event
                // campaigns that fail are left as they were in the application.
                try {
                    Campaign campaign = Campaign.convertToObject(new JSONObject(cachedCampaignJSON));

                    MyApplication.getInstance().setMainCampaign(campaign);
                    MyApplication.getInstance().setBusinessConfig(cachedBusinessJSON);

                    try {
                        Campaign motion = Campaign.convertToObject(new JSONObject(
                                cachedMotionJSON));
                        MyApplication.getInstance().setMotionCampaign(motion);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        List<ScheduleCampaign> scheduleCampaigns =
                                ScheduleCampaign.convertToArray(new JSONArray(cachedSchedule));
                        MyApplication.getInstance().setScheduleCampaigns(scheduleCampaigns);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        List<RepeatingCampaign> repeatingCampaigns =
                                RepeatingCampaign.convertToArray(new JSONArray(cachedRepeat));
                        MyApplication.getInstance().setRepeatingCampaigns(repeatingCampaigns);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        List<EventCampaign> eventCampaigns =
                                EventCampaign.convertToArray(new JSONArray(cachedEvent));
                        MyApplication.getInstance().setEventCampaigns(eventCampaigns);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // WE PROCESS TO LAUNCH THE APPLICATION FROM CACHE
                    launchAfterSetup();
                } catch (JSONException e) {
                    e.printStackTrace();

                    showRetryDialog("Data cache expiration",
                            "Your data cached already expired, please connect to the internet to fetch a new updated content");
                }
            }
        }, 1000);
    }

    /**
     * Retry runs loadStoredSetup again from the permission check; Cancel only closes the dialog,
     * leaving this screen showing.
     */
    private void showRetryDialog(String title, String message) {
        new AlertDialog.Builder(SplashScreenActivity.this)
                .setTitle(title).setMessage(message)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        loadStoredSetup();
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * The false flag marks this as the periodic check. Only the player command is handed on, and
     * the next run is scheduled only after a successful response, so an error ends the minute
     * poll.
     */
    private void checkPlayerCommand() {
        Log.i("TAG_DEBUG_SPECIAL", "JUST CHECK PLAYER COMMAND FIRED");
        Player.checkCampaign(SplashScreenActivity.this, MyApplication.getInstance().getPlayer().getDeviceId(),
                false, new Player.OnCheckCampaignResponseListener() {
            @Override
            public void onEvent(String playerCommand, String lastChecked,
                                Campaign mainCamp, Campaign motionCamp,
                                List<ScheduleCampaign> schedCamps,
                                List<RepeatingCampaign> repeatCamps,
                                List<EventCampaign> eventCamps,
                                Player serverPlayer, String businessConfig,
                                long systemDateTime,
                                ServerResponse errorResponse) {
                if(errorResponse == null) {
                    // WE CHECK JUST PLAYER COMMAND IF SAME, NOTHING DO, IF DIFFERENT, RELOAD CAMPAIGN
                    MyApplication.getInstance().handlePlayerCommand(playerCommand, SplashScreenActivity.this);

                    // CHECK CAMPAIGN FOR EVERY ONE MINUTE
                    scheduleCampaignCheck();
                }
            }
        });
    }

    /**
     * Removing before posting keeps exactly one check pending, 60000 ms later.
     */
    private void scheduleCampaignCheck() {
        Log.i("TAG_DEBUG_CHECK_CAMP", "RUN CHECK CAMPAIGN");
        // CHECK CAMPAIGN FOR EVERY ONE MINUTE
        checkHandler.removeCallbacks(checkCampaignRunnable);
        checkHandler.postDelayed(checkCampaignRunnable, 60000);
    }

    /**
     * Sends the code shown in activateCodeText. Success commits device_id, its encrypted twin,
     * business, player, package and token, then reruns loadStoredSetup, which now finds the
     * registration. Codes 0009 and 0001 close the app, and other errors show a plain dialog,
     * leaving the code on screen to verify again.
     */
    public void verifyDeviceIDAction(View verifyButton) {
        String activationCode = activateCodeText.getText().toString();
        Core.verifyDeviceID(this, activationCode, new Core.OnVerifyDeviceIDResponseListener() {
            @Override
            public void onEvent(Business business, Player player,
                                co.branotec.model.Package p, String accessToken,
                                ServerResponse errorResponse) {
                if(errorResponse == null) {
                    SharedPreferences.Editor editor = getSharedPreferences(
                            MyApplication.getInstance().getPreferencesName(),
                            MODE_PRIVATE).edit();
                    editor.putString("device_id",
                            player.getDeviceId());
                    editor.putString("device_id_encrypted",
                            CommonUtils.encrypt(player.getDeviceId() + MyApplication.getInstance().getSecretKey()));
                    editor.putString("business",
                            Business.getJSONString(business));
                    editor.putString("player",
                            Player.getJSONString(player));
                    editor.putString("package",
                            co.branotec.model.Package.getJSONString(p));
                    editor.putString("access_token", accessToken);
                    editor.commit();

                    // ACTIVATE SUCCESS, LOAD THE STORED SETUP AND CHECK CAMPAIGN
                    loadStoredSetup();
                } else {
                    if(errorResponse.getCode().equals("0009") ||
                            errorResponse.getCode().equals("0001")) {
                        new AlertDialog.Builder(SplashScreenActivity.this)
                                .setTitle(R.string.warning)
                                .setMessage(errorResponse.getDetail()).setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                                        startMain.addCategory(Intent.CATEGORY_HOME);
                                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(startMain);
                                    }
                                }).show();
                    } else {
                        showErrorDialog(getString(R.string.device_has_not_yet_registered),
                                errorResponse.getDetail());
                    }
                }
            }
        });
    }
}
