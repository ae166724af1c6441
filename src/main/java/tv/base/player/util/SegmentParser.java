package tv.base.player.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a video's chapter list written like a subtitle file: blocks separated by blank lines,
 * each an index line, a "start --> end" line (hh:mm:ss,mmm) and one or more lines of text.
 *
 * <pre>
 * 1
 * 00:00:00,000 --> 00:01:30,000
 * Opening
 * </pre>
 */
public class SegmentParser {

    public static class Segment {
        public long index;
        /** Start and end of the chapter in milliseconds, both inclusive. */
        public long start;
        public long end;
        /** The chapter's text; lines of a block are joined with "\n". */
        public String text;
    }

    /**
     * Returns the chapters in their order in the text, or null when there is no text. A block
     * whose index or times do not parse is an IOException.
     */
    public static List<Segment> parse(String data) throws IOException {
        if (data == null || data.trim().length() == 0) {
            return null;
        }
        List<Segment> segments = new ArrayList<Segment>();
        BufferedReader reader = new BufferedReader(new StringReader(data));
        String line;
        Segment segment = null;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0) {
                segment = null;
            } else if (segment == null) {
                segment = new Segment();
                segment.index = parseNumber(line);
                String times = reader.readLine();
                int arrow = times == null ? -1 : times.indexOf("-->");
                if (arrow < 0) {
                    throw new IOException("segment " + line + " has no time range");
                }
                segment.start = parseTime(times.substring(0, arrow));
                segment.end = parseTime(times.substring(arrow + 3));
                segments.add(segment);
            } else if (segment.text == null) {
                segment.text = line;
            } else {
                segment.text = segment.text + "\n" + line;
            }
        }
        for (Segment s : segments) {
            if (s.text == null) {
                s.text = "";
            }
        }
        return segments;
    }

    private static long parseNumber(String text) throws IOException {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            throw new IOException("not a number: " + text);
        }
    }

    /**
     * "hh:mm:ss,mmm" (or with '.') to milliseconds.
     */
    private static long parseTime(String text) throws IOException {
        String[] parts = text.trim().replace(',', '.').split(":");
        if (parts.length != 3) {
            throw new IOException("not a time: " + text);
        }
        String[] seconds = parts[2].split("\\.");
        long millis = seconds.length > 1 ? parseNumber((seconds[1] + "00").substring(0, 3)) : 0;
        return ((parseNumber(parts[0]) * 60 + parseNumber(parts[1])) * 60
                + parseNumber(seconds[0])) * 1000 + millis;
    }
}
