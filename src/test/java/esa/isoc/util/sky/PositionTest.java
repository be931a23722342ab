/*
 * Checks that calcAngle gives the great-circle separation in degrees. It covers 90 along the
 * equator, 2 across the wrap from 359 to 1, and 10 from the pole down to declination 80.
 */
package esa.isoc.util.sky;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PositionTest {

    @Test
    public void calcAngleIsTheGreatCircleDistance() {
        assertEquals(90.0, new Position(0.0, 0.0).calcAngle(new Position(90.0, 0.0)), 1e-9);
        assertEquals(2.0, new Position(359.0, 0.0).calcAngle(new Position(1.0, 0.0)), 1e-9);
        assertEquals(10.0, new Position(0.0, 90.0).calcAngle(new Position(180.0, 80.0)), 1e-9);
    }
}
