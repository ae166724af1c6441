package tools.device.storage;

import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Sizes of the data partition and of the external storage (the "SD card"), as text such as
 * "3.25G". The SD card counts only while mounted.
 */
public class StorageUtils {
    public static String getDataUsedSize() {
        File data = Environment.getDataDirectory();
        return formatSize(data.getTotalSpace() - data.getFreeSpace());
    }

    public static String getDataAvailableSize() {
        return formatSize(Environment.getDataDirectory().getUsableSpace());
    }

    /** Total bytes of the external storage, 0 when it is not mounted. */
    public static long getSdTotalSize() {
        File sd = getSdDirectory();
        return sd == null ? 0 : sd.getTotalSpace();
    }

    public static String getSdUsedSize() {
        File sd = getSdDirectory();
        return formatSize(sd == null ? 0 : sd.getTotalSpace() - sd.getFreeSpace());
    }

    public static String getSdAvailableSize() {
        File sd = getSdDirectory();
        return formatSize(sd == null ? 0 : sd.getUsableSpace());
    }

    /** Bytes in the largest unit that keeps the number at 1 or more: 1536 gives "1.50K". */
    public static String formatSize(long bytes) {
        String[] units = {"B", "K", "M", "G", "T"};
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return new DecimalFormat("######0.00").format(size) + units[unit];
    }

    private static File getSdDirectory() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory();
    }
}
