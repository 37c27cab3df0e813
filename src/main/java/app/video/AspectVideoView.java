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
    protected void onMeasure(int i, int i2) {
        int defaultSize = getDefaultSize(this.videoWidth, i);
        int defaultSize2 = getDefaultSize(this.videoHeight, i2);
        if (this.videoWidth > 0) {
            if (this.videoHeight > 0) {
                if (this.videoWidth * defaultSize2 > defaultSize * this.videoHeight) {
                    defaultSize2 = (defaultSize * this.videoHeight) / this.videoWidth;
                } else if (this.videoWidth * defaultSize2 < defaultSize * this.videoHeight) {
                    defaultSize = (defaultSize2 * this.videoWidth) / this.videoHeight;
                }
            }
        }
        setMeasuredDimension(defaultSize, defaultSize2);
    }
}
