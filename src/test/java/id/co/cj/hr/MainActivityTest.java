/*
 * Opens MainActivity under Robolectric with a config reply in its "json" extra and checks what
 * follows: the settings it stores, the URL its web view loads, the first receiver round's report,
 * the page's sign-in bridge, the camera-backed file chooser and downloads started from the page.
 * Each test starts a fresh backend on the fixed default port and stops it afterwards.
 */
package id.co.cj.hr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import id.co.cj.hr.app.WebAppInterface;
import id.co.cj.hr.util.MySharedPreference;
import id.co.cj.hr.util.UIUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import backend.HrBackend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private HrBackend backend;
    private MySharedPreference session;

    @Before
    public void startBackend() throws Exception {
        backend = new HrBackend(HrBackend.DEFAULT_PORT, Paths.get("stubs", "backend"));
        session = new MySharedPreference(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, so the stored settings and the
     * web view exist once this returns; an empty or non-JSON string leaves stored settings as they
     * were.
     */
    private MainActivity open(String json) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("json", json);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Fetches the backend's /config reply as raw text, the same kind of string the splash screen
     * hands over, so the first test stores a real reply.
     */
    private String config() throws Exception {
        try (InputStream in = new URL(backend.base() + "/config").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void storesTheConfigShowsTheWebAppAndStartsTheReceiver() throws Exception {
        MainActivity activity = open(config());

        assertEquals(backend.base() + "/notifications", session.getUrlNotif());
        assertEquals(backend.base() + "/track", session.getUrlTrack());
        assertEquals("60", session.getIntervalNotif());
        assertEquals("0", session.getExceptionWatermark());

        String loaded = ResultActivityTest.loadedUrl(activity.findViewById(R.id.myWebView));
        // ResultActivity adds its own query to the stored mobile URL, so only the start and the
        // presence of a signature are checked, not the time-based value.
        assertTrue(loaded, loaded.startsWith(backend.base() + "/mobile?"));
        assertTrue(loaded, loaded.contains("signature="));

        // MyReceiver's first round posts the device report
        Waits.until(() -> !backend.reports.isEmpty());
        assertEquals(BuildConfig.VERSION_NAME, backend.reports.get(0).get("version_name"));
    }

    @Test
    public void aBrokenReplyKeepsTheStoredSettings() {
        session.saveString(MySharedPreference.KEY_HR_INFO_URL_MOBILE, "http://localhost:1/stored");
        // The backend is stopped first, so nothing answers here; the HTML string then fails to
        // parse as JSON and MainActivity logs it and keeps what was stored.
        backend.stop();
        MainActivity activity = open("<html>gateway error</html>");

        assertEquals("http://localhost:1/stored", session.getUrlMobile());
        // With no server answering, the web view loads the stored URL exactly as stored, without
        // the added query seen in the first test.
        assertEquals("http://localhost:1/stored", ResultActivityTest.loadedUrl(activity.findViewById(R.id.myWebView)));
    }

    @Test
    public void thePageStoresTheEmployeeAndSignsOut() {
        MainActivity activity = open("");
        WebView webView = activity.findViewById(R.id.myWebView);
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface(activity.getString(R.string.MY_WEBINTERFACE));

        bridge.login("E001", "Budi Santoso", "h001", "P1", "S2", "C3");
        assertEquals("E001", session.getEmployeeID());
        assertEquals("Budi Santoso", session.getEmployeeName());
        assertEquals("h001", session.getEmployeeIDHash());
        assertEquals("P1", session.getPlantCode());
        assertEquals("S2", session.getSectionCode());
        assertEquals("C3", session.getCompanyCode());

        bridge.logout();
        // logout clears every stored value, and a cleared employee ID reads back as the empty
        // string.
        assertEquals("", session.getEmployeeID());
    }

    @Test
    public void theFileChooserTakesTheCamerasFileOrNothingOnCancel() {
        MainActivity activity = open("");
        WebView webView = activity.findViewById(R.id.myWebView);
        List<Uri[]> answers = new ArrayList<>();

        // onShowFileChooser answers true and starts CameraActivity for a result; answers collects
        // what the page's callback receives.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, null));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertEquals(activity.getString(R.string.CAMERA_REQUEST_CODE), camera.intent.getStringExtra("requestCode"));

        // The result below carries result code 2 and this Uri as data, and the callback gets
        // exactly this one Uri in an array.
        Uri file = Uri.parse("content://id.co.cj.hr.provider/captures/temp/IMG_1.jpg");
        shadowOf(activity).receiveResult(camera.intent, 2, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, answers.get(0));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, null);
        camera = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled camera passes null to the callback, so the second answer is null rather than
        // an empty array.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
    }

    @Test
    public void aDownloadFromThePageGoesToDownloads() {
        MainActivity activity = open("");
        WebView webView = activity.findViewById(R.id.myWebView);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);

        // -1 marks that no new download has been recorded yet, so the wait ends only once the
        // page's download sets the ID.
        MainActivity.downloadID = -1;
        shadowOf(webView).getDownloadListener().onDownloadStart(backend.base() + "/files/payslip.pdf", "ua", "", "application/pdf", 10);
        Waits.until(() -> MainActivity.downloadID != -1);

        DownloadManager.Request request = downloads.getRequest(MainActivity.downloadID);
        // Title and file name come from the URL's last part, payslip.pdf, and the file goes under
        // the public Downloads directory.
        assertEquals("payslip.pdf", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/payslip.pdf"));
        // ends the download's polling
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // a download that is removed ends the polling too
        MainActivity.downloadID = -1;
        // beginDownload keeps polling until its download ends, so it runs on its own thread; the
        // test removes the download once its ID appears and waits for the thread to finish, which
        // fails after ten seconds if removal does not end the polling.
        Thread polling = new Thread(() -> UIUtil.beginDownload(backend.base() + "/files/leave.pdf", activity));
        polling.start();
        Waits.until(() -> MainActivity.downloadID != -1);
        manager.remove(MainActivity.downloadID);
        Waits.until(() -> !polling.isAlive());
    }
}
