package com.google.android.gms.e.b;

import android.util.SparseArray;

/** Stand-in for the vision API's detections: what a detector found in one frame. */
public class a<T> {
    private final SparseArray<T> items;

    public a(SparseArray<T> items) {
        this.items = items;
    }

    public SparseArray<T> a() {
        return items;
    }
}
