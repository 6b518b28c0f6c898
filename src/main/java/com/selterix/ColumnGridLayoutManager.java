package com.selterix;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that, on large screens, picks the column count whose column width best
 * matches the screen width divided by the requested count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int requestedColumns;
    protected WeakReference<RecyclerView> recyclerRef;

    /**
     * Constructor.
     *
     * @param context a context.
     * @param columns the initially requested column count.
     */
    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
        // The reference starts out empty, so calculateSpanCount before attachment returns the
        // preferred count.
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Sets the column count of the grid and remembers it as the requested
     * column count.
     *
     * @param columns the column count.
     */
    @Override
    public void setSpanCount(int columns) {
        super.setSpanCount(columns);
        // onAttachedToWindow and the layout listener also call this method. The computed count
        // therefore becomes the new requested count, and later recalculations start from it.
        requestedColumns = columns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // A weak reference keeps this manager from holding the view alive after it is gone.
        recyclerRef = new WeakReference<>(recyclerView);
        // Note: The next line may have no effect because recyclerView.getWidth() may be zero
        setSpanCount(calculateSpanCount(requestedColumns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Calculates the column count (i.e., span count) for which the column width
     * is closest to a reference width.
     *
     * @param preferredSpanCount the requested column count.
     * @return the column count.
     */
    protected final int calculateSpanCount(int preferredSpanCount) {
        RecyclerView recyclerView = recyclerRef.get();
        int result = preferredSpanCount;  // "default" value

        if (null == recyclerView) {
            return result;
        }

        // With no width yet, the preferred count is returned for now and the real one is computed
        // after layout.
        if (0 == recyclerView.getWidth()) {
            // The view has no width yet; recalculate once the layout pass has completed.
            final ColumnLayoutListener columnLayoutListener = new ColumnLayoutListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(columnLayoutListener);
        }
        else {
            Context context = recyclerView.getContext();

            if (DisplayUtils.isLargeScreen(context)) {
                // Try up to 9 span counts, starting from the preferred one
                int spanCountsToTry = 9;
                int containerWidthPixels = recyclerView.getWidth();
                // preferredSpanCount must be at least 1, as it divides both widths. Example:
                // screen 1200, preferred 3, container 1000 gives a reference of 400. Span 3 gives
                // 333 (difference 67), span 4 gives 250 (difference 150), so the loop stops and 3
                // is kept.
                int referenceWidthPixels = DisplayUtils.getScreenWidth(context) / preferredSpanCount;
                int widthDifferenceInt, leastDifference = Integer.MAX_VALUE, maxDifference = Integer.MAX_VALUE;

                // The result is never below the preferred count and at most preferred + 8.
                for (int i = 0 ; i < spanCountsToTry ; i++) {
                    int currSpanCount = preferredSpanCount + i;
                    widthDifferenceInt = Math.abs(containerWidthPixels / currSpanCount - referenceWidthPixels);

                    if (widthDifferenceInt < leastDifference) {
                        leastDifference = widthDifferenceInt;
                        result = currSpanCount;
                    }
                    // Differences have started to increase; no improvement is expected from then on.
                    else if (widthDifferenceInt > maxDifference) {
                        break;
                    }

                    // maxDifference holds the previous step's difference, so the loop stops at the
                    // first increase after a step that did not improve.
                    maxDifference = widthDifferenceInt;
                }
            }
        }

        return result;
    }

    /**
     * A listener used to recalculate the span count of a grid layout after the grid's host recycler view
     * has been laid out.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Only the first layout pass is of interest, so stop listening
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from API 16, so older releases use the
                // deprecated name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(requestedColumns));
        }
    }
}
