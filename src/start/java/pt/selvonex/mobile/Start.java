package pt.selvonex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host here, and does the host's part only: builds MainActivity
 * through create, start and resume, runs the main looper until UpdateGate has answered, then prints
 * what the screen shows and writes target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        ViewGroup shell = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup update = (ViewGroup) shell.getChildAt(0);
        // The update screen stays until the gate answers: it either hides or shows its download button.
        long end = System.currentTimeMillis() + 15_000;
        while (update.getVisibility() == View.VISIBLE && update.getChildAt(2).getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        boolean locked = update.getVisibility() == View.VISIBLE;
        System.out.println("Shows: " + (locked ? "update screen: " + ((TextView) update.getChildAt(1)).getText() : "site"));
        WebView site = (WebView) ((ViewGroup) shell.getChildAt(1)).getChildAt(0);
        System.out.println("WebView loaded: " + shadowOf(site).getLastLoadedUrl());
        ViewGroup bar = (ViewGroup) ((ViewGroup) shell.getChildAt(3)).getChildAt(0);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView tab = (TextView) bar.getChildAt(i);
            tabs.append(tab.isSelected() ? " [" + tab.getText() + "]" : " " + tab.getText());
        }
        System.out.println("Tabs (selected in brackets):" + tabs);
        System.out.println("Ad slot: " + (shell.getChildAt(2).isShown() ? "shown" : "hidden"));

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
