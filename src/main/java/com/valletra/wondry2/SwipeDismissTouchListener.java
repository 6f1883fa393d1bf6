package com.valletra.wondry2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A [View.OnTouchListener] that makes the list items in a [android.widget.ListView]
 * dismissable. [android.widget.ListView] is given special treatment because by default it handles touches for its list items... i.e. it's in charge of
 * drawing the pressed state (the list selector), handling list item clicks, etc.
 */

public class SwipeDismissTouchListener implements View.OnTouchListener
{

    // Cached ViewConfiguration and system-wide constant values
    private int slopOffset;
    /**
     * ViewConfiguration values are in pixels scaled for the display.
     */
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animationTime;

    // Fixed properties
    private ListView  listView;
    private DismissCallbacks callbacks;
    private int       viewWidth = 1; // 1 and not 0 to prevent dividing by zero
    private boolean   paused;

    // Transient properties
    private List<PendingDismiss> pendingDismisses = new ArrayList<PendingDismiss>();
    private int                  dismissesInFlight = 0;

    // Interactions status
    private float    downX;
    private float    downY;
    private boolean  swiping;
    private VelocityTracker velocityTracker;
    private int      downPosition;
    private View     downView;

    /**
     * The callback interface used by [SwipeDismissTouchListener] to inform its client
     * about a successful dismissal of one or more list item positions.
     */

    public interface DismissCallbacks
    {
        /**
         * Called to determine whether the given position can be dismissed.
         */

        boolean canDismiss(int position);

        /**
         * Called when the user has indicated they she would like to dismiss one or more list item
         * positions.
         *
         * @param listView               The originating [ListView].
         * @param reverseSortedPositions An array of positions to dismiss, sorted in descending order
         * for convenience.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given list view.
     *
     * @param listView     The list view whose items should be dismissable.
     * @param callbacks    The callback to trigger when the user has indicated that she would like to
     * dismiss one or more list items.
     */
    public SwipeDismissTouchListener(ListView listView, DismissCallbacks callbacks)
    {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // The fling threshold is 16 times the system minimum, so only fast flings count.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // Make sure the view width only gets applied once
        if (viewWidth < 2)
        {
            // The list may not be laid out yet, so its width is read on touch. A width below 2 is
            // read again on the next touch.
            viewWidth = listView.getWidth();
        }

        boolean eventProcessed = false;
        switch (motionEvent.getActionMasked())
        {
            // Start (a possible) drag
            case MotionEvent.ACTION_DOWN:
                if (paused)
                {
                    // Don't deal with events if swipes are disabled
                    break;
                }

                // Find the child view that was touched (perform a hit test)
                Rect rect = new Rect();
                // Raw screen coordinates are converted into list coordinates to match the
                // children's hit rects. For example, with the list at screen (0, 200), a touch at
                // (50, 350) becomes (50, 150).
                int childCount = listView.getChildCount();
                int[] listViewCoordinates = new int[2];
                listView.getLocationOnScreen(listViewCoordinates);
                int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
                View child;
                for (int i = 0; i < childCount; i++)
                {
                    child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y))
                    {
                        downView = child;
                        break;
                    }
                }

                // Track the gesture if the touch occurred on a view
                if (downView != null)
                {
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    downPosition = listView.getPositionForView(downView);
                    // A velocity tracker exists only for a dismissable touched view. MOVE, UP and
                    // CANCEL use its presence to tell whether a gesture is being tracked.
                    if (!callbacks.canDismiss(downPosition))
                    {
                        // Reset the view if it's not a swipeable position
                        downView = null;
                    }
                    else
                    {
                        // Velocity will be needed later to detect fling gestures
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (velocityTracker == null)
                {
                    // Just return of it's not a valid location
                    break;
                }

                // Calculate distance traveled by swipe gesture and speed
                float deltaXUp = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                // Velocity is in pixels per second, the same unit as the fling limits.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityXUp = Math.abs(velocityTracker.getXVelocity());
                float velocityYUp = Math.abs(velocityTracker.getYVelocity());
                boolean dismissView = false;
                boolean directionIsToRight = false;

                // Decide whether to dismiss the view based on the distance swiped
                if ((Math.abs(deltaXUp) > viewWidth / 2) && swiping)
                {
                    dismissView = true;

                    // Set the flag whether the fling is in the positive direction
                    directionIsToRight = deltaXUp > 0;
                }

                // Decide whether to dismiss the view based on a fast fling
                else if ((minFlingVelocity <= velocityXUp) && (velocityXUp <= maxFlingVelocity) && (velocityYUp < velocityXUp) && swiping)
                {
                    // Only dismiss if the fling is in the same direction as the swipe
                    boolean sameDirection = ((velocityTracker.getXVelocity() < 0) == (deltaXUp < 0));
                    dismissView = sameDirection;

                    // Set the flag whether the fling is in the positive direction
                    directionIsToRight = velocityTracker.getXVelocity() > 0;
                }

                // Dismiss the view by sliding it to the left or right as appropriate, or just
                // transition back to the original state if it wasn't dismissed
                if ((dismissView) && (downPosition != ListView.INVALID_POSITION))
                {
                    // Dismiss the view and provide the required data through to the callbacks
                    final View dismissedView = downView;
                    final int dismissedPosition = downPosition;
                    // Counted before the slide starts. The batch of pending dismisses is only
                    // flushed when the count returns to zero after the collapses.
                    dismissesInFlight++;
                    downView.animate().translationX(directionIsToRight ? viewWidth : -viewWidth).alpha(0).setDuration(animationTime).setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            animateDismiss(dismissedView, dismissedPosition);
                        }
                    });
                }
                else
                {
                    // Return the view to its original state
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }

