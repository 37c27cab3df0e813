/*
 * A video view that shrinks one measured side so the box keeps the video's aspect ratio; until
 * both stored video sizes are positive, the default measurement stands.
 */
package app.video;

import android.content.Context;
import android.widget.VideoView;

public class AspectVideoView extends VideoView {
    private int videoHeight;
    private int videoWidth;

    public AspectVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(this.videoWidth, widthMeasureSpec);
        int height = getDefaultSize(this.videoHeight, heightMeasureSpec);
        if (this.videoWidth > 0) {
            if (this.videoHeight > 0) {
                // Cross-multiplication compares the two ratios without dividing, e.g. a 1920x1080
                // video in a 1000x1000 box has its height cut to 562.
                if (this.videoWidth * height > width * this.videoHeight) {
                    height = (width * this.videoHeight) / this.videoWidth;
                } else if (this.videoWidth * height < width * this.videoHeight) {
                    width = (height * this.videoWidth) / this.videoHeight;
                }
            }
        }
        setMeasuredDimension(width, height);
    }
}
