/*
 * Starts SplashActivity as the launcher does and checks that it shows its progress, then starts
 * MainActivity with the config reply in the "json" extra and finishes; with no backend running,
 * the extra is the empty string.
 */
package id.co.cj.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;

import backend.HrBackend;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Waits until the splash has started an activity, then takes that intent off the shadow's
     * queue.
     */
    private static Intent startedFrom(SplashActivity splash) {
        Waits.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void countsUpAndOpensMainActivityWithTheConfig() throws Exception {
        HrBackend backend = new HrBackend(HrBackend.DEFAULT_PORT, Paths.get("stubs", "backend"));
        try {
            ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
            SplashActivity splash = controller.get();
            ProgressBar bar = splash.findViewById(R.id.MyProgressBar);
            TextView text = splash.findViewById(R.id.textView);
            Waits.until(() -> bar.getProgress() > 0);
            // The label repeats the bar's value with a percent sign, e.g. 40 reads "40%"; both
            // reads happen without idling the main looper, so progress posted through it cannot
            // change between them.
            assertEquals(bar.getProgress() + "%", text.getText().toString());

            Intent main = startedFrom(splash);
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            JSONObject config = new JSONObject(main.getStringExtra("json"));
            assertEquals(backend.base() + "/mobile", config.getString("HR_INFO_URL_MOBILE"));
            // The backend records the version name each config request sends, and the first one
            // must be this build's.
            assertEquals(BuildConfig.VERSION_NAME, backend.configVersions.get(0));
            assertTrue(splash.isFinishing());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void opensMainActivityWithNothingWhenTheServerIsDown() {
        // No backend is started here, so the config request fails and the splash still moves on.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        Intent main = startedFrom(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("", main.getStringExtra("json"));
    }
}
