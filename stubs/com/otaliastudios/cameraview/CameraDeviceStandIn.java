/*
 * STAND-IN for the camera device, which can't be had here: under Robolectric a CameraView keeps
 * its settings but no device answers it. This plays the device's part only. It reports the camera
 * opened, and hands a picture's JPEG bytes, or a finished recording written to the file the screen
 * asked to record into, to the CameraView's listeners through the view's own callbacks, the way
 * the library does after a capture. It sits in the library's package to reach those callbacks.
 */
package com.otaliastudios.cameraview;

import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraDeviceStandIn {

    public static void open(CameraView view) {
        view.mCameraCallbacks.dispatchOnCameraOpened(new CameraOptions() {});
    }

    public static void takePicture(CameraView view, byte[] jpeg, boolean snapshot) {
        PictureResult.Stub stub = new PictureResult.Stub();
        stub.isSnapshot = snapshot;
        stub.data = jpeg;
        stub.size = new Size(3, 4);
        stub.facing = view.getFacing();
        stub.format = PictureFormat.JPEG;
        view.mCameraCallbacks.dispatchOnPictureTaken(stub);
    }

    public static void startRecording(CameraView view) {
        view.mCameraCallbacks.dispatchOnVideoRecordingStart();
    }

    /**
     * Writes the recording into file, then reports its end and the finished video.
     */
    public static void finishRecording(CameraView view, File file, byte[] video) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(video);
        }
        view.mCameraCallbacks.dispatchOnVideoRecordingEnd();
        VideoResult.Stub stub = new VideoResult.Stub();
        stub.isSnapshot = true;
        stub.file = file;
        stub.size = new Size(3, 4);
        stub.facing = view.getFacing();
        view.mCameraCallbacks.dispatchOnVideoTaken(stub);
    }
}
