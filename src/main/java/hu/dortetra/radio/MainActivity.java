/*
 * Hosts the radio web page in a full-screen WebView and ties it to a native playback service.
 * setupWebView builds the view tree, the cast button and the WebView settings. It then installs
 * either a named message channel with a document-start script or, when the channel feature is off,
 * a legacy JavaScript interface. Page messages reach handleBridgeMessage, whose radioUiReady
 * handshake sets webReady and injects the bridge scripts that later status pushes and visibility
 * calls depend on. Playback and UI-visibility commands go to NativeRadioService as intent actions,
 * and status broadcasts arrive on a receiver held between onStart and onStop; lifecycle callbacks
 * keep foreground and resumeState current and forward lifecycle events to the hosted fragment
 * manager through the dispatch and *Fragments helpers.
 */
package hu.dortetra.radio;

import compat.LocaleCompat;

import compat.ServiceStarter;

import insets.InsetsListener;

import insets.ViewInsets;

import insets.WindowEdge;

import insets.WindowStyles;

import permissions.PermissionUtils;

import cast.CastButtons;

import com.google.android.gms.cast.framework.CastContext;

import com.google.android.gms.cast.framework.CastSession;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import handlers.MessageHandler;

import status.StatusRefresher;

import tasks.StatusReceiver;

import tasks.UpdateResultTask;

import host.FragmentHostController;

import loader.LoaderStore;

import app.radio.ActivityTask;

import app.radio.CallbackRegistry;

import app.radio.CastController;

import app.radio.DialogDismissListener;

import app.radio.DownloadLinkClickListener;

import app.radio.GeolocationChromeClient;

import app.radio.RadioPush;

import app.radio.RadioWebViewClient;

import app.radio.SessionMetrics;

import app.radio.TouchTimeListener;

import app.radio.UpdateInfo;

import app.radio.WebBridge;

import awareness.ContextHelper;

import boundary.BoundaryCasts;

import boundary.BoundaryHandler;

import webfeatures.FeatureFlags;

import webfeatures.MessageListenerAdapter;

import webfeatures.ProviderBridge;

import webfeatures.ProviderHolder;

import sparse.IntMap;

import androidx.activity.m_2;

import androidx.fragment.app.k_2;

import androidx.fragment.app.l_2;

import androidx.fragment.app.w_2;

import androidx.lifecycle.N_2;

import androidx.lifecycle.t_2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.z_2;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.json.JSONObject;

import util.MessageEvent;

public class MainActivity extends androidx.activity.m_2 {
    public static final int INITIAL_STATE = 0;

    /**
     * Base origin for the initial page load. The same origin is also written out literally in the
     * channel and script origin sets, in navigateBack's prefix test and, as a host, in isRadioUrl,
     * so changing it means changing each of those.
     */
    private static final String RADIO_HOME = "https://radio.nightwave.example";
    /**
     * Bundle keys under which the two pending-permission flags survive activity recreation;
     * onCreate reads them back only when a saved state exists.
     */
    private static final String BUNDLE_WEATHER_PERMISSION_PENDING = "weatherPermissionPending";
    private static final String BUNDLE_RADIO_PUSH_PERMISSION_PENDING = "radioPushPermissionPending";
    /**
     * Upper bound for readUpdateResponse, counted in decoded chars rather than bytes: 65,536 chars
     * pass, 65,537 throw.
     */
    private static final int MAX_UPDATE_RESPONSE_CHARS = 64 * 1024;

    public WebView webView;
    /**
     * All work posted here is dropped in one call by onDestroy; onPause and onResume remove
     * delayedRefresh and statusRefresher individually before reposting them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so submitted tasks run one at a time in submission order; onDestroy calls
     * shutdownNow, after which new submissions are rejected and a running task is interrupted.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Each pending flag is set just before its permission request and cleared in
     * onRequestPermissionsResult (codes 4343 and 4344) or when the request call throws; while
     * either is true, canShowDialog and maybeShowUpdateDialog refuse to open a dialog.
     */
    public boolean weatherPermissionPending;
    public boolean radioPushPermissionPending;
    public final SessionMetrics resumeState = new SessionMetrics();
    public final ActivityTask delayedRefresh;
    public final StatusRefresher statusRefresher;
    /**
     * Reset to 0 whenever onResume schedules delayedRefresh.
     */
    public int updateRetries;
    /**
     * Starts at -10000 and is set back to -10000 when handleUrlNavigation hands a link to an
     * external app.
     */
    public long lastTouchUpAt;

