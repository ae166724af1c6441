package base.app.net.system;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * A sample of the system's memory figures, in bytes, read from /proc/meminfo by refresh().
 */
public class MemoryInfo {

    /** The /proc/meminfo lines that are kept. */
    public enum Entry {
        MemTotal, MemFree, Buffers, Cached
    }

    private final Map<Entry, Long> values = new EnumMap<Entry, Long>(Entry.class);

    /**
     * Reads the figures from path, or from /proc/meminfo when path is null. When the file cannot
     * be read, total and free memory come from the ActivityManager and the rest count as 0.
     */
    public void refresh(Context context, String path) {
        values.clear();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path == null ? "/proc/meminfo" : path));
            String line;
            while ((line = reader.readLine()) != null) {
                // e.g. "MemTotal:        2048000 kB"
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                for (Entry entry : Entry.values()) {
                    if (entry.name().equals(line.substring(0, colon))) {
                        String[] parts = line.substring(colon + 1).trim().split("\\s+");
                        values.put(entry, Long.parseLong(parts[0]) * 1024L);
                    }
                }
            }
        } catch (IOException | NumberFormatException e) {
            values.clear();
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
            values.put(Entry.MemTotal, info.totalMem);
            values.put(Entry.MemFree, info.availMem);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The figure in bytes, 0 before refresh() or when it was not found.
     */
    public long getValue(Entry entry) {
        Long value = values.get(entry);
        return value == null ? 0L : value;
    }
}
