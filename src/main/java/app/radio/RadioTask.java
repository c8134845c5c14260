/*
 * Carries up to four untyped values whose meaning depends on kind, so callers must pass them in
 * the order that kind casts them. Kind 0 downloads a cover image over HTTP and decodes it, then
 * posts a kind 1 task to the service handler carrying the URL, the track key and the bitmap. Kind
 * 1 applies that bitmap only if the service still shows the same cover and track. Otherwise it
 * drops the bitmap and asks for the current cover again. Any other kind forwards the three
 * remaining values to a call on the first one's listener.
 */
package app.radio;

import android.graphics.Bitmap;
import android.text.TextUtils;

import hu.dortetra.radio.NativeRadioService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class RadioTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public RadioTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                NativeRadioService nativeRadioService = (NativeRadioService) this.first;
                String fetchUrl = (String) this.second;
                String coverUrl = (String) this.third;
                String trackKey = (String) this.fourth;
                HttpURLConnection httpURLConnection = null;
                // Stays null when connecting or decoding fails, and kind 1 still runs with it so
                // the pending flag is cleared.
                Bitmap bitmap = null;
                try {
                    httpURLConnection = (HttpURLConnection) new URL(fetchUrl).openConnection();
                    // A connect beyond 3500 ms or a read beyond 5000 ms throws, and the outer
                    // catch absorbs it.
                    httpURLConnection.setConnectTimeout(3500);
                    httpURLConnection.setReadTimeout(5000);
                    // Cache off plus no-cache headers make each fetch go back to the server for
                    // the current image.
                    httpURLConnection.setUseCaches(false);
                    httpURLConnection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
                    httpURLConnection.setRequestProperty("User-Agent", "SampleStreamAndroidNative/2.1.5-cover");
                    InputStream inputStream = httpURLConnection.getInputStream();
                    try {
                        bitmap = NativeRadioService.decodeCoverBitmap(inputStream);
                    } catch (Throwable th) {
                        // On a decode failure the stream is closed here, any close error is
                        // attached as suppressed, and the original is rethrown.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                        }
                        throw th;
                    }
                    inputStream.close();
                } catch (Exception ignored) {
                    // Failures still post whatever was decoded so far
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
                // Posted on success and failure alike, so every fetch ends with a kind 1 step on
                // the handler.
                nativeRadioService.handler.post(new RadioTask(nativeRadioService, coverUrl, trackKey, bitmap, 1));
                return;
            }
            case 1: {
                NativeRadioService nativeRadioService = (NativeRadioService) this.first;
                String coverUrl = (String) this.second;
                String trackKey = (String) this.third;
                Bitmap bitmap = (Bitmap) this.fourth;
                // Cleared before any early return, so each finished fetch resets the flag whether
                // or not its result is used.
                nativeRadioService.coverFetchPending = false;
                // Both cover URL and track key must still match; if the track changed mid-download
                // the result is stale.
                boolean isCurrent = TextUtils.equals(coverUrl, nativeRadioService.coverUrl) && TextUtils.equals(trackKey, nativeRadioService.trackKey);
                if (nativeRadioService.destroyed || !isCurrent) {
                    // A stale bitmap is never stored, so it is recycled here.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    if (!nativeRadioService.destroyed) {
                        // Requests the cover for whatever URL and track are current now.
                        nativeRadioService.loadCoverArt(nativeRadioService.coverUrl, nativeRadioService.trackKey);
                        return;
                    }
                    return;
                }
                // A null bitmap leaves the existing album art and notification untouched.
                if (bitmap != null) {
                    nativeRadioService.albumArt = bitmap;
                    nativeRadioService.updateMediaMetadata();
                    nativeRadioService.postNotification();
                    nativeRadioService.broadcastStatus();
                    return;
                }
                return;
            }
            default: {
                d0.e dispatcher = (d0.e) this.first;
                k0.t_2 listener = (k0.t_2) this.second;
                k0.q_2 firstArgument = (k0.q_2) this.third;
                k0.n_2 secondArgument = (k0.n_2) this.fourth;
                listener.E(dispatcher.a, firstArgument, secondArgument);
                return;
            }
        }
    }
}
