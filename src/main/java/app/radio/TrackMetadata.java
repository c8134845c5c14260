package app.radio;

import java.util.ArrayList;

// What the now-playing and history APIs said about the current track, as parsed by the service.
public final class TrackMetadata {
    public String artist, title, fullTitle, coverUrl, trackKey, nextTitle, nextCoverUrl, historyText, historyJson;
    public int duration, elapsedSeconds, listeners;
    public long startMs, receivedAt, serverDate;
    public boolean exactPosition;
    public PlaylistEntry nowPlayingEntry;
    public ArrayList<PlaylistEntry> historyList;
}
