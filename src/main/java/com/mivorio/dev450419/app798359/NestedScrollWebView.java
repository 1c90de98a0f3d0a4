package com.mivorio.dev450419.app798359;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * Nested scroll capable web view.
 */
public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Total distance the parent has moved this view in the window during the current gesture;
     * reset on each ACTION_DOWN.
     */
    private int nestedOffsetY;
    private android.support.v4.view.NestedScrollingChildHelper childHelper;
    private int lastMotionY;
    /**
     * Reused on every move to avoid allocation; both must stay two-element arrays, as the dispatch
     * calls fill index 0 and 1.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];

    public NestedScrollWebView(Context context) {
        super(context);
        initScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrolling();
    }

    private void initScrolling() {
        // Must run before setNestedScrollingEnabled, which delegates to the helper; every
        // constructor calls this.
        childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    /**
     * Dispatch a fling to a nested scrolling parent.
     * <p/>
     * <p>This method should be used to indicate that a nested scrolling child has detected
     * suitable conditions for a fling. Generally this means that a fling has been detected by the
     * user and the velocity in the x and/or y axis is sufficient.</p>
     *
     * @param velocityX X velocity in pixels per second
     * @param velocityY Y velocity in pixels per second
     * @param consumed  true if the child consumed the fling, false otherwise
     * @return true if the nested scrolling parent consumed or otherwise reacted to the fling
     */
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    /**
     * Dispatch a fling to a nested scrolling parent before it is processed by this view.
     * <p/>
     * <p>Nested pre-fling events are to nested fling events what touch intercept is to touch
     * and what pre-scroll is to scrolling events. This event propagates from the outer- most View
     * consuming it down to the inner-most child view.</p>
     *
     * @param velocityX X velocity in pixels per second
     * @param velocityY Y velocity in pixels per second
     * @return true if a nested scrolling parent consumed the fling
     */
    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    /**
     * Dispatch one or more events for a nested scroll in progress before this View
     * processes any local scrolling movement for itself.
     * <p/>
     * <p>If the nested scrolling parent consumes part of the scroll delta,
     * it will be reported in the <code>consumed</code> parameter. The <code>consumed</code>
     * parameter is an output parameter and must always refer to a valid two element
     * int array. The x and y indices of the array will contain the unconsumed/consumed
     * components of <code>dx</code> and <code>dy</code> as appropriate.</p>
     * <p/>
     * <p><em>Note: Each nested scrolling child view is responsible for stopping propagation
     * of the scroll event by a nested scrolling parent by updating the <code>consumed</code>
     * parameter. Failing to do so will lead to unexpected behavior.</em></p>
     *
     * @param dx         Horizontal scroll distance in pixels
     * @param dy         Vertical scroll distance in pixels
     * @param consumed   Output. The horizontal and vertical scroll distance consumed by this scroll
     * @param offsetInWindow The resulting delta from this scroll event to the window's
     *                       coordinate frame. May be null.
     * @return true if this child or any of its ancestors consumed any of the delta
     */
    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    /**
     * Dispatch one or more events for a nested scroll in progress after this View has processed
     * any a local scrolling movement.
     * <p/>
     * <p>If this view (or one of its ancestors) implements scrolling, the scrolled area
     * property after scrolling has occurred should be passed in as <code>scrollX</code>
     * and <code>scrollY</code>. Some nested scrolling parents may use these values to indicate that
     * the chain of scrolling descendants has reached an edge.</p>
     * <p/>
     * <p>If any of the delta values are non-zero, the nested scrolling parent will be notified
     * of the scroll.</p>
     * <p/>
     * <p>The accumulated distance scrolled passed to the nested scrolling parent will
     * be reported in the <code>consumed</code> parameter. The <code>consumed</code>
     * parameter is an output parameter and must always refer to a valid two element
     * int array. The x and y indices of the array will contain the unconsumed/consumed
     * components of <code>dxUnconsumed</code> and <code>dyUnconsumed</code> as appropriate.</p>
     *
     * @param dxConsumed   Horizontal scroll distance consumed by this view
     * @param dyConsumed   Vertical scroll distance consumed by this view
     * @param dxUnconsumed Horizontal scroll distance not consumed by this view
     * @param dyUnconsumed Vertical scroll distance not consumed by this view
     * @param offsetInWindow The resulting delta from this scroll event to the window's
     * coordinate frame. May be null.
     * @return true if the parent consumed some or all of the scroll delta
     */
    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
                                        int dxUnconsumed, int dyUnconsumed,
                                        int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    /**
     * @return true if this view has a nested scrolling parent
     */
    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    /**
     * Returns true if nested scrolling is enabled for this view.
     * <p/>
     * <p>If this property is set to true the view will be permitted to initiate nested
     * scrolling operations with a compatible parent view in the current hierarchy. If this
     * view does not implement nested scrolling this will have no effect. Disabling nested scrolling
     * while a nested scroll is in progress has no effect on the nested scroll in progress.</p>
     * @see android.support.v4.view.NestedScrollingChild
     *
     * @return true if nested scrolling is enabled
     */
    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This copy is shifted by parent movement and is what the WebView receives for
        // ACTION_MOVE; other actions pass the caller's event, left unchanged.
        final MotionEvent vtev = MotionEvent.obtain(event);

        final int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        // Read before the offset below, so y stays in raw view coordinates and matches
        // lastMotionY.
        int y = (int) event.getY();
        // Maps the copy back by how far the parent has shifted this view, so positions stay
        // consistent across the gesture.
        vtev.offsetLocation(0, nestedOffsetY);

        boolean returnValue = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                // start NestedScroll
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                // The WebView still gets the down event so taps, links and its own scrolling keep
                // working.
                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second finger going down or up also ends the nested scroll for this gesture.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // end NestedScroll
                stopNestedScroll();
                // Up and cancel are still passed on so the WebView can finish its own gesture
                // handling.
                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. Example: lastMotionY 500 and y 460 give
                // deltaY 40, a request to scroll the content down 40 px.
                int deltaY = lastMotionY - y;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // Keep only what the parent left. Example: the parent takes 30 of 40, leaving
                    // 10 for this view.
                    deltaY -= scrollConsumed[1];
                    // The parent moved this view by scrollOffset[1]; shifting the copy keeps the
                    // WebView's view of the finger steady.
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                int oldY = getScrollY();
                // Removes view movement from the stored position, so the next delta counts finger
                // travel only.
                lastMotionY = y - scrollOffset[1];
                // Scroll cannot go above the top; the bottom is not clamped here.
                int newScrollY = Math.max(0, oldY + deltaY);

                // NestedScroll
                int dyConsumed = newScrollY - oldY;
                // Example: oldY 5 and deltaY -20 give newScrollY 0, dyConsumed -5 and dyUnconsumed
                // -15, which is offered to the parent.
                int dyUnconsumed = deltaY - dyConsumed;
                // A true result means the parent reacted, and scrollOffset then holds how far this
                // view moved in the window.
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    // Same correction as after the pre-scroll, for movement the parent made in
                    // response to the leftover delta.
                    lastMotionY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                returnValue = super.onTouchEvent(vtev);
                vtev.recycle();
                break;
        }
        return returnValue;
    }

    /**
     * Enable or disable nested scrolling for this view.
     * <p/>
     * <p>If this property is set to true the view will be permitted to initiate nested
     * scrolling operations with a compatible parent view in the current hierarchy. If this
     * view does not implement nested scrolling this will have no effect. Disabling nested scrolling
     * while a nested scroll is in progress has no effect on the nested scroll in progress.</p>
     *
     * @param enabled true to enable nested scrolling, false to disable
     * @see android.support.v4.view.NestedScrollingChild
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    /**
     * Begin a nestable scroll operation along the given axes.
     * <p/>
     * <p>A view starting a nested scroll promises to abide by the following contract:</p>
     * <p/>
     * <p>The view will call startNestedScroll upon initiating a scroll operation. In the case
     * of a touch scroll this corresponds to the initial {@link MotionEvent#ACTION_DOWN}.
     * In the case of touch scrolling the nested scroll will be terminated automatically in
     * the same manner as a parental {@link ViewParent#requestDisallowInterceptTouchEvent(boolean)}.
     * In the event of programmatic scrolling the caller must explicitly call
     * {@link #stopNestedScroll()} to indicate the end of the nested scroll.</p>
     * <p/>
     * <p>If <code>startNestedScroll</code> returns true, a cooperative parent was found.
     * If it returns false the caller may ignore the rest of this contract until the next scroll.
     * Calling startNestedScroll while a nested scroll is already in progress will return true.</p>
     * <p/>
     * <p>At each incremental step of the scroll the caller should invoke
     * {@link #dispatchNestedPreScroll(int, int, int[], int[]) dispatchNestedPreScroll}
     * once it has calculated the requested scrolling delta. If it returns true the nested scrolling
     * parent at least partially consumed the scroll and the caller should adjust the amount it
     * scrolls by.</p>
     * <p/>
     * <p>After applying the remainder of the scroll delta the caller should invoke
     * {@link #dispatchNestedScroll(int, int, int, int, int[]) dispatchNestedScroll}, providing both
     * the consumed and unconsumed components of the scroll supplied to dispatchNestedPreScroll.
     * </p>
     * <p/>
     * <p>In the case of touch scrolling, ending pointer up events will cancel the nested scroll.
     * </p>
     *
     * @param axes Flags consisting of a combination of {@link android.view.View#SCROLL_AXIS_HORIZONTAL} and/or
     *             {@link android.view.View#SCROLL_AXIS_VERTICAL}.
     * @return true if a cooperative parent was found and nested scrolling has been enabled for
     * the current gesture.
     * @see #stopNestedScroll()
     * @see #dispatchNestedPreScroll(int, int, int[], int[])
     * @see #dispatchNestedScroll(int, int, int, int, int[])
     */
    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    /**
     * Stop a nested scroll. Must be called to end a nestable scrolling operation
     * started with {@link #startNestedScroll(int)}.
     *
     * @see #startNestedScroll(int)
     */
    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }
}
