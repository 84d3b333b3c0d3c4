/*
 * Checks that ColumnGridLayoutManager, asked for two columns, keeps that span count in a portrait
 * configuration and widens it in landscape. Each test attaches a RecyclerView full width to an
 * activity, runs the main looper so layout happens, and then reads the span count.
 */
package did.chicapps.littlemix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView recyclerView = new RecyclerView(activity);
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, view and
     * manager.
     */
    private final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);

    // The span count of a grid asked for two columns, once attached and laid out full width
    private int laidOutSpanCount()
    {
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Layout is posted to the main looper, so it is idled before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port")
    public void portraitKeepsTheSpanCount()
    {
        assertEquals(2, laidOutSpanCount());
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    public void landscapeFitsColumnsAsWideAsInPortraitEachTimeTheGridIsAttached()
    {
        // The expected 4 matches an 800dp width split into the 200dp columns that two columns give
        // across a 400dp portrait width.
        assertEquals(4, laidOutSpanCount());
        // Replacing the content detaches the grid, so the next call attaches it afresh and the
        // count must still be 4.
        activity.setContentView(new View(activity));
        assertEquals(4, laidOutSpanCount());
    }
}