    /**
     * shownUpdateCode starts at -1, so any positive update code counts as not yet shown.
     * backgroundSinceMs of -1 means no background start time has been recorded yet.
     */
    public MainActivity() {
        // Restores fragment state through the saved-state registry and attaches fragments once a context exists.
        j.c.registerProvider("android:support:fragments", new k_2(this));
        // If the helper already holds a context the listener is invoked immediately; it is also
        // appended to the helper's listener list in every case, so it is reachable again when a
        // context arrives later.
        l_2 contextListener = new l_2(this);
        ContextHelper helper = this.h_2;
        m_2 context = (m_2) helper.context;
        if (context != null) {
            contextListener.a(context);
        }
        helper.listeners.add(contextListener);
        // refreshDue true makes the first onResume count as warm and schedule delayedRefresh even
        // though no background time has been recorded.
        resumeState.refreshDue = true;
        resumeState.backgroundSinceMs = -1L;
        resumeState.lastCheckMs = -1L;
        resumeState.shownUpdateCode = -1L;
        delayedRefresh = new ActivityTask(this, 2);
        statusRefresher = new StatusRefresher(8, this);
        lastTouchUpAt = -10000L;
        statusReceiver = new StatusReceiver(1, this);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_WEATHER_PERMISSION_PENDING, weatherPermissionPending);
        outState.putBoolean(BUNDLE_RADIO_PUSH_PERMISSION_PENDING, radioPushPermissionPending);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // dispatchCreate calls super.onCreate and starts the lifecycle and fragment machinery, so
        // it must come before any window, permission or view work below.
        dispatchCreate(savedInstanceState);
        // A fresh install is detected only on API 33 and up: an app that was never updated has
        // firstInstallTime equal to lastUpdateTime (for example both 1,700,000,000,000 ms), while
        // any update moves lastUpdateTime later. A zero install time or any lookup failure yields
        // false, and on older versions isFreshInstall keeps its default false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean fresh;
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                fresh = info.firstInstallTime > 0 && info.firstInstallTime == info.lastUpdateTime;
            } catch (PackageManager.NameNotFoundException | RuntimeException exception) {
                fresh = false;
            }
            isFreshInstall = fresh;
        }
        g().a(this, new CallbackRegistry(this));
        // Restored flags keep blocking dialogs after recreation; the location request below is
        // skipped whenever saved state exists, so the restored value is the only record of an
        // earlier request that may still be open.
        if (savedInstanceState != null) {
            weatherPermissionPending = savedInstanceState.getBoolean(BUNDLE_WEATHER_PERMISSION_PENDING);
            radioPushPermissionPending = savedInstanceState.getBoolean(BUNDLE_RADIO_PUSH_PERMISSION_PENDING);
        }
        // System bar styling here applies only below API 35: on API 30 to 34 WindowStyles turns
        // light bars off, and older versions lay content out behind the status and navigation bars
        // through decor flags. WindowEdge.applyEdgeToEdge in setupWebView runs on every version.
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Window window = getWindow();
            if (sdk >= Build.VERSION_CODES.R) {
                WindowStyles.setLightSystemBars(window, false);
            } else {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
        setupWebView();
        // Location is requested only on a fresh creation, on API 23 and up, and only when neither
        // coarse nor fine access is granted; only coarse access is asked for. If the request call
        // throws, the pending flag is cleared at once so it cannot block dialogs indefinitely.
        if (savedInstanceState == null && sdk >= Build.VERSION_CODES.M
                && PermissionUtils.checkCoarseLocation(this) != PackageManager.PERMISSION_GRANTED
                && PermissionUtils.checkFineLocation(this) != PackageManager.PERMISSION_GRANTED) {
            weatherPermissionPending = true;
            try {
                PermissionUtils.requestPermissions(this,
                        new String[] { Manifest.permission.ACCESS_COARSE_LOCATION });
            } catch (RuntimeException exception) {
                weatherPermissionPending = false;
            }
        }
        // START is sent on every creation, including recreation after a configuration change.
        sendServiceAction("hu.dortetra.radio.action.START");
    }

    /**
     * Builds the dark root FrameLayout with an insets listener and a WebView filling it, attaches
     * an invisible cast route button when a cast context exists, and configures WebView settings
     * and the user agent. It then installs one of the two page bridges, sets the WebViewClient and
     * finally either shows the fallback page or loads the remote home page.
     */
    public final void setupWebView() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(3, 4, 10));
        InsetsListener insetsListener = new InsetsListener(15);
        ViewInsets.setOnApplyWindowInsetsListener(root, insetsListener);
        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        WindowEdge.applyEdgeToEdge(root);

        // The controller is created once and kept across calls; its two ActivityTask callbacks use
        // codes 0 and 1.
        if (castController == null) {
            castController = new CastController(this,
                    new ActivityTask(this, 0),
                    new ActivityTask(this, 1));
        }
        CastController controller = castController;
        MainActivity owner = controller.activity;
        // Without a cast context no button is made. A button from an earlier call is detached from
        // its old parent first, so calling setupWebView again does not leave two buttons; if
        // building or wiring the new button throws, castButton is left null.
        if (controller.castContext != null) {
            View oldButton = controller.castButton;
            if (oldButton != null && oldButton.getParent() instanceof ViewGroup) {
                ((ViewGroup) controller.castButton.getParent()).removeView(controller.castButton);
            }
            try {
                // Invisible 1x1 route button so the cast chooser can be triggered from the page.
                (controller.castButton = new androidx.mediarouter.app.b_2(owner)).setAlpha(0.0F);
                controller.castButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                root.addView(controller.castButton, new FrameLayout.LayoutParams(1, 1));
                CastButtons.setUp(owner, controller.castButton);
            } catch (RuntimeException exception) {
                controller.castButton = null;
            }
        }
        // JavaScript, DOM storage and database storage are on for the remote page. File and
        // content URLs are off, and mixed HTTP content is never allowed. Media may start without a
        // user gesture, so page audio can begin from script.
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setGeolocationEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setLoadsImagesAutomatically(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The app marker is appended to the WebView's own user agent; a null agent is treated as
        // empty, and if either call throws the default agent is kept.
        try {
            String ua = s.getUserAgentString();
            s.setUserAgentString((ua == null ? "" : ua)
                    .concat(" DorteTraRadioAndroid/2.1.52 source=android_app native_player analytics-v2"));
        } catch (Throwable ignored) { }
        webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        webView.setOnTouchListener(new TouchTimeListener(this));

        webView.setWebChromeClient(new GeolocationChromeClient(this));
        // Two bridge modes exist. When the WEB_MESSAGE_LISTENER feature is reported, page messages
        // arrive over the DorteTraNativeChannel object, accepted only from the single radio origin
        // and handed to MessageHandler. Otherwise useLegacyBridge is set and a WebBridge object is
        // exposed directly as DorteTraNative. If the feature is reported but the provider says it
        // is unsupported, the UnsupportedOperationException is not caught and propagates out of
        // setupWebView.
        if (MessageEvent.isFeatureEnabled("WEB_MESSAGE_LISTENER")) {
            WebView view = webView;
            Set channelOrigins = Collections.singleton("https://radio.nightwave.example");
            MessageHandler messageHandler = new MessageHandler(8, this);
            if (!FeatureFlags.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            ProviderBridge provider = ProviderHolder.INSTANCE;
            WebViewProviderBoundaryInterface webViewProvider = provider.createWebView(view);
            String[] origins = (String[]) channelOrigins.toArray(new String[0]);
            MessageListenerAdapter adapter = new MessageListenerAdapter(0, messageHandler);
            webViewProvider.addWebMessageListener("DorteTraNativeChannel", origins, new BoundaryHandler(adapter));
            // The document-start script runs before page scripts on each radio-origin document. It
            // exits in sub-frames, publishes the locale texts and app flags, and, when the channel
            // exists, defines window.DorteTraNative as a thin wrapper posting JSON {method, arg}
            // messages. It sends radioUiReady with location.href once per document, as soon as
            // readyState leaves loading; handleBridgeMessage compares that value with the WebView
            // URL.
            if (MessageEvent.isFeatureEnabled("DOCUMENT_START_SCRIPT")) {
                WebView scriptView = webView;
                String startupScript = "(function(){"
                        + "if(window.top!==window)return;"
                        + "window.MMX_RADIO_ANDROID_APP=true;"
                        + buildLocaleScript()
                        + "if(!window.DorteTraNativeChannel)return;"
                        + "var send=function(method,arg){window.DorteTraNativeChannel.postMessage(JSON.stringify({method:method,arg:arg}));};"
                        + "var readySent=false;function ready(){if(readySent||document.readyState==='loading')return;readySent=true;send('radioUiReady',location.href);}"
                        + "document.addEventListener('readystatechange',ready);ready();"
                        + "window.DorteTraNative={supportsFlac16:function(){return true;},play:function(q){send('play',q);},stop:function(){send('stop');},setVolume:function(v){send('setVolume',v);},requestStatus:function(){send('requestStatus');},openFacebook:function(){send('openFacebook');},openCast:function(){send('openCast');},openRadioPushSettings:function(){send('openRadioPushSettings');}};"
                        + buildNativeBridgeScript()
                        + "})();";
                Set scriptOrigins = Collections.singleton("https://radio.nightwave.example");
                if (!FeatureFlags.DOCUMENT_START_SCRIPT.isSupportedByWebView()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                ScriptHandlerBoundaryInterface scriptHandler = BoundaryCasts.castTo(
                        ScriptHandlerBoundaryInterface.class,
                        provider.createWebView(scriptView).addDocumentStartJavaScript(startupScript,
                                (String[]) scriptOrigins.toArray(new String[0])));
            }
        } else {
            useLegacyBridge = true;
            webView.addJavascriptInterface(new WebBridge(this), "DorteTraNative");
        }
        webView.setWebViewClient(new RadioWebViewClient(this));
        // In legacy mode, or when a reload is requested, showFallbackPage is used instead of
        // loading the remote site. Otherwise the home page is loaded with flags in its query and
        // the current locale tag URI-encoded, for example app_lang=hu-HU.
        if (useLegacyBridge || pageReloadRequested) {
            showFallbackPage();
        } else {
            webView.loadUrl(RADIO_HOME + "/?android_native=1&native_bridge="
                    + "92" + "&flac16=1&app_lang="
                    + android.net.Uri.encode(currentLocaleTag()));
        }
    }

    /**
     * Produces a script that sets the locale tag and an object mapping each listed string
     * resource's entry name to its localized text, both JSON-quoted. For a resource named
     * radio_live whose text is Live the output contains {"radio_live":"Live"}; entries are
     * comma-separated, and an empty array yields {}. The typed array is recycled even if a lookup
     * throws.
     */
    public final String buildLocaleScript() {
        Resources resources = getResources();
        TypedArray ids = resources.obtainTypedArray(R.array.native_text_keys);
        StringBuilder json = new StringBuilder();
        json.append("window.MMX_ANDROID_LOCALE=").append(JSONObject.quote(currentLocaleTag()))
                .append(";window.MMXRadioNativeText={");
        try {
            for (int index = 0; index < ids.length(); index++) {
                if (index > 0) json.append(',');
                int id = ids.getResourceId(index, 0);
                json.append(JSONObject.quote(resources.getResourceEntryName(id)))
                        .append(':')
                        .append(JSONObject.quote(resources.getString(id)));
            }
        } finally {
            ids.recycle();
        }
        return json.append("};\n").toString();
    }

    /**
     * On API 24 and up the first entry of the configuration's locale list is used when the list is
     * not empty; otherwise the older single configuration locale is used, and the JVM default when
     * that is null. A Hungarian locale for Hungary yields the tag hu-HU.
     */
    public final String currentLocaleTag() {
        Configuration configuration = getResources().getConfiguration();
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && !LocaleCompat.isEmpty(LocaleCompat.getLocales(configuration))
                ? LocaleCompat.getFirst(LocaleCompat.getLocales(configuration))
                : configuration.locale;
        return (locale == null ? Locale.getDefault() : locale).toLanguageTag();
    }

    /**
     * Concatenates flags, the app version, two asset scripts and the player stylesheet. The CSS
     * goes through JSONObject.quote, so its quotes and newlines become a valid JavaScript string
     * literal. The assets are read again on every call.
     */
    public final String buildNativeBridgeScript() {
        return "window.MMX_NATIVE_PLAYBACK_CLOCK=true;\n"
                + "window.MMXRadioAppVersion=" + JSONObject.quote("2.1.52") + ";\n"
                + readAssetText("native_analytics_owner.js") + "\n"
                + "window.__MMX_PLAYER_CSS__=" + JSONObject.quote(readAssetText("player.css")) + ";\n"
                + readAssetText("youth_player.js");
    }

    /**
     * Reads the whole asset as UTF-8 in 8 KB chunks; the stream and the reader are both closed by
     * try-with-resources.
     */
    public final String readAssetText(String name) {
        StringBuilder output = new StringBuilder();
        try (InputStream stream = getAssets().open(name);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) >= 0) output.append(buffer, 0, read);
        } catch (Throwable exception) {
            output.append("<!doctype html><html><body style='background:#03040a;color:#d8faff;font-family:sans-serif;text-align:center;padding:30px'>" +
                    "<h1>DJ Nightwave Rádió</h1><p>Net nélkül a tartalék felület sem töltött be.</p></body></html>");
            return output.toString();
        }
        return output.toString();
    }

    /**
     * Set when the message channel is unavailable; it then forces the fallback page and makes
     * handleUrlNavigation skip its radio-origin and embed allowances.
     */
    public boolean useLegacyBridge;
    public boolean pageReloadRequested;
    /**
     * Lets showFallbackPage post its task at most once per activity instance.
     */
    public boolean fallbackShown;
    /**
     * Becomes true after the page's radioUiReady handshake; script pushes, visibility calls and
     * the radio push status all wait for it.
     */
    public boolean webReady;
    /**
     * True between onResume and onPause; status pushes and the update dialog require it.
     */
    public boolean foreground;
    public boolean isFreshInstall;
    /**
     * Status handed to the page by setYouthPlayerVisible when the page becomes visible; a null
     * value is skipped.
     */
    public JSONObject pendingStatus;
    public CastController castController;
    public final StatusReceiver statusReceiver;

    /**
     * Reads the whole stream as UTF-8 in 2 KB chunks and closes it. The running total is checked
     * before each append, so a response of exactly 65,536 chars is returned and one char more
     * throws IllegalStateException; an empty stream returns an empty string.
     */
    public static String readUpdateResponse(InputStream stream) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (InputStream input = stream;
                InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            char[] buffer = new char[2048];
            int total = 0;
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                total += read;
                if (total > MAX_UPDATE_RESPONSE_CHARS) {
                    throw new IllegalStateException("Update response too large");
                }
                builder.append(buffer, 0, read);
            }
        }
        return builder.toString();
    }

    /**
     * Decides a navigation in up to three stages. In channel mode a radio-origin URL returns
     * false, and a sub-frame URL that passes the embed check also returns false. Every other URL
     * returns true; if it was a user-initiated main-frame link to a web page, mail address or
     * phone number, it is first handed to an external app. In legacy mode only the last stage
     * applies.
     */
    public static boolean handleUrlNavigation(MainActivity activity, String url, boolean mainFrame,
            boolean userGesture) {
        if (!activity.useLegacyBridge && isRadioUrl(url)) {
            return false;
        }
        // Embed check: HTTPS on the one video host, no user info or fragment, default or 443 port,
        // path / or /index.php, and a query. Every pair must be key=value with a distinct key
        // among radio_embed, embed_lang, radio_month and radio_day, matching its pattern, and
        // radio_embed=1 must be present. So radio_embed=1&embed_lang=en passes, while
        // embed_lang=EN (case-sensitive), a repeated key, an unknown key or a trailing & (kept as
        // an empty pair by split limit -1) fails. Values are compared raw, without
        // percent-decoding.
        if (!activity.useLegacyBridge && !mainFrame) {
            // Sub-frames may only load the video embed page with a strictly whitelisted query.
            boolean embed = false;
            try {
                URI uri = new URI(url == null ? "" : url);
                if ("https".equalsIgnoreCase(uri.getScheme())
                        && "videolive.nightwave.example".equalsIgnoreCase(uri.getHost())
                        && uri.getRawUserInfo() == null
                        && uri.getRawFragment() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                        && ("/".equals(uri.getRawPath()) || "/index.php".equals(uri.getRawPath()))
                        && uri.getRawQuery() != null) {
                    HashSet<String> seen = new HashSet<>();
                    boolean valid = true;
                    for (String pair : uri.getRawQuery().split("&", -1)) {
                        String[] parts = pair.split("=", 2);
                        if (parts.length != 2 || !seen.add(parts[0])) {
                            valid = false;
                            break;
                        }
                        boolean accepted;
                        switch (parts[0]) {
                            case "radio_embed":
                                accepted = "1".equals(parts[1]);
                                break;
                            case "embed_lang":
                                accepted = parts[1].matches("hu|en|de|it|fr|es|pt|nl|pl|ro|cs|sk");
                                break;
                            case "radio_month":
                                accepted = parts[1].matches("[0-9]{4}-[0-9]{2}");
                                break;
                            case "radio_day":
                                accepted = parts[1].matches("[0-9]{4}-[0-9]{2}-[0-9]{2}");
                                break;
                            default:
                                accepted = false;
                                break;
                        }
                        if (!accepted) {
                            valid = false;
                            break;
                        }
                    }
                    embed = valid && seen.contains("radio_embed");
                }
            } catch (URISyntaxException ignored) {
            }
            if (embed) {
                return false;
            }
        }
        // Because && binds tighter than ||, the condition accepts http or https with a host and no
        // user info, or any mailto or tel URI regardless of host. The touch timestamp is reset
        // before the external activity starts. A parse failure or a missing handler app throws a
        // RuntimeException that is swallowed, and the method still returns true.
        if (mainFrame && userGesture && url != null) {
            try {
                Uri uri = Uri.parse(url.trim());
                String scheme = uri.getScheme();
                boolean web = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
                if (web && uri.getHost() != null && uri.getUserInfo() == null || "mailto".equalsIgnoreCase(scheme)
                        || "tel".equalsIgnoreCase(scheme)) {
                    activity.lastTouchUpAt = -10000L;
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    intent.addCategory("android.intent.category.BROWSABLE");
                    activity.startActivity(intent);
                }
            } catch (RuntimeException ignored) {
            }
        }
        return true;
    }

    /**
     * Accepts only HTTPS on the exact radio host (case-insensitive), without user info, on the
     * default or 443 port; any path and query pass. Surrounding whitespace is trimmed first, and a
     * null or unparseable string gives false. The same host on port 8443 or over http is rejected.
     */
    public static boolean isRadioUrl(String url) {
        try {
            URI uri = new URI(url == null ? "" : url.trim());
            if ("https".equalsIgnoreCase(uri.getScheme()) && "radio.nightwave.example".equalsIgnoreCase(uri.getHost())
                    && uri.getRawUserInfo() == null) {
                return uri.getPort() == -1 || uri.getPort() == 443;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Picks release notes for a language tag. With acceptLanguage hu-HU, the keys tried in
     * notesByLanguage are hu-HU, then hu, then en; a key counts only if its value is a string that
     * stays non-empty after MessageEvent.normalize. If none match, or the map is missing, the
     * top-level notes string is used, and anything else gives an empty string. acceptLanguage must
     * be non-null, since Locale.forLanguageTag throws on null.
     */
    public static String getNotes(JSONObject root, String acceptLanguage) {
        JSONObject byLanguage = root.optJSONObject("notesByLanguage");
        if (byLanguage != null) {
            String preferred = Locale.forLanguageTag(acceptLanguage).getLanguage();
            String[] candidates = new String[] {
                    acceptLanguage, preferred, "en"
            };
            for (String candidate : candidates) {
                Object value = byLanguage.opt(candidate);
                String notes = value instanceof String ? MessageEvent.normalize((String) value) : "";
                if (!notes.isEmpty()) return notes;
            }
        }
        Object fallback = root.opt("notes");
        return fallback instanceof String ? MessageEvent.normalize((String) fallback) : "";
    }

    /**
     * Skipped until the handshake has run and while the WebView shows a non-radio page. enabled
     * needs RadioPush.hasFirebaseApp(), the stored enabled preference and notification posting
     * rights all together, so a revoked notification permission shows as off even while the
     * preference is still true.
     */
    public final void pushRadioPushStatus() {
        if (webReady) {
            WebView view = webView;
            if (view != null && isRadioUrl(view.getUrl())) {
                boolean available = RadioPush.hasFirebaseApp();
                boolean enabled = false;
                if (available && getSharedPreferences("radio_push", Context.MODE_PRIVATE).getBoolean("enabled", false)
                        && RadioPush.canPostNotifications(this)) {
                    enabled = true;
                }
                // The label is JSON-quoted so it enters the script as a string literal. The script
                // sets the two globals, fires mmx:radio-push-bridge, and configures the fallback
                // button only when the page has not installed its own handler.
                String label = JSONObject.quote(getString(enabled ? R.string.radio_push_on : R.string.radio_push_off));
                runScript("window.MMX_RADIO_PUSH_AVAILABLE=" + available + ";window.MMX_RADIO_PUSH_ENABLED=" + enabled
                        + ";window.dispatchEvent(new Event('mmx:radio-push-bridge'));var radioButton=document.getElementById('radio-push-fallback');if(radioButton&&!window.MMXRadioPushWebHandler){radioButton.hidden=!window.MMX_RADIO_PUSH_AVAILABLE||!window.DorteTraNative;radioButton.setAttribute('aria-pressed',String(window.MMX_RADIO_PUSH_ENABLED));radioButton.setAttribute('aria-label',"
                        + label + ");radioButton.title=" + label
                        + ";radioButton.onclick=function(){DorteTraNative.openRadioPushSettings();};}");
            }
        }
    }

    /**
     * Installs the full page-side bridge, only while a radio page is shown. It can be called again
     * on the same document: the injected script keeps its state and first-run flag on window, so a
     * repeat call re-wraps page functions that changed without adding duplicate event listeners.
     */
    public final void injectNativeBridge() {
        if (webView == null || !isRadioUrl(webView.getUrl())) return;
        // Locale texts are installed first, so tr() in the bridge script finds MMXRadioNativeText
        // on its first paint.
        runScript(buildLocaleScript());
        // The proxy stored as __MMX_NATIVE_PROXY_213__ copies each status, limits cover URLs to
        // http or https, clamps quality to 16, 128, 192 or 320 (else 128) and volume to 0 to 100,
        // then delegates to the page's previous updateStatus or paints itself. Cover loading
        // retries twice, after 1000 then 2500 ms, then shows the fallback image and allows a
        // reload after 30 s. Play clicks within 300 ms of the last are ignored, and buffering
        // keeps the playing look for up to 1200 ms.
        runScript("(function(){\n"
                + "if(window.top&&window.top!==window)return;\n"
                + "if(window.DorteTraNativeChannel&&typeof window.DorteTraNativeChannel.postMessage==='function'){var send=function(method,arg){window.DorteTraNativeChannel.postMessage(JSON.stringify({method:method,arg:arg}));};window.DorteTraNative={supportsFlac16:function(){return true;},play:function(q){send('play',q);},stop:function(){send('stop');},setVolume:function(v){send('setVolume',v);},requestStatus:function(){send('requestStatus');},openFacebook:function(){send('openFacebook');},openCast:function(){send('openCast');},openRadioPushSettings:function(){send('openRadioPushSettings');}};}\n"
                + "var first=!window.__MMX_NATIVE_BRIDGE_213__;window.__MMX_NATIVE_BRIDGE_213__=true;\n"
                + "document.documentElement.classList.add('mmx-android-app','mmx-native-hybrid','mmx-live-pwa-bridge','mmx-native-only-player');\n"
                + "var st=window.__MMX_NATIVE_STATE_213__||(window.__MMX_NATIVE_STATE_213__={playing:false,preparing:false,quality:128,volume:100,lastClickAt:0});\n"
                + "function tr(key,fallback){return (window.MMXRadioNativeText||{})[key]||fallback;}\n"
                + "function $(id){return document.getElementById(id);}\n"
                + "function text(id,value){var e=$(id);value=String(value==null?'':value);if(e&&e.textContent!==value)e.textContent=value;}\n"
                + "function safeCover(value,key){var fallback='https://radio.nightwave.example/og_image.jpg';try{var u=new URL(String(value||fallback));if((u.protocol!=='https:'&&u.protocol!=='http:')||!u.hostname||u.username||u.password)throw Error('art origin');if(key)u.searchParams.set('mmx_track',String(key));return u.href;}catch(e){return fallback+(key?'?mmx_track='+encodeURIComponent(String(key)):'');}}\n"
                + "function time(s){s=Math.max(0,Math.floor(Number(s)||0));return Math.floor(s/60)+':'+(s%60<10?'0':'')+(s%60);}\n"
                + "function cover(s,forceRetry){\n"
                + " var img=$('cover'),key=s.coverUrl;if(!img)return;\n"
                + " var fallback='https://radio.nightwave.example/og_image.jpg',blank='data:image/gif;base64,R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7';\n"
                + " function current(){return st.coverKey===key&&st.coverImage===img;}\n"
                + " function cancelRetry(){if(st.coverRetryTimer!=null)clearTimeout(st.coverRetryTimer);st.coverRetryTimer=null;}\n"
                + " function load(url){img.setAttribute('data-mmx-art-pending','');img.src=url;}\n"
                + " function retry(){if(st.visible===false||!st.coverNeedsRetry||st.coverRetryTimer!=null)return;st.coverRetryTimer=setTimeout(function(){st.coverRetryTimer=null;if(st.visible===false||!current()||!st.coverNeedsRetry)return;st.coverNeedsRetry=false;st.coverTries++;var u=new URL(st.coverRequestUrl);u.searchParams.set('mmx_retry',String(st.coverTries));st.coverExpectedSrc=u.href;load(st.coverExpectedSrc);},st.coverTries?2500:1000);}\n"
                + " var recovering=current()&&st.visible!==false&&st.coverNeedsReload&&(forceRetry||clock()>=st.coverReloadAfter);\n"
                + " if(!current()||recovering){\n"
                + "  var requested=new URL(key);if(recovering)requested.searchParams.set('mmx_reload',String(Date.now()));\n"
                + "  cancelRetry();st.coverKey=key;st.coverExpectedSrc=st.coverRequestUrl=requested.href;st.coverImage=img;st.coverTries=0;st.coverNeedsRetry=false;st.coverNeedsReload=false;img.referrerPolicy='no-referrer';img.removeAttribute('crossorigin');\n"
                + "  img.onload=function(){if(!current()||img.currentSrc!==st.coverExpectedSrc)return;st.coverNeedsRetry=false;cancelRetry();img.removeAttribute('data-mmx-art-pending');};\n"
                + "  img.onerror=function(){if(!current()||img.getAttribute('src')!==st.coverExpectedSrc)return;if(st.coverTries<2){st.coverNeedsRetry=true;retry();return;}st.coverNeedsRetry=false;st.coverNeedsReload=true;st.coverReloadAfter=clock()+30000;st.coverExpectedSrc=fallback;img.onerror=function(){if(!current()||img.getAttribute('src')!==fallback)return;st.coverExpectedSrc=blank;img.onerror=null;load(blank);};load(fallback);};\n"
                + " }\n"
                + " if(img.getAttribute('src')!==st.coverExpectedSrc)load(st.coverExpectedSrc);\n"
                + " if(img.complete&&img.naturalWidth>0&&img.currentSrc===st.coverExpectedSrc)img.onload();\n"
                + " retry();\n"
                + "}\n"
                + "function webCountdown(){return typeof window.renderCountdown==='function'&&!window.MMX_NATIVE_PLAYBACK_CLOCK;}\n"
                + "function clock(){return window.performance&&window.performance.now?window.performance.now():Date.now();}\n"
                + "function timing(s){var d=Math.max(0,Math.floor(Number(s.duration)||0)),e=Math.max(0,Math.floor(Number(s.elapsed)||0));if(s.playing&&st.statusAt!=null)e+=Math.floor(Math.max(0,clock()-st.statusAt)/1000);var live=d===0&&window.MMX_NATIVE_PLAYBACK_CLOCK&&typeof window.mmxHasLiveWord==='function'&&window.mmxHasLiveWord(s.title,s.artist,s.fullTitle);return live?'\u23f1 +'+time(e):(d>0?tr('radio_remaining','H\u00e1tra')+': -'+time(Math.max(0,d-e))+' / '+time(d):(s.preparing&&!s.playing?tr('radio_connecting','Csatlakoz\u00e1s \u00e9l\u0151 ad\u00e1shoz\u2026'):(s.playing?tr('radio_live','\u00c9l\u0151 ad\u00e1s'):'--:--')));}\n"
                + "function paintClock(s){text('duration',timing(s));var timer=$('duration');if(timer)timer.classList.remove('blink');}\n"
                + "window.__MMX_RENDER_PLAYBACK_CLOCK=function(){if(st.visible!==false&&st.lastMetadata&&api.handlesNativeMetadata!==true)paintClock(st.lastMetadata);};\n"
                + "function metadata(s){st.nativePainting=true;try{var artist=String(s.artist||'DJ Nightwave'),title=String(s.title||tr('station_name','Nightwave R\u00e1di\u00f3'));text('artist',artist);text('title',title);document.title=String(s.fullTitle||artist+' - '+title);cover(s);if(!webCountdown())paintClock(s);if(typeof window.updateLiveBadgeByTitle==='function')window.updateLiveBadgeByTitle(title,artist);if(window.MMX_NATIVE_PLAYBACK_CLOCK&&typeof window.setCurrentTrackFeedback==='function'&&(st.feedbackArtist!==artist||st.feedbackTitle!==title)){st.feedbackArtist=artist;st.feedbackTitle=title;window.setCurrentTrackFeedback(artist,title);}}finally{st.nativePainting=false;}}\n"
                + "function differs(s){var a=$('artist'),t=$('title'),d=$('duration'),c=$('cover');return(a&&a.textContent!==String(s.artist||'DJ Nightwave'))||(t&&t.textContent!==String(s.title||tr('station_name','Nightwave R\u00e1di\u00f3')))||(!webCountdown()&&d&&d.textContent!==timing(s))||(c&&c.getAttribute('src')!==(st.coverExpectedSrc||s.coverUrl));}\n"
                + "function nativeNowPlaying(){var s=st.lastMetadata;if(!st.hasNativeMetadata||!s)return null;var history=[];try{history=JSON.parse(s.historyJson||'[]');if(!Array.isArray(history))history=[];}catch(e){}var n=String(s.next||'').split(' - '),na=n.length>1?n.shift():'',nt=n.join(' - ');return{now_playing:{sh_id:String(s.trackKey||''),song:{artist:String(s.artist||''),title:String(s.title||''),text:String(s.fullTitle||''),art:s.coverUrl},duration:Math.max(0,Number(s.duration)||0),elapsed:Math.max(0,Number(s.elapsed)||0),remaining:Math.max(0,(Number(s.duration)||0)-(Number(s.elapsed)||0))},playing_next:{song:{artist:na,title:nt,text:String(s.next||''),art:s.nextCoverUrl}},song_history:history.slice(0,14).map(function(h){return{played_at:Number(h.playedAt)||0,song:{artist:String(h.artist||''),title:String(h.title||''),text:String(h.text||''),art:safeCover(h.art,'')}};}),listeners:{current:Number(s.listenersCurrent)||0}};}\n"
                + "function nat(name,arg){try{if(window.DorteTraNative&&typeof window.DorteTraNative[name]==='function'){arg===undefined?window.DorteTraNative[name]():window.DorteTraNative[name](arg);}}catch(e){}}\n"
                + "function disableWebAudio(){var list=document.querySelectorAll('audio');for(var i=0;i<list.length;i++){var p=list[i];try{p.pause();p.removeAttribute('autoplay');p.preload='none';p.muted=true;}catch(e){}}}\n"
                + "function volumeUi(value){var n=Number(value);if(!isFinite(n))return;var v=Math.round(Math.max(0,Math.min(100,n)));st.volume=v;var slider=$('volume');if(slider){var val=String(v/100);if(slider.value!==val)slider.value=val;if(slider.style&&typeof slider.style.getPropertyValue==='function'&&slider.style.getPropertyValue('--mmx-vol-level')!==v+'%')slider.style.setProperty('--mmx-vol-level',v+'%');}text('volumePercent',v+'%');}\n"
                + "function visualOn(){if(st.playing){st.bufferStart=0;st.visualPlaying=true;if(st.visualTimer){clearTimeout(st.visualTimer);st.visualTimer=null;}return true;}if(st.preparing&&st.visualPlaying){var n=Date.now();if(!st.bufferStart)st.bufferStart=n;var left=1200-(n-st.bufferStart);if(left>0){if(!st.visualTimer)st.visualTimer=setTimeout(function(){st.visualTimer=null;if(st.visible!==false)paint();},Math.ceil(left));return true;}}st.bufferStart=0;st.visualPlaying=false;if(st.visualTimer){clearTimeout(st.visualTimer);st.visualTimer=null;}return false;}\n"
                + "function paint(){volumeUi(st.volume);var on=visualOn(),doc=document.documentElement;var controlKey=[on,st.playing,st.preparing,st.quality,st.volume].join('|');if(st.controlKey===controlKey)return;st.controlKey=controlKey;doc.setAttribute('data-mmx-native-playing',on?'1':'0');doc.setAttribute('data-mmx-native-quality',String(st.quality));var b=$('playToggleBtn');if(b){b.classList.toggle('active',!!(st.playing||st.preparing));b.classList.toggle('is-playing',on);b.classList.toggle('is-buffering',!!st.preparing&&!st.playing);b.setAttribute('data-mmx-play-label',st.playing?'Live':(st.preparing?'Buffering':''));b.setAttribute('aria-label',st.playing||st.preparing?tr('radio_pause','R\u00e1di\u00f3 meg\u00e1ll\u00edt\u00e1sa'):tr('radio_play','R\u00e1di\u00f3 ind\u00edt\u00e1sa'));}Array.prototype.forEach.call(document.querySelectorAll('.mmx-quality-option'),function(o){var i=o.querySelector('input');if(i){i.checked=Number(i.id.slice(7))===st.quality;o.classList.toggle('active',i.checked);}});if(window.MMXQualityWires)window.MMXQualityWires.update(st.playing,st.preparing,st.quality);}\n"
                + "function chooseQ(){var input=document.querySelector('input[name=streamQuality]:checked');return input?Number(input.id.slice(7))||128:128;}\n"
                + "function playTarget(ev){if(window.MMXNativeApp&&window.MMXNativeApp.handlesNativeMetadata===true)return null;var t=ev.target&&ev.target.closest?ev.target.closest('#playToggleBtn,#play128Btn,#play192Btn,.playBtn,.mmx-play-toggle'):null; if(!t)return null; if(t.closest&&t.closest('.archive,.archive-list,.archive-player'))return null; return t;}\n"
                + "function nativeClick(ev){var t=playTarget(ev);if(!t)return;ev.preventDefault();ev.stopPropagation();if(ev.stopImmediatePropagation)ev.stopImmediatePropagation();disableWebAudio();var now=Date.now();if(now-st.lastClickAt<300)return;st.lastClickAt=now;st.quality=chooseQ();if(t.id==='play192Btn')st.quality=192;if(t.id==='play128Btn')st.quality=128;var looksOn=st.playing||st.preparing;if(looksOn){st.playing=false;st.preparing=false;st.visualPlaying=false;paint();nat('stop');}else{st.preparing=true;st.visualPlaying=false;paint();nat('play',st.quality);}}\n"
                + "if(first){window.addEventListener('click',nativeClick,true);window.addEventListener('online',function(){if(st.visible!==false&&st.coverNeedsReload&&st.lastMetadata&&window.MMXNativeApp.handlesNativeMetadata!==true)cover(st.lastMetadata,true);});\n"
                + "window.addEventListener('change',function(ev){if(window.MMXNativeApp&&window.MMXNativeApp.handlesNativeMetadata===true)return;var t=ev.target;if(!t||t.name!=='streamQuality')return;ev.stopPropagation();if(ev.stopImmediatePropagation)ev.stopImmediatePropagation();st.quality=chooseQ();paint();if(st.playing||st.preparing)nat('play',st.quality);},true);\n"
                + "document.addEventListener('input',function(ev){var t=ev.target;if(t&&t.id==='volume'){var raw=Number(t.value);var v=Math.round(Math.max(0,Math.min(1,isFinite(raw)?raw:1))*100);volumeUi(v);if(window.MMXNativeApp&&typeof window.MMXNativeApp.setVolumeUi==='function')window.MMXNativeApp.setVolumeUi(v);nat('setVolume',v);ev.stopPropagation();if(ev.stopImmediatePropagation)ev.stopImmediatePropagation();}},true);}\n"
                + "var api=window.MMXNativeApp=window.MMXNativeApp||{};var previousProxy=window.__MMX_NATIVE_PROXY_213__;\n"
                + "if(typeof window.fetchNowPlayingFresh==='function'&&window.fetchNowPlayingFresh!==st.nowPlayingProxy){var originalNowPlaying=window.fetchNowPlayingFresh;st.nowPlayingProxy=function(){var data=nativeNowPlaying();return data?Promise.resolve(data):originalNowPlaying.apply(this,arguments);};window.fetchNowPlayingFresh=st.nowPlayingProxy;}\n"
                + "if(typeof window.updateLiveBadgeByTitle==='function'&&window.updateLiveBadgeByTitle!==st.liveBadgeProxy){var originalLiveBadge=window.updateLiveBadgeByTitle;st.liveBadgeProxy=function(){var s=st.lastMetadata;if(st.hasNativeMetadata&&s){var live=typeof window.mmxHasLiveWord==='function'&&!!window.mmxHasLiveWord(s.title,s.artist,s.fullTitle);if(typeof window.mmxSetLiveBadgeState==='function')window.mmxSetLiveBadgeState(live);return live;}return originalLiveBadge.apply(this,arguments);};window.updateLiveBadgeByTitle=st.liveBadgeProxy;}\n"
                + "if(typeof window.mmxSetImageSrc==='function'&&window.mmxSetImageSrc!==st.imageSrcProxy){var originalImageSrc=window.mmxSetImageSrc;st.imageSrcProxy=function(img){if(st.hasNativeMetadata&&st.lastMetadata&&img&&img===$('cover')){cover(st.lastMetadata);return;}return originalImageSrc.apply(this,arguments);};window.mmxSetImageSrc=st.imageSrcProxy;}\n"
                + "if(typeof api.updateStatus==='function'&&api.updateStatus!==previousProxy)window.__MMX_WEB_UPDATE_213__=api.updateStatus;\n"
                + "var proxy=function(s){if(!s||(s._mmxWebFallback&&st.hasNativeMetadata))return;var clean={},forWeb={};for(var k in s)if(Object.prototype.hasOwnProperty.call(s,k))clean[k]=s[k];if(!s._mmxWebFallback&&String(s.trackKey||''))st.hasNativeMetadata=true;clean.coverUrl=safeCover(s.coverUrl,s.trackKey||s.fullTitle||'');clean.nextCoverUrl=safeCover(s.nextCoverUrl,'');for(var k in clean)if(Object.prototype.hasOwnProperty.call(clean,k))forWeb[k]=clean[k];st.lastMetadata=clean;st.statusAt=clock();st.playing=!!s.playing;st.preparing=!!s.preparing&&!st.playing;var q=Number(s.quality);st.quality=[16,128,192,320].includes(q)?q:128;if(s.volume!=null&&isFinite(Number(s.volume)))st.volume=Math.round(Math.max(0,Math.min(100,Number(s.volume))));var webUpdate=window.__MMX_WEB_UPDATE_213__,delegated=false;try{if(typeof webUpdate==='function'&&webUpdate!==proxy){webUpdate.call(api,forWeb);delegated=api.handlesNativeMetadata===true;}}catch(e){}try{if(!delegated){metadata(clean);paint();}if(window.MMXDailyHistory)window.MMXDailyHistory.update(clean);if(window.MMXCastUi)window.MMXCastUi.update(clean);if(window.MMXYouthPlayer)window.MMXYouthPlayer.updateStatus(clean);disableWebAudio();}catch(e){}};\n"
                + "window.__MMX_NATIVE_PROXY_213__=proxy;api.updateStatus=proxy;\n"
                + "var oldVisible=api.setVisible;if(typeof oldVisible==='function'&&oldVisible!==window.__MMX_NATIVE_VISIBLE_PROXY_213__)window.__MMX_WEB_VISIBLE_213__=oldVisible;var visible=function(v){var wasVisible=st.visible!==false;st.visible=v!==false;if(window.MMXDailyHistory)window.MMXDailyHistory.setVisible(st.visible);if(!st.visible&&st.coverRetryTimer!=null){clearTimeout(st.coverRetryTimer);st.coverRetryTimer=null;}if(window.MMXQualityWires)window.MMXQualityWires.setVisible(st.visible);var hook=window.__MMX_WEB_VISIBLE_213__;try{if(typeof hook==='function')hook.call(api,st.visible);}catch(e){}if(st.visible&&st.lastMetadata&&api.handlesNativeMetadata!==true){if(!wasVisible&&st.coverNeedsReload)cover(st.lastMetadata,true);metadata(st.lastMetadata);}};window.__MMX_NATIVE_VISIBLE_PROXY_213__=visible;api.setVisible=visible;\n"
                + "if(typeof MutationObserver!=='undefined'){if(st.metadataObserver)st.metadataObserver.disconnect();st.metadataObserver=new MutationObserver(function(){if(st.nativePainting||st.repaintQueued||st.visible===false||!st.hasNativeMetadata||!st.lastMetadata||api.handlesNativeMetadata===true||!differs(st.lastMetadata))return;st.repaintQueued=true;Promise.resolve().then(function(){st.repaintQueued=false;if(st.visible!==false&&st.hasNativeMetadata&&api.handlesNativeMetadata!==true&&st.lastMetadata&&differs(st.lastMetadata))metadata(st.lastMetadata);});});['artist','title','cover','duration'].forEach(function(id){if(id==='duration'&&webCountdown())return;var e=$(id);if(e)st.metadataObserver.observe(e,id==='cover'?{attributes:true,attributeFilter:['src']}:{childList:true,subtree:true,characterData:true});});}\n"
                + "if(typeof window.setButtonsUI==='function')window.setButtonsUI=function(){paint();};if(typeof window.mmxUpdateWires==='function')window.mmxUpdateWires=function(){if(window.MMXQualityWires)window.MMXQualityWires.update(st.playing,st.preparing,st.quality);};if(typeof window.updateVolumeDisplay==='function')window.updateVolumeDisplay=function(){volumeUi(st.volume);};\n"
                + "disableWebAudio();if(api.handlesNativeMetadata!==true)paint();if(first)setTimeout(function(){nat('requestStatus');},120);\n"
                + "})();");
        // Both asset scripts are read and run on every injection, after the bridge state above
        // exists on window.
        runScript(readAssetText("daily_history.js"));
        runScript(readAssetText("app_links.js"));
        // In the handshake path webReady is already set, so the bridge script and the current
        // foreground visibility are applied here too.
        if (webView != null && webReady) {
            runScript(buildNativeBridgeScript());
            runScript("window.MMXYouthPlayer&&window.MMXYouthPlayer.setVisible(" + foreground + ");");
        }
        // Pushes the stored playing, preparing and quality values to the quality wires, if both
        // the wires object and the bridge state exist by now.
        runScript("window.MMXQualityWires&&window.__MMX_NATIVE_STATE_213__&&window.MMXQualityWires.update(window.__MMX_NATIVE_STATE_213__.playing,window.__MMX_NATIVE_STATE_213__.preparing,window.__MMX_NATIVE_STATE_213__.quality);");
    }

    /**
     * fallbackShown is set before the task is posted, so later calls do nothing even if that task
     * never completes; nothing in this class resets it.
     */
    public final void showFallbackPage() {
        if (fallbackShown || webView == null) return;
        fallbackShown = true;
        runOnUiThread(new ActivityTask(this, 3));
    }

    /**
     * Wraps each script in an UpdateResultTask for the UI thread, so it may be called from any
     * thread. Called on the UI thread it runs at once; from other threads it is queued in call
     * order.
     */
    public final void runScript(String script) {
        runOnUiThread(new UpdateResultTask(this, script, 2));
    }

    /**
     * The status JSON is inlined as an object-literal argument, and the call is guarded so it does
     * nothing until the bridge proxy exists on the page. Nothing is sent while in the background,
     * before the handshake, or for a null status.
     */
    public final void pushProxyStatus(JSONObject status) {
        if (foreground && webReady && webView != null && status != null) {
            runScript("window.__MMX_NATIVE_PROXY_213__&&window.__MMX_NATIVE_PROXY_213__(" + status.toString() + ");");
        }
    }

    /**
     * Goes back in WebView history only when there is history and the current page is outside the
     * radio origin, such as an external page opened in the view. On a radio page, or with no
     * history, the task is moved to the background instead, which keeps the activity rather than
     * finishing it.
     */
    public final void navigateBack() {
        WebView view = webView;
        if (view != null && view.canGoBack()) {
            String url = webView.getUrl();
            if (url != null && !url.startsWith("https://radio.nightwave.example/")) {
                webView.goBack();
                return;
            }
        }
        moveTaskToBack(true);
    }

    /**
     * Handles channel messages of the form {"method":...,"arg":...}. Null messages and those over
     * 1024 chars are dropped, and malformed JSON or any exception from a handler is swallowed.
     * play defaults to quality 128 and setVolume to 100 when arg is missing or cannot be read as a
     * number.
     */
    public final void handleBridgeMessage(String message) {
        if (message != null && message.length() <= 1024) {
            try {
                JSONObject object = new JSONObject(message);
                WebBridge bridge = new WebBridge(this);
                switch (object.optString("method", "")) {
                    case "play":
                        bridge.play(object.optInt("arg", 128));
                        break;
                    case "stop":
                        bridge.stop();
                        return;
                    case "setVolume":
                        bridge.setVolume(object.optInt("arg", 100));
                        return;
                    // The handshake is accepted once: the WebView must show a radio page and arg
                    // must equal its current URL exactly, so a ready message from a document that
                    // has already been replaced is ignored. webReady is set before
                    // injectNativeBridge because that method's final part checks it.
                    case "radioUiReady":
                        if (!webReady) {
                            WebView view = webView;
                            if (view != null && isRadioUrl(view.getUrl())
                                    && object.optString("arg").equals(webView.getUrl())) {
                                webReady = true;
                                injectNativeBridge();
                                setYouthPlayerVisible(foreground);
                                bridge.requestStatus();
                                return;
                            }
                        }
                        break;
                    case "requestStatus":
                        bridge.requestStatus();
                        return;
                    case "openFacebook":
                        bridge.openFacebook();
                        return;
                    case "openCast":
                        bridge.openCast();
                        return;
                    case "openRadioPushSettings":
                        bridge.openRadioPushSettings();
                        return;
                    default:
                        break;
                }
            } catch (Exception ignored) {
            }
        }
    }

    public UpdateInfo pendingUpdate;
    public AlertDialog alertDialog;
    /**
     * volatile makes the write in onDestroy visible to any other thread that reads it.
     */
    public volatile boolean destroyed;

    /**
     * Requires the activity in the foreground, focused, not finishing or destroyed, with no
     * pending permission request, no open dialog, and a Firebase app for radio push.
     */
    public final boolean canShowDialog() {
        return foreground && !destroyed && !isFinishing()
                && hasWindowFocus()
                && !weatherPermissionPending && !radioPushPermissionPending
                && alertDialog == null
                && RadioPush.hasFirebaseApp();
    }

    /**
     * The dialog is shown only while resumeState.inForeground is true (set in onResume), the
     * download link was not opened, no permission request is pending, and no other dialog is
     * open. A version code is shown at most once, and non-positive codes are never shown. notes
     * must be non-null.
     */
    public final void maybeShowUpdateDialog() {
        UpdateInfo update = pendingUpdate;
        if (update != null) {
            boolean canShow = !destroyed && !isFinishing() && !isDestroyed() && hasWindowFocus()
                    && alertDialog == null && !weatherPermissionPending && !radioPushPermissionPending;
            SessionMetrics metrics = resumeState;
            long versionCode = update.versionCode;
            if (metrics.inForeground && !metrics.downloadOpened && canShow && versionCode > 0L
                    && versionCode != metrics.shownUpdateCode) {
                String versionName = update.versionName;
                String notes = update.notes;
                String downloadUrl = update.downloadUrl;
                boolean mandatory = update.mandatory;
                if (!destroyed && !isFinishing() && !isDestroyed()) {
                    // The trimmed version name is shown when it has content, otherwise the code,
                    // so a blank name with code 215 shows 215. notes is trimmed too and replaced
                    // by the no-notes text when empty.
                    String version = versionName != null && !versionName.trim().isEmpty()
                            ? versionName.trim() : String.valueOf(versionCode);
                    String message = new StringBuilder().append(getString(R.string.update_available, version)).append("\n\n")
                            .append(notes.trim().isEmpty() ? getString(R.string.update_no_notes) : notes.trim()).toString();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.update_title)
                            .setMessage(message)
                            .setPositiveButton(R.string.update_download, new DownloadLinkClickListener(this, downloadUrl));
                    // A mandatory update gets no Later button and cannot be dismissed with back or
                    // by touching outside, leaving only the download button.
                    if (!mandatory) {
                        builder.setNegativeButton(R.string.update_later, null);
                    }
                    AlertDialog dialog = builder.create();
                    boolean cancelable = !mandatory;
                    dialog.setCancelable(cancelable);
                    dialog.setCanceledOnTouchOutside(cancelable);
                    dialog.setOnDismissListener(new DialogDismissListener(this, dialog));
                    try {
                        // alertDialog and shownUpdateCode are recorded only after show() succeeds.
                        // On failure pendingUpdate is kept, so a later call retries the same
                        // update.
                        dialog.show();
                        alertDialog = dialog;
                        resumeState.shownUpdateCode = versionCode;
                    } catch (RuntimeException exception) {
                        return;
                    }
                    pendingUpdate = null;
                }
            }
        }
    }

    /**
     * The pending flag is raised before the request so no dialog opens while the system prompt may
     * be up. If the request call throws, the flag is dropped and the requested marker is not
     * stored; otherwise notification_permission_requested is written to the radio_push preferences
     * asynchronously through apply.
     */
    public final void requestNotificationPermission() {
        radioPushPermissionPending = true;
        try {
            PermissionUtils.requestNotificationPermissions(this,
                    new String[] { Manifest.permission.POST_NOTIFICATIONS });
        } catch (RuntimeException exception) {
            radioPushPermissionPending = false;
            return;
        }
        getSharedPreferences("radio_push", Context.MODE_PRIVATE).edit()
                .putBoolean("notification_permission_requested", true).apply();
    }

    /**
     * On API 26 and up ServiceStarter starts the service in the foreground, and below that
     * startService is used. If the first attempt throws anything, startService is tried once more
     * and its failure is ignored, so callers never see an exception.
     */
    public final void sendServiceAction(String action) {
        Intent intent = new Intent(this, NativeRadioService.class)
                .setAction(action);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceStarter.startForegroundService(this, intent);
            } else {
                startService(intent);
            }
        } catch (Throwable exception) {
            try {
                startService(intent);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Does nothing until the handshake. When becoming visible the pending status is pushed first,
     * so the page has current data before its visibility hooks run; pushProxyStatus also needs
     * foreground, which onResume sets before calling here. Each page hook is called only if it
     * exists.
     */
    public final void setYouthPlayerVisible(boolean visible) {
        if (webView != null && webReady) {
            if (visible) pushProxyStatus(pendingStatus);
            runScript("window.MMXYouthPlayer&&window.MMXYouthPlayer.setVisible("
                    + visible + ");"
                    + "window.MMXRadioProgrammeAndroid&&window.MMXRadioProgrammeAndroid.setVisible&&window.MMXRadioProgrammeAndroid.setVisible("
                    + visible + ");"
                    + "window.MMXNativeApp&&window.MMXNativeApp.setVisible&&window.MMXNativeApp.setVisible("
                    + visible + ");"
                    + "window.MMXRadioLiveCover&&window.MMXRadioLiveCover.setNativeVisible&&window.MMXRadioLiveCover.setNativeVisible("
                    + visible + ");");
        }
    }

    // Fragment host delegation: lifecycle events are forwarded to the hosted fragment manager.
    public final FragmentHostController fragmentController =
            new FragmentHostController(19, new androidx.fragment.app.m_2(this));

    public final t_2 lifecycleRegistry =
            new t_2(this);

    /**
     * created turns true on the first start and stays true; stopped starts true and is toggled by
     * startFragments and stopFragments; resumed follows resumeFragments and dispatchPause. All
     * three are printed by dump.
     */
    public boolean created;
    public boolean stopped = true;
    public boolean resumed;

    /**
     * Prints the local activity state, tagged with the object's identity hash in hex, under a
     * deeper prefix, then appends the hosted fragment manager's own dump.
     */
    @Override
    public final void dump(String prefix, FileDescriptor descriptor, PrintWriter writer, String[] args) {
        super.dump(prefix, descriptor, writer, args);
        writer.print(prefix);
        writer.print("Local FragmentActivity ");
        writer.print(Integer.toHexString(System.identityHashCode(this)));
        writer.println(" State:");
        String innerPrefix = prefix + "  ";
        writer.print(innerPrefix);
        writer.print("mCreated=");
        writer.print(created);
        writer.print(" mResumed=");
        writer.print(resumed);
        writer.print(" mStopped=");
        writer.print(stopped);
        if (getApplication() != null) {
            N_2 store = d();
            z_2 provider = new z_2(store, LoaderStore.FACTORY);
            String canonicalName = LoaderStore.class.getCanonicalName();
            if (canonicalName == null) {
                throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
            }
            IntMap loaders = ((LoaderStore) provider.T(LoaderStore.class,
                    "androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(canonicalName))).loaders;
            if (loaders.size > 0) {
                writer.print(innerPrefix);
                writer.println("Loaders:");
                if (loaders.size > 0) {
                    if (loaders.values[0] != null) {
                        throw new ClassCastException();
                    }
                    writer.print(innerPrefix);
                    writer.print("  #");
                    writer.print(loaders.keys[0]);
                    writer.print(": ");
                    throw null;
                }
            }
        }
        ((androidx.fragment.app.m_2) fragmentController.host).l.p(prefix, descriptor, writer, args);
    }

    /**
     * A view produced by the hosted fragment machinery wins; only a null result falls back to the
     * platform's onCreateView. The two overloads differ only in whether a parent is passed.
     */
    @Override
    public final View onCreateView(View parent, String name,
            Context context, AttributeSet attrs) {
        View created = ((androidx.fragment.app.m_2) fragmentController.host).l.f.onCreateView(parent, name, context, attrs);
        return created != null ? created : super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public final View onCreateView(String name, Context context,
            AttributeSet attrs) {
        View created = ((androidx.fragment.app.m_2) fragmentController.host).l.f.onCreateView(null, name, context, attrs);
        return created != null ? created : super.onCreateView(name, context, attrs);
    }

    /**
     * State is marked not saved before super delivers the result; onNewIntent,
     * onConfigurationChanged and the permission result path keep the same order.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        fragmentController.noteStateNotSaved();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After super handles the change, each non-null fragment in the host's list is notified with
     * the new configuration.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        fragmentController.noteStateNotSaved();
        super.onConfigurationChanged(newConfig);
        for (androidx.fragment.app.i_2 fragment :
                ((androidx.fragment.app.m_2) fragmentController.host).l.c.c0()) {
            if (fragment != null) fragment.n(newConfig);
        }
    }

    /**
     * Order matters: super.onCreate first, then ON_CREATE to lifecycleRegistry, then the fragment
     * manager update. The same reset of three fields to false followed by a numbered call recurs
     * in startFragments and onPostResume with 4, 5 and 7, while stopFragments sets two of those
     * fields to true before its call.
     */
    public final void dispatchCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleRegistry.d(androidx.lifecycle.Lifecycle.Event.ON_CREATE);
        w_2 fm = ((androidx.fragment.app.m_2) fragmentController.host).l;
        fm.y = false;
        fm.z = false;
        fm.F.h = false;
        fm.o(1);
    }

    /**
     * Both branches call super and return true regardless of its result, so the options panel is
     * always treated as created.
     */
    @Override
    public final boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            super.onCreatePanelMenu(featureId, menu);
            getMenuInflater();
            ((androidx.fragment.app.m_2) fragmentController.host).l.i();
            return true;
        }
        super.onCreatePanelMenu(featureId, menu);
        return true;
    }

    /**
     * destroyed is set first so other threads see it before teardown starts. The dialog, cast
     * listeners, posted callbacks and background worker are released before the WebView, and each
     * WebView step sits in its own try so one failure does not skip the rest. webView is nulled so
     * later calls that check it do nothing, and the super and fragment teardown run last.
     */
    @Override
    public final void onDestroy() {
        destroyed = true;

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        CastController controller = castController;
        if (controller != null) {
            CastContext castContext = controller.castContext;
            controller.destroyed = true;
            // The controller is marked destroyed and unregistered before its cast listeners are
            // removed.
            CastController.castStateListeners.remove(controller.stateObserver);
            RemoteMediaClient player = controller.activeSession;
            if (player != null) {
                player.unregisterCallback(controller.clientCallback);
            }
            if (castContext != null) {
                castContext.removeCastStateListener(controller.stateListener);
                castContext.getSessionManager().removeSessionManagerListener(controller, CastSession.class);
            }
        }

        mainHandler.removeCallbacksAndMessages(null);

        // shutdownNow interrupts a running task and discards queued ones, so work submitted to
        // backgroundExecutor must tolerate being cut off.
        backgroundExecutor.shutdownNow();

        if (webView != null) {
            try {
                webView.removeJavascriptInterface("DorteTraNative");
            } catch (Throwable ignored) {
            }
            try {
                webView.stopLoading();
            } catch (Throwable ignored) {
            }
            try {
                webView.destroy();
            } catch (Throwable ignored) {
            }
            webView = null;
        }

        dispatchDestroy();
    }

    /**
     * Runs super.onDestroy, then the fragment manager's teardown, then ON_DESTROY to the lifecycle
     * registry.
     */
    public final void dispatchDestroy() {
        super.onDestroy();
        ((androidx.fragment.app.m_2) fragmentController.host).l.j();
        lifecycleRegistry.d(androidx.lifecycle.Lifecycle.Event.ON_DESTROY);
    }

    /**
     * After super, each non-null fragment in the host's list is notified; the same loop shape
     * serves multi-window and picture-in-picture changes.
     */
    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        for (androidx.fragment.app.i_2 fragment :
                ((androidx.fragment.app.m_2) fragmentController.host).l.c.c0()) {
            if (fragment != null) fragment.p();
        }
    }

    /**
     * The activity's own handling wins; only when super returns false are options and context menu
     * items passed to the fragment manager, and other panel ids return false.
     */
    @Override public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item)) return true;
        switch (featureId) {
            case Window.FEATURE_OPTIONS_PANEL: return ((androidx.fragment.app.m_2) fragmentController.host).l.k();
            case Window.FEATURE_CONTEXT_MENU: return ((androidx.fragment.app.m_2) fragmentController.host).l.h();
            default: return false;
        }
    }

    @Override public final void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        for (androidx.fragment.app.i_2 fragment :
                ((androidx.fragment.app.m_2) fragmentController.host).l.c.c0()) {
            if (fragment != null) fragment.q();
        }
    }

    @Override public final void onNewIntent(Intent intent) {
        fragmentController.noteStateNotSaved();
        super.onNewIntent(intent);
    }

    /**
     * Only the options panel closing is forwarded to the fragment manager, and that happens before
     * super.
     */
    @Override public final void onPanelClosed(int featureId, Menu menu) {
        switch (featureId) {
            case Window.FEATURE_OPTIONS_PANEL: ((androidx.fragment.app.m_2) fragmentController.host).l.l(); break;
            default: break;
        }
        super.onPanelClosed(featureId, menu);
    }

    /**
     * foreground is cleared first so status pushes stop immediately. Removing both callbacks keeps
     * the delayed refresh and the status refresher from running in the background until onResume
     * reposts them. pauseTimers pauses timers for every WebView in the process, not just this one,
     * and is paired with resumeTimers in onResume.
     */
    @Override public final void onPause() {
        foreground = false;
        long nowMs = SystemClock.elapsedRealtime();
        // resumeState.inForeground is false from here on, and onResume sets it back to true.
        // backgroundSinceMs records when the background time started, for the one-minute check in
        // onResume.
        resumeState.inForeground = false;
        resumeState.backgroundSinceMs = nowMs;
        mainHandler.removeCallbacks(delayedRefresh);
        mainHandler.removeCallbacks(statusRefresher);
        setYouthPlayerVisible(false);
        if (webView != null) {
            try { webView.onPause(); } catch (Throwable ignored) {}
            try { webView.pauseTimers(); } catch (Throwable ignored) {}
        }
        dispatchPause();
    }
    /**
     * super.onPause runs first, then resumed is cleared, the fragment manager is updated and
     * ON_PAUSE is sent.
     */
    public final void dispatchPause() {
        super.onPause();
        resumed = false;
        ((androidx.fragment.app.m_2) fragmentController.host).l.o(5);
        lifecycleRegistry.d(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
    }

    @Override public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        for (androidx.fragment.app.i_2 fragment :
                ((androidx.fragment.app.m_2) fragmentController.host).l.c.c0()) {
            if (fragment != null) fragment.r();
        }
    }

    /**
     * ON_RESUME reaches lifecycleRegistry here, after super.onPostResume, rather than in onResume.
     */
    @Override public final void onPostResume() {
        super.onPostResume();
        lifecycleRegistry.d(androidx.lifecycle.Lifecycle.Event.ON_RESUME);
        w_2 fm = ((androidx.fragment.app.m_2) fragmentController.host).l;
        fm.y = false;
        fm.z = false;
        fm.F.h = false;
        fm.o(7);
    }


    /**
     * Example: paused at 100,000 ms and resumed at 130,000 ms gives 30,000 ms, under a minute, so
     * there is no refresh unless refreshDue was already set. Resumed at 170,000 ms gives 70,000
     * ms, and delayedRefresh is posted for 700 ms later. The nowMs >= backgroundSinceMs test
     * rejects a start time later than now, and -1 means no time was recorded.
     */
    @Override public final void onResume() {
        resumeFragments();
        foreground = true;
        long nowMs = SystemClock.elapsedRealtime();
        resumeState.inForeground = true;
        // A refresh is due on first start or after staying in the background for at least a minute.
        boolean warm = resumeState.refreshDue
                || (resumeState.backgroundSinceMs >= 0 && nowMs >= resumeState.backgroundSinceMs
                && nowMs - resumeState.backgroundSinceMs >= 60_000L);
        resumeState.refreshDue = warm;
        resumeState.backgroundSinceMs = -1L;
        // An opened download link overrides warmth: no delayed refresh is scheduled, and the next
        // resume starts cold.
        if (resumeState.downloadOpened) {
            resumeState.downloadOpened = false;
            resumeState.refreshDue = false;
            warm = false;
        }
        // Removing before posting keeps at most one delayedRefresh queued, even after rapid
        // resumes.
        if (warm) {
            updateRetries = 0;
            mainHandler.removeCallbacks(delayedRefresh);
            mainHandler.postDelayed(delayedRefresh, 700L);
        }
        // statusRefresher is reposted on every resume, warm or not, replacing any queued instance.
        mainHandler.removeCallbacks(statusRefresher);
        mainHandler.post(statusRefresher);
        if (webView != null) {
            try { webView.resumeTimers(); } catch (Throwable ignored) {}
            try { webView.onResume(); } catch (Throwable ignored) {}
        }
        // Page visibility is restored after the WebView resumes; push registration, the push
        // status and a FORCE_REFRESH to the service follow.
        setYouthPlayerVisible(true);
        RadioPush.scheduleRegistration(this);
        pushRadioPushStatus();
        sendServiceAction("hu.dortetra.radio.action.FORCE_REFRESH");
    }
    /**
     * Marks state not saved, runs super.onResume and sets resumed before calling the fragment
     * manager.
     */
    public final void resumeFragments() {
        fragmentController.noteStateNotSaved();
        super.onResume();
        resumed = true;
        ((androidx.fragment.app.m_2) fragmentController.host).l.s(true);
    }

    /**
     * The receiver is registered on each start and unregistered in onStop. Below API 33 only
     * senders holding the internal status permission can deliver to it. UI_VISIBLE is sent after
     * registration, so a status broadcast the service sends in reply can already be received.
     */
    @Override public final void onStart() {
        startFragments();
        IntentFilter statusFilter = new IntentFilter("hu.dortetra.radio.broadcast.STATUS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ServiceStarter.registerReceiverCompat(this, statusReceiver, statusFilter);
        } else {
            registerReceiver(statusReceiver, statusFilter,
                    "hu.dortetra.radio.permission.INTERNAL_STATUS", null);
        }
        sendServiceAction("hu.dortetra.radio.action.UI_VISIBLE");
    }
    /**
     * The first start runs an extra fragment manager step, guarded by created, before the ON_START
     * event; every start then ends with the step numbered 5.
     */
    public final void startFragments() {
        fragmentController.noteStateNotSaved();
        androidx.fragment.app.m_2 host = (androidx.fragment.app.m_2) fragmentController.host;
        super.onStart();
        stopped = false;
        if (!created) {
            created = true;
            w_2 fm = host.l;
            fm.y = false;
            fm.z = false;
            fm.F.h = false;
            fm.o(4);
        }
        host.l.s(true);
        lifecycleRegistry.d(androidx.lifecycle.Lifecycle.Event.ON_START);
        w_2 fm = host.l;
        fm.y = false;
        fm.z = false;
        fm.F.h = false;
        fm.o(5);
    }

    /**
     * Like onCreatePanelMenu, both branches return true regardless of super's result.
     */
    @Override public final boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            super.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, view, menu);
            ((androidx.fragment.app.m_2) fragmentController.host).l.n();
            return true;
        }
        super.onPreparePanel(featureId, view, menu);
        return true;
    }

    /**
     * Fragments get the result first. Code 4343 only clears the location flag. For code 4344 push
     * is enabled when the first result is granted and notifications can be posted; an empty result
     * array, as when the prompt is dismissed, counts as denied and only reschedules registration.
     * In both 4344 outcomes the page's push status is refreshed.
     */
    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        dispatchPermissionResult(requestCode, permissions, grantResults);
        if (requestCode == 4343) {
            weatherPermissionPending = false;
        } else if (requestCode == 4344) {
            radioPushPermissionPending = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && RadioPush.canPostNotifications(this)) {
                RadioPush.setEnabled(this, true);
            } else {
                RadioPush.scheduleRegistration(this);
            }
            pushRadioPushStatus();
        }
    }

    public final void dispatchPermissionResult(int requestCode, String[] permissions,
            int[] grantResults) {
        fragmentController.noteStateNotSaved();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override public final void onStateNotSaved() {
        fragmentController.noteStateNotSaved();
    }

    /**
     * UI_HIDDEN goes out before the activity stops. Unregistering throws if the receiver was never
     * registered, for example when registration failed in onStart, and that error is ignored.
     */
    @Override public final void onStop() {
        sendServiceAction("hu.dortetra.radio.action.UI_HIDDEN");
        stopFragments();
        try {
            unregisterReceiver(statusReceiver);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Repeats the recursive pass until one returns false, that is, until a full pass finds no
     * fragment whose state is at or past STARTED.
     */
    public final void stopFragments() {
        super.onStop();
        stopped = true;
        while (stopFragmentsRecursive(((androidx.fragment.app.m_2) fragmentController.host).l)) {
            /* intentional no-op */
        }
        w_2 fm = ((androidx.fragment.app.m_2) fragmentController.host).l;
        fm.z = true;
        fm.F.h = true;
        fm.o(4);
        lifecycleRegistry.d(androidx.lifecycle.Lifecycle.Event.ON_STOP);
    }

    /**
     * Walks the fragment list depth first: when a fragment's y host has a non-null m, the manager
     * returned by f() is walked before the fragment itself is checked. A fragment whose lifecycle
     * state compares at or above STARTED is acted on and counted. Returns true if anything at any
     * depth was counted, which keeps stopFragments looping.
     */
    public static boolean stopFragmentsRecursive(w_2 manager) {
        boolean didAny = false;
        for (androidx.fragment.app.i_2 f : manager.c.c0()) {
            if (f == null) continue;
            androidx.fragment.app.m_2 fragmentHost = f.y;
            if ((fragmentHost == null ? null : fragmentHost.m) != null)
                didAny |= stopFragmentsRecursive(f.f());
            if (f.Q.c.compareTo(androidx.lifecycle.Lifecycle.State.STARTED) >= 0) {
                f.Q.g();
                didAny = true;
            }
        }
        return didAny;
    }
}
