/*
 * Checks that AspectRatioImageView sizes the side named by its adjust attribute from the 4:3 ratio
 * of its image. Each case fixes one side with an EXACTLY spec, leaves the other UNSPECIFIED, and
 * asserts both measured sides.
 */
package com.mivorio.dev442089.app508799;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Only the 400 by 300 intrinsic size of the drawable matters, because the tests read nothing
     * but its ratio.
     */
    private static AspectRatioImageView viewOf400x300(String adjust) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(400);
        image.setIntrinsicHeight(300);
        view.setImageDrawable(image);
        return view;
    }

    @Test
    public void measuresTheOtherSideByTheImageAspectRatio() {
        AspectRatioImageView byWidth = viewOf400x300("height");
        // The width is fixed at 200, so the height follows as 200 × 300 / 400 = 150.
        byWidth.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = viewOf400x300("width");
        // The height is fixed at 90, so the width follows as 90 × 400 / 300 = 120.
        byHeight.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(90, MeasureSpec.EXACTLY));
        assertEquals(120, byHeight.getMeasuredWidth());
        assertEquals(90, byHeight.getMeasuredHeight());

        // in a vertically scrolling parent the unspecified height sets no limit
        AspectRatioImageView both = viewOf400x300("both");
        // With "both" and a fixed width of 200, the result matches the "height" case, 200 by 150.
        both.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }
}
