package com.google.android.gms.e.a;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.e.b.b_2;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/** Stand-in for the vision API's barcode detector: decodes each NV21 frame with ZXing. */
public class b {
    private final MultiFormatReader reader = new MultiFormatReader();
    private b_2<com.google.android.gms.e.a.a> processor;

    /** Builder. */
    public static class a {
        public a(Context context) {
        }

        public b a() {
            return new b();
        }
    }

    public void a(b_2<com.google.android.gms.e.a.a> processor) {
        this.processor = processor;
    }

    /** Whether the detector can run: ZXing is always at hand. */
    public boolean a() {
        return true;
    }

    /** Decodes one NV21 preview frame and hands what was found (empty when nothing) on. */
    public void a(byte[] nv21, int width, int height) {
        SparseArray<com.google.android.gms.e.a.a> found = new SparseArray<>();
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false))));
            found.append(0, new com.google.android.gms.e.a.a(result.getText()));
        } catch (ReaderException e) {
            // nothing in this frame
        } finally {
            reader.reset();
        }
        if (processor != null) {
            processor.a(new com.google.android.gms.e.b.a<>(found));
        }
    }
}
