/*
 * Opens ResultActivity with or without a "URL" extra and checks its web view: the query and
 * signature it adds to the URL, the bundled error page when there is no URL or the start fails,
 * how its Client handles links with the server up and down, and how it reacts to an SSL error.
 */
package id.co.cj.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import id.co.cj.hr.util.HRUtil;
import id.co.cj.hr.util.MySharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.Date;

import backend.HrBackend;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    private HrBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new HrBackend(HrBackend.DEFAULT_PORT, Paths.get("stubs", "backend"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * A null url leaves the extra out altogether, which is the error-page case below.
     */
    private ResultActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class);
        if (url != null) intent.putExtra("URL", url);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    /**
     * The first load can come after work that returns through the main looper, so this waits for
     * it; MainActivityTest uses it as well.
     */
    static String loadedUrl(WebView webView) {
        Waits.until(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void loadsTheNotificationsUrlWithDeviceParametersSignatureAndHash() {
        new MySharedPreference(RuntimeEnvironment.getApplication())
                .saveString(MySharedPreference.KEY_EMPLOYEE_ID_HASH, "hash-of-E001");
        // The hash is stored before opening so the URL the activity builds carries it.
        ResultActivity activity = open(backend.base() + "/mobile/payslip?tab=1");

        Uri loaded = Uri.parse(loadedUrl(activity.findViewById(R.id.myWebView)));
        // The URL's own path and tab=1 survive, and is_redirect, version_name and ei_hash are
        // added beside them.
        assertEquals("/mobile/payslip", loaded.getPath());
        assertEquals("1", loaded.getQueryParameter("tab"));
        assertEquals("1", loaded.getQueryParameter("is_redirect"));
        assertEquals(BuildConfig.VERSION_NAME, loaded.getQueryParameter("version_name"));
        assertEquals("hash-of-E001", loaded.getQueryParameter("ei_hash"));
        // first ten hex digits of the hashed time, then of the hashed API key
        String signature = loaded.getQueryParameter("signature");
        // Only the length and characters 10 to 19 are pinned: substring(10, 20) must equal the
        // first ten hex digits of the key's SHA-1, while the first ten depend on the minute.
        assertEquals(45, signature.length());
        assertEquals(HRUtil.SHA1("stand-in-api-key").substring(0, 10), signature.substring(10, 20));
    }

    @Test
    public void showsTheErrorPageWithoutUrl() throws Exception {
        ResultActivity activity = open(null);
        assertEquals("file:///android_asset/error.html", loadedUrl(activity.findViewById(R.id.myWebView)));
        try (java.io.InputStream page = activity.getAssets().open("error.html")) {
            assertTrue(page.read() != -1);
        }
    }

    @Test
    public void opensOverriddenLinksOutsideAndOthersInside() {
        ResultActivity activity = open(backend.base() + "/mobile");
        WebView webView = activity.findViewById(R.id.myWebView);
        // Waiting for the first load keeps it from being the last loaded URL checked further down.
        loadedUrl(webView);
        // Client is an inner class, so it is built from the activity to call its methods directly.
        ResultActivity.Client client = activity.new Client();

        // This link is overridden and handed to an ACTION_VIEW intent outside the app.
        assertTrue(client.shouldOverrideUrlLoading(webView, backend.base() + "/external/policy.pdf"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(backend.base() + "/external/policy.pdf", outside.getDataString());

        // This one also returns true, yet no activity starts and the web view loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, backend.base() + "/mobile/leave"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(backend.base() + "/mobile/leave", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void withTheServerDownLinksStayInsideAndAFailingStartShowsTheErrorPage() {
        String start = backend.base() + "/mobile";
        backend.stop();
        ResultActivity activity = open(start);
        WebView webView = activity.findViewById(R.id.myWebView);
        assertEquals(start, loadedUrl(webView));
        ResultActivity.Client client = activity.new Client();

        // With no server reachable, a link under the start URL stays in the web view as well.
        assertTrue(client.shouldOverrideUrlLoading(webView, start + "/leave"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A connection error for the start URL swaps in the bundled error page.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", start);
        assertEquals("file:///android_asset/error.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sslErrorShowsItsMessageAndCancels() {
        ResultActivity activity = open(null);
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        SslCertificate certificate = new SslCertificate("host", "issuer", new Date(), new Date());
        // SSL_EXPIRED maps to the toast text checked below, and the request is cancelled rather
        // than carried on.
        activity.new Client().onReceivedSslError(activity.findViewById(R.id.myWebView), handler,
                new SslError(SslError.SSL_EXPIRED, certificate, "https://host/"));

        assertTrue(cancelled[0]);
        assertEquals("The certificate has expired.", ShadowToast.getTextOfLatestToast());
    }
}
