package app.radio;

// One played or playing track of the now-playing or history data; the match keys compare it with
// the stream title.
public final class PlaylistEntry {
    public final String key, artist, title, text, rawText, coverUrl, matchKey, altMatchKey;
    public final int duration;
    public final long startMs;

    public PlaylistEntry(String key, String artist, String title, String text, String rawText, String coverUrl,
            int duration, long startMs) {
        this.key = key;
        this.artist = artist;
        this.title = title;
        this.text = text;
        this.rawText = rawText;
        this.coverUrl = coverUrl;
        this.duration = duration;
        this.startMs = startMs;
        this.matchKey = StreamUrlUtil.normalizeTitle(text);
        this.altMatchKey = StreamUrlUtil.normalizeTitle(rawText);
    }
}
