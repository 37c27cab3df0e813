/*
 * Standby screen that polls the clock and leaves standby for SplashScreenActivity when today's
 * configured active window begins, or when the device year is below the configured current year. A
 * ticker on the main-thread handler lines itself up with whole minutes; on each minute it
 * broadcasts ZERO_SEC_BROADCAST_ACTION and runs the schedule check. Pressing back asks for
 * confirmation, with a passcode in some configurations, before setting the force_exit preference
 * and sending the task to the background. While getLockScreenApp() is 1 and force_exit is unset,
 * pausing brings the task straight back to the front.
 */
package co.branotec.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import co.branotec.R;
import co.branotec.application.MyApplication;
import co.branotec.model.Campaign;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class StandbyActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, since the activity is built on the main thread. Resume, pause and
     * the ticker all post and remove clockTicker on it.
     */
    Handler handler = new Handler();

    /**
     * Polls every second until the wall clock shows second 0, then acts and waits a full minute.
     * Example: if resumed at 12:00:37, ticks fall on :38 to :59 with no action, then at :00 it
     * fires and schedules the next tick 60 s later. If drift makes that tick land on second 1, it
     * returns to one-second polling for 59 ticks.
     */
    private Runnable clockTicker = new Runnable() {
        @Override
        public void run() {
            // Clears any pending copy first, so at most one ticker is queued even if run is
            // entered while another post is waiting.
            StandbyActivity.this.handler.removeCallbacks(StandbyActivity.this.clockTicker);

            if (Calendar.getInstance().get(Calendar.SECOND) == 0) {
                Intent broadcastIntent = new Intent("ZERO_SEC_BROADCAST_ACTION");
                StandbyActivity.this.sendBroadcast(broadcastIntent);
                StandbyActivity.this.checkStandbySchedule();
                StandbyActivity.this.handler.postDelayed(StandbyActivity.this.clockTicker, 1000 * 60);
            } else {
                StandbyActivity.this.handler.postDelayed(StandbyActivity.this.clockTicker, 1000);
            }
        }
    };

    /**
     * Called once a minute from the ticker. Each exit path clears the current campaign, restarts
     * the splash screen with CLEAR_TOP and finishes this activity; otherwise nothing changes.
     */
    private void checkStandbySchedule() {

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);

        //If the clock is behind the configured current year, clear the current campaign and go back to the splash screen.
        if (year < getResources().getInteger(R.integer.current_year)) {
            MyApplication.getInstance().setCurrentCampaign(null);

            Intent splashIntent = new Intent(StandbyActivity.this, SplashScreenActivity.class);
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            StandbyActivity.this.startActivity(splashIntent);

            StandbyActivity.this.finish();
            return;
        }

        // Both keys must exist. With any standby_policy other than all or specific, no window is
        // chosen and the screen stays in standby.
        if (MyApplication.getInstance().getConfig().has("standby_policy") && MyApplication.getInstance().getConfig().has("standby_duration")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            Date currentDate = new Date();

            JSONObject currentActiveTimes = null;
            JSONObject standbyDuration = MyApplication.getInstance().getConfig().optJSONObject("standby_duration");
            if (MyApplication.getInstance().getConfig().optString("standby_policy", "disable").equals("all")) {
                if (standbyDuration.has("all")) {
                    currentActiveTimes = standbyDuration.optJSONObject("all");
                }
            } else if (MyApplication.getInstance().getConfig().optString("standby_policy", "disable").equals("specific")) {
                // Maps Calendar.DAY_OF_WEEK to the three-letter key used in standby_duration; for
                // example, Calendar.WEDNESDAY looks up standby_duration.wed. A missing day key
                // leaves no window for that day.
                int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                String key = null;
                if (today == Calendar.SUNDAY) {
                    key = "sun";
                } else if (today == Calendar.MONDAY) {
                    key = "mon";
                } else if (today == Calendar.TUESDAY) {
                    key = "tue";
                } else if (today == Calendar.WEDNESDAY) {
                    key = "wed";
                } else if (today == Calendar.THURSDAY) {
                    key = "thu";
                } else if (today == Calendar.FRIDAY) {
                    key = "fri";
                } else if (today == Calendar.SATURDAY) {
                    key = "sat";
                }

                if (key != null) {
                    if (standbyDuration.has(key)) {
                        currentActiveTimes = standbyDuration.optJSONObject(key);
                    }
                }
            }

            //Check current time to find action
            if (currentActiveTimes != null && currentActiveTimes.has("start") && currentActiveTimes.has("end")) {
                Log.i("TAG_DEBUG_PLAYER_CONFIG", "PLAYER ACTIVE DURATION IS: " + currentActiveTimes.optString("start") + " TO " + currentActiveTimes.optString("end"));

                // The start and end values are HH:mm strings joined to today's date, so both
                // bounds fall on the current day. With start 08:00 and end 18:00, the range is
                // today 08:00:00.000 to today 18:00:00.000, compared in milliseconds.
                String todayActiveTimeStart = dateFormat.format(currentDate) + " " + currentActiveTimes.optString("start");
                String todayActiveTimeEnd = dateFormat.format(currentDate) + " " + currentActiveTimes.optString("end");

                Log.i("TAG_DEBUG_PLAYER_CONFIG", "TODAY ACTIVE START: " + todayActiveTimeStart);
                Log.i("TAG_DEBUG_PLAYER_CONFIG", "TODAY ACTIVE END: " + todayActiveTimeEnd);

                try {
                    Date todayActiveStartDate = dateTimeFormat.parse(todayActiveTimeStart);
                    Date todayActiveEndDate = dateTimeFormat.parse(todayActiveTimeEnd);

                    // Inside the window, inclusive at both ends, standby is over: the campaign is
                    // cleared and the splash screen takes over. Outside the window, only a log
                    // line is written.
                    if (currentDate.getTime() >= todayActiveStartDate.getTime() && currentDate.getTime() <= todayActiveEndDate.getTime()) {
                        Log.i("TAG_DEBUG_PLAYER_CONFIG", "ACTIVE ACTIVITY FIRED");
                        MyApplication.getInstance().setCurrentCampaign(null);

                        Intent splashIntent = new Intent(StandbyActivity.this, SplashScreenActivity.class);
                        splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        StandbyActivity.this.startActivity(splashIntent);
                        StandbyActivity.this.finish();
                    } else {
                        Log.i("TAG_DEBUG_PLAYER_CONFIG", "NOT YET END OF STAND BY");
                    }
                } catch (ParseException e) {
                    // A start or end that does not parse as HH:mm only prints the trace. The
                    // screen stays in standby and tries again the next minute.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        AlertDialog.Builder confirmDialogBuilder;

        // When getLockScreenApp() is 1, the exit dialog asks for a passcode instead of a plain
        // confirmation; both paths end the same way.
        if (MyApplication.getInstance().getPlayer().getLockScreenApp() == 1) {

            confirmDialogBuilder = new AlertDialog.Builder(StandbyActivity.this);
            confirmDialogBuilder.setTitle("Please enter your passcode to confirm exit an application");

            final LinearLayout confirmDialogLayout = new LinearLayout(StandbyActivity.this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins((int) getResources().getDimension(R.dimen.margin_gap), (int) getResources().getDimension(R.dimen.margin_gap),
                    (int) getResources().getDimension(R.dimen.margin_gap), (int) getResources().getDimension(R.dimen.margin_gap));

            confirmDialogLayout.setLayoutParams(layoutParams);

            final EditText passcodeField = new EditText(StandbyActivity.this);
            passcodeField.setLayoutParams(layoutParams);
            passcodeField.setMaxLines(1);
            passcodeField.setInputType(InputType.TYPE_CLASS_PHONE);
            // Entry is limited to 4 characters on a phone-style keypad, so only passcodes of up to
            // 4 characters can be typed to match.
            passcodeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            confirmDialogLayout.addView(passcodeField);

            confirmDialogBuilder.setView(confirmDialogLayout);

            confirmDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Exact string comparison against the player's passcode. On a match,
                    // force_exit is stored so onPause stops pulling the task back, the campaign is
                    // cleared, and the whole task moves to the background without finishing the
                    // activity.
                    if (passcodeField.getText().toString().equals(MyApplication.getInstance().getPlayer().getUnlockScreenPasscode())) {
                        SharedPreferences sharedPreferences =
                                StandbyActivity.this.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("force_exit", true);
                        editor.commit();
                        editor.apply();

                        MyApplication.getInstance().setCurrentCampaign(null);
                        StandbyActivity.this.moveTaskToBack(true);
                    } else {
                        // A mismatch shows a second dialog and changes nothing; the user must
                        // press back again to retry.
                        new AlertDialog.Builder(StandbyActivity.this)
                                .setTitle("Passcode is mismatch")
                                .setPositiveButton("OK", null).show();
                    }

                }
            });

            confirmDialogBuilder.setNegativeButton("Cancel", null);
        } else {
            confirmDialogBuilder = new AlertDialog.Builder(StandbyActivity.this)
                    .setTitle(R.string.exit_app)
                    .setMessage(R.string.exit_app_confirmation)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Same exit effect as the passcode path, but with no check.
                            SharedPreferences sharedPreferences =
                                    StandbyActivity.this.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE);

                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("force_exit", true);
                            editor.commit();
                            editor.apply();

                            MyApplication.getInstance().setCurrentCampaign(null);

                            StandbyActivity.this.moveTaskToBack(true);
                        }
                    }).setNegativeButton(R.string.cancel, null);
        }

        confirmDialogBuilder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standby);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first tick runs one second after each resume. onPause cancels it.
        handler.postDelayed(clockTicker, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (this.handler != null) {
            this.handler.removeCallbacks(this.clockTicker);
        }

        // The refocus applies only when a player is loaded and getLockScreenApp() equals 1.
        if (MyApplication.getInstance().getPlayer() != null) {
            if (MyApplication.getInstance().getPlayer().getLockScreenApp() == 1) {
                SharedPreferences sharedPreferences =
                        getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE);

                // force_exit is set by the back-press dialogs. While it is false, any pause, such
                // as pressing Home, puts this task back in front.
                boolean isForceExit = sharedPreferences.getBoolean("force_exit", false);

                if (!isForceExit) {
                    ActivityManager activityManager = (ActivityManager) getApplicationContext()
                            .getSystemService(Context.ACTIVITY_SERVICE);

                    // Brings this activity's own task, found by getTaskId(), back to the
                    // foreground.
                    activityManager.moveTaskToFront(getTaskId(), 0);
                }
            }
        }
    }
}
