/*
 * Hosts the selvonex.pt website in a WebView inside a native shell with a bottom tab bar, an ad
 * panel run by SelvonexAds and a full-screen update notice. UpdateGate decides when the site may
 * appear. Its callback either blocks everything behind the update screen, or on the first clear
 * answer restores or loads the site and starts ads. The WebViewClient hides web ad and consent
 * hosts, fetches some store images natively, keeps selvonex links in the view and sends other
 * links to external apps. Each page load re-syncs the tab highlight through updateNavigation.
 * Camera access for the page is granted only through a one-prompt-at-a-time runtime permission
 * flow.
 */
package pt.selvonex.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * Request code for the runtime CAMERA prompt; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int BARCODE_CAMERA_PERMISSION = 101;
    private static final String HOME = "https://selvonex.pt/";
    /**
     * Holds one path fewer than TAB_LABELS: the fifth tab (index 4, equal to TAB_PATHS.length) is
     * Menu, which opens a dialog instead of loading a path.
     */
    private static final String[] TAB_PATHS = {"/", "/supermercados", "/lista-compras", "/combustiveis"};
    private static final String[] TAB_LABELS = {"Início", "Produtos", "Listas", "Postos", "Menu"};
    private static final int[] TAB_ICONS = {
            R.drawable.tab_home,
            R.drawable.tab_store,
            R.drawable.tab_list,
            R.drawable.tab_fuel,
            R.drawable.tab_menu,
    };
    /**
     * The script returns early when an element with id selvonex-app-style already exists. It is
     * run from both onPageCommitVisible and onPageFinished, so the stylesheet is added at most
     * once per document.
     */
    private static final String APP_LAYOUT = """
            (function(){if(document.getElementById('selvonex-app-style'))return;const s=document.createElement('style');s.id='selvonex-app-style';s.textContent='.adsense-wrapper, ins.adsbygoogle,[class*="AdBanner_ad_banner_wrapper"], [class*="AdBanner_ad_between_section"]{display:none!important}[class*="_adSlot__"]:has(> .adsense-wrapper){display:none!important}';s.textContent+='.selvonex-navbar .navbar-toggler{display:none!important}.selvonex-navbar .navbar-collapse:not(.show){display:none!important}.selvonex-navbar .navbar-collapse.show{display:flex!important;flex-direction:column;position:fixed;bottom:0;left:0;right:0;align-items:stretch;max-height:55vh;overflow:auto;background:#fff;padding:12px max(16px,calc((100vw - 680px)/2)) 16px;box-shadow:0 -8px 24px #18361e26}.selvonex-navbar .navbar-nav{flex-direction:column;margin:0!important}.selvonex-navbar .selvonex-auth{margin:8px 0 0!important}.selvonex-navbar .container{flex-wrap:wrap!important}.selvonex-navbar .selvonex-logo{max-height:50px;width:auto}.selvonex-app-promo{display:none!important}.catalogue-grid{gap:12px}@media(max-width:599px){.catalogue-grid{grid-template-columns:minmax(0,1fr)}.catalogue-grid .product-card{display:grid;grid-template-columns:minmax(80px,28%) minmax(0,1fr)}.catalogue-grid .product-card-picture{height:132px;padding:12px}}@media(min-width:600px){.catalogue-grid{grid-template-columns:repeat(2,minmax(0,1fr));gap:16px}}@media(min-width:960px){.catalogue-grid{grid-template-columns:repeat(3,minmax(0,1fr));gap:20px}}';(document.head||document.documentElement).appendChild(s);})();""";
    /**
     * Indexed the same as TAB_LABELS and TAB_ICONS; createNavigation fills it and updateNavigation
     * restyles every entry on each path change.
     */
    private final TextView[] tabs = new TextView[TAB_LABELS.length];
    private WebView site;
    private ProgressBar progress;
    private View errorPanel;
    private View updateScreen;
    private View adLoadingScreen;
    private TextView updateMessage;
    private Button updateDownload;
    private SelvonexAds ads;
    private UpdateGate update;
    /**
     * Set while UpdateGate reports that an update is required. Navigation, back handling, ads and
     * camera grants all check it to stay inert.
     */
    private boolean updateRequired;
    /**
     * Becomes true once, the first time the update gate clears. Before that the WebView has loaded
     * nothing, so tab taps and back handling fall through.
     */
    private boolean siteStarted;
    /**
     * True while the system CAMERA dialog is showing, so a second page request is denied instead
     * of stacking another prompt.
     */
    private boolean cameraPromptOpen;
    /**
     * The Bundle from onCreate, held until the site first starts so WebView history can be
     * restored then, and cleared right after.
     */
    private Bundle savedWebState;
    /**
     * The page's camera request waiting on the system prompt. It is answered in
     * onRequestPermissionsResult, dropped if the page cancels it, or denied by
     * dismissCameraRequest.
     */
    private PermissionRequest pendingCameraRequest;
    /**
     * URL the error panel's retry button loads. showError replaces it with the failed URL when
     * that URL is on selvonex, otherwise with HOME.
     */
    private String retryUrl = HOME;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(0xFF2E7D32);
        getWindow().setNavigationBarColor(0xFF1B3824);
        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(0xFFFFFFFF);
        setContentView(shell);

        FrameLayout content = new FrameLayout(this);
        // Zero height with weight 1 lets the content frame take all height left after the ad panel
        // and the fixed 66dp navigation bar.
        shell.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout adPanel = new FrameLayout(this);
        shell.addView(adPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ads = new SelvonexAds(this, adPanel);

        View navigation = createNavigation();
        shell.addView(navigation, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(66)));
        updateNavigation("/");
        savedWebState = savedInstanceState;
        // WindowInsets.isVisible exists from API 30. On those versions the tab bar hides while the
        // keyboard is open, and also hides for as long as an update is required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) shell.setOnApplyWindowInsetsListener((v, insets) -> {
            boolean keyboard = insets.isVisible(WindowInsets.Type.ime());
            navigation.setVisibility(keyboard || updateRequired ? View.GONE : View.VISIBLE);
            if (!updateRequired) ads.keyboard(keyboard);
            return insets;
        });

        site = new WebView(this);
        content.addView(site, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        content.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));
        errorPanel = createErrorPanel();
        content.addView(errorPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errorPanel.setVisibility(View.GONE);
        // Branded cover over the content, toggled by showAdLoadingScreen.
        FrameLayout loading = new FrameLayout(this);
        loading.setBackgroundColor(0xFFF4F9F4);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.selvonex_logo);
        loading.addView(logo, new FrameLayout.LayoutParams(dp(84), dp(84), Gravity.CENTER));
        content.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adLoadingScreen = loading;
        // The cover is added last so it sits above the WebView, progress bar and error panel, and
        // starts hidden.
        showAdLoadingScreen(false);

        WebSettings settings = site.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptCookie(true);

        site.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Web ad and consent hosts get an empty response.
                if (isAdSenseHost(uri.getHost())) {
                    return new WebResourceResponse(
                            "text/plain", "UTF-8", 204, "No Content", null,
                            new ByteArrayInputStream(new byte[0]));
                }
                if (isStoreImage(request)) return loadStoreImage(uri);
                // Returning null lets the WebView perform the request itself.
                return null;
            }

            @Override public void onPageCommitVisible(WebView view, String url) {
                // Running here as well as in onPageFinished applies the stylesheet as soon as the
                // page is first drawn, before slow subresources finish.
                applyAppLayout(view, url);
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning false keeps subframe loads and selvonex main-frame links inside the
                // WebView; any other main-frame link goes to openExternal and the WebView stays
                // put.
                if (!request.isForMainFrame() || isSelvonex(uri)) return false;
                openExternal(uri);
                return true;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // A new load clears a previous error; onProgressChanged then shows the progress
                // bar again because the panel is gone.
                errorPanel.setVisibility(View.GONE);
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) showError(request.getUrl());
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only 5xx responses on the main frame show the error panel; 4xx pages are left to
                // render.
                if (request.isForMainFrame() && response.getStatusCode() >= 500) showError(request.getUrl());
            }

            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                // Also covers in-page history changes, so the tab highlight follows navigation
                // that does not finish a full page load.
                updateNavigation(Uri.parse(url).getPath());
            }

            @Override public void onPageFinished(WebView view, String url) {
                applyAppLayout(view, url);
                updateNavigation(Uri.parse(url).getPath());
                // Writes cookies to storage after each page, so a session survives if the process
                // is killed.
                CookieManager.getInstance().flush();
            }
        });
        site.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                handleCameraRequest(request);
            }

            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                if (pendingCameraRequest == request) pendingCameraRequest = null;
            }

            @Override public void onProgressChanged(WebView view, int value) {
                progress.setProgress(value);
                // The progress bar shows only while loading is below 100 and no error is on
                // screen, so it never draws over the error panel.
                progress.setVisibility(value < 100 && errorPanel.getVisibility() != View.VISIBLE
                        ? View.VISIBLE : View.GONE);
            }
        });
        // Downloads leave the WebView; openExternal ignores schemes other than http, https, mailto
        // and tel.
        site.setDownloadListener((url, agent, disposition, type, length) -> openExternal(Uri.parse(url)));
        updateScreen = createUpdateScreen();
        // Index 0 places the update screen above the content frame with the same weight. Its
        // initial text asks the user to wait while updates are checked, and it covers the shell
        // until the gate answers.
        shell.addView(updateScreen, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Runs on each answer from UpdateGate: true locks the app behind the update screen, false
        // shows the site and starts it the first time or reloads it after a lock.
        update = new UpdateGate(this, required -> {
            if (required) {
                updateRequired = true;
                // The pending camera request is denied and loading stops, so nothing from the site
                // keeps running behind the update screen.
                dismissCameraRequest();
                site.stopLoading();
                ads.stop();
                content.setVisibility(View.GONE);
                adPanel.setVisibility(View.GONE);
                navigation.setVisibility(View.GONE);
                updateMessage.setText("Atualiza o Selvonex para continuar. Abre o APK descarregado para instalar a nova versão.");
                updateDownload.setVisibility(View.VISIBLE);
                updateScreen.setVisibility(View.VISIBLE);
                return;
            }
            // Captures whether the app was locked before, because only a lock lifting needs the
            // tab bar and ad panel brought back and the page reloaded.
            boolean reload = updateRequired;
            updateRequired = false;
            updateScreen.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            if (reload) {
                navigation.setVisibility(View.VISIBLE);
                adPanel.setVisibility(View.INVISIBLE);
            }
            if (!siteStarted) {
                siteStarted = true;
                // restoreState returns null when the bundle holds no WebView state; in that case,
                // or with no bundle, the home page loads.
                if (savedWebState == null || site.restoreState(savedWebState) == null) site.loadUrl(HOME);
                savedWebState = null;
                ads.requestConsent();
                ads.start();
            } else if (reload) {
                site.reload();
                ads.start();
            }
        });
        // Keep the website hidden until the update check has answered.
        content.setVisibility(View.GONE);
    }

    /**
     * Denies anything other than a single video-capture resource requested by a selvonex origin
     * while the WebView itself shows a selvonex page. Example: a request for video and audio
     * together has two resources and is denied.
     */
    private void handleCameraRequest(PermissionRequest request) {
        String[] resources = request.getResources();
        if (updateRequired || !isSelvonex(request.getOrigin()) || !isTrustedPage()
                || resources.length != 1 || !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resources[0])) {
            request.deny();
            return;
        }
        // If CAMERA is already held the page gets the camera without any prompt.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            return;
        }
        // Only one request can wait on the system prompt; later ones are denied, not queued.
        if (cameraPromptOpen) {
            request.deny();
            return;
        }
        pendingCameraRequest = request;
        cameraPromptOpen = true;
        requestPermissions(new String[]{Manifest.permission.CAMERA}, BARCODE_CAMERA_PERMISSION);
    }

    /**
     * Checks the WebView's current URL, not the request origin, so a selvonex frame is refused if
     * the top page is elsewhere.
     */
    private boolean isTrustedPage() {
        String url = site.getUrl();
        return url != null && isSelvonex(Uri.parse(url));
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != BARCODE_CAMERA_PERMISSION) return;
        cameraPromptOpen = false;
        PermissionRequest pending = pendingCameraRequest;
        pendingCameraRequest = null;
        if (pending == null) return;
        // Conditions are checked again because the page or the update state can change while the
        // system dialog is open. An empty results array, which happens when the prompt is
        // interrupted, counts as a denial.
        if (!updateRequired && isTrustedPage() && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            pending.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            pending.deny();
        }
    }

    /**
     * Denies and forgets the waiting request, if any. cameraPromptOpen is left alone, since the
     * system dialog may still return a result.
     */
    private void dismissCameraRequest() {
        if (pendingCameraRequest == null) return;
        pendingCameraRequest.deny();
        pendingCameraRequest = null;
    }

    /**
     * Static so WebViewClient callbacks can call it. It does nothing for URLs off selvonex.pt.
     */
    private static void applyAppLayout(WebView view, String url) {
        // Injects a stylesheet that hides web ads and adapts the site's layout to the app shell.
        if (url != null && isSelvonex(Uri.parse(url))) view.evaluateJavascript(APP_LAYOUT, null);
    }

    /**
     * Builds the tab bar: a full-width frame holding a centered row whose width never exceeds
     * 720dp, with five equal-weight tabs.
     */
    private View createNavigation() {
        FrameLayout shell = new FrameLayout(this);
        shell.setBackgroundColor(0xFFF4F9F4);
        shell.setElevation(dp(6));
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(dp(5), dp(4), dp(5), dp(3));
        // Starts at the configured screen width capped at 720dp. The layout listener then tracks
        // the frame's real width, so a 900dp-wide frame gives a 720dp bar.
        int phoneWidth = Math.min(getResources().getConfiguration().screenWidthDp, 720);
        shell.addView(bar, new FrameLayout.LayoutParams(dp(phoneWidth), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        shell.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = Math.min(right - left, dp(720));
            // requestLayout is asked for only when the width actually changes, so the listener
            // does not keep re-triggering layout.
            if (bar.getLayoutParams().width != width) {
                bar.getLayoutParams().width = width;
                bar.requestLayout();
            }
        });
        for (int i = 0; i < tabs.length; i++) {
            TextView tab = new TextView(this);
            tab.setText(TAB_LABELS[i]);
            tab.setTextSize(12);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setPadding(dp(2), dp(6), dp(2), dp(5));
            tab.setCompoundDrawablesWithIntrinsicBounds(0, TAB_ICONS[i], 0, 0);
            tab.setCompoundDrawablePadding(dp(2));
            int index = i;
            // Copies the loop index into an effectively final local so the lambda captures that
            // tab's position.
            tab.setOnClickListener(v -> navigate(index));
            tabs[i] = tab;
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.setMarginStart(dp(2));
            params.setMarginEnd(dp(2));
            bar.addView(tab, params);
        }
        return shell;
    }

    private void navigate(int index) {
        // Taps are ignored until the site has started and while an update is required.
        if (!siteStarted || updateRequired) return;
        // Index 4, the Menu tab, shows a dialog. Its first choice opens the site's own drawer, the
        // next two load site pages, and the last two call into SelvonexAds.
        if (index == TAB_PATHS.length) {
            new AlertDialog.Builder(this)
                    .setTitle("Menu")
                    .setItems(new CharSequence[]{"Conta e opções do site", "Cabaz Essencial",
                                    "Blog", "24 horas sem anúncios", "Preferências de publicidade"},
                            (dialog, which) -> {
                                if (which == 0) openSiteMenu();
                                else if (which == 1) site.loadUrl(HOME + "cabaz-essencial");
                                else if (which == 2) site.loadUrl(HOME + "blog");
                                else if (which == 3) ads.reward();
                                else if (which == 4) ads.privacyOptions();
                            })
                    .show();
            return;
        }
        String path = TAB_PATHS[index];
        String current = site.getUrl();
        // A tap counts as the same destination only when the path matches and there is no query.
        // Example: on /supermercados?q=leite, tapping Produtos reloads /supermercados instead of
        // scrolling.
        boolean sameDestination = current != null
                && path.equals(Uri.parse(current).getPath())
                && Uri.parse(current).getQuery() == null;
        // While the error panel shows, a tap on the current tab falls through and loads the page
        // again, which acts as a retry.
        if (sameDestination && errorPanel.getVisibility() != View.VISIBLE) {
            // Same tab tapped again: close the open site drawer and scroll to the top.
            site.evaluateJavascript("document.querySelector('.selvonex-navbar .navbar-toggler[aria-expanded=true]')?.click()", null);
            site.scrollTo(0, 0);
            return;
        }
        Runnable load = () -> site.loadUrl("https://selvonex.pt" + path);

        // The Listas tab loads directly, without going through the ad flow.
        if (index == 2) load.run();
        else ads.navigate(load);
    }

    /**
     * The script opens the site drawer if its toggler exists and is enabled. The callback receives
     * the result as JSON text, so only the string "true" means it opened; otherwise a toast says
     * the menu is still loading.
     */
    private void openSiteMenu() {
        site.evaluateJavascript("(function(){const b=document.querySelector('.selvonex-navbar .navbar-toggler');if(!b||b.disabled)return false;if(b.getAttribute('aria-expanded')!=='true')b.click();return true;})();",
                result -> {
            if (!"true".equals(result)) Toast.makeText(this,
                    "O menu do site ainda está a carregar.", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Maps a path to a tab by prefix. Examples: "/" gives 0, "/produto/abc" gives 1,
     * "/lista-compras" gives 2, "/combustiveis" gives 3, "/blog" falls to 4 (Menu). Every tab is
     * then restyled, and ads are told the new path first.
     */
    private void updateNavigation(String path) {
        if (path == null) return;
        ads.page(path);
        int selected = path.equals("/") ? 0 : path.startsWith("/supermercados")
                || path.startsWith("/categoria") || path.startsWith("/produto") ? 1
                : path.startsWith("/lista") ? 2 : path.startsWith("/combustiveis") ? 3 : 4;
        for (int index = 0; index < tabs.length; index++) {
            TextView tab = tabs[index];
            boolean active = index == selected;
            int color = active ? 0xFF145D32 : 0xFF425B49;
            // Each tab gets a fresh pill background and ripple, with a different fill for the
            // active tab, so no drawable state is shared between tabs.
            GradientDrawable pill = new GradientDrawable();
            pill.setCornerRadius(dp(15));
            pill.setColor(active ? 0xFFDCEFE0 : 0xFFF4F9F4);
            tab.setSelected(active);
            tab.setTextColor(color);
            tab.setCompoundDrawableTintList(ColorStateList.valueOf(color));
            tab.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x22145D32), pill, null));
        }
    }

    /**
     * Hosts are lower-cased with Locale.ROOT before comparing, so mixed-case host names still
     * match. A suffix match catches any subdomain.
     */
    private static boolean isAdSenseHost(String host) {
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("googlesyndication.com") || host.endsWith(".googlesyndication.com")
                || host.equals("doubleclick.net") || host.endsWith(".doubleclick.net")
                || host.equals("fundingchoicesmessages.google.com")
                || host.endsWith(".adtrafficquality.google");
    }

    // Subresource image requests to the store CDNs that the app fetches itself.
    private static boolean isStoreImage(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (request.isForMainFrame() || !"GET".equals(request.getMethod())
                || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        String path = uri.getPath();
        String host = uri.getHost();
        if (path == null) return false;
        // For the first two hosts only paths under /dw/image/ count. The third host needs a path
        // ending in an image extension, matched case-insensitively: "/a/b.JPG" qualifies,
        // "/a/b.svg" does not.
        if ("www.auchan.pt".equalsIgnoreCase(host) || "www.continente.pt".equalsIgnoreCase(host))
            return path.startsWith("/dw/image/");
        return "static.pingodoce.pt".equalsIgnoreCase(host)
                && path.matches("(?i).+\\.(png|jpe?g|webp|gif|avif)$");
    }

    /**
     * Fetches the image itself and hands the bytes to the WebView. Any non-200 status, non-image
     * type, empty body, body over 2,000,000 bytes or I/O failure returns null, and the WebView
     * then loads the image on its own.
     */
    private static WebResourceResponse loadStoreImage(Uri uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // Redirects are not followed, so a 3xx answer ends in a non-200 status and falls back
            // to the WebView.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3500);
            connection.setReadTimeout(3500);
            connection.setRequestProperty("Accept", "image/png,image/jpeg,image/webp,image/*");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            String type = connection.getContentType();
            if (type == null || !type.startsWith("image/")) return null;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Checked before writing each chunk, so at most 2,000,000 bytes are ever
                    // buffered. A response that grows past that is dropped.
                    if (body.size() + read > 2_000_000) return null;
                    body.write(chunk, 0, read);
                }
                if (body.size() == 0) return null;
                // Only the MIME part of the content type is kept, e.g. "image/webp; q=1" becomes
                // "image/webp". The response carries a one-hour public cache header.
                return new WebResourceResponse(type.split(";", 2)[0], null, 200, "OK",
                        Collections.singletonMap("Cache-Control", "public, max-age=3600"),
                        new ByteArrayInputStream(body.toByteArray()));
            }
        } catch (IOException ignored) {
            return null; // The WebView loads the image itself.
        } finally {
            // Runs on every path, including the early returns inside the try.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The text and button are kept in fields so the update callback can switch them from the
     * checking message to the required-update message.
     */
    private View createUpdateScreen() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(24), dp(24), dp(24), dp(24));
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.selvonex_logo);
        panel.addView(mark, new LinearLayout.LayoutParams(dp(64), dp(64)));
        TextView text = new TextView(this);
        text.setText("A verificar se há atualizações…");
        text.setTextColor(0xFF1B3824);
        text.setTextSize(17);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, dp(16), 0, dp(12));
        panel.addView(text);
        Button download = new Button(this);
        download.setText("Atualizar agora");
        download.setAllCaps(false);
        download.setVisibility(View.GONE);
        // The button opens UpdateGate's download address outside the app through openExternal.
        download.setOnClickListener(v -> openExternal(Uri.parse(UpdateGate.DOWNLOAD)));
        panel.addView(download);
        updateMessage = text;
        updateDownload = download;
        return panel;
    }

    /**
     * Package-private, so code outside this class in the same package can show or hide the cover.
     */
    void showAdLoadingScreen(boolean visible) {
        // The cover is the topmost layer of the content frame.
        adLoadingScreen.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The panel is clickable so taps on it do not reach the WebView underneath.
     */
    private View createErrorPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(0xFFFFFFFF);
        panel.setClickable(true);
        panel.setPadding(dp(24), dp(24), dp(24), dp(24));
        TextView message = new TextView(this);
        message.setText("Não foi possível abrir o Selvonex.pt. Verifica a ligação e tenta novamente.");
        message.setTextColor(0xFF1B3824);
        message.setTextSize(17);
        message.setGravity(Gravity.CENTER);
        panel.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button retry = new Button(this);
        retry.setText("Tentar novamente");
        panel.addView(retry);
        // Loads whatever URL showError last stored, which is HOME by default.
        retry.setOnClickListener(v -> site.loadUrl(retryUrl));
        return panel;
    }

    private void showError(Uri uri) {
        // Only a selvonex URL is retried as is; a failure anywhere else sends retry back to the
        // home page.
        retryUrl = isSelvonex(uri) ? uri.toString() : HOME;
        progress.setVisibility(View.GONE);
        errorPanel.setVisibility(View.VISIBLE);
    }

    private static boolean isSelvonex(Uri uri) {
        return "https".equalsIgnoreCase(uri.getScheme()) && (
                "selvonex.pt".equalsIgnoreCase(uri.getHost())
                || "www.selvonex.pt".equalsIgnoreCase(uri.getHost()));
    }

    /**
     * Any other scheme, e.g. intent: or javascript:, is dropped without a message.
     */
    private void openExternal(Uri uri) {
        String scheme = uri.getScheme();
        if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)
                || "mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme))) return;
        // tel opens the dialer, mailto opens a compose screen, and web links use a plain view
        // intent. A missing handler shows a toast instead of crashing.
        String action = "tel".equalsIgnoreCase(scheme) ? Intent.ACTION_DIAL
                : "mailto".equalsIgnoreCase(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        try {
            startActivity(new Intent(action, uri));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "Não foi possível abrir a ligação.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts dp to pixels using the display density. Example: at density 2.75, dp(66) is 181.5
     * and rounds to 182.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Back first closes the site's open drawer. Otherwise it walks WebView history, and only with
     * no history left does the activity's default back run.
     */
    @Override public void onBackPressed() {
        if (siteStarted && !updateRequired) {
            site.evaluateJavascript("(function(){const b=document.querySelector('.selvonex-navbar .navbar-toggler[aria-expanded=true]');if(!b)return false;b.click();return true;})();",
                    result -> {
                // The script answer arrives later, so the activity may already be destroyed; in
                // that case nothing more is done.
                if ("true".equals(result) || isDestroyed()) return;
                if (site.canGoBack()) site.goBack();
                else MainActivity.super.onBackPressed();
            });
            return;
        }
        super.onBackPressed();
    }
    /**
     * WebView state is saved only after the site started; otherwise the bundle has no WebView
     * state, restoreState returns null, and the home page loads.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); if (siteStarted) site.saveState(out); }
    /**
     * Runs the update check on every resume. Ads restart only when the site is running and
     * unlocked.
     */
    @Override protected void onResume() { super.onResume(); update.start(); if (siteStarted && !updateRequired) ads.start(); }
    @Override protected void onStop() { update.stop(); ads.stop(); super.onStop(); }
    /**
     * The WebView is detached from its parent before destroy, after the update gate, camera
     * request and ads have been shut down.
     */
    @Override protected void onDestroy() { update.close(); dismissCameraRequest(); ads.destroy(); ((FrameLayout) site.getParent()).removeView(site); site.destroy(); super.onDestroy(); }
}
