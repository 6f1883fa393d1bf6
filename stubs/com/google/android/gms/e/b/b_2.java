package com.google.android.gms.e.b;

/** Stand-in for the vision API's detection processor: receives each frame's detections. */
public interface b_2<T> {
    void a(a<T> detections);
}
