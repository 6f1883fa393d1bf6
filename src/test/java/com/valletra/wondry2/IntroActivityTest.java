/*
 * Robolectric tests of the intro screen. The first test drives the intro pager with synthetic
 * swipes and, after each one, checks the title, the page dots and the start-scanning area. It then
 * taps start on the last page and reads the stored flag. The second test reads the spans that
 * BeaconListLightTextViewImages puts on its text: one bold typeface span over a set character
 * range, clipped to the text's end, and an image span over each [img src=.../] tag that names a
 * drawable.
 */
package com.valletra.wondry2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletra.wondry2.textfields.BeaconListLightTextViewImages;
import com.valletra.wondry2.textfields.CustomTypefaceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * Expected title of each page, indexed by page number from 0.
     */
    private static final String[] TITLES = {"Discover", "Browse", "Explore", "Refresh"};
    /**
     * Dot views in page order, so dot i is the one selected on page i.
     */
    private static final int[] DOTS = {R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4};

    /** A finger moves from fromX to toX across the pager, with a MOVE between as a real swipe has. */
    private static void swipe(View pager, float fromX, float toX) {
        // All three events share one down time, and their event times step by 50 ms, so they read
        // as one gesture.
        long t = SystemClock.uptimeMillis();
        // Every event uses the same y, halfway down the pager, so the gesture has no vertical
        // travel and only the horizontal distance counts.
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * Checks that the screen shows exactly one page: the title, the start area and all four dots
     * must agree on it.
     */
    private static void assertPage(IntroActivity activity, int page) {
        assertEquals(TITLES[page], ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // The start-scanning area shows only on the last page, index 3, and is gone on the others.
        assertEquals(page == 3 ? View.VISIBLE : View.GONE, activity.findViewById(R.id.start_scanning_rect).getVisibility());
        for (int i = 0; i < 4; i++) {
            ImageView dot = (ImageView) activity.findViewById(DOTS[i]);
            // The message names the dot and the page, so a failure tells which dot was wrong. The
            // check compares the resource the dot's drawable was created from, as the Robolectric
            // shadow records it.
            assertEquals("dot " + i + " on page " + page,
                    i == page ? R.drawable.pager_dot_selected : R.drawable.pager_dot_unselected,
                    shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void swipesMovePagesAndDotsAndTheLastPageRecordsTheFlag() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        View pager = activity.findViewById(R.id.introPager);
        assertPage(activity, 0);

        swipe(pager, 400, 390); // too short to be a swipe
        assertPage(activity, 0);
        swipe(pager, 100, 400); // back from the first page: stays
        assertPage(activity, 0);
        // Each right-to-left swipe, from 400 to 100, moves exactly one page forward: 0 to 1, 1 to
        // 2, then 2 to 3.
        for (int page = 1; page < 4; page++) {
            swipe(pager, 400, 100);
            assertPage(activity, page);
        }
        swipe(pager, 400, 100); // past the last page: stays
        assertPage(activity, 3);
        // A left-to-right swipe goes back one page, from 3 to 2, and the next forward swipe
        // returns to 3.
        swipe(pager, 100, 400);
        assertPage(activity, 2);
        swipe(pager, 400, 100);
        assertPage(activity, 3);

        assertFalse(activity.isFinishing());
        // Start is tapped on the last page, where its area is visible.
        activity.findViewById(R.id.start_scanning_button).performClick();
        assertTrue(activity.isFinishing());
        // The flag is read from the app's private preference file with a default of false, so the
        // test passes only if the tap wrote true.
        assertTrue(activity.getSharedPreferences(activity.getString(R.string.phynet_preference_file_name), Context.MODE_PRIVATE)
                .getBoolean(activity.getString(R.string.intro_user_viewed_flag), false));
    }

    @Test
    public void descriptionDrawsItsRangeInBoldAndTagsAsImages() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        BeaconListLightTextViewImages description = (BeaconListLightTextViewImages) activity.findViewById(R.id.description);
        Spanned text = (Spanned) description.getText();
        CustomTypefaceSpan[] bold = text.getSpans(0, text.length(), CustomTypefaceSpan.class);
        // Exactly one bold span, which must cover exactly the sentence below.
        assertEquals(1, bold.length);
        assertEquals("Your phone picks them up over Bluetooth while you walk past them, with no app to install for each one",
                text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
        TextPaint draw = new TextPaint();
        TextPaint measure = new TextPaint();
        // The span is applied to both a drawing paint and a measuring paint. Both must get the
        // same bold typeface, or the measured widths would not match the drawn glyphs.
        bold[0].updateDrawState(draw);
        bold[0].updateMeasureState(measure);
        // In Robolectric, a typeface's font description reports the asset path it was loaded from.
        assertEquals("Fonts/Roboto-Bold.ttf", shadowOf(draw.getTypeface()).getFontDescription().getFamilyName());
        assertEquals(draw.getTypeface(), measure.getTypeface());
        // Text outside the bold range keeps the view's own light typeface.
        assertEquals("Fonts/Roboto-Light.ttf", shadowOf(description.getTypeface()).getFontDescription().getFamilyName());

        // The tag becomes the drawable it names; a range reaching past the end stops at the end.
        description = new BeaconListLightTextViewImages(activity);
        // The range starts at character 4 and ends far past the end of any text used here, so the
        // span has to be clipped.
        description.setRange(4, 1000);
        description.setText(activity.getString(R.string.intro_description_4));
        text = (Spanned) description.getText();
        bold = text.getSpans(0, text.length(), CustomTypefaceSpan.class);
        // The clipped bold span ends exactly at the last character.
        assertEquals(text.length(), text.getSpanEnd(bold[0]));
        String tag = "[img src=ic_refresh/]";
        ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, images.length);
        // The image span covers the whole tag, from its opening bracket to its closing one, with
        // the tag's characters kept in the text under the image.
        assertEquals(text.toString().indexOf(tag), text.getSpanStart(images[0]));
        assertEquals(text.toString().indexOf(tag) + tag.length(), text.getSpanEnd(images[0]));
        // The drawable comes from the name inside the tag.
        assertEquals(R.drawable.ic_refresh, shadowOf(images[0].getDrawable()).getCreatedFromResId());

        // a text ending before the range has no bold, a later longer text has the whole range, and
        // a tag naming no drawable stays text
        description.setText("Hi");
        text = (Spanned) description.getText();
        assertEquals(0, text.getSpans(0, text.length(), CustomTypefaceSpan.class).length);
        description.setText(activity.getString(R.string.intro_description_1));
        text = (Spanned) description.getText();
        // Setting "Hi" did not shrink the stored range to 4..1000 clipped at 2. The next text is
        // clipped anew, so its bold again reaches its end.
        assertEquals(text.length(), text.getSpanEnd(text.getSpans(0, text.length(), CustomTypefaceSpan.class)[0]));
        description.setText("Tap [img src=no_such_image/] here");
        text = (Spanned) description.getText();
        assertEquals(0, text.getSpans(0, text.length(), ImageSpan.class).length);
    }
}
