/*
 * Builds the list in a fixed order: the data directory first, the external storage next when it is
 * mounted, then the qualifying removable mounts in the order /proc/mounts lists them. A read error
 * on /proc/mounts only cuts the removable part short; the entries already gathered are still
 * returned.
 */
package lib.core.service.storage;

import android.os.Environment;

import app.lib.core.storage.volume.StorageInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The storage roots a download location can be chosen from: the data partition, the external
 * storage while mounted, and the writable removable volumes (USB disks, cards) that /proc/mounts
 * lists under /mnt or /storage.
 */
public class StorageInfoProvider {
    /**
     * Matched exactly against the third field of a mount line, the file system type.
     */
    private static final List<String> REMOVABLE_TYPES = Arrays.asList("vfat", "exfat", "texfat", "ntfs",
            "tntfs", "fuseblk", "fuse", "sdcardfs");

    public static List<StorageInfo> getStorageInfos() {
        List<StorageInfo> infos = new ArrayList<StorageInfo>();
        infos.add(new StorageInfo(Environment.getDataDirectory().getPath(), "内部存储"));
        // Remembered so that a mount the external storage lies under is not listed a second time.
        String sdPath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sdPath = Environment.getExternalStorageDirectory().getPath();
            infos.add(new StorageInfo(sdPath, "SD卡"));
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            List<String> seen = new ArrayList<String>();
            String line;
            while ((line = reader.readLine()) != null) {
                // device mount-point type options ...
                String[] fields = line.split(" ");
                if (fields.length < 3 || !REMOVABLE_TYPES.contains(fields[2])) {
                    continue;
                }
                String mount = fields[1];
                if (!mount.startsWith("/mnt/") && !mount.startsWith("/storage/")) {
                    continue;
                }
                // A mount that is a prefix of the external path, such as "/storage/emulated" for
                // "/storage/emulated/0", is skipped, as is a mount point already added.
                if (seen.contains(mount) || (sdPath != null && sdPath.startsWith(mount))) {
                    continue;
                }
                File dir = new File(mount);
                if (dir.isDirectory() && dir.canWrite()) {
                    seen.add(mount);
                    // The label is the last path segment, "sda1" for "/mnt/usb/sda1".
                    infos.add(new StorageInfo(mount, dir.getName()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed whether or not reading failed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return infos;
    }
}
