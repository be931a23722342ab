/*
 * Serves an in-process Flight Dynamics through an RMI registry on loopback. It then runs TVPTool
 * and TargetVisibilityPredictor against it. Two map files are served: the sample maps and a file
 * of overlapping maps. Predictor results come back as rows of revolution, start and end. These are
 * turned into short GMT strings so they can be compared whole. The tests cover hexagon, raster and
 * staring queries, mosaic corners, an error raised by Flight Dynamics, and the log of the sample
 * run.
 */
package esa.isoc.tvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import esa.isoc.fd.FDFactory;
import esa.isoc.fd.FlightDynamics;
import esa.isoc.fd.InProcessFlightDynamics;
import esa.isoc.util.Formatter;

import java.lang.reflect.Proxy;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tool and TargetVisibilityPredictor against Flight Dynamics served
 * through an RMI registry on loopback, at the port that fd.port names.
 */
public class RemoteFDTest {

    private static Registry registry;
    private static FlightDynamics served;

    @BeforeClass
    public static void serveFlightDynamics() throws Exception {
        Config.PROP_FILE_NAME = "src/test/resources/remote.properties";
        // This must be set before the object is exported, so that the stub clients receive points
        // at localhost.
        System.setProperty("java.rmi.server.hostname", "localhost");
        served = new InProcessFlightDynamics(
                        Arrays.asList("stubs/skymaps-2009-10.txt", "src/test/resources/overlap-skymaps.txt"));
        // Registry port 21099 is the one set as fd.port in remote.properties.
        registry = LocateRegistry.createRegistry(21099);
        // Export port 0 lets RMI pick any free port for the remote object.
        registry.rebind(FDFactory.BINDING_NAME, UnicastRemoteObject.exportObject(served, 0));
    }

    private static TargetVisibilityPredictor predictor(double ra, double dec, String pattern) {
        TargetVisibilityPredictor predictor = new TargetVisibilityPredictor();
        predictor.setRa(ra);
        predictor.setDec(dec);
        predictor.setDitherPattern(pattern);
        predictor.setMinDur(1800);
        predictor.setStartDate(new Formatter().parseDateString("16/10/2009").getTime());
        predictor.setEndDate(new Formatter().parseDateString("20/10/2009").getTime());
        return predictor;
    }

    /** Writes each window as "revolution start end" in GMT. */
    private static List<String> windows(List<Object[]> rows) {
        // The format "dd HH:mm" in GMT turns a start of 16 October 10:00 into "16 10:00".
        SimpleDateFormat format = new SimpleDateFormat("dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        List<String> result = new ArrayList<String>();
        for (Object[] row : rows) {
            // Each row holds the revolution at index 0 and Calendar start and end values at
            // indexes 1 and 2.
            result.add(row[0] + " " + format.format(((Calendar) row[1]).getTime()) + " "
                            + format.format(((Calendar) row[2]).getTime()));
        }
        return result;
    }

    @Test
    public void toolReportsHexagonWindowsFromRemoteFD() throws Exception {
        TVPTool tool = new TVPTool(Config.getInstance());
        // The Flight Dynamics from the factory is a dynamic proxy class, the form of an RMI stub,
        // so the tool is going through the registry.
        assertTrue(Proxy.isProxyClass(FDFactory.getFlightDynamics().getClass()));
        String report = InProcessTest.report(tool, "hex");
        assertTrue(report, report.contains("Dither Pattern \t\t= Hexagon"));
        // 09:30 to 04:00 the next day is 18.5 hours, or 66600 s. The total is 66600 + 111600 +
        // 77400 = 255600.
        assertTrue(report, report.contains("\t2009-Oct-16 09:30:00 GMT -> 2009-Oct-17 04:00:00 GMT (66600)\n"
                        + "\t2009-Oct-17 09:00:00 GMT -> 2009-Oct-18 16:00:00 GMT (111600)\n"
                        + "\t2009-Oct-19 07:30:00 GMT -> 2009-Oct-20 05:00:00 GMT (77400)\n"
                        + "Total visible time: 255600 seconds"));
    }

    @Test
    public void predictorFindsRasterWindows() {
        // These are the same raster windows the in-process tool prints, with revolutions 852 and
        // 853.
        assertEquals(Arrays.asList("852 16 10:00 16 22:00", "852 17 11:30 18 16:00", "853 19 09:00 20 04:00"),
                        windows(predictor(266.4, -28.93, "ras").getVisibility(null)));
        // This target has no window over 1800 s in the range, and the predictor returns null
        // rather than an empty list.
        assertNull(predictor(10.0, 60.0, "str").getVisibility(null));

        TargetVisibilityPredictor joined = predictor(266.4, -28.93, "str");
        joined.setStartDate(new Formatter().parseDateString("23/10/2009").getTime());
        joined.setEndDate(new Formatter().parseDateString("26/10/2009").getTime());
        // 10:00 on the 24th to 12:00 on the 25th is 26 hours. This matches the single 93600 s
        // window of the in-process test.
        assertEquals(Arrays.asList("854 24 10:00 25 12:00"), windows(joined.getVisibility(null)));
    }

    @Test
    public void predictorReportsTheFlightDynamicsError() {
        TargetVisibilityPredictor early = predictor(266.4, -28.93, "str");
        early.setStartDate(new Formatter().parseDateString("01/10/2009").getTime());
        // The Flight Dynamics error text reaches the caller unchanged, as the message of a
        // RuntimeException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> early.getVisibility(null));
        assertEquals("No revolution holds 2009-10-01T00:00:00 GMT", e.getMessage());
    }

    @Test
    public void predictorFindsMosaicWindowsCommonToTheCorners() {
        List<List<Double>> corners = Arrays.asList(Arrays.asList(262.0, -28.0), Arrays.asList(268.5, -30.0));
        // These windows equal the hexagon windows for 266.4, -28.93, not anything tied to the
        // predictor's own 0, 0.
        assertEquals(Arrays.asList("852 16 09:30 17 04:00", "852 17 09:00 18 16:00", "853 19 07:30 20 05:00"),
                        windows(predictor(0.0, 0.0, "str").getVisibility(corners)));
    }

    @Test
    public void sampleQueryLogsItsWindows() throws Exception {
        final List<String> messages = new ArrayList<String>();
        // Records go to the logger named after the class, so a handler added here sees what main
        // logs.
        Logger logger = Logger.getLogger(TargetVisibilityPredictor.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            TargetVisibilityPredictor.main(new String[0]);
        } finally {
            // The handler is removed even if main throws, so later tests do not feed this list.
            logger.removeHandler(handler);
        }
        assertTrue(messages.toString(), messages.contains("Total visible time: 255600 seconds"));
    }
}
