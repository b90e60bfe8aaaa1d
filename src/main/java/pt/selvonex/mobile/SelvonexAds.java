/*
 * Decides when and which AdMob ads appear for one MainActivity. It gathers UMP consent,
 * initializes the Mobile Ads SDK once ads may be requested, and then keeps a bottom slot holding
 * either an anchored adaptive banner or a native card, depending on the current route. Callers
 * drive it through page, keyboard, start, stop, navigate and destroy, and most of these paths end
 * in sync, which reschedules itself, refreshes slot visibility and preloads whatever the route and
 * limits allow. Interstitial and app-open ads are preloaded and shown only on navigation or on
 * return to the foreground, rate-limited by timestamps and a daily counter kept in
 * SharedPreferences. A completed rewarded ad stores an ad-free deadline there, which blocks every
 * ad for one day.
 */
package pt.selvonex.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** AdMob integration: consent, banner/native/fullscreen ads with frequency limits, and a rewarded ad-free period. */
final class SelvonexAds {
    private static final String LIVE = "ca-app-pub-0000000000000000/";
    private static final String DEMO = "ca-app-pub-3940256099942544/";
    /**
     * Serves as the length of the rewarded ad-free period, the minimum interval between app-open
     * ads, and the length of the interstitial counting window.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * Minimum wall-clock gap between any two fullscreen ads. sync starts preloading an
     * interstitial at half this gap (7.5 minutes), so an ad can be ready by the time the full gap
     * has passed.
     */
    private static final long FULLSCREEN_GAP = TimeUnit.MINUTES.toMillis(15);
    private static final long RETURN_GAP = TimeUnit.MINUTES.toMillis(30);
    /**
     * Measured from the creation of this object, so no interstitial appears in the first five
     * minutes of a session.
     */
    private static final long MIN_SESSION = TimeUnit.MINUTES.toMillis(5);
    /**
     * A preloaded interstitial or app-open ad older than this is neither shown nor kept; the next
     * load call replaces it.
     */
    private static final long FULLSCREEN_MAX_AGE = TimeUnit.MINUTES.toMillis(55);
    private final MainActivity activity;
    private final FrameLayout slot;
    private final SharedPreferences prefs;
    private final ConsentInformation consent;
    /**
     * Session timing uses elapsedRealtime, which is monotonic and only compared within this
     * process. The persisted limits use currentTimeMillis so they survive restarts.
     */
    private final long created = SystemClock.elapsedRealtime();
    /**
     * A single Runnable instance, so removeCallbacks can cancel whichever delayed sync is pending
     * before a new one is posted.
     */
    private final Runnable refresh = this::sync;
    private AdView banner;
    private NativeAd nativeAd;
    private NativeAdView nativeView;
    private InterstitialAd interstitial;
    private AppOpenAd appOpen;
    /**
     * Starts empty, so the first page call with any real route passes the equality check, and
     * neither bannerPage nor blog matches before it.
     */
    private String path = "";
    /**
     * Counts navigate calls. It resets only when an interstitial is actually shown, so calls that
     * fail the other conditions keep accumulating.
     */
    private int transitions;
    private boolean initialized;
    private boolean initializing;
    private boolean foreground;
    /**
     * True from beginFullscreen until finishAd. While it is set, canShow is false, so nothing else
     * loads or shows over the fullscreen ad.
     */
    private boolean fullscreen;
    private boolean keyboard;
    private boolean loadingBanner;
    private boolean loadingNative;
    private boolean loadingInterstitial;
    private boolean loadingOpen;
    private boolean loadingReward;
    /**
     * Zero means there has been no stop since the last start; start uses this to tell a first
     * launch from a return.
     */
    private long backgroundAt;
    /**
     * An elapsedRealtime deadline before which loadBanner only reschedules instead of requesting a
     * new banner.
     */
    private long bannerRetryAt;
    private long interstitialLoadedAt;
    private long openLoadedAt;
    /**
     * Width in dp of the current banner, compared in loadBanner to decide whether the banner must
     * be rebuilt at a new size.
     */
    private int bannerWidth;

