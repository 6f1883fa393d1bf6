package com.google.android.gms.e;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/** Stand-in for the vision API's camera source, over android.hardware.Camera. */
public class a_2 {
    private final com.google.android.gms.e.a.b detector;
    private final int facing;
    private final float fps;
    private final boolean autoFocus;
    private Camera camera;

    private a_2(com.google.android.gms.e.a.b detector, int facing, float fps, boolean autoFocus) {
        this.detector = detector;
        this.facing = facing;
        this.fps = fps;
        this.autoFocus = autoFocus;
    }

    /** Builder. */
    public static class a {
        private final com.google.android.gms.e.a.b detector;
        private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        private float fps = 30f;
        private boolean autoFocus;

        public a(Context context, com.google.android.gms.e.a.b detector) {
            this.detector = detector;
        }

        /** Facing: 0 back, 1 front. */
        public a a(int facing) {
            this.facing = facing;
            return this;
        }

        /** Requested preview frames per second. */
        public a a(float fps) {
            this.fps = fps;
            return this;
        }

        /** Continuous autofocus where the camera has it. */
        public a a(boolean autoFocus) {
            this.autoFocus = autoFocus;
            return this;
        }

        public a_2 a() {
            return new a_2(detector, facing, fps, autoFocus);
        }
    }

    /** Opens the camera, previews into the holder and hands each frame to the detector. */
    public a_2 a(SurfaceHolder holder) throws IOException {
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
                    detector.a(data, size.width, size.height);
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
    public void a() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
