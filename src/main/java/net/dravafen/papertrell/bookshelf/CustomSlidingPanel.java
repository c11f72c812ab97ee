package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

/**
 * Sliding pane that holds the slide menu (first child) and the screen content (second child).
 * Dragging is switched by setCanScroll: BookStoreSlideMenu enables it while the pane is open and
 * disables it once the pane is closed, so a closed menu opens only through the menu button
 * (openPane) and touches on the content go to the content.
 */
public class CustomSlidingPanel extends SlidingPaneLayout {

    private boolean canScroll = false;

    public CustomSlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canScroll)
            return false;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canScroll)
            return false;
        return super.onTouchEvent(ev);
    }
}
