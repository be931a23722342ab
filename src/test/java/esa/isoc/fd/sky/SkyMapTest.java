/*
 * Checks which sky bin SkyMap returns for a right ascension and declination. It uses a map built
 * with 852 from the sample sky maps, which are loaded once before any test. The cases probe bin
 * edges in both axes and the wrap of right ascension at 360 degrees.
 */
package esa.isoc.fd.sky;

import static org.junit.Assert.assertEquals;

import esa.isoc.fd.FDFactory;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class SkyMapTest {

    private static SkyMap skyMap;

    @BeforeClass
    public static void readSampleSkyMap() throws Exception {
        // Sky maps must be loaded before any SkyMap is built, so this call comes first.
        FDFactory.initializeInProcessSkyMapsOnly(Collections.singletonList("stubs/skymaps-2009-10.txt"));
        skyMap = new SkyMap(852);
    }

    private static void assertBin(int raIndex, int decIndex, SkyBin bin) {
        assertEquals(raIndex, bin.getRaIndex());
        assertEquals(decIndex, bin.getDecIndex());
    }

    @Test
    public void getBinAtRowEdges() {
        assertBin(23, -3, skyMap.getBin(266.4, -28.93));
        assertEquals(3, skyMap.getBin(266.4, -28.93).getVisibleIntervals().length);
        assertBin(26, -2, skyMap.getBin(266.4, -25.0));
        // -25.0 already falls in the row above, while -25.001 stays in the lower row.
        assertBin(23, -3, skyMap.getBin(266.4, -25.001));
        assertBin(23, -3, skyMap.getBin(267.096, -30.0));
        // Along declination -30, the bin edge lies between 267.096 and 267.097.
        assertBin(24, -3, skyMap.getBin(267.097, -30.0));
        assertBin(1, 9, skyMap.getBin(200.0, 90.0));
        assertBin(1, -9, skyMap.getBin(10.0, -85.001));
        assertEquals(0, skyMap.getBin(1, -9).getVisibleIntervals().length);
    }

    @Test
    public void getBinWrapsRa() {
        // 360 falls in the same bin as 0, and a negative value such as -0.5 falls in the last bin,
        // 36.
        assertBin(1, 0, skyMap.getBin(360.0, 0.0));
        assertBin(36, 0, skyMap.getBin(359.999, 0.0));
        assertBin(36, 0, skyMap.getBin(-0.5, 0.0));
    }
}
