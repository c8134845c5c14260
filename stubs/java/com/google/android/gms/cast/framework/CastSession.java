// Stand-in for the Cast framework's CastSession: the device, its media client and its volume (0 to 1).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;

public class CastSession extends Session {
    private final CastDevice device;
    private final RemoteMediaClient client = new RemoteMediaClient();
    private double volume = 1.0;

    CastSession(CastDevice device) {
        this.device = device;
    }

    public CastDevice getCastDevice() {
        return device;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return connected ? client : null;
    }

    public double getVolume() {
        return volume;
    }

    /**
     * The value is only stored, whereas the real session sends it to the receiver device.
     */
    public void setVolume(double volume) throws IOException {
        this.volume = volume;
    }
}
