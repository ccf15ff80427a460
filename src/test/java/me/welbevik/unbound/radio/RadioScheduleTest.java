package me.welbevik.unbound.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J30 radio: the Wow! window a listener tunes into, forced or seeded. */
class RadioScheduleTest {

    @AfterEach
    void unpin() {
        RadioSchedule.forceWow(Long.MIN_VALUE);
    }

    @Test
    void forcedWindowHoldsUntilItEndsThenTheSkyTakesOver() {
        RadioSchedule.forceWow(1_000L);
        assertEquals(1_000L, RadioSchedule.wowStart(1_000L + RadioSchedule.WOW_TICKS - 1));
        assertTrue(RadioSchedule.wowOnAir(1_000L));
        // at the loudest bin's centre (3.5 bins in) the strength is the peak, 30/30
        long peak = 1_000L + (long) (3.5f * RadioSchedule.WOW_BIN_TICKS);
        assertEquals(1f, RadioSchedule.wowStrength(peak), 1e-6f);
        assertFalse(RadioSchedule.wowOnAir(999L));
        assertEquals(0f, RadioSchedule.wowStrength(999L));
        // once the pinned window is over, the seeded transit decides again
        assertTrue(RadioSchedule.wowStart(1_000L + RadioSchedule.WOW_TICKS) != 1_000L);
    }

    @Test
    void strengthBlendsFromTheQuietLevelAtTheEdges() {
        // half a bin before the first centre the curve blends up from the level of 2
        assertEquals(4f / 30f, RadioSchedule.wowStrengthAt(0f), 1e-6f);
        assertEquals(14f / 30f, RadioSchedule.wowStrengthAt(1.5f), 1e-6f);
        assertEquals(2f / 30f, RadioSchedule.wowStrengthAt(7f), 1e-6f);
    }
}
