package com.valletra.wondry2.textfields;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Light text view that turns inline [img src=name/] tags into drawable images sized to the line
 * height, and can draw one character range in bold.
 */
public class BeaconListLightTextViewImages extends TextView {

    /**
     * Start value of range to apply bold style to (inclusive).
     */
    private int rangeStart;

    /**
     * End value of range to apply bold style to (exclusive).
     */
    private int rangeEnd;

    private Typeface boldTypeface;



    public BeaconListLightTextViewImages(Context context)
    {
        super(context);

        // -1 marks the bold range as unset, so setText skips the bold span until setRange is
        // called.
        rangeStart = -1;
        rangeEnd = -1;

        applyFont(context);
    }

    public BeaconListLightTextViewImages(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        rangeStart = -1;
        rangeEnd = -1;

        applyFont(context);
    }

    public BeaconListLightTextViewImages(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        rangeStart = -1;
        rangeEnd = -1;

        applyFont(context);
    }

    private static Spannable createSpannable(Context context, CharSequence text, int textSize, int textColor){
        Spannable spn = Spannable.Factory.getInstance().newSpannable(text);

        replaceImageTags(context, spn, textSize, textColor);

        return spn;
    }

    /**
     * Returns true if at least one tag got an image span. A tag already holding an image span that
     * reaches outside the tag keeps that span and gets no new one; spans fully inside are removed
     * first.
     */
    private static boolean replaceImageTags(Context context, Spannable spannable, int textSize, int textColor){

        Pattern p = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E");
        Matcher matcher = p.matcher(spannable);

        boolean result = false;
        while(matcher.find()){
            ImageSpan[] spans = spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class);
            boolean isInside = true;
            for(ImageSpan span : spans){
                if(spannable.getSpanStart(span) < matcher.start() ||
                        spannable.getSpanEnd(span) > matcher.end()){
                    isInside = false;
                    break;
                }
                spannable.removeSpan(span);
            }

            // The captured name is looked up as a drawable in this package; an unknown name yields
            // id 0, and that tag is left as text.
            String drawableName = spannable.subSequence(matcher.start(1), matcher.end(1)).toString().trim();

            int resourceId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());

            if(isInside && resourceId != 0){
                result = true;
                spannable.setSpan(createImageSpan(context, resourceId, textSize, textColor),
                        matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return result;
    }

    /**
     * Create an image span from the specified resId. Do not use in performance critical code
     * as this is creating a new Drawable from a resource each time this method is called.
     */
    private static ImageSpan createImageSpan(Context context, int resId, int textSize, int color){
        Drawable d = context.getResources().getDrawable(resId);

        // Width is 80% of the text size and height keeps the drawable's aspect ratio, e.g. size 20
        // with a 40x20 drawable gives bounds 16x8.
        d.setBounds(0, 0, (int)(textSize * 0.8), (int)((float)d.getIntrinsicHeight() / d.getIntrinsicWidth() * (textSize * 0.8)));
        return new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
    }


    private void applyFont(Context context)
    {
        /* Load font resource. */
        Typeface myTypeFace = Typeface.createFromAsset(context.getAssets(), "Fonts/Roboto-Light.ttf");
        // Kept for setText so the bold range uses the bundled bold font rather than a synthetic
        // bold style.
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "Fonts/Roboto-Bold.ttf");

        /* Set the typeface. */
        setTypeface(myTypeFace);
    }

    /* Set the range of text to apply bold style to. */
    public void setRange(int start, int end)
    {
        // Takes effect only on the next setText call; end is exclusive.
        rangeStart = start;
        rangeEnd = end;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type)
    {
        // Line height is passed as the text size so images match the row height of the current
        // font.
        Spannable newText = createSpannable(getContext(), text, getLineHeight(), getCurrentTextColor());

        // Clamps end to the text length for this text only, e.g. length 10 and end 12 gives end 10.
        int end = Math.min(rangeEnd, newText.length());

        /* If the range is unset or empty, do not apply bold. */
        if ((rangeStart != -1 && rangeEnd != -1) && end > rangeStart)
        {
            /* Apply the bold style. */
            if (boldTypeface != null)
                newText.setSpan(new CustomTypefaceSpan("", boldTypeface), rangeStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            else
                newText.setSpan(new StyleSpan(Typeface.BOLD), rangeStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /* Set the text. */
        super.setText(newText, BufferType.SPANNABLE);
    }

}
