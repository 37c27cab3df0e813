/*
 * Decodes an image file into a full-size bitmap through BitmapFactory, with no options.
 */
package app.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /** The image in the file, or null when it can't be decoded. */
    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
