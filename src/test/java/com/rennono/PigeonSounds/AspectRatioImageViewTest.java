package com.rennono.PigeonSounds;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** The view's XML attributes reach its measuring: drawable ratio, matched sides, ancestor bounds. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    // inflates the view from attributes with a 200x100 image; returns its measured "WxH"
    private String measure(AttributeSetBuilder attrs, ViewGroup ancestor, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        if (ancestor != null) {
            ancestor.addView(view);
        }
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static AttributeSetBuilder match(String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, flags);
    }

    @Test
    public void sizesToDrawableRatioWithinAncestorBounds() {
        assertEquals("300x150", measure(match("width"), null, makeMeasureSpec(300, EXACTLY),
                makeMeasureSpec(1000, AT_MOST)));
        assertEquals("240x120", measure(match("height"), null, makeMeasureSpec(1000, AT_MOST),
                makeMeasureSpec(120, EXACTLY)));
        assertEquals("300x150", measure(match("width|height"), null, makeMeasureSpec(300, EXACTLY),
                makeMeasureSpec(300, EXACTLY)));

        // an ancestor of 400x400 at half its size bounds the view to 200x200
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AttributeSetBuilder attrs = match("width|height")
                .addAttribute(R.attr.aspectRatioParent, "@id/recycler")
                .addAttribute(R.attr.aspectRatioWidth, "0.5")
                .addAttribute(R.attr.aspectRatioHeight, "0.5");
        assertEquals("200x100", measure(attrs, ancestor, makeMeasureSpec(1000, EXACTLY),
                makeMeasureSpec(1000, EXACTLY)));

        // in a window with no ancestor of that id, the walk ends at the root and the bounds stay
        FrameLayout content = new FrameLayout(context);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(content);
        assertEquals("300x150", measure(attrs, content, makeMeasureSpec(300, EXACTLY),
                makeMeasureSpec(1000, EXACTLY)));
    }
}
