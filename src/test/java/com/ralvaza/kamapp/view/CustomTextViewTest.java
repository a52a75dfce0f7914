/*
 * Checks that the three Lato font files are present in the assets, and that a new CustomTextView
 * uses the Typeface instance that FontsHolder keeps for the regular font.
 */
package com.ralvaza.kamapp.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ralvaza.kamapp.utils.FontsHolder;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomTextViewTest {

    @Test
    public void textUsesTheLatoFontsFromTheAssets() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String font : new String[]{"Lato-Regular", "Lato-Bold", "Lato-Medium"}) {
            // open throws if the asset is missing, so the test fails on this line before the
            // assertion runs.
            try (InputStream in = context.getAssets().open("fonts/" + font + ".ttf")) {
                assertNotNull(in);
            }
        }
        CustomTextView textView = new CustomTextView(context);
        // assertSame needs the very same object, so FontsHolder must hand back its cached Typeface
        // rather than a new one.
        assertSame(FontsHolder.getInstance(context).getTypefaceRegular(), textView.getTypeface());
    }
}
