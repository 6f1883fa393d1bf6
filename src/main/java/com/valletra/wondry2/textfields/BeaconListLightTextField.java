/*
 * Shows its text in the font from the assets file Fonts/Roboto-Light.ttf, set by applyFont at the
 * end of each constructor after the base TextView has applied its attributes.
 */
package com.valletra.wondry2.textfields;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class BeaconListLightTextField extends TextView{
    public BeaconListLightTextField(Context context)
    {
        super(context);

        applyFont(context);
    }

    public BeaconListLightTextField(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        applyFont(context);
    }

    /**
     * A typeface that defStyle or attrs selects is overwritten here, since applyFont runs after
     * super returns.
     */
    public BeaconListLightTextField(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        applyFont(context);
    }

    private void applyFont(Context context)
    {
        /* Load font resource. */
        Typeface myTypeFace = Typeface.createFromAsset(context.getAssets(), "Fonts/Roboto-Light.ttf");

        /* Set the typeface. */
        setTypeface(myTypeFace);
    }
}
