/*
 * Measures AspectRatioImageView with a 200x100 drawable under different flag and cap attributes,
 * then checks the sizes. view builds the attribute set, adding the target id only when a width
 * ratio is given. measure places the view in a FrameLayout carrying that id, then measures it with
 * the given specs.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Built but not set up, because the views only need it as their context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** A view showing a 200x100 drawable, capped by the ancestor with id recycler when widthRatio is given. */
    private static AspectRatioImageView view(Activity activity, String flags, String widthRatio) {
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet();
        if (flags != null) b.addAttribute(R.attr.arv_adjust, flags);
        if (widthRatio != null) {
            b.addAttribute(R.attr.arv_widthRatio, widthRatio);
            // The ratio and the target id are set together, because the cap needs both.
            b.addAttribute(R.attr.arv_targetView, "@id/recycler");
        }
        AttributeSet attrs = b.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        view.setImageDrawable(d);
        return view;
    }

    /** Measures the view inside its ancestor, returns {width, height}. */
    private int[] measure(String flags, String widthRatio, int ancestorWidth, int widthSpec, int heightSpec) {
        AspectRatioImageView view = view(activity, flags, widthRatio);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(ancestorWidth, ancestorWidth));
        ancestor.addView(view);
        view.measure(widthSpec, heightSpec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void sizesToTheDrawableByItsFlagsAndTheAncestorCap() {
        // both flags: fit inside 400x300 keeping 2:1
        assertEquals(400, measure("width|height", null, 1000, atMost(400), atMost(300))[0]);
        assertEquals(200, measure("width|height", null, 1000, atMost(400), atMost(300))[1]);
        // width flag: the height follows the available width
        assertEquals(150, measure("width", null, 1000, MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))[1]);
        // height flag: the width follows the available height
        assertEquals(200, measure("height", null, 1000, atMost(1000), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY))[0]);
        // the ancestor (1000 wide) caps the width at half of it
        int[] capped = measure("width|height", "0.5", 1000, atMost(800), atMost(800));
        assertEquals(500, capped[0]);
        assertEquals(250, capped[1]);
        // no flag: plain ImageView measuring
        assertEquals(200, measure(null, null, 1000, atMost(800), atMost(800))[0]);
        // both flags in a scrolling container: the unspecified height sets no bound
        int[] scrolled = measure("width|height", null, 1000, atMost(400), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(400, scrolled[0]);
        assertEquals(200, scrolled[1]);
    }

    /** On a screen with no ancestor of the target id, the walk stops at the window's root view. */
    @Test
    public void aTargetThatNoAncestorCarriesSetsNoCap() {
        // setup gives the activity a window, so the walk up from the view reaches a root. The full
        // 400 then comes back because no cap applies.
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = view(shown, "width|height", "0.5");
        shown.setContentView(view);
        view.measure(atMost(400), atMost(300));
        assertEquals(400, view.getMeasuredWidth());
    }
}
