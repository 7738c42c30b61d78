/*
 * Lays out a scrolling view under an AppBarLayout and adds bottom padding equal to how far the bar
 * can still scroll, updating it each time the bar moves.
 */
package com.dranorio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Scrolling view behavior that also pads the view's bottom by the app bar's
 * remaining scroll range, so content at the bottom stays reachable.
 */
public class FixScrollingFooterBehavior extends AppBarLayout.ScrollingViewBehavior {

    private AppBarLayout appBarLayout;

    public FixScrollingFooterBehavior() {
        super();
    }

    public FixScrollingFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child,
                                          View dependency) {

        // The first dependency seen is cached and cast to AppBarLayout.
        if (appBarLayout == null) {
            appBarLayout = ((AppBarLayout) dependency);
        }

        boolean result = super.onDependentViewChanged(parent, child, dependency);

        final int paddingBottom = calculateBottomPadding(appBarLayout);
        final boolean bottomPaddingChanged = paddingBottom != child.getPaddingBottom();

        if (bottomPaddingChanged) {
            child.setPadding(child.getPaddingLeft(), child.getPaddingTop(),
                    child.getPaddingRight(), paddingBottom);
            child.requestLayout();
        }

        // Reports a change when either the base class moved the view or the padding changed, so
        // the coordinator applies the new layout.
        return bottomPaddingChanged || result;
    }

    /**
     * Top runs from 0 down to minus the total range. Example: a range of 200 with the bar scrolled
     * up 150 gives top -150 and padding 50, and a fully collapsed bar gives 0.
     */
    private int calculateBottomPadding(AppBarLayout appBarLayout) {
        return appBarLayout.getTotalScrollRange() + appBarLayout.getTop();
    }
}
