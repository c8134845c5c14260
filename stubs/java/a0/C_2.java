// Stand-in for media3's ExoPlayer. prepare (u) reports buffering and fetches the media URL (source) on a
// background thread with the data source's timeouts, user agent and headers: the first bytes of a 2xx answer
// report ready (and playing with play-when-ready), the end of the body ended, an HTTP status or I/O failure
// an error; volume keeps A's gain. A progressive source asks for in-band (ICY) titles: the audio is read
// between the metadata blocks that the answer's icy-metaint announces, and each new StreamTitle goes to
// the listeners' metadata callback (x). Listeners are called on the main looper; stop (B) and release (v)
// cancel the fetch. The timeline stays empty, so the player never reports a live window and is never asked to seek.
package a0;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class C_2 {
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);
    public final W.o_2 l = new W.o_2();
    public final d_2 x = new d_2();
    public final h0_2 y = new h0_2(), z = new h0_2();
    public final b_2 w = new b_2();
    public final b0.f_2 q = new b0.f_2();
    public final u_2 j = new u_2(this);
    public final W.x_2 i = new W.x_2();
    public final I_2 k = new I_2();
    public Z_2 X = new Z_2(new T.Q_2(), 1, 0L);
    public boolean R, V_3;
    public int B;
    public float volume = 1f;
    public k0.a_2 source;

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean playWhenReady, playing;
    private long positionMs, playingSince;
    private volatile int fetchId;
    private volatile HttpURLConnection connection;

    public C_2(o_2 builder) {}

    public void F() {}

    public void x(T.e audioAttributes) {}

    public void A(float volume) {
        this.volume = volume;
    }

    public void y(k0.a_2 mediaSource) {
        source = mediaSource;
    }

    public void C(int playerCommand, int reason, boolean playWhenReady) {
        change(X.e, playWhenReady && playerCommand != -1);
    }

    public void u() {
        if (source == null || X.e != 1) return;
        int id = ++fetchId;
        L0.g_2 client = source.h;
        Uri uri = source.g.a;
        boolean progressive = source instanceof k0.B_2;
        new Thread(() -> fetch(id, client, uri, progressive), "RadioPlayerFetch").start();
        change(2, playWhenReady);
    }

    public void B(T.H_2 error) {
        cancel();
        change(1, playWhenReady);
    }

    public void v() {
        cancel();
        l.c();
    }

    public boolean o() {
        return playWhenReady;
    }

    public int p() {
        return X.e;
    }

    public boolean d() {
        return playing;
    }

    public long k() {
        return positionMs + (playing ? SystemClock.elapsedRealtime() - playingSince : 0L);
    }

    public T.Q_2 m() {
        return X.a;
    }

    public int j() {
        return 0;
    }

    public boolean c() {
        return false;
    }

    public boolean r() {
        return false;
    }

    public Object t(T.Q_2 timeline, int windowIndex, long positionMs) {
        return null;
    }

    public Z_2 s(Z_2 info, T.Q_2 timeline, Object periodPosition) {
        return info;
    }

    public long l(Z_2 info) {
        return W.v_2.F(k());
    }

    public void D(Z_2 info, int discontinuityReason, boolean positionChanged, int changeReason, long positionUs, int oldIndex) {}

    private void change(int state, boolean newPlayWhenReady) {
        int oldState = X.e;
        boolean nowPlaying = newPlayWhenReady && state == 3, changed = nowPlaying != playing;
        if (changed) {
            positionMs = k();
            playingSince = SystemClock.elapsedRealtime();
            playing = nowPlaying;
        }
        playWhenReady = newPlayWhenReady;
        X = X.f(state);
        if (state != oldState) l.e(4, listener -> listener.q(state));
        if (changed) l.e(7, listener -> listener.z(nowPlaying));
    }

    private void cancel() {
        fetchId++;
        HttpURLConnection open = connection;
        // Off the main thread, as the real player's loader does: closing a socket that a read holds can block.
        // A connection that is still being set up can throw here; the fetch then ends on its own.
        if (open != null) new Thread(() -> {
            try {
                open.disconnect();
            } catch (RuntimeException ignored) {
            }
        }, "RadioPlayerCancel").start();
    }

    private void fetch(int id, L0.g_2 client, Uri uri, boolean progressive) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection = conn;
            if (id != fetchId) return;
            conn.setConnectTimeout(client.a);
            conn.setReadTimeout(client.b);
            conn.setRequestProperty("User-Agent", client.d);
            for (Map.Entry<String, String> header : client.c.entrySet()) conn.setRequestProperty(header.getKey(), header.getValue());
            if (progressive) conn.setRequestProperty("Icy-MetaData", "1");
            int status = conn.getResponseCode();
            if (status < 200 || status > 299) {
                post(id, () -> fail(new T.H_2(new Y.m_2(status, new Y.l_2(uri)), 2004)));
                return;
            }
            try (InputStream body = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                int metaInterval = conn.getHeaderFieldInt("icy-metaint", 0), untilMetadata = metaInterval;
                String lastTitle = null;
                // Ready once the first audio bytes arrive; a stream that sends none keeps buffering.
                for (boolean ready = false; ; ready = true) {
                    int read = body.read(buffer, 0, metaInterval > 0 ? Math.min(buffer.length, untilMetadata) : buffer.length);
                    if (read == -1) break;
                    if (!ready) post(id, () -> change(3, playWhenReady));
                    if (metaInterval <= 0 || (untilMetadata -= read) > 0) continue;
                    untilMetadata = metaInterval;
                    // A metadata block: one length byte, then that many 16-byte units.
                    byte[] block = body.readNBytes(Math.max(0, body.read() * 16));
                    Matcher title = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
                    if (title.find() && !title.group(1).equals(lastTitle)) {
                        String streamTitle = lastTitle = title.group(1);
                        post(id, () -> l.e(28, listener -> listener.x(new T.E_2(new E0.c_2(streamTitle)))));
                    }
                }
            }
            post(id, () -> change(4, playWhenReady));
        } catch (IOException e) {
            post(id, () -> fail(new T.H_2(e, 2001)));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void post(int id, Runnable event) {
        main.post(() -> {
            if (id == fetchId) event.run();
        });
    }

    private void fail(T.H_2 error) {
        l.e(10, listener -> listener.h(error));
        change(1, playWhenReady);
    }
}
