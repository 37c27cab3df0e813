/*
 * Formats a byte count with the largest unit that keeps the number at 1 or more, to one decimal
 * place.
 */
package app.core.util;

import java.util.Locale;

public class FileSizeUtils {

    /** E.g. "1.5 MiB" (binary units) or "1.6 MB" (si, powers of 1000). */
    public static String readableFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the power of the unit. 1572864 in binary gives exp 2, prefix Mi and 1.5 MiB;
        // 1500000 in si gives exp 2 and 1.5 MB.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
