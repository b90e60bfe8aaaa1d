/*
 * Drives the ad features through a started app. Each case starts Host, moves the main looper's
 * clock with idleFor, simulates page loads and menu taps, and reads the outcome from the ad slot's
 * children, from toasts and from the stamps in the "selvonex_ads" preferences. Timers and session
 * ages follow the looper's clock, while the stamps hold wall-clock times. So a case that needs an
 * old stamp writes it straight into the preferences before its next start. Going offline clears
 * the active network info, and the cases expect every ad load to fail while it is cleared.
 */
package pt.selvonex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The ads jobs (JOBS.md 13-19) through MainActivity and SelvonexAds on the stubs/ stand-in. The
 * wall-clock rules read stamps in SelvonexAds' preferences, so some cases start from stamps that an
 * earlier run would have left.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * One minute in milliseconds, for stamps written relative to System.currentTimeMillis().
     */
    private static final long MINUTE = 60_000;
    private ConnectivityManager network;
    /**
     * The default active network, captured before any case turns it off, so online(true) can put
     * the same one back.
     */
    private NetworkInfo connected;

    @Before public void setUp() {
        // Drops any answers an earlier case gave the local server, so every start here sees the
        // same gate result.
        Host.clear();
        network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        connected = network.getActiveNetworkInfo();
    }

    private void online(boolean on) {
        // A null active network is how the cases go offline.
        shadowOf(network).setActiveNetworkInfo(on ? connected : null);
    }

    private static SharedPreferences stamps() {
        // The ad rules keep their stamps here; cases read them to see what was shown and write
        // them to fake an earlier run.
        return RuntimeEnvironment.getApplication().getSharedPreferences("selvonex_ads", Context.MODE_PRIVATE);
    }

    private static void idleFor(Duration time) {
        // Advances the main looper's clock by the given time, running each task that falls due on
        // the way.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static AdView banner(Host app) {
        // Returns the first AdView child of the slot, or null when there is none; other children,
        // such as a native card, are skipped.
        for (int i = 0; i < app.adSlot.getChildCount(); i++) {
            if (app.adSlot.getChildAt(i) instanceof AdView) return (AdView) app.adSlot.getChildAt(i);
        }
        return null;
    }

    /** The banner's placeholder tells its size, e.g. "Anúncio 296x50"; null while there is none on screen. */
    private static String shownBanner(Host app) {
        AdView banner = banner(app);
        // The banner's first child is taken as its placeholder TextView.
        return banner == null || !banner.isShown() ? null : ((TextView) banner.getChildAt(0)).getText().toString();
    }

    private static void page(Host app, String path) {
        // Simulates a finished load of the path on the site's home host, which is what makes the
        // app resync its ads in these cases, then runs whatever that posted.
        app.client().onPageFinished(app.site, "https://selvonex.pt" + path);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void menu(Host app, int item) {
        // Tab 4 opens the menu dialog; here item 3 is the ad-free offer and item 4 the privacy
        // options.
        app.tabs[4].performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void consentStartsTheAdsWhenItCanBeHad() {
        online(false);
        // Offline, consent cannot be had, so no banner is built and the slot only keeps its space
        // (INVISIBLE, not GONE).
        Host offline = Host.start();
        assertNull(banner(offline));
        assertEquals(View.INVISIBLE, offline.adSlot.getVisibility());
        menu(offline, 4);
        assertEquals("Não há opções de consentimento adicionais disponíveis.", ShadowToast.getTextOfLatestToast());

        // A second start in the same process, now online, gets consent and shows the banner at the
        // default screen width.
        online(true);
        Host app = Host.start();
        assertEquals(View.VISIBLE, app.adSlot.getVisibility());
        assertEquals("Anúncio 296x50", shownBanner(app));
    }

    @Test public void theBannerShowsOnItsPagesAtTheScreensWidth() {
        Host app = Host.start();
        // Of the pages tried, /supermercados and /combustiveis carry the banner, while
        // /lista-compras hides it and the slot.
        page(app, "/supermercados");
        assertEquals("Anúncio 296x50", shownBanner(app));
        page(app, "/lista-compras");
        assertNull(shownBanner(app));
        assertEquals(View.INVISIBLE, app.adSlot.getVisibility());
        page(app, "/combustiveis");
        assertEquals("Anúncio 296x50", shownBanner(app));

        // Widths seen by a new start: 800dp gives a 680-wide banner, and 283dp is too narrow for
        // any banner to be built.
        RuntimeEnvironment.setQualifiers("w800dp");
        assertEquals("Anúncio 680x50", shownBanner(Host.start()));
        RuntimeEnvironment.setQualifiers("w283dp");
        assertNull(banner(Host.start()));
    }

    @Test public void aFailedBannerIsRetriedAfterAMinuteAndANewWidthRebuildsIt() {
        Host app = Host.start();
        online(false);
        RuntimeEnvironment.setQualifiers("w400dp");
        // Laying the slot out at a new width while offline makes the rebuild fail, which leaves no
        // banner.
        app.adSlot.layout(0, 0, 400, 60);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(banner(app));
        online(true);
        // At 59 seconds the retry has not run; the sixtieth second runs it, now online and at the
        // new 400dp width, which gives 376x50.
        idleFor(Duration.ofSeconds(59));
        assertNull(banner(app));
        idleFor(Duration.ofSeconds(1));
        assertEquals("Anúncio 376x50", shownBanner(app));
    }

    @Test public void theBlogShowsANativeCardUntilItIsLeft() {
        Host app = Host.start();
        page(app, "/blog");
        assertNull(shownBanner(app));
        // The native card is the slot's last child; its text column holds the label and two more
        // views.
        NativeAdView card = (NativeAdView) app.adSlot.getChildAt(app.adSlot.getChildCount() - 1);
        assertTrue(card.isShown());
        ViewGroup text = (ViewGroup) ((ViewGroup) card.getChildAt(0)).getChildAt(1);
        assertEquals("Publicidade", ((TextView) text.getChildAt(0)).getText().toString());
        assertEquals(3, text.getChildCount());

        page(app, "/");
        // Leaving the blog detaches the card and brings the banner back.
        assertNull(card.getParent());
        assertEquals("Anúncio 296x50", shownBanner(app));
    }

    /** Taps Produtos and Postos in turn five times; an interstitial holds the fifth load until it closes. */
    private static boolean interstitialOnFifthTap(Host app) {
        // An even i picks tab 1 and an odd i picks tab 3, so the taps go 1, 3, 1, 3, 1 and the
        // fifth asks for /supermercados.
        for (int i = 0; i < 5; i++) app.tabs[i % 2 == 0 ? 1 : 3].performClick();
        // If the ad holds the load, the last URL is still the fourth tap's /combustiveis.
        boolean held = shadowOf(app.site).getLastLoadedUrl().endsWith("/combustiveis");
        // Idling lets the ad close, after which the held load must have gone through.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://selvonex.pt/supermercados", shadowOf(app.site).getLastLoadedUrl());
        return held;
    }

    @Test public void anInterstitialShowsOnTabNavigationWithinItsLimits() {
        Host app = Host.start();
        // Five minutes of session time come first; without them the rules call it too early, as
        // interstitialRules shows.
        idleFor(Duration.ofMinutes(5));
        assertTrue(interstitialOnFifthTap(app));
        // Each shown interstitial counts towards the day's limit.
        assertEquals(1, stamps().getInt("interstitial_count", 0));
        // 15 minutes must pass after any full-screen ad.
        assertFalse(interstitialOnFifthTap(app));
    }

    @Test public void interstitialRules() {
        // A fresh start without idling is too early in the session for any interstitial.
        assertFalse("too early in the session", interstitialOnFifthTap(Host.start()));

        Host stale = Host.start();
        // After 56 minutes of idling, the ad loaded at start is older than 55 minutes by the fifth
        // tap, so it is not shown.
        idleFor(Duration.ofMinutes(56));
        assertFalse("ad older than 55 minutes", interstitialOnFifthTap(stale));

        long now = System.currentTimeMillis();
        // Stamps a full-screen ad 10 minutes back on the wall clock, which is inside the required
        // gap.
        stamps().edit().putLong("last_fullscreen", now - 10 * MINUTE).commit();
        Host gap = Host.start();
        idleFor(Duration.ofMinutes(5));
        assertFalse("full-screen ad 10 minutes ago", interstitialOnFifthTap(gap));

        // Clearing first removes the 10-minute stamp, so only the daily limit applies: two ads
        // already shown in a window opened an hour ago.
        stamps().edit().clear().putInt("interstitial_count", 2).putLong("interstitial_window", now - 60 * MINUTE).commit();
        Host daily = Host.start();
        idleFor(Duration.ofMinutes(5));
        assertFalse("two in this day", interstitialOnFifthTap(daily));

        // Moving the same window 25 hours back, with the count still 2, starts a new day: the ad
        // shows and the count restarts, so it reads 1.
        stamps().edit().putLong("interstitial_window", now - 25 * 60 * MINUTE).commit();
        Host nextDay = Host.start();
        idleFor(Duration.ofMinutes(5));
        assertTrue("a new day", interstitialOnFifthTap(nextDay));
        assertEquals(1, stamps().getInt("interstitial_count", 0));
    }

    /** Leaves the app for a while and comes back; returns whether the app-open ad showed. */
    private static boolean returnAfter(Host app, Duration away) {
        // last_open only changes when an app-open ad shows, so comparing it before and after tells
        // whether one did.
        long before = stamps().getLong("last_open", 0);
        app.controller.pause().stop();
        idleFor(away);
        app.controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return stamps().getLong("last_open", 0) != before;
    }

    @Test public void anAppOpenAdShowsOnAReturnBehindTheLoadingCover() {
        Host app = Host.start();
        app.controller.pause().stop();
        idleFor(Duration.ofMinutes(30));
        app.controller.restart().resume();
        // Straight after resume, before the looper runs, the cover hides the page while the ad
        // shows.
        assertEquals(View.VISIBLE, app.loadingCover.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper has run, the ad is gone and the cover with it.
        assertEquals(View.GONE, app.loadingCover.getVisibility());
        assertTrue(stamps().getLong("last_open", 0) > 0);
        // Once a day.
        assertFalse(returnAfter(app, Duration.ofMinutes(30)));
    }

    @Test public void appOpenRules() {
        // Being away 29 minutes, one short of the 30 the other returns use, shows nothing.
        assertFalse("away 29 minutes", returnAfter(Host.start(), Duration.ofMinutes(29)));

        Host blog = Host.start();
        page(blog, "/blog");
        // A return while on a page other than / shows nothing.
        assertFalse("not on /", returnAfter(blog, Duration.ofMinutes(30)));

        // A full-screen ad 10 minutes ago blocks the app-open ad as well.
        stamps().edit().putLong("last_fullscreen", System.currentTimeMillis() - 10 * MINUTE).commit();
        assertFalse("full-screen ad 10 minutes ago", returnAfter(Host.start(), Duration.ofMinutes(30)));
    }

    @Test public void aRewardedAdGivesADayWithoutAds() {
        Host app = Host.start();
        menu(app, 3);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("24 horas sem anúncios", shadowOf(offer).getTitle().toString());

        // Cancelling the waiting dialog drops the ad.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs only the first posted task, so the waiting dialog is up but the ad has not come
        // when the dialog is cancelled.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stamps().contains("ad_free_until"));

        menu(app, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This time the looper runs through: the ad shows and gives the reward.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ativaste 24 horas sem anúncios.", ShadowToast.getTextOfLatestToast());
        long left = stamps().getLong("ad_free_until", 0) - System.currentTimeMillis();
        // The stamp should be about now plus 24 hours; a minute of slack covers the time the test
        // itself took.
        assertTrue(left > 24 * 60 * MINUTE - MINUTE && left <= 24 * 60 * MINUTE);
        // The ad-free period removes the banner at once.
        assertNull(banner(app));
        assertEquals(View.INVISIBLE, app.adSlot.getVisibility());
        menu(app, 3);
        // While the period lasts, the offer is replaced by a toast giving its end.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sem anúncios até "));

        // Offline the rewarded ad fails to load.
        stamps().edit().remove("ad_free_until").commit();
        // With the stamp removed the offer is open again, but offline the accepted offer ends in
        // the no-ad toast.
        online(false);
        menu(app, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Não há um anúncio disponível neste momento.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void adsComeBackASecondAfterTheAdFreeDayEnds() {
        // A full ad-free day at start means no banner is built.
        stamps().edit().putLong("ad_free_until", System.currentTimeMillis() + 24 * 60 * MINUTE).commit();
        Host app = Host.start();
        assertNull(banner(app));
        // Ten minutes left when the next page syncs the ads.
        stamps().edit().putLong("ad_free_until", System.currentTimeMillis() + 10 * MINUTE).commit();
        // This page's sync sees ten minutes left and schedules the next sync for when they end.
        page(app, "/supermercados");
        // The period ends on the wall clock, which the looper's clock does not move: the stamp says so.
        stamps().edit().putLong("ad_free_until", System.currentTimeMillis() - 1).commit();
        // Ten minutes of looper time are not enough; the extra second runs the scheduled sync,
        // which then reads an expired stamp and builds the banner.
        idleFor(Duration.ofMinutes(10));
        assertNull(banner(app));
        idleFor(Duration.ofSeconds(1));
        assertEquals("Anúncio 296x50", shownBanner(app));
    }

    @Test public void privacyOptionsOpenTheConsentFormOrTellItFailed() {
        Host app = Host.start();
        // Online, the consent form opens, so no toast appears.
        menu(app, 4);
        assertNull(ShadowToast.getLatestToast());
        online(false);
        menu(app, 4);
        assertEquals("Não foi possível abrir as opções de privacidade.", ShadowToast.getTextOfLatestToast());
    }
}