                // Free up any resources still allocated
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                swiping = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if ((velocityTracker == null) || (paused))
                {
                    break;
                }

                // Track the movement and measure it from the touch-down point
                velocityTracker.addMovement(motionEvent);
                float deltaXMove = motionEvent.getRawX() - downX;
                float deltaYMove = motionEvent.getRawY() - downY;

                // Check the event was initiated on the view and it did not start as a vertical swipe
                if ((Math.abs(deltaXMove) > touchSlop) && (Math.abs(deltaYMove) < Math.abs(deltaXMove) / 2))
                {
                    // Determine that this view represents a swipe gesture
                    swiping = true;
                    // Subtracting the slop later makes the view start from 0 instead of jumping by
                    // the slop.
                    slopOffset = (deltaXMove > 0) ? touchSlop : -touchSlop;

                    // Cancel the list view selection and pressed state
                    listView.requestDisallowInterceptTouchEvent(true);

                    // Cancel the touch
                    MotionEvent cancel = MotionEvent.obtain(motionEvent);
                    cancel.setAction(
                        MotionEvent.ACTION_CANCEL | (motionEvent.getActionIndex()
                            << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }

                // If the gesture is part of a swipe, move the view with the finger but keep in
                // centred on the vertical plane, and provide visual feedback through changing the
                // alpha of the view
                if (swiping)
                {
                    downView.setTranslationX(deltaXMove - slopOffset);
                    // Opacity reaches zero at half the width. At width 1000, a drag of 250 gives
                    // an alpha of 0.5.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaXMove) / viewWidth)));

                    // Indicate that the event has been processed and prevent it propagating
                    eventProcessed = true;
                }
                break;

            // Interruptive swipe event
            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null)
                {
                    // Do nothing if it wasn't valid to start with
                    break;
                }

                if ((downView != null) && (swiping))
                {
                    // Cancel the swipe gesture and animate the view back into position
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }

                // Reset the state of the swipes
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                swiping = false;
                break;
        }

        return eventProcessed;
    }

    /**
     * Sorts in descending position order. Comparing 5 with 2 gives -3, so 5 comes first.
     */
    class PendingDismiss implements Comparable
    {
        public int position;
        public View view;
        public int height;

        public PendingDismiss(int position, View view, int height)
        {
            this.position = position;
            this.view = view;
            this.height = height;
        }

        public int comparePosition(PendingDismiss other)
        {
            // Compare to 'other' using descending order so that bigger gets sorted first
            return other.position - this.position;
        }

        @Override
        public int compareTo(Object o)
        {
            return comparePosition((PendingDismiss) o);
        }
    }

    /**
     * Collapses the slid-out view's height to 1 px, then queues its position for a single batched
     * onDismiss.
     */
    private void animateDismiss(final View dismissedView, int dismissedPosition)
    {
        // Create an animation that reduces the height of the dismissed view to a single pixel
        final ViewGroup.LayoutParams lp = dismissedView.getLayoutParams();
        final int originalHeight = dismissedView.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(animationTime);

        // Once the animation has completed
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                handleAnimationEnd();
            }

            private void handleAnimationEnd()
            {
                dismissesInFlight--;
                if (dismissesInFlight == 0)
                {
                    // No animation is in flight, dismiss all pending dismisses, restore the
                    // collapsed views and reset the initiation state

                    // Sort all pending dismisses in descending order of position
                    Collections.sort(pendingDismisses);

                    // Dismiss the dismissed positions
                    int[] dismissPositions = new int[pendingDismisses.size()];
                    for (int i = pendingDismisses.size() - 1; i >= 0; i--)
                    {
                        dismissPositions[i] = pendingDismisses.get(i).position;
                    }
                    callbacks.onDismiss(listView, dismissPositions);

                    // Reset the state for the view
                    ViewGroup.LayoutParams lp;
                    downPosition = ListView.INVALID_POSITION;

                    for (PendingDismiss pendingDismiss : pendingDismisses)
                    {
                        // Reset view presentation
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        lp = pendingDismiss.view.getLayoutParams();
                        // The list reuses item views, so collapsed views get their opacity, offset
                        // and height back. The height restored is the one captured for this view.
                        lp.height = pendingDismiss.height;
                        pendingDismiss.view.setLayoutParams(lp);
                    }

                    // Send a cancel event
                    long time = SystemClock.uptimeMillis();
                    // A synthetic cancel clears any touch state left in the list.
                    MotionEvent cancelEvent = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    listView.dispatchTouchEvent(cancelEvent);
                    pendingDismisses.clear();
                }
            }
        });

        // Animate the height of the view from its current height down to a single pixel over time
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissedView.setLayoutParams(lp);
            }
        });

        // Queued before starting, so the entry exists when the end listener runs.
        pendingDismisses.add(new PendingDismiss(dismissedPosition, dismissedView, originalHeight));
        animator.start();
    }
}
