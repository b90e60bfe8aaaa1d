// Stand-in for the Google Mobile Ads SDK, which no registry here serves (see README): only what SelvonexAds calls.
// What the stand-in's ads share: every load answers on the main looper, loaded with an active network
// and failed without one; a full-screen ad reports shown, then dismissed.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.util.function.Consumer;

public final class StandIn {
    private StandIn() { }

    public static boolean online(Context context) {
        NetworkInfo network = context.getApplicationContext().getSystemService(ConnectivityManager.class)
                .getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void load(Context context, Runnable loaded, Consumer<LoadAdError> failed) {
        post(() -> {
            if (online(context)) loaded.run();
            else failed.accept(new LoadAdError("Sem ligação à rede"));
        });
    }

    /** A plain box with the word that tells it is an ad, sized in dp. */
    public static TextView placeholder(Context context, String text, int widthDp, int heightDp) {
        TextView box = new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        box.setText(text);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(0xFFFFE9A8);
        box.setTextColor(0xFF4A3A00);
        box.setMinimumWidth(Math.round(widthDp * density));
        box.setMinimumHeight(Math.round(heightDp * density));
        return box;
    }

    public abstract static class FullScreenAd {
        private FullScreenContentCallback callback = new FullScreenContentCallback() { };

        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        protected void present(Runnable reward) {
            FullScreenContentCallback current = callback;
            post(() -> {
                current.onAdShowedFullScreenContent();
                if (reward != null) reward.run();
                current.onAdDismissedFullScreenContent();
            });
        }
    }
}
