package com.google.android.gms.e.a;

/** Stand-in for the vision API's barcode: the decoded text. */
public class a {
    public String c_3;

    public a(String text) {
        c_3 = text;
    }
}
