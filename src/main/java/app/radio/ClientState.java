package app.radio;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

// The media client the service watches, and whether (and when) its playing state was last synced.
public final class ClientState {
    public RemoteMediaClient client;
    public boolean synced;
    public long lastSyncedAt;
}
