package app.lib.core.storage.volume;

import java.io.File;

import tools.device.storage.StorageUtils;

/**
 * One storage root that downloads can be put on: its path, a label to show, and its sizes read
 * when asked.
 */
public class StorageInfo {
    public final String path;
    private final String label;

    public StorageInfo(String path, String label) {
        this.path = path;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public String getTotalSize() {
        return StorageUtils.formatSize(new File(path).getTotalSpace());
    }

    public String getAvailableSize() {
        return StorageUtils.formatSize(new File(path).getUsableSpace());
    }
}
