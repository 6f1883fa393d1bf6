/*
 * Draws a header logo behind the list rows that shrinks and fades as the list scrolls.
 * dispatchDraw estimates the total scroll offset by adding up the heights of rows that have passed
 * the top. It then calls scaleLogo to rebuild a smaller bitmap and draws it centred before the
 * rows. setFavourites switches the source image between the all-beacons and favourites logos.
 * displayMetrics must be assigned before updateLogoSize or any draw, because both divide by its
 * density.
 */
package com.valletra.wondry2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class BeaconListView extends ListView {

    /**
     * Logo size in density-independent units, replaced by updateLogoSize.
     */
    private int logoWidth = 150;
    private int logoHeight = 90;


    private Bitmap scaledLogo;
    private Bitmap allBeaconsLogo;
    private Bitmap favouritesLogo;
    private Bitmap currentLogo;
    /**
     * Together these carry scroll state across draws: scrollY is the summed height of rows that
     * have moved above the top.
     */
    int lastFirstVisiblePosition = 0;
    int scrollY = 0;

    /**
     * Used to centre the logo horizontally; logoX is the resulting left edge in pixels.
     */
    int screenWidth = 1;
    int logoX = 0;

    int allBeaconsLogoId = 0;
    int favouritesLogoId = 0;

    public DisplayMetrics displayMetrics = null;

    /**
     * Height of each adapter position, recorded when it was the first visible row, so scrollY can
     * later be advanced or rewound by it.
     */
    Map<Integer, Integer> itemHeights = new HashMap<>();

    Paint paint = new Paint();

    public BeaconListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        // first try to load the logos named in the string resources
        allBeaconsLogoId = getResources().getIdentifier(getResources().getString(R.string.allBeaconsLogoImageName), "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, which triggers the fallbacks
        // below.
        favouritesLogoId = getResources().getIdentifier(getResources().getString(R.string.favoriteBeaconsLogoImageName), "drawable", context.getPackageName());
        if (allBeaconsLogoId==0)    // default logo
            allBeaconsLogoId = R.mipmap.logo_primary;

        allBeaconsLogo = BitmapFactory.decodeResource(this.getResources(), allBeaconsLogoId);

        if (favouritesLogoId==0)    // default logo
            favouritesLogoId = R.mipmap.logo_favourites;

        favouritesLogo = BitmapFactory.decodeResource(this.getResources(), favouritesLogoId);

        currentLogo = allBeaconsLogo;
    }

    public void updateLogoSize(){
        logoWidth = (int)getResources().getDimension(R.dimen.beacon_list_logo_width);
        logoHeight = (int)getResources().getDimension(R.dimen.beacon_list_logo_height);
        // Converts pixels to density-independent units, e.g. a 300px dimension at density 2.0
        // gives 150.
        logoWidth = (int)(logoWidth / displayMetrics.density);
        logoHeight = (int)(logoHeight / displayMetrics.density);
        // createScaledBitmap rejects sizes of zero or less, so each size is clamped to 1.
        logoWidth = logoWidth <= 0 ? 1 : logoWidth;
        logoHeight = logoHeight <= 0 ? 1 : logoHeight;

        scaledLogo = Bitmap.createScaledBitmap(currentLogo, logoWidth, logoHeight, false);
        logoX = screenWidth/2 - logoWidth/2;
    }

    public void scaleLogo(int newHeight) {

        int width = logoWidth;
        int height = logoHeight;

        // Example: logoHeight 90, logoWidth 150, newHeight 45 gives ratio 0.5, so 45x75, then
        // 90x150 pixels at density 2.0.
        float ratio = newHeight / (float)height;
        // only shrink the logo, never enlarge it
        if (newHeight>logoHeight || newHeight<=0)
            return;

        height = (int)(height*ratio);
        width = (int)(width*ratio);

        // just in case
        if (displayMetrics!=null) {
            width *= displayMetrics.density;
            height *= displayMetrics.density;
        }

         width = width <= 0 ? 1 : width;
         height = height <= 0 ? 1 : height;

        scaledLogo = Bitmap.createScaledBitmap(currentLogo, width, height, false);
        logoX = screenWidth / 2 - width / 2;
    }

    /**
     * Restarts the accumulated offset from the top; recorded item heights are kept.
     */
    public void resetScrollState(){
        scrollY = 0;
        lastFirstVisiblePosition = 0;
    }
    @Override
    protected void dispatchDraw(Canvas canvas) {

        int firstVisiblePosition = getFirstVisiblePosition();
        if(getChildCount() > 0) {
            View firstVisibleChild = getChildAt(0);

            itemHeights.put(firstVisiblePosition, firstVisibleChild.getHeight());

            // Each change is treated as a one-row step: moving down adds the height of the row
            // that just left the top, moving up subtracts the height of the row that returned, and
            // unknown heights are skipped.
            if (firstVisiblePosition != lastFirstVisiblePosition) {
                if (firstVisiblePosition > lastFirstVisiblePosition) {
                    if (itemHeights.containsKey(firstVisiblePosition-1))
                        scrollY += itemHeights.get(firstVisiblePosition-1);
                }
                else if (firstVisiblePosition < lastFirstVisiblePosition) {
                    if (itemHeights.containsKey(firstVisiblePosition)) {
                        scrollY -= itemHeights.get(firstVisiblePosition);
                    }
                }
            }
            lastFirstVisiblePosition = firstVisiblePosition;

            // Offset is the height of rows already passed plus how far the current first row sits
            // above the top, since getTop is zero or negative there.
            int scrolledPixels = -firstVisibleChild.getTop() + scrollY;

            // Example: logoHeight 90 and scrolledPixels 60 at density 2.0 give 30 scrolled,
            // leaving 60 visible.
            int visibleLogoHeight = logoHeight - (int)(scrolledPixels / displayMetrics.density);

            if (visibleLogoHeight > 0) {
                if (logoHeight != visibleLogoHeight) {
                    // Fades in proportion to what is left, e.g. 60 of 90 gives alpha 170.
                    int alpha = (int)((float)visibleLogoHeight / logoHeight * 255.0);
                    paint.setAlpha(alpha);
                }
                else
                    paint.setAlpha(255);

                scaleLogo(visibleLogoHeight);
                // Drawn before super.dispatchDraw so the rows paint over the logo; the top margin
                // is 10 density-independent units.
                canvas.drawBitmap(scaledLogo, logoX, 10 * displayMetrics.density, paint);
            }
        }
        super.dispatchDraw(canvas);

    }

    /**
     * Only swaps the source bitmap; the change shows once scaledLogo is next rebuilt.
     */
    public void setFavourites(Boolean isFavourite){
        if (isFavourite)
            currentLogo = favouritesLogo;
        else
            currentLogo = allBeaconsLogo;
    }


}
