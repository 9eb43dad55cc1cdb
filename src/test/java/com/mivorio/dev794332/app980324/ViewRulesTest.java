/*
 * Robolectric tests for the app's custom views and layout helpers: how AspectRatioImageView sizes
 * itself from its drawable's shape, the offsets and drawing of SelectiveDividerItemDecoration for
 * rows whose holders ask for a divider, how many columns ColumnGridLayoutManager picks in portrait
 * and landscape, and how SlidingPanel reads its duration and hides when its fade ends. Each test
 * builds its views on the activity, measures or lays them out by hand, and reads private fields by
 * reflection where the class exposes nothing to check.
 */
package com.mivorio.dev794332.app980324;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity, taken
     * through its lifecycle by setup, as a themed context; tests that call setContentView replace
     * only that activity's content.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * An EXACTLY spec makes the parent offer this exact size, so the asserts show what the view
     * chose within it.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    /**
     * Only the adjust attribute is set, and the drawable is 200 by 100, so its natural shape is
     * twice as wide as it is tall.
     */
    private AspectRatioImageView imageView(String adjust) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void imageViewScalesItsDrawableByItsRatio() {
        // With adjust "3" and 300 by 300 offered, the 2:1 drawable gives 300 wide and 300 / 2 =
        // 150 high.
        AspectRatioImageView both = imageView("3");
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // With adjust "1", a 120 wide spec gives 120 / 2 = 60 high, and the 300 height on offer is
        // not used.
        AspectRatioImageView widthOnly = imageView("1");
        widthOnly.measure(exactly(120), exactly(300));
        assertEquals(120, widthOnly.getMeasuredWidth());
        assertEquals(60, widthOnly.getMeasuredHeight());

        // a parent id that no ancestor carries leaves the size as it is
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "3")
                .addAttribute(R.attr.parentId, "@id/title_text").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView unmatched = new AspectRatioImageView(activity, attrs);
        unmatched.setImageDrawable(both.getDrawable());
        // Setting it as the content view gives the view ancestors to search for the parent id.
        activity.setContentView(unmatched);
        unmatched.measure(exactly(300), exactly(300));
        // 150 is the height the view without these attributes got above, so the 0.5 width ratio
        // had no effect.
        assertEquals(150, unmatched.getMeasuredHeight());
    }

    /** A row whose holder wants a divider, or not. */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            // Only the row at adapter position 1 asks for a divider, so the three rows include one
            // with a divider and two without, the last among them.
            return getAdapterPosition() == 1;
        }
    }

    @Test
    public void dividerGoesOnlyToRowsThatWantIt() throws Exception {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 40));
                return new Holder(row);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) { }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Measuring and laying out attaches the rows, so getChildAt can return them; the 400 pixel
        // height fits all three 40 pixel rows.
        recycler.measure(exactly(100), exactly(400));
        recycler.layout(0, 0, 100, 400);
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        // The expected sizes come from the app's dimension and the theme's list divider, not fixed
        // numbers, so the asserts follow the theme.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int dividerHeight = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider})
                .getDrawable(0).getIntrinsicHeight();

        Rect withDivider = new Rect();
        decoration.getItemOffsets(withDivider, recycler.getChildAt(1), recycler, null);
        // A row that wants a divider reserves above itself the divider's height plus twice the
        // padding, and nothing on the other sides.
        assertEquals(new Rect(0, dividerHeight + 2 * padding, 0, 0), withDivider);

        Rect lastWithout = new Rect();
        decoration.getItemOffsets(lastWithout, recycler.getChildAt(2), recycler, null);
        // The last row wants no divider, so it gets no space on top, only the padding below it.
        assertEquals(new Rect(0, 0, 0, padding), lastWithout);

        // drawn in the space reserved above the row, ending where the row begins
        decoration.onDraw(new Canvas(), recycler, null);
        // The drawable is private, so it is read by reflection; row 1 is the only row that wants a
        // divider, so its bounds are the ones checked.
        Field divider = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        divider.setAccessible(true);
        Rect drawn = ((Drawable) divider.get(decoration)).getBounds();
        assertEquals(recycler.getChildAt(1).getTop(), drawn.bottom);
        assertEquals(dividerHeight, drawn.height());
    }

    private int spanCountOfWideGrid() {
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        RecyclerView recycler = new RecyclerView(activity);
        // The grid starts with 2 columns, and the landscape test expects it to keep that count.
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(grid);
        int screenWidth = ThemeUtils.getScreenWidth(activity);
        // The list is made three screens wide, which is where the portrait test's count of six
        // comes from.
        frame.addView(recycler, new FrameLayout.LayoutParams(3 * screenWidth, 200));
        // Idling the main looper runs the pending layout, so the grid has its width before the
        // span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return grid.getSpanCount();
    }

    @Test
    public void gridFitsColumnsOfTheScreenCellWidthInPortrait() {
        // cells of half the screen's width in a list three screens wide: six columns
        assertEquals(6, spanCountOfWideGrid());
    }

    @Test
    @Config(qualifiers = "land")
    public void gridKeepsItsSpanCountInLandscape() {
        assertEquals(2, spanCountOfWideGrid());
    }

    @Test
    public void slidingPanelReadsItsDurationAndHidesWhenItsFadeEnds() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        // The attribute string "500" is stored as the int 500.
        assertEquals(500, duration.getInt(panel));

        Field fade = SlidingPanel.class.getDeclaredField("fadeAnimation");
        fade.setAccessible(true);
        // The test calls the listener directly instead of running the animation, and passes the
        // panel's own fade animation, as a real end of the fade would.
        panel.animationListener.onAnimationEnd((android.view.animation.Animation) fade.get(panel));
        assertEquals(View.GONE, panel.getVisibility());
    }
}
