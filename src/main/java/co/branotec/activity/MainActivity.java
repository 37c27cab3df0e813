package co.branotec.activity;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The player screen. So far only the progress indicator that Form.submit shows while it sends.
 */
public class MainActivity extends AppCompatActivity {

    private ProgressBar progressBar;

    public void showProgress(boolean show) {
        if (progressBar == null) {
            progressBar = new ProgressBar(this);
            addContentView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
