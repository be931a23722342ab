/*
 * Checks BinInterval's two merge operations and isFullyUnconstrained. overlap writes the
 * intersection of two intervals into a result object and returns whether they intersect.
 * overlapInterval writes the union into the result and returns whether the two overlap. The helper
 * builds intervals from times in seconds and passes the other arguments as fixed values.
 */
package esa.isoc.util.sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class BinIntervalTest {

    private static BinInterval at(long startSec, long endSec) {
        // Seconds are multiplied by 1000 because Date takes milliseconds.
        return new BinInterval(1, new Date(startSec * 1000), new Date(endSec * 1000), 1, 0, 0.0);
    }

    @Test
    public void overlapGivesTheIntersection() {
        BinInterval result = at(0, 1);
        // 100-400 and 300-900 meet in 300-400, which lasts 100 seconds.
        assertTrue(at(100, 400).overlap(at(300, 900), result));
        assertEquals(300000L, result.getStart().getTime());
        assertEquals(400000L, result.getEnd().getTime());
        assertEquals(100, result.getDuration());
        // Intervals that only touch at 300 do not count as overlapping.
        assertFalse(at(100, 300).overlap(at(300, 900), result));
        assertFalse(at(500, 900).overlap(at(100, 200), result));
    }

    @Test
    public void overlapIntervalGivesTheUnion() {
        BinInterval result = at(0, 1);
        // 300-900 and 100-400 join into 100-900.
        assertTrue(at(300, 900).overlapInterval(at(100, 400), result));
        assertEquals(100000L, result.getStart().getTime());
        assertEquals(900000L, result.getEnd().getTime());
        assertFalse(at(100, 200).overlapInterval(at(500, 900), result));
    }

    @Test
    public void onlyVisibleIntervalsWithoutConstraintAreFullyUnconstrained() {
        Date start = new Date(0);
        Date end = new Date(1000);
        // Among these cases, only 1, 0, 0.0 in the last three arguments gives true. Any nonzero
        // value, or a 0 in the fourth argument, gives false.
        assertTrue(new BinInterval(1, start, end, 1, 0, 0.0).isFullyUnconstrained());
        assertFalse(new BinInterval(1, start, end, 1, 1, 0.4).isFullyUnconstrained());
        assertFalse(new BinInterval(1, start, end, 1, 0, 0.2).isFullyUnconstrained());
        assertFalse(new BinInterval(1, start, end, 0, 0, 0.0).isFullyUnconstrained());
    }
}
