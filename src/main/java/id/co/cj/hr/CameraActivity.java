/*
 * Shows a full-screen camera preview with an employee watermark overlay, lets the user take a
 * photo or record a video, and hands the saved file back to the caller as an activity result.
 * onCreate reads the launching intent (request code, EXTRA_OUTPUT URI, mode extra and action) to
 * pick the output file and which controls show, then registers CameraView listeners and button
 * handlers. The picture and video listeners write or copy the captured file, build the result
 * intent and finish the screen. outFile, pathUri and requestCode are shared by onCreate, the mode
 * button and both result listeners. The camera must be opened in onResume and closed in onPause,
 * setWatermark runs before each capture, and startTimer must run before stopTimer because it
 * creates the handler that stopTimer cancels.
 */
package id.co.cj.hr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.otaliastudios.cameraview.controls.Hdr;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.otaliastudios.cameraview.markers.DefaultAutoFocusMarker;
import com.otaliastudios.cameraview.overlay.OverlayLayout;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;

import id.co.cj.hr.util.HRUtil;
import id.co.cj.hr.util.ImageQuality;
import id.co.cj.hr.util.MySharedPreference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The lifecycle callbacks below drive the camera: the preview is opened only while the screen is
 * resumed, so the login check in the open listener runs again each time the user returns to this
 * screen.
 */
public class CameraActivity extends Activity {
    private static final String TAG = CameraActivity.class.getSimpleName();

    /**
     * Intent extra key and the two values it may hold; only "PICTURE" is tested in onCreate, and
     * any other value or a missing extra leaves the choice of mode to the intent action.
     */
    public static final String CAMERA_MODE = "MODE";
    public static final String CAMERA_MODE_PICTURE = "PICTURE";
    public static final String CAMERA_MODE_VIDEO = "VIDEO";

    /**
     * The caller's "requestCode" string extra after HRUtil.toString; both result listeners compare
     * it with the CAMERA_REQUEST_CODE string resource to choose between the resource result code
     * and RESULT_OK with ACTION_SEND.
     */
    private String requestCode;

    private CameraView cameraView;
    private Button btn_capture, btn_flash, btn_toggle, btn_zoom_in, btn_zoom_out,
            btn_hdr, btn_grid, btn_cj_icon, btn_mode,
            btn_start, btn_stop;
    /**
     * The nine txt_npk views all receive the same employee ID from setWatermark, or are all
     * emptied when the watermark exception is on.
     */
    private TextView txt_shot_by, txt_watermark_date,
            txt_npk1, txt_npk2, txt_npk3,
            txt_npk4, txt_npk5, txt_npk6,
            txt_npk7, txt_npk8, txt_npk9,
            txt_timer;
    /**
     * section_control holds the idle controls and section_timer the recording clock; the two are
     * swapped when recording starts and when it ends.
     */
    private LinearLayout section_control, section_timer, section_footer;

    /**
     * The launching intent and its parts, read once in onCreate; myAction is read again when
     * recording ends to decide whether the mode button comes back.
     */
    private Intent myIntent;
    private Bundle myBundle;
    private String myAction, myType;

    /**
     * picFile and vidFile are created once in onCreate; outFile points at whichever of the two the
     * current mode writes to, and both result listeners read it, so any mode switch must also
     * switch outFile.
     */
    private File picFile = null, vidFile = null, outFile = null;

    /**
     * Destination URI the caller passed as MediaStore.EXTRA_OUTPUT. When set, the captured file is
     * copied into it before the result is sent; it is null when the extra is missing or is not a
     * Uri.
     */
    private Uri pathUri = null;

    /**
     * Zoom level stepped by the zoom buttons, kept within 0.0 to 1.0 in steps of 0.1. It is held
     * apart from the view's own zoom, so a pinch gesture does not change it.
     */
    private float zoom = 0;
    private ImageQuality imageQuality = ImageQuality.LOW;

    /**
     * Session store that supplies the employee ID and name and three exception flags (screen
     * capture, watermark, footer); each flag counts as on only when it equals "1".
     */
    private MySharedPreference mysession;

    /**
     * Created in startTimer on the main looper; stopTimer uses it to remove the pending tick.
     */
    private Handler mHandler = null;

    /**
     * Last orientation value reported by onOrientationChanged.
     */
    private int CAMERA_ROTATION = 0;
    /**
     * Seconds counted by the recording clock, raised by one on each tick of mStatusChecker.
     */
    private long timeInSeconds = 0;

    @Override
    protected void onResume() {
        super.onResume();
        // Opening here on every resume, paired with close in onPause, means the camera is held
        // only while this screen is in front.
        cameraView.open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the front, so it must be reopened in
        // onResume before any capture can happen.
        cameraView.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the view's camera resources for good; the view is not used again after this point.
        cameraView.destroy();
    }

