/*
 * Holds a stream-segment name pattern and a title normalizer.
 */
package app.radio;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class StreamUrlUtil {
    /**
     * Group 1 captures the ten-digit field of a final radio_aac_*.ts segment; a query or fragment
     * may follow.
     */
    public static final Pattern STREAM_PATTERN = Pattern.compile("(?:^|/)radio_aac_[^/?#]+_\\d+_(\\d{10})_\\d+\\.ts(?:[?#].*)?$");

    public static String normalizeTitle(String title) {
        return title.toLowerCase(Locale.ROOT)
                .replace('\u2013', '-')
                .replace(
                        '\u2014',
                        '-')
                .replace(';', '&')
                .replaceAll("[\\s\\u00a0]+", " ")
                .trim();
    }
}
