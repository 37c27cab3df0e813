/*
 * Draws a line of text that scrolls left without end, measured and painted with its own TextPaint
 * rather than a TextView. The style attributes set the paint, speed and gap. setText measures one
 * copy plus the gap into textWidth and widens the view past its parent's right edge by that
 * amount. onDraw repeats the text every textWidth pixels. start() builds a looping ValueAnimator
 * whose updates move the whole view through setTranslationX, so a shift of one textWidth looks the
 * same as no shift. The animator pauses on detach and resumes on attach.
 */
package app.video;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import app.ui.Styleable;
import co.branotec.R;

public class MarqueeView extends View {
    private float offset, startOffset; //offset = shift, startOffset = start position
    private ValueAnimator animator;
    /**
     * Set true by the first start() and never cleared, so later calls return early and keep the
     * first duration.
     */
    private boolean running;
    private TextPaint textPaint;
    private String text;
    /**
     * Width of one text copy plus the gap in pixels. It is 0 until setText runs, and onDraw draws
     * nothing while it is 0.
     */
    private float textWidth;
    /**
     * Scroll speed in pixels per second. It is read by start() only, to turn textWidth into a
     * duration.
     */
    private int speed;
    /**
     * Read only when the animator is first built, so it must be set before the first start().
     */
    private TimeInterpolator interpolator;
    /**
     * Blank pixels after each copy of the text, added into textWidth.
     */
    private int gap;

    public MarqueeView(Context context) {
        this(context, null);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarqueeView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        startOffset = 0;
        offset = 0;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.MarqueeView);
        // Defaults are 50 px for speed, 24 px for text size and 10 px for the gap.
        speed = typedArray.getDimensionPixelSize(R.styleable.MarqueeView_speed, 50);
        int textColor = typedArray.getColor(R.styleable.MarqueeView_textColor, Color.BLACK);
        int textSize = typedArray.getDimensionPixelSize(R.styleable.MarqueeView_textSize, 24);
        int shadowColor = typedArray.getColor(R.styleable.MarqueeView_shadowColor, 0);
        float shadowRadius = typedArray.getFloat(R.styleable.MarqueeView_shadowRadius, 0);
        float shadowDx = typedArray.getFloat(R.styleable.MarqueeView_shadowDx, 0);
        float shadowDy = typedArray.getFloat(R.styleable.MarqueeView_shadowDy, 0);
        gap = typedArray.getDimensionPixelOffset(R.styleable.MarqueeView_gap, 10);
        typedArray.recycle();

        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);

    }

    private void createAnimator() {
        animator = ValueAnimator.ofFloat(0, 1);
        // A linear interpolator keeps the pixel rate constant across each cycle.
        animator.setInterpolator(interpolator != null ? interpolator : new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = animation.getAnimatedFraction();
                // progress runs from 0 to 1 in each cycle, so offset moves from startOffset down
                // to startOffset - textWidth. With textWidth 200 and progress 0.5, offset is -100.
                // RESTART then jumps it back, which looks seamless because the copies repeat every
                // textWidth.
                offset = startOffset - progress * textWidth;
                if (offset < -textWidth) offset += textWidth;
                setTranslationX(offset);
            }
        });

    }

    public void start() {
        if (animator == null) createAnimator();
        Log.i("TAG_DEBUG_SPEED", "SPEED: " + speed);
        if (running) return;
        running = true;
        // Duration in ms is the time to scroll one textWidth. For example, 300 px at speed 50
        // gives 300 * 1000 / 50 = 6000 ms. Call setText before start, or textWidth is still 0.
        animator.setDuration((long) (textWidth * 1000 / speed));
        animator.start();
    }

    // The endless scroll pauses while the view is off screen and goes on when it is back.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) animator.pause();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animator != null) animator.resume();
    }

    public void loadFont(String family, String style){
        // The first letters are upper-cased to build the asset name, so "athiti" and "bold" give
        // fonts/Athiti-Bold.ttf. An empty family or style makes substring throw.
        family = family.substring(0, 1).toUpperCase() + family.substring(1);
        style = style.substring(0, 1).toUpperCase() + style.substring(1);
        // These four families are loaded only as Regular, whatever style is asked for.
        if(family.toLowerCase().equals("chonburi") || family.toLowerCase().equals("pattaya") || family.toLowerCase().equals("itim") || family.toLowerCase().equals("sriracha")){
            style = "Regular";
        }
        setFont(
                Typeface.createFromAsset(getContext().getAssets(), "fonts/" + family + "-" + style + ".ttf")
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (TextUtils.isEmpty(text)||textWidth==0) return;
        Log.i("TAG_DEBUG_MARQUEE", "ON DRAW");

        int left, top, right, bottom;
        left = getPaddingLeft();
        right = getWidth() - getPaddingRight();
        // The clip reaches 15 px past the top and bottom padding so that glyph parts and shadows
        // outside ascent/descent are not cut off.
        top = getPaddingTop()-15;
        bottom = getHeight() - getPaddingBottom()+15;

        try{
            // Region.Op.REPLACE throws IllegalArgumentException on newer platform levels. The
            // catch logs it and drawing goes on without this clip.
            canvas.clipRect(left, top, right, bottom, Region.Op.REPLACE);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        // Repeat the text across the whole width so the scroll loops seamlessly
        float x = 0;
        // Copies start at x = 0 and are drawn until they pass the view width. With width 1000 and
        // textWidth 300, copies go at 0, 300, 600 and 900.
        while (x < getWidth()) {
            // ascent() is negative, so this baseline puts the top of the text at the top padding.
            canvas.drawText(text, x, getPaddingTop() - textPaint.ascent(), textPaint);
            x += textWidth;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height fits one line of text plus vertical padding. For example, ascent -22, descent 6
        // and padding 4+4 give 36. Width is the spec size whatever the spec mode.
        int height = (int) (textPaint.descent() - textPaint.ascent()) + getPaddingBottom() + getPaddingTop();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void setFont(Typeface typeface) {
        // textWidth is not measured again here, so set the font before setText.
        textPaint.setTypeface(typeface);
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setSpeed(int speed){
        // The given value is scaled by 30, so setSpeed(2) scrolls at 60 px per second.
        this.speed = speed * 30;
    }

    public void setText(String text){
        this.text = text;
        textWidth = textPaint.measureText(this.text) + gap;

        // The view must already have RelativeLayout.LayoutParams, or this cast fails. The negative
        // right margin lets the view run one textWidth past the parent's edge, so the translation
        // never shows an empty strip.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.rightMargin = (int) -textWidth;
        setLayoutParams(params);

        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    public void setTextSize(float textSize) {
        textPaint.setTextSize(textSize);
    }
}