    /**
     * Reads the launching intent, sets up the window, permissions, output files, view references
     * and camera defaults, decides the mode from the intent, then registers every camera listener
     * and button handler. Nothing is captured here; captures start only from the button handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mysession = new MySharedPreference(this);

        myIntent = getIntent();
        myBundle = myIntent.getExtras();
        myAction = myIntent.getAction();
        myType = myIntent.getType();

        // Every extra is copied into a map only so the whole bundle can be written to the log in
        // one line below.
        Map<String, Object> data = new HashMap<String, Object>();
        if (myBundle != null) {
            for (String key : myBundle.keySet()) {
                data.put(key, myBundle.get(key));
            }
        }

        // The two checks below only log whether the caller granted read or write URI permission on
        // this intent, as 1 or 0; they do not change what the screen does.
        int myFlag = myIntent.getFlags();

        if ((myFlag & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
            Log.d(TAG, "FLAG(" + HRUtil.toString(myFlag) + ") " + "FLAG_GRANT_READ_URI_PERMISSION" + " : " + 0);
        } else {
            Log.d(TAG, "FLAG(" + HRUtil.toString(myFlag) + ") " + "FLAG_GRANT_READ_URI_PERMISSION" + " : " + 1);
        }

        if ((myFlag & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
            Log.d(TAG, "FLAG(" + HRUtil.toString(myFlag) + ") " + "FLAG_GRANT_WRITE_URI_PERMISSION" + " : " + 0);
        } else {
            Log.d(TAG, "FLAG(" + HRUtil.toString(myFlag) + ") " + "FLAG_GRANT_WRITE_URI_PERMISSION" + " : " + 1);
        }

        Log.d(TAG, "Action : " + myAction + ", Bundle : " + data + ", Type : " + myType);

        //To Hide Top Bar
        try {
            // Window features must be requested before setContentView, which is why this block
            // runs before the layout is set further down.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // FLAG_SECURE blocks screenshots and keeps the preview out of screen recordings; it is
            // left off only when the session's screen capture exception equals "1".
            if (!mysession.getExceptionScreenCapture().equals("1")) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }

            //disable translucent statusbar
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            //Hide the status bar
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (NullPointerException nPointExcep) {
        }

        /****************************** Main Process ******************************/

        setContentView(R.layout.activity_camera);

        // PERMISSION CHECK
        int PERMISSION_ALL = 1;
        // All listed permissions are requested in one dialog with request code 1, but only when
        // HRUtil.hasPermissions reports one or more missing. The request does not block, so
        // onCreate goes on setting up the camera while the dialog is open.
        String[] PERMISSIONS = {
                Manifest.permission.CAMERA,

                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,

                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,

                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,

                Manifest.permission.VIBRATE,

                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,

                Manifest.permission.RECORD_AUDIO,
        };
        if (!HRUtil.hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }

        // Request code passed by the caller
        requestCode = HRUtil.toString(getIntent().getStringExtra("requestCode"));
        Log.d(TAG, "requestCode : " + requestCode);

        // The instanceof test covers both a missing entry and an extra of another type; either
        // case leaves pathUri null and the result is sent from the local file instead.
        if (myBundle != null && myBundle.get(MediaStore.EXTRA_OUTPUT) instanceof Uri) {
            pathUri = (Uri) myBundle.get(MediaStore.EXTRA_OUTPUT);
        } else {
            pathUri = null;
        }

        Log.d(TAG, "URI Output : " + HRUtil.toString(pathUri));

        // A picture file and a video file are both created up front so the mode button can switch
        // between them without making new files. If creation throws, the error is only logged and
        // any file not yet created stays null.
        try {
            if (requestCode.equals(HRUtil.toString(getString(R.string.CAMERA_REQUEST_CODE)))) {
                picFile = HRUtil.createImageFile(getApplicationContext(), true, "IMG_", ".jpg");
                vidFile = HRUtil.createImageFile(getApplicationContext(), true, "VID_", ".mp4");
            } else {
                picFile = HRUtil.createImageFile(getApplicationContext(), true, "IMG_", ".jpg");
                vidFile = HRUtil.createImageFile(getApplicationContext(), true, "VID_", ".mp4");
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        // Picture mode is the starting mode, so the output starts as the picture file; the action
        // check below may point it at the video file instead.
        outFile = picFile;

        cameraView = findViewById(R.id.camera);
        btn_capture = findViewById(R.id.btn_capture);
        btn_flash = findViewById(R.id.btn_flash);
        btn_toggle = findViewById(R.id.btn_toggle);
        btn_zoom_in = findViewById(R.id.btn_zoom_in);
        btn_zoom_out = findViewById(R.id.btn_zoom_out);
        btn_hdr = findViewById(R.id.btn_hdr);
        btn_grid = findViewById(R.id.btn_grid);
        btn_cj_icon = findViewById(R.id.btn_cj_icon);
        btn_mode = findViewById(R.id.btn_mode);
        btn_start = findViewById(R.id.btn_start);
        btn_stop = findViewById(R.id.btn_stop);
        txt_shot_by = findViewById(R.id.txt_shot_by);
        txt_watermark_date = findViewById(R.id.txt_watermark_date);
        txt_npk1 = findViewById(R.id.txt_npk1);
        txt_npk2 = findViewById(R.id.txt_npk2);
        txt_npk3 = findViewById(R.id.txt_npk3);
        txt_npk4 = findViewById(R.id.txt_npk4);
        txt_npk5 = findViewById(R.id.txt_npk5);
        txt_npk6 = findViewById(R.id.txt_npk6);
        txt_npk7 = findViewById(R.id.txt_npk7);
        txt_npk8 = findViewById(R.id.txt_npk8);
        txt_npk9 = findViewById(R.id.txt_npk9);

        // The recording buttons start hidden because the screen opens in picture mode with only
        // the shutter button showing.
        btn_start.setVisibility(View.GONE);
        btn_stop.setVisibility(View.GONE);

        txt_timer = findViewById(R.id.txt_timer);
        section_control = findViewById(R.id.section_control);
        section_timer = findViewById(R.id.section_timer);
        section_footer = findViewById(R.id.section_footer);

        // The control row and the timer row take turns: controls show while idle, and the timer
        // shows only while a recording runs.
        section_control.setVisibility(View.VISIBLE);
        section_timer.setVisibility(View.GONE);

        txt_timer.setText("00:00");

        // Camera defaults: flash off, JPEG pictures, rear lens, no zoom, pinch to zoom, tap to
        // focus, long tap unmapped, picture mode and no shutter sounds. The toggle buttons below
        // step from these starting values.
        cameraView.setFlash(Flash.OFF);
        cameraView.setPictureFormat(PictureFormat.JPEG);
        cameraView.setFacing(Facing.BACK);
        cameraView.setZoom(0);// 0.0F..1.0F
        cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM); // Pinch to zoom!
        cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS); // Tap to focus!
        cameraView.mapGesture(Gesture.LONG_TAP, GestureAction.NONE);
        cameraView.setMode(Mode.PICTURE);
        cameraView.setAutoFocusMarker(new DefaultAutoFocusMarker());
        cameraView.setSoundEffectsEnabled(false);
        cameraView.setPlaySounds(false);

