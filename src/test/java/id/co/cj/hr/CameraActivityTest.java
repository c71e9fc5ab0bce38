/*
 * Checks CameraActivity under Robolectric. Each test opens the screen with a different intent,
 * presses its buttons, delivers the camera's callbacks through CameraDeviceStandIn, and asserts on
 * views, camera settings, toasts, the result intent and the bytes written. @Before stores a
 * signed-in employee in MySharedPreference and registers a CameraLogger logger that records which
 * capture the screen asked the library for; @After removes it. The helpers read the screen that
 * open created, so every test calls open before them.
 */
package id.co.cj.hr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.otaliastudios.cameraview.CameraDeviceStandIn;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.otaliastudios.cameraview.controls.Hdr;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.overlay.OverlayLayout;

import id.co.cj.hr.util.MySharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * These byte arrays serve as capture contents; the tests compare them byte for byte with what
     * the screen wrote, so only their exact values matter.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    private static final byte[] MP4 = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};

    /**
     * Writes to the same application preferences the screen reads, so a value saved here before
     * open is in effect when the screen starts.
     */
    private final MySharedPreference session = new MySharedPreference(RuntimeEnvironment.getApplication());
    /** The captures that the screen asks the library for. */
    private final List<String> captures = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the library's scheduling lines, trimmed to their kind: "TAKE PICTURE SNAPSHOT -
     * Scheduling." becomes "TAKE PICTURE SNAPSHOT". This is how a test tells a snapshot from a
     * full-quality picture.
     */
    private final CameraLogger.Logger logger = (level, tag, message, t) -> {
        if (message.endsWith("- Scheduling.") && message.startsWith("TAKE ")) captures.add(message.replace(" - Scheduling.", ""));
    };

    /**
     * Set by open and read by every helper below.
     */
    private CameraActivity activity;
    private CameraView camera;

    @Before
    public void signIn() throws Exception {
        // FileProvider keeps its roots for the process; each test has a data folder of its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection must make it accessible before it can be
        // cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        session.saveString(MySharedPreference.KEY_EMPLOYEE_ID, "e001");
        session.saveString(MySharedPreference.KEY_EMPLOYEE_NAME, "Budi Santoso Pratama");
        // Lowers the library's log threshold to INFO, so messages at that level reach the logger.
        CameraLogger.setLogLevel(CameraLogger.LEVEL_INFO);
        CameraLogger.registerLogger(logger);
    }

    @After
    public void unregister() {
        // The logger registry is static, so a logger left behind would keep adding to an earlier
        // test's list.
        CameraLogger.unregisterLogger(logger);
    }

    private CameraActivity open(Intent intent) {
        // setup runs create, start and resume and makes the window visible, so the views exist
        // when findViewById runs.
        activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        camera = activity.findViewById(R.id.camera);
        return activity;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int icon(int id) {
        // Returns the drawable resource the background was created from, which is how the tests
        // check which icon shows.
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    private Intent takePicture() {
        // The press lets the screen schedule the capture, the next call delivers the picture, and
        // idling the main looper runs the posted work that leads to the finish.
        view(R.id.btn_capture).performClick();
        CameraDeviceStandIn.takePicture(camera, JPEG, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest toast becomes the failure message, so a save that did not finish the activity
        // shows why.
        assertTrue(ShadowToast.getTextOfLatestToast(), activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    /** The file the screen records into. */
    private File videoFile() {
        // The screen records into a file under filesDir/temp whose name starts with "VID_";
        // exactly one such file is expected.
        File[] files = new File(activity.getFilesDir(), "temp").listFiles((dir, name) -> name.startsWith("VID_"));
        assertEquals(1, files.length);
        return files[0];
    }

    /** A Uri of the calling app's, and what the screen writes into it. */
    private ByteArrayOutputStream callersUri(Uri uri) {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver hands this stream to whoever opens the Uri for output, so written
        // collects what the screen copies there.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(uri, written);
        return written;
    }

    @Test
    public void anImageCaptureIsCopiedIntoTheCallersUriAndSentBack() throws Exception {
        Uri output = Uri.parse("content://com.example.notes.files/attachments/photo.jpg");
        ByteArrayOutputStream written = callersUri(output);
        // With a Uri from an ordinary app, the result is expected to carry that same Uri and its
        // path, with action SEND and type image/jpeg.
        open(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output));
        // An image-capture request hides the mode button, so the caller cannot switch to video.
        assertEquals(View.INVISIBLE, view(R.id.btn_mode).getVisibility());

        Intent result = takePicture();
        // A plain press schedules one snapshot, not a full-quality picture.
        assertEquals(List.of("TAKE PICTURE SNAPSHOT"), captures);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Intent.ACTION_SEND, result.getAction());
        assertEquals(output, result.getData());
        assertEquals("image/jpeg", result.getType());
        assertEquals(output.getPath(), result.getStringExtra(MediaStore.EXTRA_OUTPUT));
        assertArrayEquals(JPEG, written.toByteArray());
    }

    @Test
    public void aBrowsersUriOrNoneGetsTheAppsOwnFileUri() {
        // A Uri under the browser's FileProvider is handled like no Uri at all: in both cases the
        // result points at a file from the app's own provider.
        Uri browsers = Uri.parse("content://com.android.chrome.FileProvider/images/x.jpg");
        callersUri(browsers);
        for (Intent intent : new Intent[]{
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, browsers),
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE)}) {
            open(intent);
            Intent result = takePicture();
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // getUriForBaseFile builds this authority from the package name plus ".provider".
            assertEquals("id.co.cj.hr.provider", result.getData().getAuthority());
            assertEquals("image/jpeg", result.getType());
            assertTrue(result.getStringExtra(MediaStore.EXTRA_OUTPUT).endsWith(".jpg"));
        }
    }

    @Test
    public void aVideoCaptureRecordsWithATimerAndSendsTheMp4Back() throws Exception {
        Uri output = Uri.parse("content://com.example.notes.files/attachments/clip.mp4");
        ByteArrayOutputStream written = callersUri(output);
        open(new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output));
        // A video-capture intent opens straight in video mode, with the picture button gone.
        assertEquals(Mode.VIDEO, camera.getMode());
        assertEquals(View.GONE, view(R.id.btn_capture).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.btn_mode).getVisibility());

        // Start schedules a video snapshot and swaps the controls for the timer and the stop
        // button.
        view(R.id.btn_start).performClick();
        assertEquals(List.of("TAKE VIDEO SNAPSHOT"), captures);
        assertEquals(View.GONE, view(R.id.section_control).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.section_timer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_stop).getVisibility());

        // The timer shows 00:01 once recording starts and gains one second for each second the
        // looper clock moves: idling for 1 s takes it to 00:02.
        CameraDeviceStandIn.startRecording(camera);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:01", text(R.id.txt_timer));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:02", text(R.id.txt_timer));

        // Stop brings the controls back at once; the result is set only after the library reports
        // the finished file.
        view(R.id.btn_stop).performClick();
        assertEquals(View.VISIBLE, view(R.id.section_control).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_start).getVisibility());

        // Delivers MP4 as the content of the file the screen created. On finishing, the timer
        // resets to 00:00 and hides, and the bytes are copied into the caller's Uri.
        CameraDeviceStandIn.finishRecording(camera, videoFile(), MP4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00", text(R.id.txt_timer));
        assertEquals(View.GONE, view(R.id.section_timer).getVisibility());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(output, result.getData());
        assertEquals("video/mp4", result.getType());
        assertArrayEquals(MP4, written.toByteArray());
    }

    @Test
    public void pickAndGetContentOpenWithTheModeButton() {
        // Both pick actions leave the mode button shown and enabled, unlike the capture actions.
        for (String action : new String[]{Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT}) {
            open(new Intent(action));
            assertEquals(View.VISIBLE, view(R.id.btn_mode).getVisibility());
            assertTrue(view(R.id.btn_mode).isEnabled());
        }
    }

    @Test
    public void theAppsOwnPageGetsItsResultCodeAndPictureModeHidesTheModeButton() throws Exception {
        // requestCode arrives as a string extra. For "1001" the test expects result code 2 rather
        // than RESULT_OK, and a provider Uri whose file holds the JPEG bytes.
        open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("requestCode", "1001").putExtra(CameraActivity.CAMERA_MODE, CameraActivity.CAMERA_MODE_PICTURE));
        // CAMERA_MODE_PICTURE fixes the mode, so the mode button is hidden here as well.
        assertEquals(View.INVISIBLE, view(R.id.btn_mode).getVisibility());

        Intent result = takePicture();
        assertEquals(2, shadowOf(activity).getResultCode());
        assertEquals("id.co.cj.hr.provider", result.getData().getAuthority());
        assertArrayEquals(JPEG, Files.readAllBytes(new File(result.getStringExtra(MediaStore.EXTRA_OUTPUT)).toPath()));
    }

    @Test
    public void flashHdrAndGridCycleWithTheirIcons() {
        open(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // Each press moves the flash one step, ON, TORCH, AUTO, then OFF, and the icon follows the
        // same order.
        Flash[] flashes = {Flash.ON, Flash.TORCH, Flash.AUTO, Flash.OFF};
        int[] flashIcons = {R.drawable.ic_action_camera_flash_on, R.drawable.ic_action_camera_flash_torch,
                R.drawable.ic_action_camera_flash_auto, R.drawable.ic_action_camera_flash_off};
        for (int i = 0; i < flashes.length; i++) {
            view(R.id.btn_flash).performClick();
            assertEquals(flashes[i], camera.getFlash());
            assertEquals(flashIcons[i], icon(R.id.btn_flash));
        }

        // HDR and grid each toggle between two states with a matching icon; HDR also announces its
        // state in a toast.
        view(R.id.btn_hdr).performClick();
        assertEquals(Hdr.ON, camera.getHdr());
        assertEquals(R.drawable.ic_action_camera_hdr_on, icon(R.id.btn_hdr));
        assertEquals("HDR : On", ShadowToast.getTextOfLatestToast());
        view(R.id.btn_hdr).performClick();
        assertEquals(Hdr.OFF, camera.getHdr());
        assertEquals(R.drawable.ic_action_camera_hdr_off, icon(R.id.btn_hdr));

        view(R.id.btn_grid).performClick();
        assertEquals(Grid.DRAW_3X3, camera.getGrid());
        assertEquals(R.drawable.ic_action_camera_grid_on, icon(R.id.btn_grid));
        view(R.id.btn_grid).performClick();
        assertEquals(Grid.OFF, camera.getGrid());
        assertEquals(R.drawable.ic_action_camera_grid_off, icon(R.id.btn_grid));
    }

    @Test
    public void facingZoomIconAndModeButtons() throws Exception {
        open(new Intent(Intent.ACTION_GET_CONTENT));

        // Toggle switches to the front camera and announces it in a toast.
        view(R.id.btn_toggle).performClick();
        assertEquals(Facing.FRONT, camera.getFacing());
        assertEquals("Camera : Front", ShadowToast.getTextOfLatestToast());

        // Zoom stops at 1.0 however many extra presses follow, and seven presses back leave 0.3,
        // which fits a step of 0.1 per press.
        for (int i = 0; i < 12; i++) view(R.id.btn_zoom_in).performClick();
        assertEquals(1.0f, camera.getZoom(), 0.0001f);
        for (int i = 0; i < 7; i++) view(R.id.btn_zoom_out).performClick();
        assertEquals(0.3f, camera.getZoom(), 0.0001f);

        // The icon button only shows a toast with the camera's name.
        view(R.id.btn_cj_icon).performClick();
        assertEquals("Gate CJ Camera", ShadowToast.getTextOfLatestToast());

        // The mode button alternates video and picture; its icon shows the mode it would switch
        // to, and the capture and start buttons swap places.
        view(R.id.btn_mode).performClick();
        assertEquals(Mode.VIDEO, camera.getMode());
        assertEquals(R.drawable.ic_action_camera_mode_camera, icon(R.id.btn_mode));
        assertEquals(View.GONE, view(R.id.btn_capture).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_start).getVisibility());
        view(R.id.btn_mode).performClick();
        assertEquals(Mode.PICTURE, camera.getMode());
        assertEquals(R.drawable.ic_action_camera_mode_video, icon(R.id.btn_mode));
        assertEquals(View.VISIBLE, view(R.id.btn_capture).getVisibility());

        // back in video mode a recording goes to the .mp4 file
        view(R.id.btn_mode).performClick();
        // Start and finish are delivered here with no idle between them, and the saved file is
        // read back from the result's EXTRA_OUTPUT path.
        view(R.id.btn_start).performClick();
        CameraDeviceStandIn.startRecording(camera);
        CameraDeviceStandIn.finishRecording(camera, videoFile(), MP4);
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("video/mp4", result.getType());
        assertArrayEquals(MP4, Files.readAllBytes(new File(result.getStringExtra(MediaStore.EXTRA_OUTPUT)).toPath()));
    }

    @Test
    public void aLongPressTakesFullQualityOnlyWithBothExceptions() {
        // With only the footer exception, a long press still takes a snapshot. The watermark
        // exception, saved after open, turns the next long press into a full-quality picture, so
        // these settings are read at press time.
        session.saveString(MySharedPreference.KEY_HR_INFO_EXCEPTION_FOOTER, "1");
        open(new Intent(Intent.ACTION_PICK));
        view(R.id.btn_capture).performLongClick();

        session.saveString(MySharedPreference.KEY_HR_INFO_EXCEPTION_WATERMARK, "1");
        view(R.id.btn_capture).performLongClick();

        assertEquals(List.of("TAKE PICTURE SNAPSHOT", "TAKE PICTURE"), captures);
    }

    @Test
    public void theWatermarkShowsTheEmployeeAndTheScreenIsSecure() {
        open(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));

        // The shot-by line is the upper-cased id, " - ", then the upper-cased name cut short; the
        // date follows yyyy/MM/dd HH:mm:ss.
        assertEquals("E001 - BUDI SANTOSO PR", text(R.id.txt_shot_by));
        assertTrue(text(R.id.txt_watermark_date).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        // Three of the repeated id marks are sampled, and each shows the id.
        for (int id : new int[]{R.id.txt_npk1, R.id.txt_npk5, R.id.txt_npk9}) assertEquals("E001", text(id));
        OverlayLayout.LayoutParams footer = (OverlayLayout.LayoutParams) view(R.id.section_footer).getLayoutParams();
        // The footer is drawn into both picture and video snapshots, and FLAG_SECURE keeps
        // screenshots of the window from being taken.
        assertTrue(footer.drawOnPictureSnapshot && footer.drawOnVideoSnapshot);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void theExceptionsEmptyTheMarksKeepTheFooterOffAndAllowScreenCapture() {
        // With an empty name the shot-by line drops the separator and keeps only the id. The
        // watermark exception empties the id marks, the footer exception keeps the footer out of
        // snapshots, and the screen-capture exception clears FLAG_SECURE.
        session.saveString(MySharedPreference.KEY_EMPLOYEE_NAME, "");
        session.saveString(MySharedPreference.KEY_HR_INFO_EXCEPTION_WATERMARK, "1");
        session.saveString(MySharedPreference.KEY_HR_INFO_EXCEPTION_FOOTER, "1");
        session.saveString(MySharedPreference.KEY_HR_INFO_EXCEPTION_SCREEN_CAPTURE, "1");
        open(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));

        assertEquals("E001", text(R.id.txt_shot_by));
        for (int id : new int[]{R.id.txt_npk1, R.id.txt_npk5, R.id.txt_npk9}) assertEquals("", text(id));
        OverlayLayout.LayoutParams footer = (OverlayLayout.LayoutParams) view(R.id.section_footer).getLayoutParams();
        assertFalse(footer.drawOnPictureSnapshot || footer.drawOnVideoSnapshot);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void withoutASignedInEmployeeTheCameraAsksToLogInAndSendsToSplash() {
        // clearAll removes the employee saved in @Before.
        session.clearAll();
        open(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // The test delivers the camera's open callback and idles before looking for the dialog.
        CameraDeviceStandIn.open(camera);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please login first using Gate CJ", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Result code 0 is RESULT_CANCELED. Confirming the dialog starts SplashActivity and
        // finishes the camera screen.
        assertEquals(0, shadowOf(activity).getResultCode());
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
