/*
 * Checks TVPTool and TVP against Flight Dynamics read in this JVM. Each TVP is built for the map
 * span of 10 to 21 October 2009 and one target, 266.4, -28.93. TVP is given either tool-style
 * "key=value" arguments or typed values. The tests check the printed report, the returned windows
 * and their revolutions, and that bad input is rejected. Bad input is refused in one of two ways:
 * the constructor throws, or TVP reports an error through hasErrors and getMessage.
 */
package esa.isoc.tvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import esa.isoc.fd.FDFactory;
import esa.isoc.util.Formatter;
import esa.isoc.util.sky.BinInterval;
import esa.isoc.util.sky.Position;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tool and the library with Flight Dynamics read in-process from the sample
 * sky maps (fd.skyMaps.source).
 */
public class InProcessTest {

    private static TVPTool tool;

    @BeforeClass
    public static void startTool() {
        // This must be set before Config.getInstance, or the tool would read some other properties
        // file.
        Config.PROP_FILE_NAME = "src/test/resources/inprocess.properties";
        tool = new TVPTool(Config.getInstance());
    }

    private static Date day(String date) {
        return new Formatter().parseDateString(date).getTime();
    }

    private static TVP tvp(String... args) throws Exception {
        // The span from 10 to 21 October bounds the allowed query dates. The numbers 2.17, 5 and 5
        // are passed as they are.
        return new TVP(FDFactory.getFlightDynamics(), 2.17, 5, 5, day("10/10/2009"), day("21/10/2009"), args);
    }

    /** Runs the tool's visibility query and returns what it prints. */
    static String report(TVPTool tool, String dither) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getVisibility prints to System.out, so output is captured here. The finally block
        // restores the real stream even if the query throws.
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            tool.getVisibility(new String[] {"ra=266.4", "dec=-28.93", "dither=" + dither, "startDate=16/10/2009",
                "endDate=20/10/2009", "duration=1800"});
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    @Test
    public void toolReportsRasterWindows() {
        String report = report(tool, "ras");
        // 266.4 degrees divided by 15 gives 17.76 hours, which is 17:45:36.0. The fraction 0.93 of
        // a degree is 55.8 minutes, so -28.93 is -28:55:48.0.
        assertTrue(report, report.contains("(17:45:36.0)") && report.contains("(-28:55:48.0)"));
        assertTrue(report, report.contains("Dither Pattern \t\t= Raster"));
        // The first window, 10:00 to 22:00, lasts 12 hours, which is 43200 s. The total is 43200 +
        // 102600 + 68400 = 214200.
        assertTrue(report, report.contains("\t2009-Oct-16 10:00:00 GMT -> 2009-Oct-16 22:00:00 GMT (43200)\n"
                        + "\t2009-Oct-17 11:30:00 GMT -> 2009-Oct-18 16:00:00 GMT (102600)\n"
                        + "\t2009-Oct-19 09:00:00 GMT -> 2009-Oct-20 04:00:00 GMT (68400)\n"
                        + "Total visible time: 214200 seconds"));
    }

    @Test
    public void libraryLeavesOutConstrainedAndTooShortIntervals() throws Exception {
        TVP staring = new TVP(FDFactory.getFlightDynamics(), 2.17, 5, 5, day("10/10/2009"), day("21/10/2009"),
                        new Position(266.4, -28.93), TVP.STARING, day("16/10/2009"), day("20/10/2009"), 1800);
        List<BinInterval> windows = staring.getVisibility();
        assertFalse(staring.hasErrors());
        assertEquals(3, windows.size());
        // The second window belongs to revolution 852 and the third to 853, so windows from two
        // revolutions come back in a single list.
        assertEquals(126000, windows.get(1).getDuration());
        assertEquals(852, windows.get(1).getRevolution());
        assertEquals(853, windows.get(2).getRevolution());

        TVP tooLong = new TVP(FDFactory.getFlightDynamics(), 2.17, 5, 5, day("10/10/2009"), day("21/10/2009"),
                        new Position(266.4, -28.93), TVP.HEX, day("16/10/2009"), day("20/10/2009"), 200000);
        assertNull(tooLong.getVisibility());
        assertFalse(tooLong.hasErrors());
        assertEquals("There are 0 visible sky bins for the specified parameters", tooLong.getMessage());
    }

