/*
 * Relaunches the player after the device restarts. For the boot action only, it reads the app's
 * shared preferences and, when the flag is true, opens the waiting screen.
 */
package co.branotec.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.branotec.activity.BootWaitingActivity;
import co.branotec.application.MyApplication;

/**
 * After boot, starts BootWaitingActivity when SplashScreenActivity has set "run_on_booted".
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked first, so other broadcasts never read preferences. An unset flag
        // reads as false, so nothing starts until the splash screen has stored it.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && context.getSharedPreferences(MyApplication.getInstance().getPreferencesName(), Context.MODE_PRIVATE).getBoolean("run_on_booted", false)) {
            // NEW_TASK is required because the receiver's context is not an activity.
            context.startActivity(new Intent(context, BootWaitingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
