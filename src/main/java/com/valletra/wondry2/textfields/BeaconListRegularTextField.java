/*
 * Shows its text in the font from the assets file Fonts/Roboto-Regular.ttf; each of the three
 * constructors lets TextView finish its own setup first and then calls applyFont.
 */
package com.valletra.wondry2.textfields;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class BeaconListRegularTextField extends TextView {
        public BeaconListRegularTextField(Context context)
        {
            super(context);

            applyFont(context);
        }

        /**
         * The XML-inflation path: attributes are applied in super, and any typeface among them is
         * then overridden by applyFont.
         */
        public BeaconListRegularTextField(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            applyFont(context);
        }

        public BeaconListRegularTextField(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);

            applyFont(context);
        }

        /**
         * The font file is read from assets on each call, so every view built creates a fresh
         * Typeface.
         */
        private void applyFont(Context context)
        {
            /* Load font resource. */
            Typeface myTypeFace = Typeface.createFromAsset(context.getAssets(), "Fonts/Roboto-Regular.ttf");

            /* Set the typeface. */
            setTypeface(myTypeFace);
        }

}
