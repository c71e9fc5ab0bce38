package id.co.cj.hr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import backend.HrBackend;

/**
 * The README's start command: starts the app as Android does, under Robolectric, against the
 * backend stand-in, and prints each screen that shows and the URL its web view loaded.
 * Run with: mvn -B -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void start() throws Exception {
        HrBackend backend = new HrBackend(HrBackend.DEFAULT_PORT, Paths.get("stubs", "backend"));
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            System.out.println("Screen: " + splash.getLocalClassName());

            Waits.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
            Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
            System.out.println("Screen: " + main.getLocalClassName());

            WebView webView = main.findViewById(R.id.myWebView);
            Waits.until(() -> shadowOf(webView).getLastLoadedUrl() != null);
            System.out.println("Web view loaded: " + shadowOf(webView).getLastLoadedUrl());
        } finally {
            backend.stop();
        }
    }
}
