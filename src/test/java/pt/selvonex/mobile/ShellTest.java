package pt.selvonex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shell's jobs (JOBS.md 1-12, 20) through MainActivity as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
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
}
