package lib.common.util;

import android.graphics.Bitmap;

public class BitmapUtils {

    public static Bitmap load(String path) {
        return app.core.util.BitmapUtils.decodeFile(path);
    }
}
