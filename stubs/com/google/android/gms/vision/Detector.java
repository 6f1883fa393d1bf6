package com.google.android.gms.vision;

import android.util.SparseArray;

/** Stand-in for the vision API's Detector: its processor and the detections handed to it. */
public abstract class Detector<T> {

    /** Receives each frame's detections. */
    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);
    }

    /** What a detector found in one frame. */
    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
