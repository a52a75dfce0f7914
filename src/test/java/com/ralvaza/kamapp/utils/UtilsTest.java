/*
 * Pins the output of Utils' formatting and parsing helpers: file sizes, media durations, chat-list
 * dates, private room ids, file and MIME type checks, and link detection in messages.
 */
package com.ralvaza.kamapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsTest {

    @Test
    public void sizesAndDurations() {
        assertEquals("0 B", Utils.readableFileSize(0));
        // Values below 1024 stay in bytes and use a grouping comma; 1536 = 1.5 × 1024 gives "1.5
        // kB", so units step by 1024, and 1048576 = 1024² shows no decimals.
        assertEquals("1,023 B", Utils.readableFileSize(1023));
        assertEquals("1.5 kB", Utils.readableFileSize(1536));
        assertEquals("1 MB", Utils.readableFileSize(1048576));
        assertEquals("02:05", Utils.formatMediaDuration(125f));
        // Minutes do not roll over into hours: 3725 s = 62 min 5 s.
        assertEquals("62:05", Utils.formatMediaDuration(3725f));
        // Fractional seconds are cut off, not rounded: 9.9 s shows as 00:09.
        assertEquals("00:09", Utils.formatMediaDuration(9.9f));
    }

    @Test
    public void chatListDatesAreTimeTodayYesterdayThenThePattern() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Setting 09:05 today keeps t minus one day inside yesterday and t minus three days well
        // before it, whatever the time the test runs.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 5);
        long t = today.getTimeInMillis();
        assertEquals("09:05", Utils.getDateWithMinHoursAndYesterday(t, "dd/MM/yy", res));
        assertEquals(res.getString(com.ralvaza.kamapp.R.string.yesterday),
                Utils.getDateWithMinHoursAndYesterday(t - DateUtils.DAY_IN_MILLIS, "dd/MM/yy", res));
        assertEquals(Utils.generateDate("dd/MM/yy", t - 3 * DateUtils.DAY_IN_MILLIS),
                Utils.getDateWithMinHoursAndYesterday(t - 3 * DateUtils.DAY_IN_MILLIS, "dd/MM/yy", res));
        // Within a day means less than DAY_IN_MILLIS apart: one millisecond less passes and
        // exactly one day fails.
        assertTrue(Utils.areTimestampsWithinDay(t, t - DateUtils.DAY_IN_MILLIS + 1));
        assertFalse(Utils.areTimestampsWithinDay(t, t - DateUtils.DAY_IN_MILLIS));
    }

    @Test
    public void bothSidesOfAPrivateChatBuildTheSameRoomId() {
        // The id lists the side with the lower number first, so swapping the arguments in the next
        // line yields the same room; with equal numbers, "a" still comes before "b".
        assertEquals("1-old-new", Utils.generateRoomIdWithMe("old", 100, 200, "new"));
        assertEquals("1-old-new", Utils.generateRoomIdWithMe("new", 200, 100, "old"));
        assertEquals("1-a-b", Utils.generateRoomIdWithMe("b", 5, 5, "a"));
    }

    @Test
    public void fileTypesAndLinks() {
        // The extension comes after the file name's last dot and is lowercased; the dot in the
        // folder y.dir is not taken for README.
        assertEquals("jpg", Utils.getFileExt("/x/y.dir/Photo.JPG"));
        assertEquals("", Utils.getFileExt("/x/y.dir/README"));
        assertTrue(Utils.isPathImage("a.png"));
        assertTrue(Utils.isPathVideo("a.MP4"));
        assertTrue(Utils.isPathAudio("a.wav"));
        assertFalse(Utils.isPathImage("a.pdf"));
        assertTrue(Utils.isMimeTypeAudio("audio/wav"));
        // A null MIME type gives false instead of an exception.
        assertFalse(Utils.isMimeTypeImage(null));

        assertEquals("https://kam.app/x", Utils.checkForLink("go to https://kam.app/x now"));
        assertNull(Utils.checkForLink("no link here"));
        // The whole message must be one image link: outer spaces and a query pass, but extra words
        // or a path without an image extension fail.
        assertTrue(Utils.checkIfMessageIsImageLink(" https://x.org/a.png?w=2 "));
        assertFalse(Utils.checkIfMessageIsImageLink("see https://x.org/a.png"));
        assertFalse(Utils.checkIfMessageIsImageLink("https://x.org/page"));
    }
}
