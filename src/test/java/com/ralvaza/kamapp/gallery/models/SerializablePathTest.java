/*
 * Checks that a SerializablePath copied with an offset keeps its own geometry after the source is
 * reset, and that it comes back intact from a Parcel.
 */
package com.ralvaza.kamapp.gallery.models;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SerializablePathTest {

    @Test
    public void shiftedCopySurvivesResetAndParcel() {
        SerializablePath stroke = new SerializablePath();
        stroke.moveTo(10, 20);
        stroke.quadTo(30, 40, 50, 60);
        // Shifting by (-10, -20) moves the points (10,20), (30,40) and (50,60) to (0,0), (20,20)
        // and (40,40). The bounds, control point included, are therefore 0,0 to 40,40.
        SerializablePath copy = new SerializablePath(stroke, -10, -20);
        stroke.reset();

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(copy, 0);
        parcel.setDataPosition(0);
        SerializablePath restored = parcel.readParcelable(SerializablePath.class.getClassLoader());
        parcel.recycle();

        RectF bounds = new RectF();
        restored.getPath().computeBounds(bounds, true);
        assertEquals(new RectF(0, 0, 40, 40), bounds);
    }
}
