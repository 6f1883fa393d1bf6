/*
 * Shows its text in the font from the assets file Fonts/Roboto-Medium.ttf, which applyFont sets at
 * the end of every constructor once the base TextView setup is done.
 */
package com.valletra.wondry2.textfields;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class BeaconListMediumTextField extends TextView {

    public BeaconListMediumTextField(Context context)
    {
        super(context);

        applyFont(context);
    }

    public BeaconListMediumTextField(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        applyFont(context);
    }

    public BeaconListMediumTextField(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        applyFont(context);
    }

    /**
     * Builds a new Typeface from the asset for every view instance; setTypeface then replaces
     * whatever typeface the constructor's attributes gave.
     */
    private void applyFont(Context context)
    {
        /* Load font resource. */
        Typeface myTypeFace = Typeface.createFromAsset(context.getAssets(), "Fonts/Roboto-Medium.ttf");

        /* Set the typeface. */
        setTypeface(myTypeFace);
    }
}
