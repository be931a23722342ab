/*
 * Resolves a source name to sky coordinates, or computes and prints the visibility intervals of a
 * target. With one argument, main rewrites the name and asks SimbadService for its position,
 * printing it as a query-string fragment. With two or more, it builds a TVPTool from the shared
 * Config, whose constructor sets up Flight Dynamics through FDFactory; getVisibility then reads
 * raster and date limits, builds a TVP and passes it to printResult. FDFactory holds this setup
 * globally, so the constructor must run before getVisibility asks it for a FlightDynamics
 * instance.
 */
package esa.isoc.tvp;

import esa.isoc.fd.FDFactory;
import esa.isoc.fd.FlightDynamics;
import esa.isoc.simbad.SimbadException;
import esa.isoc.simbad.SimbadService;
import esa.isoc.simbad.UnknownSourceException;
import esa.isoc.util.sky.BinInterval;
import esa.isoc.util.sky.Position;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TVPTool {

    private static final Log log = LogFactory.getLog(TVPTool.class.getName());

    private Config settings;

    /**
     * Remote Flight Dynamics is used when both fd.host and fd.port are set, and a failed
     * connection is only logged and printed, so construction still succeeds. Otherwise the
     * in-process sky-map mode is tried, and construction fails only if fd.skyMaps.source is also
     * missing.
     */
    public TVPTool(Config settings) {
        this.settings = settings;

        log.info("TVP version " + settings.getProperty("tvp.version"));
        String fdHost = settings.getProperty("fd.host");
        String fdPort = settings.getProperty("fd.port");

        if ((fdHost != null) && (fdPort != null)) {
            // This is the default case. 
            log.info("Connecting to Flight Dynamics on " + fdHost + ":" + fdPort);
            try{
            	FDFactory.setMaxTries(5);
            	// A non-numeric port makes parseInt throw, and the catch below treats that the
            	// same as a failed connection.
            	FDFactory.initialize(fdHost, Integer.parseInt(fdPort));
            }catch(Exception e){
            	log.error("Unable to connect to Flight Dynamics on " + fdHost + ":" + fdPort);
            	log.debug("Exception: " + e);
            	System.out.println("TVP Error: Unable to connect to Flight Dynamics\n" +
            			"Please contact the INTEGRAL helpdesk at: <a href=\"mailto:support@helpdesk.example\">support@helpdesk.example</a>\n");
            }
        } else if(! initializeInProcessFD(settings.getProperty("fd.skyMaps.source"))) {
            log.error("Property undefined: fd.host and/or fd.port");
            log.error("fd.host = " + fdHost);
            log.error("fd.port = " + fdPort);
            try {
            	// Waits 10 ms before throwing; an interrupt is only logged and the exception is
            	// still thrown.
            	Thread.sleep(10);
            }
            catch (InterruptedException ie) {
            	log.error("Logging thread was interrupted.");
            	log.debug("Interrupted exception", ie);
            }
            throw new RuntimeException("Property undefined: fd.host and/or fd.port");
        }
    }

    /**
     * Try to initialize Flight Dynamics to be used locally (in-process),
     * using sky maps only.
     * 
     * @param skyMapsSource  The sky map data files, format: <code><i>file1</i>:<i>file2</i>:<i>file3</i></code>.
     * @return <code>true</code> if OK, <code>false</code> if no source is given.
     */
    private boolean initializeInProcessFD(String skyMapsSource) {
        // A null source tells the constructor to fall through to its failure branch.
        if (skyMapsSource == null)
            return false;

        // Splits on colons, so "maps1:maps2" becomes the two files maps1 and maps2; Arrays.asList
        // gives a fixed-size list.
        List<String> skyMapDataFiles = Arrays.asList(skyMapsSource.split(":"));
        FDFactory.initializeInProcessSkyMapsOnly(skyMapDataFiles);

        return true;
    }

    /**
     * Any failure here, such as a missing setting or an unparsable date, is logged and printed as
     * a one-line TVP Error instead of being thrown.
     */
    public void getVisibility(String[] args) {
        try {
            FlightDynamics fd = FDFactory.getFlightDynamics();
            double ptrnDistance = settings.getDouble("tvp.rasterDistance");
            int rasterM = settings.getInt("tvp.rasterM");
            int rasterN = settings.getInt("tvp.rasterN");
            
            // The limits are read as midnight GMT, so 01/03/2005 means 2005-03-01 00:00 GMT
            // whatever the host's time zone.
            SimpleDateFormat gdf = new SimpleDateFormat("dd/MM/yyyy");
            gdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String earliestDateProp = settings.getProperty("tvp.earliestDate");
            // If the property is absent, parse receives null and throws, which the catch below
            // reports.
            Date minDate = gdf.parse(earliestDateProp);
            String latestDateProp = settings.getProperty("tvp.latestDate");
            Date maxDate = gdf.parse(latestDateProp);
            TVP tvp = new TVP(fd, ptrnDistance, rasterM, rasterN, minDate, maxDate, args);
            
            printResult(System.out, tvp);
        }
        catch (Exception e) {
            log.error("Caught exception:", e);
            System.out.println("TVP Error: " + e.getMessage());
        }
    }
    
    /**
     * Prints the target position and request parameters, then exactly one of these: the TVP
     * message, a zero-bins notice, or the list of intervals with their total.
     */
    void printResult(PrintStream out, TVP tvp) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss 'GMT'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        List<BinInterval> common = tvp.getVisibility();
        Position m_targetPos = tvp.getTargetPosition();

        out.println("\tRight Ascension \t= " + m_targetPos.getRa() + " (" + m_targetPos.getRaHMS() + ")");
        out.println("\tDeclination \t\t= " + m_targetPos.getDec() + " (" + m_targetPos.getDecDMS() + ")");

        out.println("\tStart Date \t\t= " + simpleDateFormat.format(tvp.getStartDate()));
        out.println("\tEnd Date \t\t= " +  simpleDateFormat.format(tvp.getEndDate()));
        out.println("\tDither Pattern \t\t= " + tvp.getDitherPattern());
        out.println("\tMinimum Duration \t= " + tvp.getMinDuration());

        out.println();

        // Errors take precedence, so no intervals are printed even if a list exists.
        if (tvp.hasErrors()) {
            out.println(tvp.getMessage());
        }
        else if (common == null || common.size() == 0) {
            out.println("\tThere are 0 visible sky bins for the specified parameters");
        }
        else {
            // Sums each interval's duration, so intervals of 3600 and 1800 print a total of 5400
            // seconds.
            int totalVisibleTime = 0;
            for (int j = 0; j < common.size(); j++) {
                BinInterval bi = common.get(j);
                out.println("\t" + simpleDateFormat.format(bi.getStart()) + " -> " + simpleDateFormat.format(bi.getEnd()) + " (" + bi.getDuration() + ")");
                totalVisibleTime += bi.getDuration();
            }
            out.println("Total visible time: " + totalVisibleTime + " seconds");
        }
    }

    /**
     * Exit status 1 means no arguments, 2 an unknown source and 3 a Simbad failure; the visibility
     * path leaves it at 0.
     */
    public static void main(String[] args) {
        int status = 0;
        if (args.length == 0) {
            log.info("Usage: java " + TVPTool.class.getName() + " ra=# dec=# dither=str|ras|hex startDate=# endDate=# duration=#");
            status = 1;
        }
        else if (args.length == 1) {
            // Lets names be passed without spaces or stars: "V_asterisk_Cen" becomes "V * Cen".
            String id = args[0];

            // first replace underscore with whitespace
            id = id.replace('_', ' ');
            // then replace token 'asterisk' with '*'
            id = id.replaceAll("asterisk", "*");
            try {
                Position pos = SimbadService.getInstance().getPosition(id);
                // Printed without a newline as "ascension=RA&declination=DEC", so the output can
                // be appended to a query string.
                System.out.print("ascension=" + pos.getRa());
                System.out.print("&");
                System.out.print("declination=" + pos.getDec());
            }
            catch (UnknownSourceException ue) {
                log.error("Unknown source: " + id);
                log.debug("which was:", ue);
                status = 2;
            }
            catch (SimbadException se) {
                log.error("Simbad exception");
                log.debug("which was: ", se);
                status = 3;
            }
        }
        else {
            TVPTool tvp = new TVPTool(Config.getInstance());
            tvp.getVisibility(args);
        }

        // Exits explicitly with the computed status, which also ends any threads still running.
        System.exit(status);
    }

}
