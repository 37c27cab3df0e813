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
        int i3 = this.videoWidth;
        if (i3 > 0) {
            int i4 = this.videoHeight;
            if (i4 > 0) {
                if (i3 * defaultSize2 > defaultSize * i4) {
                    defaultSize2 = (defaultSize * i4) / i3;
                } else if (i3 * defaultSize2 < defaultSize * i4) {
                    defaultSize = (defaultSize2 * i3) / i4;
                }
            }
        }
        setMeasuredDimension(defaultSize, defaultSize2);
    }
}
