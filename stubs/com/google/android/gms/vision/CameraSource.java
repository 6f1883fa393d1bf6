package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.List;

/** Stand-in for the vision API's CameraSource, over android.hardware.Camera. */
public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final BarcodeDetector detector;
    private final int facing;
    private final float fps;
    private final boolean autoFocus;
    private Camera camera;

    private CameraSource(BarcodeDetector detector, int facing, float fps, boolean autoFocus) {
        this.detector = detector;
        this.facing = facing;
        this.fps = fps;
        this.autoFocus = autoFocus;
    }

    public static class Builder {
        private final BarcodeDetector detector;
        private int facing = CAMERA_FACING_BACK;
        private float fps = 30f;
        private boolean autoFocus;

        /**
         * Context ignored; the vision API's builder throws on a null context.
         */
        public Builder(Context context, BarcodeDetector detector) {
            this.detector = detector;
        }

        /** Facing: 0 back, 1 front. */
        public Builder setFacing(int facing) {
            // Unchecked here; the vision API's builder throws for a facing other than back or
            // front.
            this.facing = facing;
            return this;
        }

        /** Requested preview frames per second. */
        public Builder setRequestedFps(float fps) {
            // Kept unchecked, where the vision API's builder throws for a rate of zero or below.
            this.fps = fps;
            return this;
        }

        /** Continuous autofocus where the camera has it. */
        public Builder setAutoFocusEnabled(boolean autoFocus) {
            this.autoFocus = autoFocus;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, facing, fps, autoFocus);
        }
    }

    /** Opens the camera, previews into the holder and hands each frame to the detector. */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
            }
        }
        if (id < 0) {
            throw new IOException("No camera facing " + facing);
        }
        Camera opened = Camera.open(id);
        try {
            Camera.Parameters params = opened.getParameters();
            params.setPreviewFormat(ImageFormat.NV21);
            int rate = (int) (fps * 1000);
            List<int[]> ranges = params.getSupportedPreviewFpsRange();
            if (ranges != null) {
                for (int[] range : ranges) {
                    if (range[0] <= rate && rate <= range[1]) {
                        params.setPreviewFpsRange(range[0], range[1]);
                        break;
                    }
                }
            }
            List<String> focusModes = params.getSupportedFocusModes();
            if (autoFocus && focusModes != null
                    && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            opened.setParameters(params);
            final Camera.Size size = params.getPreviewSize();
            opened.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera c) {
                    // Decodes on the preview callback thread, each frame; the vision API feeds the
                    // detector from a thread of its own.
                    detector.receiveFrame(data, size.width, size.height);
                }
            });
            opened.setPreviewDisplay(holder);
            opened.startPreview();
        } catch (IOException | RuntimeException e) {
            opened.release();
            throw e;
        }
        camera = opened;
        return this;
    }

    /** Stops the preview and releases the camera. */
    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
