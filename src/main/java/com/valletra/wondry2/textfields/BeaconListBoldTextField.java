/*
 * Shows its text in the font read from the assets file Fonts/Roboto-Bold.ttf; every constructor
 * finishes the base TextView setup and only then calls applyFont to set the typeface.
 */
package com.valletra.wondry2.textfields;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class BeaconListBoldTextField extends TextView {

    public BeaconListBoldTextField(Context context)
    {
        super(context);

        applyFont(context);
    }

    public BeaconListBoldTextField(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        applyFont(context);
    }

    public BeaconListBoldTextField(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        applyFont(context);
    }

    /**
     * Reads the asset afresh on every call, so each new view creates its own Typeface object
     * instead of sharing one.
     */
    private void applyFont(Context context)
    {
        /* Load font resource. */
        Typeface myTypeFace = Typeface.createFromAsset(context.getAssets(), "Fonts/Roboto-Bold.ttf");

        /* Set the typeface. */
        setTypeface(myTypeFace);
    }
}