        // Videos are recorded with stereo sound; RECORD_AUDIO is one of the permissions requested
        // above.
        cameraView.setAudio(Audio.STEREO);

        // Size selectors and overlay text are set here, before the camera is opened in onResume,
        // so the first preview already uses them.
        setSize();

        // Set Watermark
        setWatermark();

        // Set Mode
        if (HRUtil.toString(getIntent().getStringExtra(CAMERA_MODE)).equals(CAMERA_MODE_PICTURE)) {
            btn_mode.setEnabled(false);
            btn_mode.setVisibility(View.INVISIBLE);
        } else {
            if (myAction != null) {
                if (myAction.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                    btn_mode.setEnabled(false);
                    btn_mode.setVisibility(View.INVISIBLE);

                    outFile = picFile;
                } else if (myAction.equals(MediaStore.ACTION_VIDEO_CAPTURE)) {
                    btn_mode.setEnabled(false);
                    btn_mode.setVisibility(View.INVISIBLE);

                    // The video file becomes the output target, so onVideoTaken returns this file
                    // to the caller.
                    outFile = vidFile;

                    cameraView.setMode(Mode.VIDEO);

                    btn_capture.setVisibility(View.GONE);
                    btn_start.setVisibility(View.VISIBLE);
                    btn_stop.setVisibility(View.GONE);
                } else if (myAction.equals(Intent.ACTION_PICK)) {
                    btn_mode.setEnabled(true);
                    btn_mode.setVisibility(View.VISIBLE);
                } else if (myAction.equals(Intent.ACTION_GET_CONTENT)) {
                    btn_mode.setEnabled(true);
                    btn_mode.setVisibility(View.VISIBLE);
                } else {
                    btn_mode.setEnabled(true);
                    btn_mode.setVisibility(View.VISIBLE);
                }
            } else {
                btn_mode.setEnabled(true);
                btn_mode.setVisibility(View.VISIBLE);
            }
        }

