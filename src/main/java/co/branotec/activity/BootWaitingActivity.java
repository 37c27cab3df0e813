/*
 * Shows a cancellable spinner labelled Initializing and waits a number of seconds read from shared
 * preferences. It then opens SplashScreenActivity in a new task, dismisses the spinner and
 * finishes itself. The delay defaults to 10 seconds when the key is absent, and a failure while
 * reading preferences falls back to the same 10 seconds.
 */
package co.branotec.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import co.branotec.R;
import co.branotec.application.MyApplication;

import com.kaopiz.kprogresshud.KProgressHUD;

public class BootWaitingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activiy_boot_waiting);

        KProgressHUD hud = KProgressHUD.create(this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setLabel("Initializing");
        hud.setCancellable(true);
        hud.setAnimationSpeed(2);
        hud.setDimAmount(0.5f);
        hud.show();

        // Created on the main thread in onCreate, so the posted runnables run there and may touch
        // the spinner and start activities.
        final Handler handler = new Handler();

        try {
            SharedPreferences sharedPreferences = getBaseContext().getSharedPreferences(MyApplication.getInstance().getPreferencesName(), MODE_PRIVATE);

            int delayTime = 10;
            // The stored value is in seconds, so a stored 3 becomes a 3000 ms delay below. Without
            // the key, 10 stays and gives 10000 ms.
            if (sharedPreferences.contains("delay_time_startup")) {
                delayTime = sharedPreferences.getInt("delay_time_startup", 10);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent splashIntent = new Intent(BootWaitingActivity.this, SplashScreenActivity.class);
                    splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    hud.dismiss();
                    BootWaitingActivity.this.startActivity(splashIntent);
                    BootWaitingActivity.this.finish();
                }
            }, delayTime * 1000);
        } catch (Exception e) {
            // Any exception from getting preferences or posting still leads to the splash screen,
            // after the fixed 10-second wait.
            e.printStackTrace();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent splashIntent = new Intent(BootWaitingActivity.this, SplashScreenActivity.class);
                    splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    hud.dismiss();
                    BootWaitingActivity.this.startActivity(splashIntent);
                    BootWaitingActivity.this.finish();
                }
            }, 10 * 1000);
        }
    }
}
