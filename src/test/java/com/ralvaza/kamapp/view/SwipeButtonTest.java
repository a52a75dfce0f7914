/*
 * Builds a SwipeButton from an attribute set and checks that its styleable indices read
 * swipeDirection and buttonPadding, through their effect on the first child's layout rules and
 * padding.
 */
package com.ralvaza.kamapp.view;

import static org.junit.Assert.assertEquals;

import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ralvaza.kamapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SwipeButtonTest {

    @Test
    public void styleableIndicesReachTheAttributesTheCodeExpects() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.swipeDirection, "bottomToTop")
                .addAttribute(R.attr.buttonPadding, "7px")
                .build();
        SwipeButton button = new SwipeButton(RuntimeEnvironment.getApplication(), attrs);
        // The first child is the knob: bottomToTop must align it to the parent's bottom edge.
        RelativeLayout.LayoutParams knob = (RelativeLayout.LayoutParams) button.getChildAt(0).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, knob.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        // A value given in px gives exactly 7 pixels, whatever the screen density, so the check
        // does not depend on the test device.
        assertEquals(7, button.getChildAt(0).getPaddingTop());
    }
}
