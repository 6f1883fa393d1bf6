package com.google.android.gms.vision.barcode;

/** Stand-in for the vision API's Barcode: the decoded text. */
public class Barcode {
    public String displayValue;

    /**
     * Only displayValue; the vision API's Barcode also has rawValue and format.
     */
    public Barcode(String text) {
        displayValue = text;
    }
}
