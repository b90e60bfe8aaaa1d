package pt.selvonex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
    private static final String UNLOCKED = "{\"minVersionCode\":8,\"versionCode\":9}";
    private static final String LOCKED = "{\"minVersionCode\":9,\"versionCode\":9}";

    @Before public void clear() {
        Host.clear();
    }

    /** A page's permission request; answer records what the app did with it. */
    static final class Camera extends PermissionRequest {
        private final String origin;
        private final String[] resources;
        String answer;

        Camera(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer = "grant"; }
        @Override public void deny() { answer = "deny"; }
    }

    private static Camera video() {
        return new Camera("https://selvonex.pt/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    }

    private static void answerCameraPrompt(Activity activity, int result) {
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 101, Activity.RESULT_OK, answer);
    }

    @Test public void startChecksForUpdatesThenOpensTheSite() {
        Host app = Host.create(null);
        assertEquals("A verificar se há atualizações…", app.updateMessage.getText().toString());
        assertEquals(View.VISIBLE, app.updateScreen.getVisibility());
        assertEquals(View.GONE, app.content.getVisibility());
        assertNull(shadowOf(app.site).getLastLoadedUrl());

        app.resume();
        assertEquals(View.GONE, app.updateScreen.getVisibility());
        assertEquals(View.VISIBLE, app.content.getVisibility());
        assertEquals("https://selvonex.pt/", shadowOf(app.site).getLastLoadedUrl());
        assertEquals(0, app.selectedTab());
    }

    @Test public void aRequiredUpdateLocksTheAppUntilItLifts() {
        Host app = Host.start();
        Camera waiting = video();
        app.chrome().onPermissionRequest(waiting);

        Host.release(LOCKED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Host.await(() -> app.updateDownload.getVisibility() == View.VISIBLE);
        assertEquals("Atualiza o Selvonex para continuar. Abre o APK descarregado para instalar a nova versão.",
                app.updateMessage.getText().toString());
        assertEquals(View.GONE, app.content.getVisibility());
        assertEquals(View.GONE, app.navigation.getVisibility());
        assertEquals(View.GONE, app.adSlot.getVisibility());
        assertEquals("deny", waiting.answer);
        Camera locked = video();
        app.chrome().onPermissionRequest(locked);
        assertEquals("deny", locked.answer);
        app.tabs[1].performClick();
        assertEquals("https://selvonex.pt/", shadowOf(app.site).getLastLoadedUrl());
        app.updateDownload.performClick();
        Intent download = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(UpdateGate.DOWNLOAD, download.getDataString());

        Host.release(UNLOCKED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Host.await(() -> app.updateScreen.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, app.content.getVisibility());
        assertEquals(View.VISIBLE, app.navigation.getVisibility());
        assertEquals(1, shadowOf(app.site).getReloadInvocations());
    }

    @Test public void unusableReleaseAnswersKeepTheCachedMinimum() {
        byte[] oversize = (UNLOCKED.replace("}", ",\"notes\":\"" + "x".repeat(4096) + "\"}")).getBytes();
        Object[][] answers = {
                {200, "{\"minVersionCode\":10,\"versionCode\":9}".getBytes()},
                {500, UNLOCKED.getBytes()},
                {200, oversize},
                {200, "{\"minVersionCode\":8}".getBytes()},
        };
        for (Object[] answer : answers) {
            Host.answer(Host.RELEASE, (int) answer[0], "application/json", (byte[]) answer[1]);
            RuntimeEnvironment.getApplication().getSharedPreferences("selvonex_update", Context.MODE_PRIVATE)
                    .edit().putInt("minimum", 9).commit();
            Host app = Host.start();
            assertEquals(View.VISIBLE, app.updateDownload.getVisibility());
            assertEquals(9, app.activity.getSharedPreferences("selvonex_update", Context.MODE_PRIVATE).getInt("minimum", 0));
            app.controller.pause().stop().destroy();
        }
    }

    @Test public void tabsLoadTheirPathsOnceTheSiteHasStarted() {
        Host app = Host.create(null);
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
        assertTrue(shadowOf(app.site).getLastEvaluatedJavascript().contains("aria-expanded=true"));
        assertEquals(0, app.site.getScrollY());
        // With the error panel showing, it loads the page instead.
        app.client().onReceivedError(app.site, Host.request("https://www.selvonex.pt/lista-compras", true), null);
        app.tabs[2].performClick();
        assertEquals("https://selvonex.pt/lista-compras", shadowOf(app.site).getLastLoadedUrl());
    }
}