    @Test
    public void libraryJoinsIntervalsOverlappingAcrossRevolutions() throws Exception {
        // The end of the sky-map span moves to 28 October here, so the later dates from 23 to 26
        // October are allowed.
        TVP staring = new TVP(FDFactory.getFlightDynamics(), 2.17, 5, 5, day("10/10/2009"), day("28/10/2009"),
                        new Position(266.4, -28.93), TVP.STARING, day("23/10/2009"), day("26/10/2009"), 1800);
        List<BinInterval> windows = staring.getVisibility();
        // Intervals that overlap across a revolution boundary come back as one window of 26 hours
        // (93600 s), tagged with revolution 854.
        assertEquals(1, windows.size());
        assertEquals(93600, windows.get(0).getDuration());
        assertEquals(854, windows.get(0).getRevolution());
    }

    @Test
    public void badArgumentsAreRejected() throws Exception {
        String target = "ra=266.4";
        // Only ra and dec are given, so the required parameters are missing.
        assertThrows(IllegalArgumentException.class, () -> tvp(target, "dec=-28.93"));
        // "minutes" is not an accepted key, even though it would carry the duration.
        assertThrows(IllegalArgumentException.class, () -> tvp(target, "dec=-28.93", "dither=hex",
                        "startDate=16/10/2009", "endDate=20/10/2009", "minutes=30"));
        // A value that cannot be read, whether a non-numeric RA or a date with dots, gives
        // ParseException and not IllegalArgumentException.
        assertThrows(ParseException.class, () -> tvp("ra=east", "dec=-28.93", "dither=hex",
                        "startDate=16/10/2009", "endDate=20/10/2009", "duration=1800"));
        assertThrows(ParseException.class, () -> tvp(target, "dec=-28.93", "dither=hex",
                        "startDate=16.10.2009", "endDate=20/10/2009", "duration=1800"));
        assertThrows(IllegalArgumentException.class, () -> tvp(target, "dec=-28.93", "dither=hex",
                        "startDate=16/10/2009", "endDate=20/10/2009", "duration=-1"));
        // An end date before the start date is refused.
        assertThrows(IllegalArgumentException.class, () -> tvp(target, "dec=-28.93", "dither=hex",
                        "startDate=18/10/2009", "endDate=17/10/2009", "duration=1800"));
        // 1 October lies before the map start of 10 October. On the other side, an end date equal
        // to the map end of 21 October is refused too.
        assertThrows(IllegalArgumentException.class, () -> tvp(target, "dec=-28.93", "dither=hex",
                        "startDate=01/10/2009", "endDate=20/10/2009", "duration=1800"));
        assertThrows(IllegalArgumentException.class, () -> tvp(target, "dec=-28.93", "dither=hex",
                        "startDate=16/10/2009", "endDate=21/10/2009", "duration=1800"));
        // The constructor that takes typed values applies the same check on negative durations.
        assertThrows(IllegalArgumentException.class, () -> new TVP(FDFactory.getFlightDynamics(), 2.17, 5, 5,
                        day("10/10/2009"), day("21/10/2009"), new Position(266.4, -28.93), TVP.HEX,
                        day("16/10/2009"), day("20/10/2009"), -1));

        // An unknown dither type does not throw here. It shows up later, as a null visibility
        // together with an error message.
        TVP unknownDither = tvp(target, "dec=-28.93", "dither=cross", "startDate=16/10/2009",
                        "endDate=20/10/2009", "duration=1800");
        assertNull(unknownDither.getVisibility());
        assertTrue(unknownDither.hasErrors());
        assertEquals("TVP Error: Invalid dither pattern type [cross]", unknownDither.getMessage());
    }
}
