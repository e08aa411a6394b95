/*
 * Checks that TimedDataSync caches its loaded value and calls load again only once its period has
 * passed, using Robolectric's system clock. With a 60000 ms period, the first value is still
 * served 59999 ms later, and one more millisecond, which brings the total to exactly 60000,
 * triggers the second load.
 */
package com.mivaria.operate.support.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimedDataSyncTest {

    @Test
    public void reloadsOnlyAfterThePeriod() {
        TimedDataSync<Integer> sync = new TimedDataSync<Integer>(60000L) {
            int loads;

            @Override
            public Integer load() {
                return ++loads;
            }
        };
        assertEquals(1, (int) sync.get());
        ShadowSystemClock.advanceBy(Duration.ofMillis(59999));
        assertEquals(1, (int) sync.get());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertEquals(2, (int) sync.get());
    }
}
