/*
 * Checks the app's shell by driving MainActivity through Host and calling the WebView's client and
 * chrome client directly, as the WebView would. Each case starts from an empty answer table, so
 * the release fetch gets a 404 unless the case serves LOCKED or UNLOCKED. Cases then read views,
 * started intents, toasts, evaluated JavaScript and loaded URLs from Robolectric's shadows. Camera
 * models a page's permission request and records the app's answer. answerCameraPrompt feeds back
 * the system prompt's result, so the grant path can be followed end to end.
 */
package pt.selvonex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shell's jobs (JOBS.md 1-12, 20) through MainActivity as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Minimum 8 with latest 9: the cases expect this to let the installed app run.
     */
    private static final String UNLOCKED = "{\"minVersionCode\":8,\"versionCode\":9}";
    /**
     * Minimum raised to 9: the cases expect this to lock the installed app.
     */
    private static final String LOCKED = "{\"minVersionCode\":9,\"versionCode\":9}";

    @Before public void clear() {
        // Without this, an answer served by an earlier case would reach this case's gate.
        Host.clear();
    }

    /** A page's permission request; answer records what the app did with it. */
    static final class Camera extends PermissionRequest {
        private final String origin;
        private final String[] resources;
        /**
         * Null until the app grants or denies; cases use null to show that no answer came.
         */
        String answer;

        Camera(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        /**
         * Any grant counts, whatever resources are passed.
         */
        @Override public void grant(String[] granted) { answer = "grant"; }
        @Override public void deny() { answer = "deny"; }
    }

    /**
     * A video-only request from the site's home origin, the one shape the cases expect the app to
     * grant.
     */
    private static Camera video() {
        return new Camera("https://selvonex.pt/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    }

    private static void answerCameraPrompt(Activity activity, int result) {
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // Delivers the permission result through the activity's request-permissions channel with
        // request code 101, as the reply to the prompt the app opened.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 101, Activity.RESULT_OK, answer);
    }

    @Test public void startChecksForUpdatesThenOpensTheSite() {
        // create stops before resume, so the gate has not run yet.
        Host app = Host.create(null);
        assertEquals("A verificar se há atualizações…", app.updateMessage.getText().toString());
        assertEquals(View.VISIBLE, app.updateScreen.getVisibility());
        assertEquals(View.GONE, app.content.getVisibility());
        assertNull(shadowOf(app.site).getLastLoadedUrl());

        // With no release answer the server returns 404, and the gate still lets the site open at
        // home.
        app.resume();
        assertEquals(View.GONE, app.updateScreen.getVisibility());
        assertEquals(View.VISIBLE, app.content.getVisibility());
        assertEquals("https://selvonex.pt/", shadowOf(app.site).getLastLoadedUrl());
        assertEquals(0, app.selectedTab());
    }

    @Test public void aRequiredUpdateLocksTheAppUntilItLifts() {
        Host app = Host.start();
        Camera waiting = video();
        // A camera request waits before the lock, so the case can check that locking answers it.
        app.chrome().onPermissionRequest(waiting);

        Host.release(LOCKED);
        // Five minutes of looper time let the gate check again; its fetch then runs on its own
        // thread, hence the await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Host.await(() -> app.updateDownload.getVisibility() == View.VISIBLE);
        assertEquals("Atualiza o Selvonex para continuar. Abre o APK descarregado para instalar a nova versão.",
                app.updateMessage.getText().toString());
        assertEquals(View.GONE, app.content.getVisibility());
        assertEquals(View.GONE, app.navigation.getVisibility());
        assertEquals(View.GONE, app.adSlot.getVisibility());
        // Locking denies the request that was still waiting, and any new one as well.
        assertEquals("deny", waiting.answer);
        Camera locked = video();
        app.chrome().onPermissionRequest(locked);
        assertEquals("deny", locked.answer);
        // Tabs do nothing while locked, so the last load is still home.
        app.tabs[1].performClick();
        assertEquals("https://selvonex.pt/", shadowOf(app.site).getLastLoadedUrl());
        app.updateDownload.performClick();
        Intent download = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download button opens UpdateGate.DOWNLOAD with ACTION_VIEW.
        assertEquals(UpdateGate.DOWNLOAD, download.getDataString());

        Host.release(UNLOCKED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Host.await(() -> app.updateScreen.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, app.content.getVisibility());
        assertEquals(View.VISIBLE, app.navigation.getVisibility());
        // Lifting the lock reloads the site once rather than loading home again.
        assertEquals(1, shadowOf(app.site).getReloadInvocations());
    }

    @Test public void unusableReleaseAnswersKeepTheCachedMinimum() {
        // The UNLOCKED JSON grown by a notes field of 4096 characters.
        byte[] oversize = (UNLOCKED.replace("}", ",\"notes\":\"" + "x".repeat(4096) + "\"}")).getBytes();
        // Each answer is unusable: a minimum above the latest, a 500, an oversized body, and no
        // versionCode.
        Object[][] answers = {
                {200, "{\"minVersionCode\":10,\"versionCode\":9}".getBytes()},
                {500, UNLOCKED.getBytes()},
                {200, oversize},
                {200, "{\"minVersionCode\":8}".getBytes()},
        };
        for (Object[] answer : answers) {
            Host.answer(Host.RELEASE, (int) answer[0], "application/json", (byte[]) answer[1]);
            // Seeds a cached minimum of 9 before each start; each bad answer must leave both the
            // lock and the cache as they were.
            RuntimeEnvironment.getApplication().getSharedPreferences("selvonex_update", Context.MODE_PRIVATE)
                    .edit().putInt("minimum", 9).commit();
            Host app = Host.start();
            assertEquals(View.VISIBLE, app.updateDownload.getVisibility());
            assertEquals(9, app.activity.getSharedPreferences("selvonex_update", Context.MODE_PRIVATE).getInt("minimum", 0));
            // Destroyed so that the next iteration's start does not share this one's activity.
            app.controller.pause().stop().destroy();
        }
    }

    @Test public void tabsLoadTheirPathsOnceTheSiteHasStarted() {
        Host app = Host.create(null);
        // Before resume the site has not started, so tabs load nothing.
        app.tabs[1].performClick();
        assertNull(shadowOf(app.site).getLastLoadedUrl());
        app.resume();

        app.tabs[1].performClick();
        assertEquals("https://selvonex.pt/supermercados", shadowOf(app.site).getLastLoadedUrl());
        app.tabs[3].performClick();
        assertEquals("https://selvonex.pt/combustiveis", shadowOf(app.site).getLastLoadedUrl());
        app.tabs[2].performClick();
        assertEquals("https://selvonex.pt/lista-compras", shadowOf(app.site).getLastLoadedUrl());

        // The current tab again (any selvonex host) closes the drawer and scrolls up; nothing loads.
        app.site.loadUrl("https://www.selvonex.pt/lista-compras");
        app.site.scrollTo(0, 500);
        app.tabs[2].performClick();
        assertEquals("https://www.selvonex.pt/lista-compras", shadowOf(app.site).getLastLoadedUrl());
        // Reselecting runs the drawer script and scrolls to the top, while the loaded URL stays
        // the www one.
        assertTrue(shadowOf(app.site).getLastEvaluatedJavascript().contains("aria-expanded=true"));
        assertEquals(0, app.site.getScrollY());
        // With the error panel showing, it loads the page instead.
        app.client().onReceivedError(app.site, Host.request("https://www.selvonex.pt/lista-compras", true), null);
        app.tabs[2].performClick();
        assertEquals("https://selvonex.pt/lista-compras", shadowOf(app.site).getLastLoadedUrl());
    }

    @Test public void theHighlightFollowsEveryPageByPathPrefix() {
        Host app = Host.start();
        WebViewClient client = app.client();
        // A product page selects tab 1, just as /supermercados does.
        client.onPageFinished(app.site, "https://selvonex.pt/produto/abc");
        assertEquals(1, app.selectedTab());
        // History updates move the highlight just as finished pages do; a deeper path or a query
        // string still matches its prefix.
        client.doUpdateVisitedHistory(app.site, "https://selvonex.pt/lista-compras/2", false);
        assertEquals(2, app.selectedTab());
        client.onPageFinished(app.site, "https://selvonex.pt/combustiveis?d=1");
        assertEquals(3, app.selectedTab());
        client.doUpdateVisitedHistory(app.site, "https://selvonex.pt/blog", false);
        assertEquals(4, app.selectedTab());
        client.onPageFinished(app.site, "https://selvonex.pt/");
        assertEquals(0, app.selectedTab());
    }

    @Test public void theMenuOpensTheSiteDrawerAndItsPages() {
        Host app = Host.start();
        app.tabs[4].performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Five items in this order; the ads cases rely on indices 3 and 4.
        assertArrayEquals(new CharSequence[]{"Conta e opções do site", "Cabaz Essencial", "Blog",
                "24 horas sem anúncios", "Preferências de publicidade"}, menu.getItems());
        menu.clickOnItem(0);
        // Item 0 runs a script on the page's navbar toggler; a false result from it ends in a
        // toast.
        assertTrue(shadowOf(app.site).getLastEvaluatedJavascript().contains("navbar-toggler"));
        shadowOf(app.site).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("O menu do site ainda está a carregar.", ShadowToast.getTextOfLatestToast());

        app.tabs[4].performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("https://selvonex.pt/cabaz-essencial", shadowOf(app.site).getLastLoadedUrl());
        app.tabs[4].performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("https://selvonex.pt/blog", shadowOf(app.site).getLastLoadedUrl());
    }

    @Test public void selvonexLinksStayInsideAndOthersOpenOutside() {
        Host app = Host.start();
        WebViewClient client = app.client();
        // A main-frame link on the site's www host and a subframe load from any host stay in the
        // WebView (false).
        assertFalse(client.shouldOverrideUrlLoading(app.site, Host.request("https://www.selvonex.pt/blog", true)));
        assertFalse(client.shouldOverrideUrlLoading(app.site, Host.request("https://maps.example/embed", false)));
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        // Each goes to an outside app with the URL as the intent data: other hosts, and plain http
        // even on the site's own host, by ACTION_VIEW; tel: by ACTION_DIAL; mailto: by
        // ACTION_SENDTO.
        String[][] outside = {
                {"https://maps.example/x", Intent.ACTION_VIEW},
                {"http://selvonex.pt/", Intent.ACTION_VIEW},
                {"tel:211234567", Intent.ACTION_DIAL},
                {"mailto:ajuda@selvonex.pt", Intent.ACTION_SENDTO},
        };
        for (String[] link : outside) {
            assertTrue(client.shouldOverrideUrlLoading(app.site, Host.request(link[0], true)));
            Intent started = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // intent: URLs are consumed but start nothing.
        assertTrue(client.shouldOverrideUrlLoading(app.site, Host.request("intent://x#Intent;end", true)));
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        // Downloads leave the WebView and open their URL outside.
        shadowOf(app.site).getDownloadListener().onDownloadStart("https://cdn.example/folheto.pdf", "", "", "application/pdf", 1);
        assertEquals("https://cdn.example/folheto.pdf", shadowOf(app.activity).getNextStartedActivity().getDataString());

        // checkActivities(true) makes startActivity fail when no app can take the intent, which
        // the app turns into a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(app.site, Host.request("https://maps.example/x", true));
        assertEquals("Não foi possível abrir a ligação.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void webAdsGetAnEmptyAnswerAndSelvonexPagesTheAppStylesheet() {
        Host app = Host.start();
        WebViewClient client = app.client();
        // Ad and consent hosts get an empty 204 response; the mixed-case host shows the match
        // ignores case.
        for (String url : new String[]{"https://pagead2.GoogleSyndication.com/a.js", "https://doubleclick.net/x",
                "https://fundingchoicesmessages.google.com/f", "https://ep1.adtrafficquality.google/s"}) {
            WebResourceResponse empty = client.shouldInterceptRequest(app.site, Host.request(url, false));
            assertEquals(204, empty.getStatusCode());
        }
        // Null lets the WebView load the site's own resources itself.
        assertNull(client.shouldInterceptRequest(app.site, Host.request("https://selvonex.pt/app.js", false)));

        // Pages on the site get the app's stylesheet once they are visible.
        client.onPageCommitVisible(app.site, "https://selvonex.pt/blog");
        assertTrue(shadowOf(app.site).getLastEvaluatedJavascript().contains("selvonex-app-style"));
        // Sets a marker script, so the next assertion can show that finishing a foreign page
        // injects nothing.
        app.site.evaluateJavascript("1", null);
        client.onPageFinished(app.site, "https://maps.example/");
        assertEquals("1", shadowOf(app.site).getLastEvaluatedJavascript());
    }

    @Test public void storeImagesAreFetchedNativelyWithinTheirLimits() throws Exception {
        Host app = Host.start();
        WebViewClient client = app.client();
        byte[] image = {1, 2, 3};
        // Served with a parameter on the content type, to show that it is cut down to the bare
        // MIME type.
        Host.answer("/www.continente.pt/dw/image/a.jpg", 200, "image/jpeg; q=1", image);
        WebResourceResponse fetched = client.shouldInterceptRequest(app.site,
                Host.request("https://www.continente.pt/dw/image/a.jpg", false));
        assertEquals(200, fetched.getStatusCode());
        assertEquals("image/jpeg", fetched.getMimeType());
        // Images fetched natively carry an hour of caching.
        assertEquals("public, max-age=3600", fetched.getResponseHeaders().get("Cache-Control"));
        assertArrayEquals(image, fetched.getData().readAllBytes());
        // An upper-case extension still counts as an image.
        Host.answer("/static.pingodoce.pt/p/b.WEBP", 200, "image/webp", image);
        assertEquals(200, client.shouldInterceptRequest(app.site,
                Host.request("https://static.pingodoce.pt/p/b.WEBP", false)).getStatusCode());

        // Else the WebView loads the image itself.
        Host.answer("/www.auchan.pt/dw/image/type.jpg", 200, "text/html", image);
        Host.answer("/www.auchan.pt/dw/image/big.jpg", 200, "image/jpeg", new byte[2_000_001]);
        Host.answer("/www.auchan.pt/dw/image/moved.jpg", 302, "image/jpeg", image);
        Host.answer("/www.auchan.pt/dw/image/empty.jpg", 200, "image/jpeg", new byte[0]);
        Host.answer("/www.auchan.pt/logo.jpg", 200, "image/jpeg", image);
        Host.answer("/static.pingodoce.pt/p/c.svg", 200, "image/svg+xml", image);
        for (String url : new String[]{"https://www.auchan.pt/dw/image/type.jpg", "https://www.auchan.pt/dw/image/big.jpg",
                "https://www.auchan.pt/dw/image/moved.jpg", "https://www.auchan.pt/dw/image/empty.jpg",
                "https://www.auchan.pt/dw/image/missing.jpg", "https://www.auchan.pt/logo.jpg",
                "https://static.pingodoce.pt/p/c.svg"}) {
            assertNull(url, client.shouldInterceptRequest(app.site, Host.request(url, false)));
        }
        // A main-frame request for an image is not fetched natively.
        assertNull(client.shouldInterceptRequest(app.site, Host.request("https://www.continente.pt/dw/image/a.jpg", true)));
    }

    @Test public void mainFrameFailuresShowTheErrorPanelAndRetry() {
        Host app = Host.start();
        WebViewClient client = app.client();
        // Progress at 40 shows the bar.
        app.chrome().onProgressChanged(app.site, 40);
        assertEquals(View.VISIBLE, app.progress.getVisibility());
        // A subframe error and a main-frame 404 leave the panel hidden; the main-frame 503 below
        // shows it.
        client.onReceivedError(app.site, Host.request("https://selvonex.pt/x.js", false), null);
        client.onReceivedHttpError(app.site, Host.request("https://selvonex.pt/nada", true),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertEquals(View.GONE, app.errorPanel.getVisibility());

        client.onReceivedHttpError(app.site, Host.request("https://selvonex.pt/produto/1", true),
                new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        assertEquals(View.VISIBLE, app.errorPanel.getVisibility());
        // The panel hides the progress bar and keeps it hidden through later progress.
        assertEquals(View.GONE, app.progress.getVisibility());
        app.chrome().onProgressChanged(app.site, 60);
        assertEquals(View.GONE, app.progress.getVisibility());
        // The panel's child 1 is the retry button; it reloads the failed URL, and the next page
        // start hides the panel.
        app.errorPanel.getChildAt(1).performClick();
        assertEquals("https://selvonex.pt/produto/1", shadowOf(app.site).getLastLoadedUrl());
        client.onPageStarted(app.site, "https://selvonex.pt/produto/1", null);
        assertEquals(View.GONE, app.errorPanel.getVisibility());

        // When the failed main frame is on another host, retry goes home instead.
        client.onReceivedError(app.site, Host.request("https://maps.example/", true), null);
        assertEquals(View.VISIBLE, app.errorPanel.getVisibility());
        app.errorPanel.getChildAt(1).performClick();
        assertEquals(Host.HOME, shadowOf(app.site).getLastLoadedUrl());
    }

    @Test public void thePageGetsTheCameraOnlyForOneSelvonexVideoRequest() {
        Host app = Host.start();
        // Denied outright: a foreign origin, video with audio, and audio alone.
        Camera[] refused = {
                new Camera("https://maps.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE),
                new Camera("https://selvonex.pt/", PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE),
                new Camera("https://selvonex.pt/", PermissionRequest.RESOURCE_AUDIO_CAPTURE),
        };
        for (Camera request : refused) {
            app.chrome().onPermissionRequest(request);
            assertEquals("deny", request.answer);
        }

        // One system prompt at a time; its answer is checked again.
        Camera first = video();
        app.chrome().onPermissionRequest(first);
        // The first video request opens the system CAMERA prompt; a second one while that prompt
        // is open is denied.
        assertEquals(Manifest.permission.CAMERA, shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        Camera second = video();
        app.chrome().onPermissionRequest(second);
        assertEquals("deny", second.answer);
        assertNull(first.answer);
        // The first request is answered only when the prompt's result comes back.
        answerCameraPrompt(app.activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("grant", first.answer);

        Camera refusedByUser = video();
        app.chrome().onPermissionRequest(refusedByUser);
        answerCameraPrompt(app.activity, PackageManager.PERMISSION_DENIED);
        assertEquals("deny", refusedByUser.answer);

        Camera offPage = video();
        app.chrome().onPermissionRequest(offPage);
        // Going to another host before the prompt answers denies the request even on a grant, and
        // requests made while there are denied too.
        app.site.loadUrl("https://maps.example/");
        answerCameraPrompt(app.activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("deny", offPage.answer);
        Camera elsewhere = video();
        app.chrome().onPermissionRequest(elsewhere);
        assertEquals("deny", elsewhere.answer);
        // Back home for the remaining cases.
        app.site.loadUrl(Host.HOME);

        Camera cancelled = video();
        app.chrome().onPermissionRequest(cancelled);
        // A request the page cancels gets no answer, even after a grant.
        app.chrome().onPermissionRequestCanceled(cancelled);
        answerCameraPrompt(app.activity, PackageManager.PERMISSION_GRANTED);
        assertNull(cancelled.answer);

        // With CAMERA already held, the request is granted without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera held = video();
        app.chrome().onPermissionRequest(held);
        assertEquals("grant", held.answer);
    }

    @Test public void backClosesTheDrawerThenWalksHistoryThenLeaves() {
        Host app = Host.start();
        shadowOf(app.site).pushEntryToHistory(Host.HOME);
        shadowOf(app.site).pushEntryToHistory("https://selvonex.pt/blog");
        // Back first evaluates a script: when its callback gets true the URL stays, when it gets
        // false the WebView goes back, and with no history left the activity finishes.
        app.activity.onBackPressed();
        shadowOf(app.site).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("https://selvonex.pt/blog", app.site.getUrl());
        app.activity.onBackPressed();
        shadowOf(app.site).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(Host.HOME, app.site.getUrl());
        assertFalse(app.activity.isFinishing());
        app.activity.onBackPressed();
        shadowOf(app.site).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(app.activity.isFinishing());
    }

    @Test public void savedWebViewStateIsRestoredInsteadOfLoadingHome() {
        Host app = Host.start();
        shadowOf(app.site).pushEntryToHistory("https://selvonex.pt/blog");
        Bundle state = new Bundle();
        // Saves the activity's state, including the WebView's history.
        app.controller.saveInstanceState(state);

        Host again = Host.create(state).resume();
        // The new activity shows the saved page rather than home.
        assertEquals("https://selvonex.pt/blog", again.site.getUrl());
        assertEquals("https://selvonex.pt/blog", shadowOf(again.site).getLastLoadedUrl());
    }

    @Test public void theKeyboardHidesTheTabBarAndTheAdSlot() {
        Host app = Host.start();
        assertEquals(View.VISIBLE, app.adSlot.getVisibility());
        // An inset with the keyboard (IME) visible hides the tab bar and the ad slot's first
        // child; empty insets bring both back.
        app.shell.dispatchApplyWindowInsets(new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true).build());
        assertEquals(View.GONE, app.navigation.getVisibility());
        assertFalse(app.adSlot.getChildAt(0).isShown());
        app.shell.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(View.VISIBLE, app.navigation.getVisibility());
        assertTrue(app.adSlot.getChildAt(0).isShown());
    }

    @Test public void resumeRechecksStopPausesAndDestroyShutsDown() {
        Host app = Host.start();
        // While stopped, even ten minutes of looper time leave the update screen hidden; the
        // LOCKED answer only takes effect when resume checks again.
        app.controller.pause().stop();
        Host.release(LOCKED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(View.GONE, app.updateScreen.getVisibility());
        app.controller.restart().resume();
        Host.await(() -> app.updateDownload.getVisibility() == View.VISIBLE);

        // Cleared so the second app starts unlocked.
        Host.clear();
        Host open = Host.start();
        Camera waiting = video();
        open.chrome().onPermissionRequest(waiting);
        // Destroying denies the waiting request, destroys the WebView and detaches it from its
        // parent.
        open.controller.pause().stop().destroy();
        assertEquals("deny", waiting.answer);
        assertTrue(shadowOf(open.site).wasDestroyCalled());
        assertNull(open.site.getParent());
    }
}