        // Each listener is registered on its own, and CameraView calls every registered listener,
        // so each anonymous class overrides only the one event it handles.
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(@NonNull CameraOptions options) {
                super.onCameraOpened(options);

                Log.d(TAG, "onCameraOpened");

                Log.d(TAG, "Employee ID : " + mysession.getEmployeeID());

                // This runs on every camera open, which happens on each onResume, so a user who
                // logs out while the screen is paused is caught on return. The dialog cannot be
                // cancelled, the result is RESULT_CANCELED, and the activity finishes after
                // opening the splash screen.
                if (mysession.getEmployeeID().equals("")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            CameraActivity.this);

                    // set title
                    alertDialogBuilder.setTitle("Warning");

                    // set dialog message
                    alertDialogBuilder
                            .setMessage("Please login first using Gate CJ")
                            .setIcon(R.mipmap.ic_launcher)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    setResult(RESULT_CANCELED);

                                    // FLAG_ACTIVITY_NEW_TASK starts the splash screen in its own
                                    // task, and finish then closes this screen so the user cannot
                                    // return to the camera without logging in.
                                    Intent splashActy = new Intent(CameraActivity.this, SplashActivity.class);
                                    splashActy.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(splashActy);
                                    finish();
                                }
                            });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }
            }
        });

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraClosed() {
                super.onCameraClosed();

                Log.d(TAG, "onCameraClosed");
            }
        });

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(@NonNull CameraException exception) {
                super.onCameraError(exception);

                Log.d(TAG, "onCameraError : " + exception.getMessage());

                // Camera errors are shown in a long toast and the screen stays open; nothing is
                // returned to the caller from here.
                Toast.makeText(getApplicationContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onOrientationChanged(int orientation) {
                super.onOrientationChanged(orientation);

                Log.d(TAG, "onOrientationChanged : " + HRUtil.toString(orientation));

                // Stores the new orientation and redraws the watermark, which also refreshes the
                // date and time shown on the overlay.
                CAMERA_ROTATION = orientation;

                setWatermark();
            }
        });

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onAutoFocusStart(@NonNull PointF point) {
                super.onAutoFocusStart(point);

                Log.d(TAG, "onAutoFocusStart : " + HRUtil.toString(point));
            }
        });

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onAutoFocusEnd(boolean successful, @NonNull PointF point) {
                super.onAutoFocusEnd(successful, point);

                Log.d(TAG, "onAutoFocusEnd : " + HRUtil.toString(point));
            }
        });

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onZoomChanged(
                    float newValue,
                    @NonNull float[] bounds,
                    @Nullable PointF[] fingersPositions
            ) {
                super.onZoomChanged(newValue, bounds, fingersPositions);

                Log.d(TAG, "onZoomChanged : " + HRUtil.toString(newValue));
            }
        });

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onExposureCorrectionChanged(
                    float newValue,
                    @NonNull float[] bounds,
                    @Nullable PointF[] fingersPositions
            ) {
                super.onExposureCorrectionChanged(newValue, bounds, fingersPositions);

                Log.d(TAG, "onExposureCorrectionChanged : " + HRUtil.toString(newValue));
            }
        });

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();

                Log.d(TAG, "onVideoRecordingStart");

                // The clock starts from the library's recording-start callback rather than from
                // the button, so it counts only once recording has really begun.
                startTimer();
            }
        });

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onVideoRecordingEnd() {
                super.onVideoRecordingEnd();

                Log.d(TAG, "onVideoRecordingEnd");

                // The idle layout is restored here as well as in the stop button, so a recording
                // that ends without a stop press also brings the controls back.
                stopTimer();

                btn_stop.setVisibility(View.GONE);
                btn_start.setVisibility(View.VISIBLE);

                section_control.setVisibility(View.VISIBLE);
                section_timer.setVisibility(View.GONE);

                // A video capture request stays in video mode, so its mode button stays hidden.
                if (!MediaStore.ACTION_VIDEO_CAPTURE.equals(myAction)) {
                    btn_mode.setEnabled(true);
                    btn_mode.setVisibility(View.VISIBLE);
                }

                btn_toggle.setEnabled(true);
                btn_toggle.setVisibility(View.VISIBLE);
            }
        });

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onVideoTaken(@NonNull final VideoResult result) {
                super.onVideoTaken(result);

                // The library has already written the recording straight into outFile, the file
                // passed to takeVideo or takeVideoSnapshot, so this handler only copies and
                // returns it.
                Log.d(TAG, "onVideoTaken");

                // The default result uses an action made from the package name plus
                // ".RESULT_ACTION" and a URI for the local file from HRUtil.getUriForBaseFile; it
                // is replaced below when the caller supplied an output URI.
                try {
                    // Override image URI and Path for Default
                    Intent back_intent = new Intent(getApplicationContext().getPackageName() + ".RESULT_ACTION", HRUtil.getUriForBaseFile(getApplicationContext(), outFile));

                    // With a caller URI, the result points at that URI and the local file is
                    // copied into it through the content resolver before any result is set.
                    if (pathUri != null) {
                        back_intent = new Intent(getApplicationContext().getPackageName() + ".RESULT_ACTION", pathUri);

                        // Copies the local file into the caller's URI in 1 KB chunks until read
                        // returns -1. A copy failure leaves the screen open with a toast, like
                        // any other failure below.
                        InputStream in = new FileInputStream(outFile);
                        OutputStream out = null;

                        try {
                            out = getContentResolver().openOutputStream(pathUri);
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            Log.e(TAG, e.getMessage());

                            // The caller's URI did not get the file, so no result is sent.
                            throw e;
                        } finally {
                            // The output stream is closed only if it was opened; an error while
                            // closing is logged and does not stop the result from being sent.
                            try {
                                if (out != null) out.close();
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();

                                Log.e(TAG, e.getMessage());
                            }
                        }
                    }

                    // EXTRA_OUTPUT carries the local file path as a plain string; the caller-URI
                    // branch further down replaces it with the path part of that URI.
                    back_intent.putExtra(MediaStore.EXTRA_OUTPUT, outFile.getPath());

                    // When the request code matches the CAMERA_REQUEST_CODE resource, the result
                    // code is the CAMERA_RESULT_CODE resource parsed by HRUtil.toInt, and the
                    // intent is sent as built above with no extra flags.
                    if (requestCode.equals(HRUtil.toString(getString(R.string.CAMERA_REQUEST_CODE)))) {
                        Log.d(TAG, "VideoTaken File : " + outFile.getPath());

                        setResult(HRUtil.toInt(getString(R.string.CAMERA_RESULT_CODE)), back_intent);
                    } else {
                        // Any other caller gets RESULT_OK with read and write grants and
                        // ACTION_SEND, with data and type chosen by where the file ended up.
                        back_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        back_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        back_intent.setAction(Intent.ACTION_SEND);

                        if (pathUri != null) {
                            // When the caller's URI string holds either of the two browser or
                            // WebView package names, the intent is rebuilt around the local file
                            // URI, so the grants, action and EXTRA_OUTPUT have to be added again.
                            if (pathUri.toString().contains("com.android.chrome") || pathUri.toString().contains("com.google.android.webview")) {
                                // Send the local file to WebView or Google Chrome

                                Log.d(TAG, "VideoTaken File : " + outFile.getPath());

                                Uri fileURI = HRUtil.getUriForBaseFile(getApplicationContext(), outFile);

                                back_intent = new Intent(getApplicationContext().getPackageName() + ".RESULT_ACTION", fileURI);

                                back_intent.putExtra(MediaStore.EXTRA_OUTPUT, outFile.getPath());

                                back_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                back_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                back_intent.setAction(Intent.ACTION_SEND);

                                // The MIME type is looked up from the file extension; for example
                                // a path ending in ".mp4" gives "video/mp4".
                                back_intent.setDataAndType(fileURI, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(outFile.getPath())));
                            } else {
                                Log.d(TAG, "VideoTaken File : " + pathUri.toString());

                                // Here EXTRA_OUTPUT becomes the path part of the caller's URI, and
                                // the type is looked up from that path's extension, so a path with
                                // no extension gives a null type.
                                back_intent.putExtra(MediaStore.EXTRA_OUTPUT, pathUri.getPath());

                                back_intent.setDataAndType(pathUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(pathUri.getPath())));
                            }
                        } else {
                            Log.d(TAG, "VideoTaken File : " + outFile.getPath());

                            Uri fileURI = HRUtil.getUriForBaseFile(getApplicationContext(), outFile);

                            // Without a caller URI, the result carries the local file's URI from
                            // HRUtil.getUriForBaseFile and a type taken from the file's extension.
                            back_intent.setDataAndType(fileURI, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(outFile.getPath())));
                        }

                        setResult(RESULT_OK, back_intent);
                    }

                    // finish is reached only when every step above succeeded; an exception skips
                    // it and leaves the screen open with the error message in a toast.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();

                    Log.e(TAG, e.getMessage());

                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(@NonNull final PictureResult result) {
                super.onPictureTaken(result);

                // The picture arrives as bytes in memory, so they are first written to outFile;
                // after that the flow matches onVideoTaken: copy to the caller's URI if one was
                // given, then build and set the result.
                Log.d(TAG, "onPictureTaken");

                try {
                    // Override image URI and Path for Default
                    Intent back_intent = new Intent(getApplicationContext().getPackageName() + ".RESULT_ACTION", HRUtil.getUriForBaseFile(getApplicationContext(), outFile));

                    // The stream is closed in finally so the file handle is released even when
                    // writing fails; the write error then reaches the outer catch and no result is
                    // set.
                    FileOutputStream outputStream = new FileOutputStream(outFile.getPath());
                    try {
                        outputStream.write(result.getData());
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }

                    // Same copy as for video: 1 KB chunks read from the local file until read
                    // returns -1 and written to the caller's URI, with a copy failure rethrown so
                    // no result is sent.
                    if (pathUri != null) {
                        back_intent = new Intent(getApplicationContext().getPackageName() + ".RESULT_ACTION", pathUri);

                        InputStream in = new FileInputStream(outFile);
                        OutputStream out = null;

                        try {
                            out = getContentResolver().openOutputStream(pathUri);
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            Log.e(TAG, e.getMessage());

                            // The caller's URI did not get the file, so no result is sent.
                            throw e;
                        } finally {
                            try {
                                if (out != null) out.close();
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();

                                Log.e(TAG, e.getMessage());
                            }
                        }
                    }

                    back_intent.putExtra(MediaStore.EXTRA_OUTPUT, outFile.getPath());

                    // Same result rules as for video: the matching request code gets the resource
                    // result code, and every other caller gets RESULT_OK with ACTION_SEND.
                    if (requestCode.equals(HRUtil.toString(getString(R.string.CAMERA_REQUEST_CODE)))) {
                        Log.d(TAG, "captureImage File : " + outFile.getPath());

                        setResult(HRUtil.toInt(getString(R.string.CAMERA_RESULT_CODE)), back_intent);
                    } else {
                        back_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        back_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        back_intent.setAction(Intent.ACTION_SEND);

                        if (pathUri != null) {
                            if (pathUri.toString().contains("com.android.chrome") || pathUri.toString().contains("com.google.android.webview")) {
                                // Send the local file to WebView or Google Chrome

                                Log.d(TAG, "captureImage File : " + outFile.getPath());

                                Uri fileURI = HRUtil.getUriForBaseFile(getApplicationContext(), outFile);

                                back_intent = new Intent(getApplicationContext().getPackageName() + ".RESULT_ACTION", fileURI);

                                back_intent.putExtra(MediaStore.EXTRA_OUTPUT, outFile.getPath());

                                back_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                back_intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                back_intent.setAction(Intent.ACTION_SEND);

                                back_intent.setDataAndType(fileURI, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(outFile.getPath())));
                            } else {
                                Log.d(TAG, "captureImage File : " + pathUri.toString());

                                back_intent.putExtra(MediaStore.EXTRA_OUTPUT, pathUri.getPath());

                                back_intent.setDataAndType(pathUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(pathUri.getPath())));
                            }
                        } else {
                            Log.d(TAG, "captureImage File : " + outFile.getPath());

                            Uri fileURI = HRUtil.getUriForBaseFile(getApplicationContext(), outFile);

                            // For example a local path ending in ".jpg" gives the type
                            // "image/jpeg".
                            back_intent.setDataAndType(fileURI, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(outFile.getPath())));
                        }

                        setResult(RESULT_OK, back_intent);
                    }

                    finish();
                } catch (Exception e) {
                    e.printStackTrace();

                    Log.e(TAG, e.getMessage());

                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // A long press takes a full picture only when both the watermark and footer exceptions
        // equal "1"; otherwise it takes a snapshot of the preview, which includes the overlays
        // marked to be drawn on picture snapshots.
        btn_capture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d(TAG, "Shutter button long click...");

                try {
                    setWatermark();

                    if (mysession.getExceptionWatermark().equals("1") && mysession.getExceptionFooter().equals("1")) {
                        cameraView.takePicture();
                    } else {
                        cameraView.takePictureSnapshot();
                    }
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }

                return true;
            }
        });

        // A normal tap always takes a preview snapshot, so the overlays marked for snapshots are
        // included whatever the exception flags say.
        btn_capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Shutter button click...");

                try {
                    // setWatermark runs right before the capture so the name and the date and time
                    // drawn into the snapshot are current to the second.
                    setWatermark();

                    cameraView.takePictureSnapshot();
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        });

        btn_start.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d(TAG, "Record video starting...");

                try {
                    setWatermark();

                    // Same choice as the shutter long press: a full video only when both
                    // exceptions equal "1", otherwise a snapshot video that includes the overlays
                    // marked for video snapshots.
                    if (mysession.getExceptionWatermark().equals("1") && mysession.getExceptionFooter().equals("1")) {
                        cameraView.takeVideo(outFile);
                    } else {
                        cameraView.takeVideoSnapshot(outFile);
                    }

                    // Switches to the recording layout: stop button and timer shown, and the mode
                    // and lens buttons hidden and disabled so neither can change while recording.
                    btn_start.setVisibility(View.GONE);
                    btn_stop.setVisibility(View.VISIBLE);

                    section_control.setVisibility(View.GONE);
                    section_timer.setVisibility(View.VISIBLE);

                    btn_mode.setEnabled(false);
                    btn_mode.setVisibility(View.INVISIBLE);

                    btn_toggle.setEnabled(false);
                    btn_toggle.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }

                return true;
            }
        });

        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Record snapshot video starting...");

                try {
                    setWatermark();

                    // A normal tap always records a snapshot video into outFile; the library
                    // writes the file there and onVideoTaken later returns that same file.
                    cameraView.takeVideoSnapshot(outFile);

                    btn_start.setVisibility(View.GONE);
                    btn_stop.setVisibility(View.VISIBLE);

                    section_control.setVisibility(View.GONE);
                    section_timer.setVisibility(View.VISIBLE);

                    btn_mode.setEnabled(false);
                    btn_mode.setVisibility(View.INVISIBLE);

                    btn_toggle.setEnabled(false);
                    btn_toggle.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        });

        //Stop Record Video
        btn_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Record video stopped...");

                try {
                    // stopVideo ends the recording; the saved file arrives later through
                    // onVideoTaken, which finishes the screen if the result can be built.
                    cameraView.stopVideo();

                    btn_start.setVisibility(View.VISIBLE);
                    btn_stop.setVisibility(View.GONE);

                    section_control.setVisibility(View.VISIBLE);
                    section_timer.setVisibility(View.GONE);

                    // A video capture request stays in video mode, so its mode button stays hidden.
                    if (!MediaStore.ACTION_VIDEO_CAPTURE.equals(myAction)) {
                        btn_mode.setEnabled(true);
                        btn_mode.setVisibility(View.VISIBLE);
                    }

                    btn_toggle.setEnabled(true);
                    btn_toggle.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        });

        btn_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The current lens is logged, then switched; the toast reads the facing after
                    // the switch.
                    Log.d(TAG, "Camera : " + (cameraView.getFacing() == Facing.FRONT ? "Front" : "Rear"));

                    cameraView.toggleFacing();

                    Toast.makeText(getApplicationContext(), "Camera : " + (cameraView.getFacing() != Facing.FRONT ? "Rear" : "Front"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // Any exception from the switch is reported as the front camera being
                    // unavailable; the screen keeps using the current lens.
                    Toast.makeText(getApplicationContext(), "Front camera is not available", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btn_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between picture and video: the button icon shows the other mode, the
                // shutter or start button is shown to match, and outFile is pointed at the
                // matching file. Only PICTURE and VIDEO are handled.
                switch (cameraView.getMode()) {
                    case PICTURE:
                        cameraView.setMode(Mode.VIDEO);
                        btn_mode.setBackground(getResources().getDrawable(R.drawable.ic_action_camera_mode_camera));

                        btn_capture.setVisibility(View.GONE);
                        btn_start.setVisibility(View.VISIBLE);
                        btn_stop.setVisibility(View.GONE);

                        outFile = vidFile;

                        Log.d(TAG, "Mode : PICTURE > VIDEO");
                        Toast.makeText(getApplicationContext(), "Mode : Video", Toast.LENGTH_SHORT).show();

                        break;
                    case VIDEO:
                        cameraView.setMode(Mode.PICTURE);
                        btn_mode.setBackground(getResources().getDrawable(R.drawable.ic_action_camera_mode_video));

                        btn_capture.setVisibility(View.VISIBLE);
                        btn_start.setVisibility(View.GONE);
                        btn_stop.setVisibility(View.GONE);

                        outFile = picFile;

                        Log.d(TAG, "Mode : VIDEO > PICTURE");
                        Toast.makeText(getApplicationContext(), "Mode : Photo", Toast.LENGTH_SHORT).show();

                        break;
                }
            }
        });

        btn_hdr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles HDR between OFF and ON and swaps the button icon to match; any other
                // value leaves HDR unchanged.
                switch (cameraView.getHdr()) {
                    case OFF:
                        cameraView.setHdr(Hdr.ON);
                        btn_hdr.setBackground(getResources().getDrawable(R.drawable.ic_action_camera_hdr_on));

                        Log.d(TAG, "HDR : OFF > ON");
                        Toast.makeText(getApplicationContext(), "HDR : On", Toast.LENGTH_SHORT).show();

                        break;
                    case ON:
                        cameraView.setHdr(Hdr.OFF);
                        btn_hdr.setBackground(getResources().getDrawable(R.drawable.ic_action_camera_hdr_off));

                        Log.d(TAG, "HDR : ON > OFF");
                        Toast.makeText(getApplicationContext(), "HDR : Off", Toast.LENGTH_SHORT).show();

                        break;
                }
            }
        });

        btn_cj_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(), "Gate CJ Camera", Toast.LENGTH_LONG).show();
            }
        });

        btn_grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles a white 3x3 grid over the preview on and off; any other grid value
                // leaves it unchanged.
                switch (cameraView.getGrid()) {
                    case OFF:
                        cameraView.setGrid(Grid.DRAW_3X3);
                        cameraView.setGridColor(Color.WHITE);
                        btn_grid.setBackground(getResources().getDrawable(R.drawable.ic_action_camera_grid_on));

                        Log.d(TAG, "GRID : OFF > DRAW_3X3");

                        break;
                    case DRAW_3X3:
                        cameraView.setGrid(Grid.OFF);
                        btn_grid.setBackground(getResources().getDrawable(R.drawable.ic_action_camera_grid_off));

                        Log.d(TAG, "GRID : DRAW_3X3 > OFF");

                        break;
                }
            }
        });

        btn_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles the flash OFF, then ON, then TORCH, then AUTO, and back to OFF; the
                // default branch catches AUTO and any other value and returns to OFF.
                switch (cameraView.getFlash()) {
                    case OFF:
                        cameraView.setFlash(Flash.ON);
                        btn_flash.setBackground(getResources().getDrawable(R.drawable.ic_action_camera_flash_on));

                        Log.d(TAG, "Flash : OFF > ON");

                        break;
                    case ON:
                        cameraView.setFlash(Flash.TORCH);
                        btn_flash.setBackground(getResources().getDrawable(R.drawable.ic_action_camera_flash_torch));

                        Log.d(TAG, "Flash : ON > TORCH");

                        break;
                    case TORCH:
                        cameraView.setFlash(Flash.AUTO);
                        btn_flash.setBackground(getResources().getDrawable(R.drawable.ic_action_camera_flash_auto));

                        Log.d(TAG, "Flash : TORCH > AUTO");

                        break;
                    default:
                        cameraView.setFlash(Flash.OFF);
                        btn_flash.setBackground(getResources().getDrawable(R.drawable.ic_action_camera_flash_off));

                        Log.d(TAG, "Flash : AUTO > OFF");

                        break;
                }
            }
        });

        btn_zoom_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds 0.1 and caps the result at 1.0; for example at 1.0 another press gives 1.1,
                // which is set back to 1.0, so the value handed to the view never leaves the 0.0
                // to 1.0 range.
                zoom = zoom + 0.1F;
                if (zoom >= 1.0F) {
                    zoom = 1.0F;
                }

                // Logs the stored step value beside the view's actual zoom, and the two can differ
                // after a pinch.
                Log.d(TAG, "Zoom In : " + zoom + " Current : " + cameraView.getZoom());

                try {
                    cameraView.setZoom(zoom);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        });

        btn_zoom_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subtracts 0.1 and floors the result at 0.0; for example at 0.0 another press
                // gives -0.1, which is reset to 0.0.
                zoom = zoom - 0.1F;
                if (zoom <= 0.0F) {
                    zoom = 0.0F;
                }

                Log.d(TAG, "Zoom Out : " + zoom + " Current : " + cameraView.getZoom());

                try {
                    cameraView.setZoom(zoom);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        });
    }

    // Ticks once per second while recording and updates the timer text
    private Runnable mStatusChecker = new Runnable() {
        // One tick of the recording clock; startTimer runs the first tick at once, so the display
        // shows 00:01 as soon as recording starts and then moves on by one second every 1000 ms.
        @Override
        public void run() {
            // The repost sits in finally so the ticking goes on even if updating the view throws;
            // only the removeCallbacks call in stopTimer ends the loop.
            try {
                timeInSeconds += 1;
                updateStopWatchView(timeInSeconds);
            } finally {
                mHandler.postDelayed(mStatusChecker, 1000);
            }
        }
    };

    /**
     * Turns the second count into milliseconds for the formatter; for example 75 seconds becomes
     * 75000 ms and shows as "01:15".
     */
    private void updateStopWatchView(long timeInSeconds) {
        String formattedTime = getFormattedStopWatch((timeInSeconds * 1000));
        Log.d(TAG, "Recording time : " + formattedTime);

        txt_timer.setText(formattedTime);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds by subtracting each whole unit in turn,
     * and pads each part below 10 with a leading zero. The hours part is dropped when zero, so
     * 65000 ms gives "01:05" and 3725000 ms gives "01:02:05".
     */
    private String getFormattedStopWatch(long ms) {
        long milliseconds = ms;
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        milliseconds -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        milliseconds -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);

        String formatted = "";
        if (hours < 10) {
            formatted += "0" + hours + ":";
        } else {
            formatted += hours + ":";
        }
        // Resetting after the padding step throws away the hours prefix for recordings shorter
        // than one hour, leaving only minutes and seconds.
        if (hours < 1) {
            formatted = "";
        }

        if (minutes < 10) {
            formatted += "0" + minutes + ":";
        } else {
            formatted += minutes + ":";
        }

        if (seconds < 10) {
            formatted += "0" + seconds;
        } else {
            formatted += seconds;
        }

        return formatted;
    }

    /**
     * Removes the pending tick and shows 00:00 again; it depends on startTimer having created the
     * handler first.
     */
    private void stopTimer() {
        mHandler.removeCallbacks(mStatusChecker);

        txt_timer.setText("00:00");
    }

    /**
     * A new main-looper handler is made on each start, and the first tick runs at once on the
     * calling thread, which then schedules every later tick.
     */
    private void startTimer() {
        mHandler = new Handler(Looper.getMainLooper());

        mStatusChecker.run();
    }

    /**
     * Applies one frame shape to both outputs and leaves video length unbounded; called once from
     * onCreate before the camera opens.
     */
    private void setSize() {
        // 3:4 aspect ratio for both picture and video
        SizeSelector ratio = SizeSelectors.aspectRatio(AspectRatio.of(3, 4), 0);
        // With tolerance 0, only sizes whose ratio is exactly 3:4 match; the same selector is
        // given to pictures and videos so both outputs share the frame shape.
        SizeSelector result = SizeSelectors.or(ratio);

        cameraView.setPictureSize(result);
        cameraView.setVideoSize(result);

        // Camera video file max length
        long maxLength = 0;// no limit

        // The cast narrows the value to an int. 0 keeps recording unbounded, so recordings end
        // only through the stop button or the library ending them.
        cameraView.setVideoMaxDuration((int) maxLength);
    }

    /**
     * Fills the overlay from the session: the upper-cased employee ID, followed by " - " and the
     * name cut by HRUtil.truncate to 15 when a name is present, plus the current date and time.
     * For example ID "e7" and name "abc" give "E7 - ABC". It also sets whether the footer is drawn
     * into snapshots.
     */
    private void setWatermark() {
        // get NPK || EMPLOYEE ID
        String employee_id = HRUtil.toString(mysession.getEmployeeID()).toUpperCase();
        String shot_by = employee_id;

        // get NAME || EMPLOYEE NAME
        String employee_name = HRUtil.toString(mysession.getEmployeeName()).toUpperCase();

        if (!employee_name.equals("")) {
            shot_by += " - " + HRUtil.truncate(employee_name, 15);
        }

        // The pattern gives a four-digit year, month and day separated by slashes, then 24-hour
        // time with seconds.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String currentDateandTime = sdf.format(new Date());

        // With no employee ID, the shot-by line falls back to a string resource and the nine ID
        // fields keep whatever text they already had; with an ID, all nine show it.
        if (HRUtil.toString(mysession.getEmployeeID()).equals("")) {
            txt_shot_by.setText(R.string.CAMERA_WATERMARK_SHOT_BY);
            txt_watermark_date.setText(currentDateandTime);
        } else {
            txt_shot_by.setText(shot_by);
            txt_npk1.setText(employee_id);
            txt_npk2.setText(employee_id);
            txt_npk3.setText(employee_id);
            txt_npk4.setText(employee_id);
            txt_npk5.setText(employee_id);
            txt_npk6.setText(employee_id);
            txt_npk7.setText(employee_id);
            txt_npk8.setText(employee_id);
            txt_npk9.setText(employee_id);
            txt_watermark_date.setText(currentDateandTime);
        }

        // These overlay layout params decide whether the footer is drawn into picture and video
        // snapshots; they are set on every call, so a changed session flag takes effect at the
        // next capture.
        if (mysession.getExceptionFooter().equals("1")) {// Don't draw the footer on picture & video snapshots
            View overlayFooterLayout = findViewById(R.id.section_footer);
            OverlayLayout.LayoutParams overlayLayoutParamsFooter = (OverlayLayout.LayoutParams) overlayFooterLayout.getLayoutParams();
            overlayLayoutParamsFooter.drawOnPictureSnapshot = false;
            overlayLayoutParamsFooter.drawOnVideoSnapshot = false;
            overlayFooterLayout.setLayoutParams(overlayLayoutParamsFooter);
        } else {
            View overlayFooterLayout = findViewById(R.id.section_footer);
            OverlayLayout.LayoutParams overlayLayoutParamsFooter = (OverlayLayout.LayoutParams) overlayFooterLayout.getLayoutParams();
            overlayLayoutParamsFooter.drawOnPictureSnapshot = true;
            overlayLayoutParamsFooter.drawOnVideoSnapshot = true;
            overlayFooterLayout.setLayoutParams(overlayLayoutParamsFooter);
        }

        // Runs last, after the ID fields were filled, so the nine fields end up empty whenever the
        // watermark exception equals "1", whatever branch ran above.
        if (mysession.getExceptionWatermark().equals("1")) {// Disable watermark that will be saved to image/video file
            txt_npk1.setText("");
            txt_npk2.setText("");
            txt_npk3.setText("");
            txt_npk4.setText("");
            txt_npk5.setText("");
            txt_npk6.setText("");
            txt_npk7.setText("");
            txt_npk8.setText("");
            txt_npk9.setText("");
        }
    }
}
