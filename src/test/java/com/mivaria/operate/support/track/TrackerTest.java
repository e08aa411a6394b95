/*
 * Checks that Tracker keeps a made event by its name: opt reads the event and leaves it pending,
 * while take removes it.
 */
package com.mivaria.operate.support.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    @Test
    public void madeEventStaysPendingUntilTaken() {
        Tracker.make("float_window_execute").put("referrer", "fab_switch");

        assertEquals("fab_switch", Tracker.opt("float_window_execute").attributes.get("referrer"));
        assertEquals("fab_switch", Tracker.take("float_window_execute").attributes.get("referrer"));
        // A second take still returns an event, but one without the earlier attributes.
        assertNull(Tracker.take("float_window_execute").attributes.get("referrer"));
    }
}
