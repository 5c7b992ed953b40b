/*
 * Turns LRC lyric text into a time-ordered list of lines, each pairing a start time in
 * milliseconds with its text. parse reads every bracketed time tag on a line. When no tag parses
 * anywhere, it falls back to untimed lines at time 0; otherwise it sorts the lines by time.
 */
package com.gardavel.car.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 歌词行数据模型
 */
public class LyricLine {
    public long timeMs;
    public String text;

    public LyricLine(long timeMs, String text) {
        this.timeMs = timeMs;
        this.text = text;
    }

    // LRC 时间戳正则: [00:00.00] 或 [00:00]
    private static final Pattern TIME_PATTERN =
            Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[\\.:](\\d{1,3}))?\\]");

    /**
     * 解析 LRC 格式歌词文本
     * @param rawLyrics LRC 格式的歌词文本
     * @return 排序后的歌词行列表
     */
    public static List<LyricLine> parse(String rawLyrics) {
        List<LyricLine> lines = new ArrayList<LyricLine>();
        // Null or blank input gives an empty, modifiable list rather than null.
        if (rawLyrics == null || rawLyrics.trim().isEmpty()) return lines;

        String[] rawLines = rawLyrics.split("\\r?\\n");
        for (String rawLine : rawLines) {
            String trimmed = rawLine.trim();
            if (trimmed.isEmpty()) continue;

            // 一行可能有多个时间标签
            Matcher m = TIME_PATTERN.matcher(trimmed);
            List<Long> times = new ArrayList<Long>();
            // Marks where the last parsed tag ended, so the lyric text is whatever follows it.
            int lastEnd = 0;
            while (m.find()) {
                try {
                    long min = Long.parseLong(m.group(1));
                    long sec = Long.parseLong(m.group(2));
                    String msGroup = m.group(3);
                    long ms = 0;
                    if (msGroup != null && !msGroup.isEmpty()) {
                        if (msGroup.length() == 1) {
                            // Fraction digits are scaled by their count: [01:02.5] gives 60000 +
                            // 2000 + 500 = 62500 ms, .45 gives 450, and .123 gives 123.
                            ms = Long.parseLong(msGroup) * 100;
                        } else if (msGroup.length() == 2) {
                            ms = Long.parseLong(msGroup) * 10;
                        } else {
                            ms = Long.parseLong(msGroup.substring(0, 3));
                        }
                    }
                    times.add(min * 60000L + sec * 1000L + ms);
                    lastEnd = m.end();
                } catch (Exception e) {
                    // ignore malformed timestamp
                }
            }

            if (times.isEmpty()) continue;
            String text = trimmed.substring(lastEnd).trim();
            if (text.isEmpty()) continue;

            // A line like [00:10.00][01:20.00]Hi produces two entries with the same text, at 10000
            // and 80000 ms.
            for (Long t : times) {
                lines.add(new LyricLine(t, text));
            }
        }

        if (lines.isEmpty()) {
            // 无时间戳歌词: 去掉纯标签行后逐行显示, 时间均为 0
            for (String rawLine : rawLines) {
                // Drops lines that are wholly one bracketed tag, such as metadata headers; other
                // lines keep any brackets inside them.
                String t = rawLine.replaceAll("^\\[.*\\]$", "").trim();
                if (!t.isEmpty()) {
                    lines.add(new LyricLine(0, t));
                }
            }
        } else {
            // 按时间排序
            Collections.sort(lines, new Comparator<LyricLine>() {
                @Override
                public int compare(LyricLine a, LyricLine b) {
                    // Collections.sort is stable, so lines with equal times keep their order from
                    // the text.
                    return a.timeMs < b.timeMs ? -1 : (a.timeMs == b.timeMs ? 0 : 1);
                }
            });
        }

        return lines;
    }
}
