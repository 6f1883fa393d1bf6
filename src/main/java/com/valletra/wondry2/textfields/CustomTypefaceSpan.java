package com.valletra.wondry2.textfields;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Span that draws and measures its range in the given Typeface, such as a font loaded from the
 * assets, which a family name alone cannot reach.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface typeface)
    {
        // The family goes to TypefaceSpan, but both overrides draw with the given Typeface
        // instead.
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint)
    {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint)
    {
        // Measuring with the same typeface as drawing keeps the measured widths equal to the drawn
        // ones.
        apply(paint);
    }

    private void apply(Paint paint)
    {
        paint.setTypeface(typeface);
    }
}
