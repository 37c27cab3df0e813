/*
 * An image view that fills its parent, can paint a six-digit hex background, and can have one of
 * several animations attached. It also records how long it was shown. The constructor stamps the
 * start time, and setMetadata supplies the content identity. reportDisplayTime turns the elapsed
 * span into a stored report and then clears the start time, so later calls record nothing.
 */
package app.video;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import co.branotec.R;
import co.branotec.application.MyApplication;
import co.branotec.model.AdsDisplayReport;

import java.util.Date;

import org.json.JSONObject;

public class AnimatedOverlayView extends androidx.appcompat.widget.AppCompatImageView {
    /**
     * Holds the animation set by the most recent blink, spin, fade or rotation call; each call
     * replaces it.
     */
    Animation animation;
    private Context context;
    /**
     * Epoch milliseconds taken at construction; -1 means the span has already been handled.
     */
    private long displayStartTime = -1;
    private JSONObject metadata = null;

    public AnimatedOverlayView(Context context, int blockWidth, int blockHeight) {
        this(context, null, blockWidth, blockHeight);
    }

    public AnimatedOverlayView(Context context, String backgroundColor, int blockWidth, int blockHeight) {
        super(context);
        this.context = context;
        this.displayStartTime = new Date().getTime();
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only exactly six characters are accepted, so a value with a leading '#' or an alpha pair
        // leaves the default background.
        if (backgroundColor != null && backgroundColor.length() == 6) {
            setBackgroundColor(Color.parseColor("#" + backgroundColor));
        }
    }

    public void reportDisplayTime() {
        // When reporting is switched off this returns without clearing the start time.
        if (MyApplication.getInstance().getBusiness().getEnableAdsReport() == 0) {
            return;
        } else if (this.metadata != null && this.displayStartTime > -1) {
            long time = new Date().getTime();
            long duration = time - this.displayStartTime;
            if (duration > 0) {
                // Seconds are rounded from milliseconds, e.g. 2499 ms gives 2 and 2500 ms gives 3.
                AdsDisplayReport adsDisplayReport = new AdsDisplayReport(this.metadata.optString("content_uuid"), this.metadata.optString("content_name"), this.displayStartTime, time, Math.round(duration / 1000.0f));
                AdsDisplayReport.insert(this.context, adsDisplayReport);
            }
            // Cleared even when the duration was not positive, so a span is handled at most once.
            this.displayStartTime = -1;
        }
    }

    public void startBlink() {
        this.animation = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
        setAnimation(this.animation);
    }

    public void startClockwiseSpin() {
        this.animation = AnimationUtils.loadAnimation(getContext(), R.anim.clockwise);
        this.animation.setRepeatCount(Animation.INFINITE);
        setAnimation(this.animation);
    }

    public void fadeIn() {
        this.animation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        setAnimation(this.animation);
    }

    public void startRotation() {
        // Pivots at the view's centre (half width, half height) and turns once every 700 ms at a
        // steady speed, forever.
        this.animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.animation.setInterpolator(new LinearInterpolator());
        this.animation.setRepeatCount(Animation.INFINITE);
        this.animation.setDuration(700);
        setAnimation(this.animation);
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }
}
