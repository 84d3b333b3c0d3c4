/*
 * Picks a RecyclerView grid's column count from the view's measured width instead of using the
 * requested count directly. The requested count is kept in spanCount through setSpanCount. Each
 * attach to a window recomputes the shown count from it via computeSpanCount. If the view has no
 * width yet, a one-shot global-layout listener repeats the computation after layout. The view is
 * held only weakly between attach and detach.
 */
package did.chicapps.littlemix;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Emptied on detach, so computeSpanCount falls back to the requested count while no view is
     * attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Requested base count. Adapted counts go straight to super.setSpanCount, so they never
     * overwrite this value and every recomputation starts from it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);

        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Unregisters itself on the first layout pass and then reapplies the adapted count; if the
     * width is still zero, computeSpanCount registers a new listener.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // removeOnGlobalLayoutListener exists only from API 16; older versions use the earlier
            // name of the same call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            // Adapt the count shown, keeping the requested one as the base
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Example: base width 1200 and spanCount 3 give a preferred column width of 400. For a view
     * width of 1600, 3 columns give 533 (diff 133), 4 give 400 (diff 0, best), and 5 give 320
     * (diff 80, above the last 0), so the loop stops and returns 4. Only counts at or above the
     * requested one are tried, and widths use integer division.
     */
    protected final int computeSpanCount(int spanCount)
    {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
        {
            return spanCount;
        }

        // Not laid out yet: recompute once the width is known
        if (recyclerView.getWidth() == 0)
        {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        int newSpanCount;
        int span;
        int lastSpanDiff;

        if (DisplayHelper.hasAdaptiveColumns(context))
        {
            newSpanCount = spanCount;
            int bestSpanDiff = Integer.MAX_VALUE;
            lastSpanDiff = Integer.MAX_VALUE;

            int width = recyclerView.getWidth();
            int columnPrefWidth;

            int c;
            int diff;

            c = 0;
            columnPrefWidth = DisplayHelper.getBaseWidth(context) / spanCount;
            // Try up to nine span counts from the requested one, keeping the one whose column width
            // is closest to the preferred width; stop as soon as the difference starts growing
            while (c < 9)
            {
                span = spanCount + c;
                diff = Math.abs (width / span - columnPrefWidth);
                if (diff < bestSpanDiff)
                {
                    bestSpanDiff = diff;
                    newSpanCount = span;
                }
                else if (diff > lastSpanDiff)
                {
                    break;
                }

                ++c;
                lastSpanDiff = diff;
            }

            return newSpanCount;
        }
        else
        {
            return spanCount;
        }

    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
