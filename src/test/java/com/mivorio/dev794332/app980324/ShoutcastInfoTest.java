/*
 * Checks that ShoutcastInfo.parse reads a status page body as six comma-separated numbers followed
 * by the song title, and that it returns null for a page whose body does not hold that list.
 */
package com.mivorio.dev794332.app980324;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ShoutcastInfoTest {

    @Test
    public void readsTheSevenValuesOfAStatusPage() {
        ShoutcastInfo info = ShoutcastInfo.parse(
                "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,500,31,128,Band - Song, Live</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(31, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // The title keeps its own comma, so only the first six commas split off number fields.
        assertEquals("Band - Song, Live", info.getCurrentSong());
    }

    @Test
    public void aPageThatIsNotAStatusPageIsNone() {
        assertNull(ShoutcastInfo.parse("<html><body>Not found</body></html>"));
        // Seven fields are not enough: fields that are not numbers also give null.
        assertNull(ShoutcastInfo.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    }
}
