/*
 * Periodically fetches a release JSON and tells the callback whether the installed build is below
 * the required minimum version. start() turns checking on, stop() pauses it, and close() also
 * shuts the background thread down for good. Each check fetches on the single network thread, then
 * posts to the main thread, which caches a fetched minimum, falls back to the cached one when the
 * fetch yields 0, reports, and reschedules itself.
 */
package pt.selvonex.mobile;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

final class UpdateGate {
  static final String DOWNLOAD = "https://app-updates.example/app";
  private static final String RELEASE = "https://app-updates.example/app-release.json";
  /**
   * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
   */
  private static final long INTERVAL = 5 * 60 * 1000;

  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private final SharedPreferences prefs;
  private final Consumer<Boolean> result;
  private final Runnable refresh = this::check;
  private boolean active;
  /**
   * Set while a fetch is in flight, so overlapping check() calls are dropped until the main-thread
   * callback clears it.
   */
  private boolean checking;
  private boolean closed;

  UpdateGate(MainActivity activity, Consumer<Boolean> result) {
    this.result = result;
    prefs = activity.getSharedPreferences("selvonex_update", MainActivity.MODE_PRIVATE);
  }

  void start() {
    active = true;
    check();
  }

  void stop() {
    active = false;
    main.removeCallbacks(refresh);
  }

  void close() {
    closed = true;
    stop();
    network.shutdownNow();
  }

  void check() {
    if (closed || !active || checking) return;
    // Drops any queued refresh so an early check does not leave a second one scheduled.
    main.removeCallbacks(refresh);
    checking = true;
    network.execute(() -> {
      int fetchedMinimum = fetchMinimum();
      main.post(() -> {
        // After close() the callback exits before clearing checking, so no later check can start.
        if (closed) return;
        checking = false;
        var cached = prefs.getInt("minimum", 0);
        // A fetch result of 0 means failure: with 120 cached, the minimum stays 120; with nothing
        // cached it is 0, so the build is never reported outdated.
        var minimum = fetchedMinimum > 0 ? fetchedMinimum : cached;
        if (fetchedMinimum > 0) prefs.edit().putInt("minimum", fetchedMinimum).apply();
        // If stopped mid-fetch, the minimum is still cached but nothing is reported or
        // rescheduled.
        if (active) {
          result.accept(BuildConfig.VERSION_CODE < minimum);
          main.postDelayed(refresh, INTERVAL);
        }
      });
    });
  }

  private static int fetchMinimum() {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(RELEASE).openConnection();
      // Redirects are not followed, so a 3xx fails the 200 check and yields 0.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setConnectTimeout(3000);
      connection.setReadTimeout(3000);
      connection.setRequestProperty("Accept", "application/json");
      if (connection.getResponseCode() != 200) return 0;
      try (var input = connection.getInputStream();
           var output = new ByteArrayOutputStream()) {
        var chunk = new byte[512];
        for (int read; (read = input.read(chunk)) != -1;) {
          // reject responses larger than 4 KiB
          if (output.size() + read > 4096) return 0;
          output.write(chunk, 0, read);
        }
        var release = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        int minimum = release.getInt("minVersionCode");
        // E.g. minVersionCode 5 with versionCode 4 gives 0; missing keys throw and are caught
        // below as 0.
        return minimum > 0 && minimum <= release.getInt("versionCode") ? minimum : 0;
      }
    } catch (Exception ignored) {
      return 0;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }
}