    SelvonexAds(MainActivity activity, FrameLayout slot) {
        this.activity = activity;
        this.slot = slot;
        prefs = activity.getSharedPreferences("selvonex_ads", Context.MODE_PRIVATE);
        consent = UserMessagingPlatform.getConsentInformation(activity);
        // Re-sync when the slot width changes so the banner can be resized.
        slot.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only width changes trigger a re-sync. post runs sync after the current layout pass
            // rather than inside the listener.
            if (right - left != oldRight - oldLeft) {
                slot.post(this::sync);
            }
        });
    }

    /**
     * Both the success path (after any required form) and the error path reach initialize.
     * initialize rechecks canRequestAds, so a failed update still proceeds if the stored consent
     * already permits ads.
     */
    void requestConsent() {
        consent.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                        formError -> initialize()),
                requestError -> initialize());
    }

    /**
     * MobileAds.initialize reports completion through a callback that is marshalled back to the UI
     * thread. The initializing flag stops a second SDK initialization while the first is pending,
     * and later calls after success only re-sync.
     */
    private void initialize() {
        if (activity.isDestroyed() || !consent.canRequestAds()) {
            return;
        }
        if (initialized) {
            sync();
            return;
        }
        if (!initializing) {
            initializing = true;
            MobileAds.initialize(activity.getApplicationContext(), status -> activity.runOnUiThread(() -> {
                initialized = true;
                initializing = false;
                sync();
            }));
        }
    }

    /**
     * The form is offered only when UMP reports it as required. After the form closes, initialize
     * and sync apply any consent change, whether or not the form reported an error.
     */
    void privacyOptions() {
        if (consent.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
                if (formError != null) {
                    message("Não foi possível abrir as opções de privacidade.");
                }
                initialize();
                sync();
            });
        } else {
            message("Não há opções de consentimento adicionais disponíveis.");
        }
    }

    /**
     * Repeated calls with the same route are ignored. Leaving the blog destroys the native ad,
     * while the banner is kept and sync decides whether to show it.
     */
    void page(String route) {
        if (route.equals(path)) {
            return;
        }
        path = route;
        if (!blog()) {
            clearNative();
        }
        sync();
    }

    /**
     * Hides or restores the slot without destroying any ad, so closing the keyboard shows the same
     * banner again without a new request.
     */
    void keyboard(boolean open) {
        keyboard = open;
        updateSlot();
    }

    /**
     * foreground is set before the check because canShow requires it. Example: stopped at elapsed
     * 1,000,000 ms and resumed at 2,900,000 gives awayFor 1,900,000, which is at least RETURN_GAP
     * (1,800,000), so the other conditions decide.
     */
    void start() {
        long now = SystemClock.elapsedRealtime();
        long awayFor = now - backgroundAt;
        foreground = true;
        boolean returned = backgroundAt != 0;
        backgroundAt = 0;
        // An app-open ad needs the home route, a loaded ad under 55 minutes old, a full day since
        // the last app-open, and 15 minutes since any fullscreen ad.
        if (returned && awayFor >= RETURN_GAP && canShow() && path.equals("/")
                && appOpen != null && SystemClock.elapsedRealtime() - openLoadedAt < FULLSCREEN_MAX_AGE
                && since("last_open") >= DAY && since("last_fullscreen") >= FULLSCREEN_GAP) {
            // The field is cleared before show so the same ad cannot be shown twice. The loading
            // screen is hidden again by the callback on dismissal or on failure.
            AppOpenAd current = appOpen;
            appOpen = null;
            activity.showAdLoadingScreen(true);
            current.setFullScreenContentCallback(callback(
                    () -> activity.showAdLoadingScreen(false), "last_open"));
            beginFullscreen();
            current.show(activity);
        }
        sync();
    }

    /**
     * Removing the pending refresh prevents timers from running in the background; sync itself
     * also posts only while foreground is true.
     */
    void stop() {
        foreground = false;
        backgroundAt = SystemClock.elapsedRealtime();
        if (banner != null) {
            banner.pause();
        }
        slot.removeCallbacks(refresh);
    }

    void destroy() {
        slot.removeCallbacks(refresh);
        clearBanner();
        clearNative();
    }

    /**
     * When an interstitial is shown, after is not run here. It runs from finishAd once the ad is
     * dismissed or fails to show, so the navigation waits until the ad closes.
     */
    void navigate(Runnable after) {
        transitions++;
        // All of these conditions must hold: at least five transitions, a session of five minutes
        // or more, a 15-minute gap since the last fullscreen ad, fewer than two interstitials in
        // the daily window, a banner route as the current path, and a preloaded ad under 55
        // minutes old.
        if (canShow() && bannerPage() && transitions >= 5
                && SystemClock.elapsedRealtime() - created >= MIN_SESSION
                && since("last_fullscreen") >= FULLSCREEN_GAP && dailyInterstitials() < 2
                && interstitial != null
                && SystemClock.elapsedRealtime() - interstitialLoadedAt < FULLSCREEN_MAX_AGE) {
            InterstitialAd current = interstitial;
            interstitial = null;
            transitions = 0;
            current.setFullScreenContentCallback(callback(after, "interstitial"));
            beginFullscreen();
            current.show(activity);
            return;
        }
        after.run();
    }

    /**
     * When a period is already active, the toast shows its end as a local short date and time,
     * computed as now plus the remaining milliseconds.
     */
    void reward() {
        long left = remaining();
        if (left > 0) {
            message("Sem anúncios até "
                    + DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.SHORT).format(new Date(System.currentTimeMillis() + left))
                    + ".");
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("24 horas sem anúncios")
                .setMessage("Vê um anúncio premiado até ao fim para ativar 24 horas sem anúncios neste dispositivo.")
                .setNegativeButton("Agora não", null)
                .setPositiveButton("Ver anúncio", (dialog, which) -> loadReward())
                .show();
    }

    /**
     * The waiting dialog's Cancel only dismisses it. The load callbacks check isShowing, so an ad
     * that arrives after cancelling is dropped without being shown, and loadingReward blocks a
     * second concurrent load.
     */
    private void loadReward() {
        if (!canShow() || loadingReward) {
            message("O anúncio premiado ainda não está disponível. Tenta mais tarde.");
            return;
        }
        loadingReward = true;
        AlertDialog waiting = new AlertDialog.Builder(activity)
                .setTitle("A carregar o anúncio")
                .setMessage("Podes cancelar e continuar a usar a app.")
                .setNegativeButton("Cancelar", null)
                .show();
        RewardedAd.load(activity, unit("0000000001", "5224354917"), request(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        loadingReward = false;
                        if (!waiting.isShowing() || activity.isDestroyed()) {
                            return;
                        }
                        waiting.dismiss();
                        if (canShow()) {
                            // With a null kind, the callback records only last_fullscreen, so
                            // rewarded ads still count toward the 15-minute gap but not toward the
                            // app-open or interstitial limits.
                            ad.setFullScreenContentCallback(callback(null, null));
                            beginFullscreen();
                            ad.show(activity, reward -> {
                                // The deadline is stored as wall-clock time so it survives
                                // restarts. All held ads are dropped, and sync then schedules a
                                // refresh for when the period ends.
                                prefs.edit().putLong("ad_free_until", System.currentTimeMillis() + DAY).apply();
                                clearBanner();
                                clearNative();
                                interstitial = null;
                                appOpen = null;
                                sync();
                                message("Ativaste 24 horas sem anúncios.");
                            });
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        loadingReward = false;
                        if (!waiting.isShowing() || activity.isDestroyed()) {
                            return;
                        }
                        waiting.dismiss();
                        // The failure toast appears only while the activity is in the foreground.
                        if (foreground) {
                            message("Não há um anúncio disponível neste momento.");
                        }
                    }
                });
    }

    /**
     * The refresh is posted one second after the ad-free period ends, so ads return without any
     * user action. Example: with left = 3,600,000, the refresh runs 3,601,000 ms later, when
     * remaining() has already dropped to 0.
     */
    private void sync() {
        if (activity.isDestroyed()) {
            return;
        }
        slot.removeCallbacks(refresh);
        long left = remaining();
        if (left > 0 && foreground) {
            slot.postDelayed(refresh, left + 1_000);
        }
        updateSlot();
        if (canShow()) {
            if (bannerPage()) {
                loadBanner();
            }
            if (blog()) {
                loadNative();
            }
            // Preloading starts at half the gap, so an ad can be ready once the full gap has
            // passed. Loading stops once two interstitials have been shown in the current window.
            if (dailyInterstitials() < 2 && since("last_fullscreen") >= FULLSCREEN_GAP / 2) {
                loadInterstitial();
            }
            if (since("last_open") >= DAY) {
                loadOpen();
            }
        }
    }

    /**
     * This same check gates both showing and loading, so a backgrounded, fullscreen, ad-free,
     * finishing or not-yet-consented state stops all new requests.
     */
    private boolean canShow() {
        return initialized && consent.canRequestAds() && foreground && !fullscreen
                && remaining() == 0 && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Returns 0 once the deadline has passed or if it was never set, because a missing key reads
     * as 0 and the negative difference is clamped.
     */
    private long remaining() {
        return Math.max(0, prefs.getLong("ad_free_until", 0) - System.currentTimeMillis());
    }

    /**
     * A missing key reads as 0, which yields the current epoch time, so every threshold passes
     * before the first ad of that kind.
     */
    private long since(String key) {
        return System.currentTimeMillis() - prefs.getLong(key, 0);
    }

    /**
     * The window starts at the first interstitial shown while the count is zero. Once it is a day
     * old, the stored count is treated as 0 until the next interstitial starts a new window.
     * Example: interstitials shown at hour 0 and hour 2 give a count of 2, blocking more until
     * hour 24.
     */
    private int dailyInterstitials() {
        return since("interstitial_window") >= DAY ? 0 : prefs.getInt("interstitial_count", 0);
    }

    private boolean bannerPage() {
        return path.equals("/") || path.equals("/supermercados") || path.equals("/combustiveis");
    }

    private boolean blog() {
        return path.equals("/blog") || path.equals("/blog/");
    }

    /**
     * A banner becomes visible only after its load completes, because loadingBanner stays true
     * until onAdLoaded. Setting the slot INVISIBLE rather than GONE keeps it in the layout.
     */
    private void updateSlot() {
        boolean showBanner = canShow() && !keyboard && bannerPage() && banner != null && !loadingBanner;
        boolean showNative = canShow() && !keyboard && blog() && nativeView != null;
        if (banner != null) {
            banner.setVisibility(showBanner ? View.VISIBLE : View.GONE);
            if (showBanner) {
                banner.resume();
            } else {
                banner.pause();
            }
        }
        if (nativeView != null) {
            nativeView.setVisibility(showNative ? View.VISIBLE : View.GONE);
        }
        slot.setVisibility(showBanner || showNative ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Width in dp is the screen width minus 24, capped at 680. Example: a 411 dp screen gives 387,
     * while screens under 284 dp give less than 260 and get no banner.
     */
    private void loadBanner() {
        int width = Math.min(680, activity.getResources().getConfiguration().screenWidthDp - 24);
        long delay = bannerRetryAt - SystemClock.elapsedRealtime();
        // During the retry backoff, a refresh is scheduled for the moment the backoff ends, and no
        // request is made now.
        if (delay > 0) {
            slot.postDelayed(refresh, delay);
            return;
        }
        // An existing banner at the same width is kept, so repeated syncs do not reload it.
        if (width < 260 || banner != null && bannerWidth == width) {
            return;
        }
        clearBanner();
        bannerWidth = width;
        AdView current = new AdView(activity);
        banner = current;
        loadingBanner = true;
        current.setVisibility(View.GONE);
        current.setAdUnitId(unit("0000000002", "9214589741"));
        current.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, width));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.bottomMargin = dp(8);
        params.topMargin = dp(6);
        slot.addView(current, params);
        current.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // A listener whose banner has since been replaced or cleared ignores its
                // callbacks.
                if (current != banner) {
                    return;
                }
                loadingBanner = false;
                updateSlot();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (current != banner) {
                    return;
                }
                // Sets a one-minute backoff. The sync that follows reaches the delay branch and
                // posts a refresh for when the backoff ends.
                bannerRetryAt = SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(1);
                clearBanner();
                sync();
            }
        });
        current.loadAd(request());
    }

    /**
     * Removes and destroys the view and resets the loading flag, so loadBanner can start fresh at
     * any width.
     */
    private void clearBanner() {
        if (banner == null) {
            return;
        }
        slot.removeView(banner);
        banner.destroy();
        banner = null;
        loadingBanner = false;
    }

    /**
     * Only one native ad is held or loading at a time. A failed load only clears the flag, so the
     * next sync on a blog route tries again.
     */
    private void loadNative() {
        if (nativeAd != null || loadingNative) {
            return;
        }
        loadingNative = true;
        new AdLoader.Builder(activity, unit("0000000003", "2247696110"))
                .forNativeAd(ad -> {
                    loadingNative = false;
                    // The user may have left the blog, or ads may have become blocked, while
                    // loading; in that case the fresh ad is destroyed instead of being attached.
                    if (activity.isDestroyed() || !blog() || !canShow()) {
                        ad.destroy();
                        return;
                    }
                    nativeAd = ad;
                    nativeView = nativeCard(ad);
                    // The card width is min(680, screenWidthDp - 20) converted to pixels, so it
                    // keeps a slightly smaller side margin than the banner.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(Math.min(680,
                            activity.getResources().getConfiguration().screenWidthDp - 20)),
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                    params.topMargin = dp(6);
                    params.bottomMargin = dp(8);
                    slot.addView(nativeView, params);
                    updateSlot();
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        loadingNative = false;
                    }
                }).build().loadAd(request());
    }

    /**
     * The media, headline and call-to-action views are registered with the NativeAdView before
     * setNativeAd binds the ad to them. The call-to-action button is added only when the ad
     * provides one.
     */
    private NativeAdView nativeCard(NativeAd ad) {
        NativeAdView view = new NativeAdView(activity);
        view.setBackgroundColor(0xfff3f8f3);

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(8), dp(18), dp(8));
        view.addView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        MediaView media = new MediaView(activity);
        row.addView(media, new LinearLayout.LayoutParams(dp(120), dp(120)));
        view.setMediaView(media);
        if (ad.getMediaContent() != null) {
            media.setMediaContent(ad.getMediaContent());
        }

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dp(10), 0, dp(10), 0);
        row.addView(text, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView label = new TextView(activity);
        label.setText("Publicidade");
        label.setTextSize(11);
        label.setTextColor(0xff31523a);
        text.addView(label);

        TextView headline = new TextView(activity);
        headline.setText(ad.getHeadline());
        headline.setTextColor(0xff000000);
        headline.setMaxLines(2);
        text.addView(headline);
        view.setHeadlineView(headline);

        if (ad.getCallToAction() != null) {
            Button action = new Button(activity);
            action.setText(ad.getCallToAction());
            action.setAllCaps(false);
            text.addView(action);
            view.setCallToActionView(action);
        }

        view.setNativeAd(ad);
        return view;
    }

    /**
     * Destroys both the view and the ad and nulls both fields, which lets loadNative request a new
     * ad on the next blog visit.
     */
    private void clearNative() {
        if (nativeView != null) {
            slot.removeView(nativeView);
            nativeView.destroy();
            nativeView = null;
        }
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    /**
     * A fresh preloaded ad is kept. A stale one is dropped and reloaded, and an ad that arrives
     * after an ad-free period has started is discarded.
     */
    private void loadInterstitial() {
        if (loadingInterstitial || interstitial != null
                && SystemClock.elapsedRealtime() - interstitialLoadedAt < FULLSCREEN_MAX_AGE) {
            return;
        }
        interstitial = null;
        loadingInterstitial = true;
        InterstitialAd.load(activity, unit("0000000004", "1033173712"), request(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        loadingInterstitial = false;
                        if (remaining() == 0 && !activity.isDestroyed()) {
                            interstitial = ad;
                            interstitialLoadedAt = SystemClock.elapsedRealtime();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        loadingInterstitial = false;
                    }
                });
    }

    /**
     * Uses the same keep-fresh, reload-stale rule as loadInterstitial, applied to the app-open ad.
     */
    private void loadOpen() {
        if (loadingOpen || appOpen != null
                && SystemClock.elapsedRealtime() - openLoadedAt < FULLSCREEN_MAX_AGE) {
            return;
        }
        appOpen = null;
        loadingOpen = true;
        AppOpenAd.load(activity, unit("0000000005", "9257395921"), request(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        loadingOpen = false;
                        if (remaining() == 0 && !activity.isDestroyed()) {
                            appOpen = ad;
                            openLoadedAt = SystemClock.elapsedRealtime();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        loadingOpen = false;
                    }
                });
    }

    /**
     * Set before show, so updateSlot hides the banner or native card behind the fullscreen ad and
     * canShow blocks other ads.
     */
    private void beginFullscreen() {
        fullscreen = true;
        updateSlot();
    }

    /**
     * Timestamps are written when the ad actually shows, not when it is chosen. For interstitials,
     * a count of 0 (including an expired window) starts a new window at now, and the count is then
     * stored as count + 1.
     */
    private FullScreenContentCallback callback(Runnable next, String kind) {
        return new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                long now = System.currentTimeMillis();
                SharedPreferences.Editor edit = prefs.edit().putLong("last_fullscreen", now);
                if ("last_open".equals(kind)) {
                    edit.putLong(kind, now);
                }
                if ("interstitial".equals(kind)) {
                    int count = dailyInterstitials();
                    if (count == 0) {
                        edit.putLong("interstitial_window", now);
                    }
                    edit.putInt("interstitial_count", count + 1);
                }
                edit.apply();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                finishAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                finishAd();
            }

            // The flag is cleared even if the activity is gone. next then continues the deferred
            // navigation or hides the loading screen.
            private void finishAd() {
                fullscreen = false;
                if (activity.isDestroyed()) {
                    return;
                }
                if (next != null) {
                    next.run();
                }
                sync();
            }
        };
    }

    /**
     * Both identifiers are passed at each call site, and BuildConfig.DEMO_ADS chooses which prefix
     * and suffix pair is used.
     */
    private static String unit(String live, String demo) {
        return (BuildConfig.DEMO_ADS ? DEMO : LIVE) + (BuildConfig.DEMO_ADS ? demo : live);
    }

    private static AdRequest request() {
        return new AdRequest.Builder().build();
    }

    /**
     * Converts dp to pixels using the display density, rounding to nearest. Example: at density
     * 2.75, dp(8) = 22.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private void message(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
