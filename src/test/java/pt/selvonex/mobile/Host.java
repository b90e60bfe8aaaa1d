/*
 * Builds MainActivity under Robolectric and gives the tests its views, found by fixed child
 * positions in the shell, together with a local HTTP server that answers the https requests made
 * through java.net.URL. The static setup starts the server on a free port of 127.0.0.1. Once per
 * JVM it also installs a URL handler factory that rewrites each https URL to that server, with the
 * original host as the first path segment. Tests fill the answers with answer or release and empty
 * them with clear. start runs the activity through resume and waits for the update gate, while
 * create stops after start so a case can look before resume.
 */
package pt.selvonex.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as its host does, with every https address routed to a local server that
 * answers what the test sets under "/host/path" (the release server, the store CDNs), 404 else.
 */
final class Host {
    /**
     * The site's start page; cases compare loaded URLs against it.
     */
    static final String HOME = "https://selvonex.pt/";
    /**
     * Server path for the release JSON; the server keys its answers by "/" plus the host plus the
     * file of the rewritten URL.
     */
    static final String RELEASE = "/app-updates.example/app-release.json";
    /**
     * Maps a path to {status, content type, body}; it is concurrent because the server's thread
     * reads it while tests write it.
     */
    private static final Map<String, Object[]> ANSWERS = new ConcurrentHashMap<>();

    static {
        try {
            // Port 0 lets the system pick a free port, and a backlog of 0 means the system
            // default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Unknown paths get a 404 with an empty body.
                Object[] answer = ANSWERS.getOrDefault(exchange.getRequestURI().getPath(),
                        new Object[]{404, "text/plain", new byte[0]});
                byte[] body = (byte[]) answer[2];
                exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
                // A length of -1 tells HttpServer there is no body, which an empty answer needs; 0
                // would mean a chunked body instead.
                exchange.sendResponseHeaders((int) answer[0], body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            // The port goes into a system property because the handler factory, set only once,
            // reads it on each connection and so reaches the server of the latest load.
            System.setProperty("selvonex.port", String.valueOf(server.getAddress().getPort()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // A JVM takes one factory; Robolectric may load this class once per sandbox.
        if (System.getProperty("selvonex.routed") == null) {
            System.setProperty("selvonex.routed", "true");
            // Returning null for other protocols leaves http and the rest to the JVM's default
            // handlers, which the rewritten http URL then uses.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty("selvonex.port") + "/"
                            + url.getHost() + url.getFile()).openConnection();
                }
            });
        }
    }

    /**
     * Kept so cases can drive pause, stop, restart, resume and destroy themselves.
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final ViewGroup shell;
    final View updateScreen;
    final TextView updateMessage;
    final View updateDownload;
    final ViewGroup content;
    final WebView site;
    final View progress;
    final ViewGroup errorPanel;
    final View loadingCover;
    final ViewGroup adSlot;
    final View navigation;
    final TextView[] tabs = new TextView[5];

    private Host(Bundle state) {
        // create(state) restores saved state when state is non-null; the chain stops at start so
        // resume stays with the caller.
        controller = Robolectric.buildActivity(MainActivity.class).create(state).start();
        activity = controller.get();
        // The shell is the content view's first child; its children are the update screen, the
        // content, the ad slot and the navigation, in that order.
        shell = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup update = (ViewGroup) shell.getChildAt(0);
        updateScreen = update;
        updateMessage = (TextView) update.getChildAt(1);
        updateDownload = update.getChildAt(2);
        content = (ViewGroup) shell.getChildAt(1);
        site = (WebView) content.getChildAt(0);
        progress = content.getChildAt(1);
        errorPanel = (ViewGroup) content.getChildAt(2);
        loadingCover = content.getChildAt(3);
        adSlot = (ViewGroup) shell.getChildAt(2);
        navigation = shell.getChildAt(3);
        ViewGroup bar = (ViewGroup) ((ViewGroup) navigation).getChildAt(0);
        // The navigation's first child is the tab bar; its first five children are the tabs, from
        // 0 (home) to 4 (the menu).
        for (int i = 0; i < tabs.length; i++) tabs[i] = (TextView) bar.getChildAt(i);
    }

    static void clear() {
        // Only the answers are cleared; the server and the URL factory stay for the whole JVM.
        ANSWERS.clear();
    }

    static void answer(String path, int status, String type, byte[] body) {
        ANSWERS.put(path, new Object[]{status, type, body});
    }

    static void release(String json) {
        answer(RELEASE, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Creates and starts the app; the update gate runs from resume. */
    static Host create(Bundle state) {
        return new Host(state);
    }

    /** Starts the app and waits for the update gate's first answer. */
    static Host start() {
        return new Host(null).resume();
    }

    Host resume() {
        controller.resume().visible();
        // The gate's first answer either hides the update screen or shows the download button;
        // either one ends the wait.
        await(() -> updateScreen.getVisibility() == View.GONE || updateDownload.getVisibility() == View.VISIBLE);
        return this;
    }

    /** Runs the main looper until the condition holds; the gate's fetch runs on a thread of its own. */
    static void await(BooleanSupplier done) {
        // A wall-clock limit of 10 seconds, because the fetch thread needs real time, not looper
        // time.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling before each check delivers whatever the fetch thread posted to the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // A short sleep gives the fetch thread real time between idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    WebViewClient client() {
        // The client the activity set on the WebView, so cases can feed it events directly.
        return shadowOf(site).getWebViewClient();
    }

    WebChromeClient chrome() {
        return shadowOf(site).getWebChromeClient();
    }

    /** A GET request as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // isRedirect false and hasGesture true model a plain tap on a link.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    int selectedTab() {
        // Index of the first selected tab, or -1 when none is selected.
        for (int i = 0; i < tabs.length; i++) if (tabs[i].isSelected()) return i;
        return -1;
    }
}
