/*
 * Shows its text in the font read from the assets file Fonts/RobotoSlab-Bold.ttf, whichever of the
 * three constructors builds it; each one runs the base TextView setup first and then applyFont.
 */
package com.valletra.wondry2.textfields;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class BeaconListBlackTextField extends TextView{
    public BeaconListBlackTextField(Context context)
    {
        super(context);

        applyFont(context);
    }

    /**
     * Used when inflating from XML; because applyFont runs after super, its font replaces any
     * typeface the layout attributes set.
     */
    public BeaconListBlackTextField(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        applyFont(context);
    }

    public BeaconListBlackTextField(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        applyFont(context);
    }

    private void applyFont(Context context)
    {
        /* Load font resource. */
        Typeface myTypeFace = Typeface.createFromAsset(context.getAssets(), "Fonts/RobotoSlab-Bold.ttf");

        /* Set the typeface. */
        setTypeface(myTypeFace);
    }
}
