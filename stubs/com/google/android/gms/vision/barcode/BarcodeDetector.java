package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/** Stand-in for the vision API's BarcodeDetector: decodes each NV21 frame with ZXing. */
public class BarcodeDetector extends Detector<Barcode> {
    private final MultiFormatReader reader = new MultiFormatReader();
    private Processor<Barcode> processor;

    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }

    public void setProcessor(Processor<Barcode> processor) {
        this.processor = processor;
    }

    /** Whether the detector can run: ZXing is always at hand. */
    public boolean isOperational() {
        return true;
    }

    /** Decodes one NV21 preview frame and hands what was found (empty when nothing) on. */
    public void receiveFrame(byte[] nv21, int width, int height) {
        SparseArray<Barcode> found = new SparseArray<>();
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false))));
            // At most one barcode per frame.
            found.append(0, new Barcode(result.getText()));
        } catch (ReaderException e) {
            // nothing in this frame
        } finally {
            reader.reset();
        }
        if (processor != null) {
            processor.receiveDetections(new Detections<>(found));
        }
    }
}
