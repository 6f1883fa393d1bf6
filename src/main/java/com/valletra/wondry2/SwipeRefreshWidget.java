package com.valletra.wondry2;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The pull-to-refresh container of the nearby beacons list (layout fragment_nearby_beacons).
 */
public class SwipeRefreshWidget extends SwipeRefreshLayout {

    /**
     * Layout inflation calls this two-argument constructor for a view named in XML.
     */
    public SwipeRefreshWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
