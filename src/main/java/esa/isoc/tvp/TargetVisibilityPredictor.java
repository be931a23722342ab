package esa.isoc.tvp;

import esa.isoc.fd.FDException;
import esa.isoc.fd.FDFactory;
import esa.isoc.fd.FlightDynamics;
import esa.isoc.fd.sky.SkyBin;
import esa.isoc.fd.sky.SkyMap;
import esa.isoc.util.Formatter;
import esa.isoc.util.ISOCCalendar;
import esa.isoc.util.sky.BinInterval;
import esa.isoc.util.sky.Interval;
import esa.isoc.util.sky.Position;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper class to check Target visibility on INTEGRAL
 *
 */
public class TargetVisibilityPredictor {

    private static final Log LOG =
            LogFactory.getLog(TargetVisibilityPredictor.class.getName());
    /**
     * getVisibility reads these query fields and also writes firstRev, lastRev, targetPos,
     * totalVisibleTime and skyMaps, so one instance serves one query at a time.
     */
    private double ra;
    private double dec;
    private Position targetPos;
    private String ditherPattern;
    private Date startDate;
    private int firstRev;
    private Date endDate;
    private int lastRev;
    private int minDur;
    private int totalVisibleTime;
    private SimpleDateFormat simpleDateFormat;
    private HashMap<Integer, SkyMap> skyMaps;

    /**
     * Default Constructor. Requires the FDF host and port to which to connect
     * in order to instantiate the FlightDynamics singleton object.
     *
     */
    public TargetVisibilityPredictor() {

        LOG.info("TVP version " + getProps().getProperty("tvp.version"));
        // The log times are formatted in GMT whatever the host zone is, which matches the literal
        // suffix.
        simpleDateFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss 'GMT'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        skyMaps = new HashMap<Integer, SkyMap>();

        String fdHost = getProps().getProperty("fd.host");
        String fdPort = getProps().getProperty("fd.port");

        // A missing property is fatal, unlike a failed connection below.
        if (fdHost == null || fdPort == null) {
            LOG.error("Property undefined: fd.host and/or fd.port");
            LOG.error("fd.host = " + fdHost);
            LOG.error("fd.port = " + fdPort);
            try {
                Thread.sleep(10);
            } catch (InterruptedException ie) {
                LOG.error("Logging thread was interrupted.");
                LOG.debug("Interrupted exception", ie);
            }
            throw new RuntimeException("Property undefined: fd.host and/or fd.port");
        }

        LOG.info("Connecting to Flight Dynamics on " + fdHost
                + ":" + fdPort);
        try {
            // The retry limit is set before initialize so that it applies to this connection
            // attempt.
            FDFactory.setMaxTries(5);
            FDFactory.initialize(fdHost, Integer.parseInt(fdPort));
        } catch (Exception e) {
            LOG.error("Unable to connect to Flight Dynamics on "
                    + fdHost + ":" + fdPort);
            LOG.debug("Exception: " + e);
            LOG.warn("TVP Error: Unable to connect to Flight Dynamics\n"
                    + "Please contact the INTEGRAL helpdesk at: "
                    + "<a href=\"mailto:helpdesk@mission.example\">"
                    + "helpdesk@mission.example</a>\n");
        }

    }

    /**
     * Gets a visibility query for a target against the contents of
     * the Flight Dynamics database files.
     *
     * @param targetPositions corners of mosaic-type observation, may be null
     * @return a list of visibilities, each represented by an Object[3] which
     * contains the revolution number (short), the start (Calendar) and
     * the end time (Calendar) of the visibility window. If no visibilities
     * are found, null is returned.
     */
    public List<Object[]> getVisibility(List<List<Double>> targetPositions) {
        try {
            // Any exception thrown in this block, including the RuntimeException for a missing
            // SkyMap, is logged and rethrown with its message, so no bins are selected. Entries in
            // skyMaps are keyed by revolution and overwritten on each call, never cleared.
            FlightDynamics fd = FDFactory.getFlightDynamics();
            firstRev = fd.getRevolutionNumber(startDate);
            lastRev = fd.getRevolutionNumber(endDate);

            // initialise all SkyMaps
            for (int revNo = firstRev; revNo <= lastRev; revNo++) {
                try {
                    SkyMap skyMap = new SkyMap(revNo);
                    skyMaps.put(revNo, skyMap);
                } catch (FDException e) {
                    Interval rev = fd.getRevInterval(revNo);
                    LOG.error("FDException thrown getting SkyMap for revolution "
                            + revNo);
                    LOG.error("Original exception: " + e.getMessage(), e);
                    throw new RuntimeException("Error querying for visibility data from revolution "
                            + revNo
                            + ". This revolution runs from "
                            + rev.getStart()
                            + " to "
                            + rev.getEnd() + ".");
                }
            }
        } catch (Exception e) {
            LOG.error("Caught exception:", e);
            LOG.error("TVP Error: " + e.getMessage());
            throw new RuntimeException(e.getMessage(), e);
        }
        // the mosaic case doesn't take the ditherPattern into account 
        SortedMap<Integer, List<SkyBin>> selectedBinMap = null;
        // With corners given, the dither pattern is not read or renamed.
        if (targetPositions != null) {
            selectedBinMap = getSkyBinMapForCorners(targetPositions);
        } else {
            selectedBinMap = getSkyBinMapStandardPattern();
        }
        // user has requested visibility intervals for a dither pattern,
        // therefore find the fully constrained intervals where all 
        // bins are visible simultaneously

        // get unconstrained visibility intervals for all bins
        // take into account also the minimum duration (minDur) requested
        // by the user
        SortedMap<String, List<BinInterval>> visInt =
                getFullyUnconstrainedIntervals(selectedBinMap, minDur);

        // find those intervals that all bins have in common so that
        // they are fully constrained, and so that the dither pattern is
        // visible simultaneously (if at all)
        List<List<BinInterval>> visibilities = findCommonIntervals(visInt);

        // create Windows object to return to caller
        return createWindowsObject(visibilities);
    }

    /**
     * Turns the single common list into rows of {Short revolution, Calendar start, Calendar end}
     * and sums their durations into totalVisibleTime.
     */
    private List<Object[]> createWindowsObject(
            List<List<BinInterval>> visibiltyWindows) {

        List<Object[]> windows = null;

        // findCommonIntervals leaves exactly one list unless it received no bins at all. Both that
        // case and an empty intersection return null rather than an empty list.
        if (visibiltyWindows == null || visibiltyWindows.size() != 1
                || visibiltyWindows.get(0).size() == 0) {
            LOG.info("There are 0 visible sky bins for the specified parameters");
        } else {
            windows = new ArrayList<Object[]>(0);
            // totalVisibleTime is reset on every call that finds windows, but it is left unchanged
            // when none are found.
            totalVisibleTime = 0;
            for (int j = 0; j < visibiltyWindows.get(0).size(); j++) {
                BinInterval bi = visibiltyWindows.get(0).get(j);
                // The revolution is narrowed to short, so numbers above 32767 would wrap.
                short revNo = (short) bi.getRevolution();
                // The Calendars use the default zone, but they hold the same instants as the
                // interval.
                Calendar calStart = Calendar.getInstance();
                calStart.setTime(bi.getStart());
                Calendar calEnd = Calendar.getInstance();
                calEnd.setTime(bi.getEnd());
                LOG.info("Rev: " + revNo
                        + " Start: " + simpleDateFormat.format(calStart.getTime())
                        + " End: " + simpleDateFormat.format(calEnd.getTime())
                        + " Dur: " + bi.getDuration());
                windows.add(
                        new Object[]{Short.valueOf(revNo), calStart, calEnd});
                totalVisibleTime += bi.getDuration();
            }
            LOG.info("Total visible time: " + totalVisibleTime + " seconds");
        }
        return windows;
    }

    /**
     * Selects bins around (ra, dec) for the current ditherPattern. setDitherPattern must have been
     * called first, otherwise equals fails on null.
     */
    private SortedMap<Integer, List<SkyBin>> getSkyBinMapStandardPattern() {
        SortedMap<Integer, List<SkyBin>> selectedBinMap = null;
        targetPos = new Position(ra, dec);

        // A successful branch replaces ditherPattern with its display name, such as "str" becoming
        // "Staring". Calling getVisibility again on this instance without setDitherPattern
        // therefore reaches the invalid-pattern branch and throws.
        if (ditherPattern.equals(TVP.STARING)) {
            selectedBinMap = getBinsWithin(targetPos, 0.0);
            ditherPattern = "Staring";
        } else if (ditherPattern.equals(TVP.RASTER)) {
            double ptrnDistance = getProps().getDouble("tvp.rasterDistance");
            // use trig to calculate distance
            // 1/2 M & N are offset from centre
            double MDistance = (getProps().getInt("tvp.rasterM") / 2) * ptrnDistance;
            double NDistance = (getProps().getInt("tvp.rasterN") / 2) * ptrnDistance;
            double dist = Math.sqrt(MDistance * MDistance + NDistance * NDistance);
            selectedBinMap = getBinsWithin(targetPos, dist);
            ditherPattern = "Raster";
        } else if (ditherPattern.equals(TVP.HEX)) {
            // The fixed radius is passed as degrees, just like dist above.
            selectedBinMap = getBinsWithin(targetPos, 2.0);
            ditherPattern = "Hexagon";
        } else {
            LOG.error("Invalid dither pattern type: [" + ditherPattern + "]");
            throw new IllegalArgumentException("Invalid dither pattern type ["
                    + ditherPattern + "]");
        }

        return selectedBinMap;
    }

    /**
     * Takes each corner as [ra, dec], selects its staring bins and appends them to the first
     * corner's lists for every revolution. At least one corner is needed. A bin shared by two
     * corners appears twice in the list, and the later grouping is by bin id.
     */
    private SortedMap<Integer, List<SkyBin>> getSkyBinMapForCorners(List<List<Double>> corners) {
        targetPos = new Position(corners.get(0).get(0), corners.get(0).get(1));
        SortedMap<Integer, List<SkyBin>> selectedBinMap =
                getBinsWithin(targetPos, 0.0);
        for (int i = 1; i < corners.size(); i++) {
            targetPos = new Position(corners.get(i).get(0), corners.get(i).get(1));
            SortedMap<Integer, List<SkyBin>> selectedBinMapTemp =
                    getBinsWithin(targetPos, 0.0);
            // might not be conservative enough: something may fall in
            // between the sky bins of the corners
            for (int r = firstRev; r <= lastRev; r++) {
                for (SkyBin s : selectedBinMapTemp.get(r)) {
                    selectedBinMap.get(r).add(s);
                }
            }
        }
        return selectedBinMap;
    }

    /**
     * Returns the collection of SkyBins, at the same position for each revolution,
     * which lie within distance degrees of centre.
     *
     * @param tgt      the targetted centre of the dither pattern
     * @param distance the angular distance to use for the pattern (0 for staring)
     * @return the bins which lie within distance degrees of centre
     */
    private SortedMap<Integer, List<SkyBin>> getBinsWithin(Position tgt, double distance) {
        // Builds one bin list per revolution from firstRev to lastRev, all holding bins with the
        // same indices. The centre bin comes first, then the north, south, east and west
        // neighbours within distance. Neighbours equal to the centre bin are not added twice.
        SortedMap<Integer, List<SkyBin>> selectedBinMap = new TreeMap<Integer, List<SkyBin>>();
        ArrayList<SkyBin> binList = new ArrayList<SkyBin>();
        // Bins are chosen on the SkyMap of firstRev only. Later revolutions reuse the same RA and
        // Dec indices, so this map must have been stored by getVisibility.
        Integer revNo = firstRev;
        SkyMap skyMap = skyMaps.get(revNo);
        SkyBin centreBin = skyMap.getBin(tgt.getRa(), tgt.getDec());
        // add the central one, which isn't in the pattern but is very likely
        binList.add(centreBin);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Adding centre bin " + centreBin + " (distance = " + distance + ")");
        }
        // add the ones at +/-distance North and South
        int nRaIdx, maxBins, nDecIdx;
        // targetPos equals tgt here because both callers assign targetPos before calling. The
        // northern pass is skipped when dec + distance would go past +90.
        if (targetPos.getDec() + distance <= 90.0) {
            //add North bins
            SkyBin north = skyMap.getBin(tgt.getRa(), tgt.getDec() + distance);
            if (!north.equals(centreBin)) {
                binList.add(north);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Adding North Bin: " + north);
                }
                nRaIdx = north.getRaIndex();
                nDecIdx = north.getDecIndex();
                boolean inRange = true;
                SkyBin candidate;
                while (inRange && nRaIdx > 0) {
                    // RA indices within a row start at 1, and index 0 wraps around to the last bin
                    // of the row. Starting from index 2, the walk tests bin 1, then bin
                    // RA_BINS_PER_DEC_ROW[decIndex + 9], then stops because the loop needs nRaIdx
                    // > 0. So the wrap adds at most one bin.
                    if (--nRaIdx == 0) { // beyond zeroIndex
                        // RA_BINS_PER_DEC_ROW is indexed by decIndex shifted by 9, so decIndex -9
                        // reads element 0.
                        candidate = skyMap.getBin(SkyMap.RA_BINS_PER_DEC_ROW[nDecIdx + 9], nDecIdx);
                    } else {
                        candidate = skyMap.getBin(nRaIdx, nDecIdx);
                    }
                    // The walk stops at the first candidate whose tested corner lies farther than
                    // distance from the target. Bins beyond that one in the same direction are
                    // never examined.
                    if (tgt.calcAngle(candidate.getBottomLeftCorner()) <= distance) {
                        binList.add(candidate);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Added NorthEast Bin = " + candidate);
                        }
                    } else { // finished adding northern NorthEast bins
                        inRange = false;
                    }
                }//while loop
                maxBins = SkyMap.RA_BINS_PER_DEC_ROW[nDecIdx + 9];
                nRaIdx = north.getRaIndex();
                inRange = true;
                // The upper walk goes up to and including index maxBins. It does not wrap past the
                // end of the row.
                while (inRange && nRaIdx < maxBins) {
                    candidate = skyMap.getBin(++nRaIdx, nDecIdx);
                    if (tgt.calcAngle(candidate.getBottomRightCorner()) <= distance) {
                        binList.add(candidate);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Added NorthWest Bin = " + candidate);
                        }
                    } else { // finished adding northern NorthWest bins
                        inRange = false;
                    }
                }//while
            } // if !north.equals(centreBin
        }//if


        //add South bins
        if (targetPos.getDec() - distance >= -90.0) {
            SkyBin south = skyMap.getBin(tgt.getRa(), tgt.getDec() - distance);
            if (!south.equals(centreBin)) {
                binList.add(south);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Added South Bin " + south);
                }
                nRaIdx = south.getRaIndex();
                nDecIdx = south.getDecIndex();
                boolean inRange = true;
                SkyBin candidate;
                while (inRange && nRaIdx > 0) {
                    // This wrap works the same way as the northern walk. The southern walks test
                    // the top corners instead of the bottom ones.
                    if (--nRaIdx == 0) { // equivalent to +360deg
                        candidate = skyMap.getBin(SkyMap.RA_BINS_PER_DEC_ROW[nDecIdx + 9], nDecIdx);
                    } else {
                        candidate = skyMap.getBin(nRaIdx, nDecIdx);
                    }
                    if (tgt.calcAngle(candidate.getTopLeftCorner()) <= distance) {
                        binList.add(candidate);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Added SouthWest Bin = " + candidate);
                        }
                    } else { // finished adding Southern bins
                        inRange = false;
                    }
                }//while loop
                maxBins = SkyMap.RA_BINS_PER_DEC_ROW[nDecIdx + 9];
                nRaIdx = south.getRaIndex();
                inRange = true;
                while (inRange && nRaIdx < maxBins) {
                    candidate = skyMap.getBin(++nRaIdx, nDecIdx);
                    if (tgt.calcAngle(candidate.getTopRightCorner()) <= distance) {
                        binList.add(candidate);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Added South-West bin = " + candidate);
                        }
                    } else { // finished adding Southern bins
                        inRange = false;
                    }
                }//while
            } // if !south.equals(centreBin
        }// if

        // RA offsets shrink with declination, so the RA half-width is widened by 1/cos(dec). At
        // dec 60 with distance 2.0 this gives 4.0 degrees of RA, and the factor grows without
        // bound near the poles.
        double adjDistance = distance / Math.cos(tgt.getDecRad());

        // Rows with decIndex ±9 are skipped, which keeps the widened distance from being used
        // where cos(dec) approaches zero.
        if (Math.abs(centreBin.getDecIndex()) != 9) {
            double raEast = (tgt.getRa() + adjDistance) % 360.0;
            // Adding 360 before the modulo keeps raWest non-negative as long as adjDistance is
            // below 360. For example, RA 1.0 minus 4.0 gives 357.0.
            double raWest = (tgt.getRa() - adjDistance + 360.0) % 360.0;

            SkyBin east = skyMap.getBin(raEast, tgt.getDec());
            SkyBin west = skyMap.getBin(raWest, tgt.getDec());
            if (!east.equals(centreBin)) {// in sixty degree pole bin, East = West
                binList.add(east);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Added East Bin " + east);
                }
            }
            if (!west.equals(centreBin)) { // in sixty degree pole bin, East = West = centreBin
                binList.add(west);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Added West Bin " + west);
                }
            }
        }
        // add binlist to selectedBinMap for the original revNo
        selectedBinMap.put(revNo, binList);
        //print out visible intervals for each skybin in bin list		
        LOG.debug("List of intervals for rev " + revNo);
        printBinList(binList);

        //loop through each revolution
        for (int iRevNo = firstRev + 1; iRevNo <= lastRev; ++iRevNo) {
            List<SkyBin> binListThisRev = new ArrayList<SkyBin>();
            skyMap = skyMaps.get(iRevNo);
            Iterator<SkyBin> binIter = binList.iterator();
            //loop through each bin in the original sky bin map
            while (binIter.hasNext()) {
                SkyBin binForID = binIter.next();
                int raIndex = binForID.getRaIndex();
                int decIndex = binForID.getDecIndex();

                // Uses the Ra and Dec index to find the corresponding
                // skybin on the next revolution of the same ID in the
                // selectedBinList
                SkyBin binThisRev = skyMap.getBin(raIndex, decIndex);
                binListThisRev.add(binThisRev);
            }
            selectedBinMap.put(iRevNo, binListThisRev);
            //print out visible int for each skybin on that rev
            LOG.debug("List of intervals for rev " + iRevNo);
            printBinList(binListThisRev);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Added bins for revolution " + iRevNo);
            }
        }//for
        return selectedBinMap;
    }

    /**
     * Finds the intersection of the visibility intervals of all sky bins.
     *
     * @param skyBinMap the sky bin map containing interval lists for each sky bin
     * @return the intersection of all intervals
     */
    private List<List<BinInterval>> findCommonIntervals(SortedMap<String, List<BinInterval>> skyBinMap) {

        List<List<BinInterval>> intervals = new ArrayList<List<BinInterval>>();
        Set<String> skyBinKeys = skyBinMap.keySet();
        Iterator<String> skyBinIter = skyBinKeys.iterator();

        // populate an interval list with each bin's visibility intervals
        while (skyBinIter.hasNext()) {
            Object skyBin = skyBinIter.next();
            List<BinInterval> binIntervals = skyBinMap.get(skyBin);
            intervals.add(binIntervals);
            if (LOG.isDebugEnabled()) {
                Iterator<BinInterval> iter = binIntervals.iterator();
                BinInterval bi;
                while (iter.hasNext()) {
                    bi = iter.next();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Bin " + skyBin + " has interval " + bi);
                    }
                }
            }
        }

        // Compare each List with the next one, find the intersection and 
        // remove the List that took part in the comparison but leave the
        // intersection in the List at position 0. Proceed until all Lists
        // have been compared.
        while (intervals.size() > 1) {
            // The revolution is only set when both overlapping intervals share one. Otherwise the
            // copy keeps the revolution of the previous match, or -1 if there was none.
            BinInterval tmpInterval = new BinInterval(-1, new Date(0),
                    new Date(1), 1, 0, 0.0);
            List<BinInterval> listA = intervals.get(0);
            List<BinInterval> listB = intervals.get(1);
            ArrayList<BinInterval> resAB = new ArrayList<BinInterval>();
            // find the intersection of A && B
            for (int i = 0; i < listA.size(); i++) {
                for (int j = 0; j < listB.size(); j++) {
                    boolean overlap = listA.get(i).overlap(
                            listB.get(j), tmpInterval);
                    if (overlap) {
                        if (listA.get(i).getRevolution() == listB.get(j).getRevolution()) {
                            tmpInterval.setRevolution(listA.get(i).getRevolution());
                        } else {
                            LOG.debug("Different revno overlapping intervals!");
                        }
                        resAB.add((BinInterval)tmpInterval.clone());
                        // cloning is necessary since the object used for 
                        // comparison (tmpInterval) is reused, so all the elements in resAB
                        // would have the same contents
                    }
                }
            }

            // keep the intersection at position 0 and drop list B
            intervals.set(0, resAB);
            intervals.remove(1);

        }

        LOG.debug("List of common intervals has " + intervals.size() + " entries");

        return intervals;

    }// end findCommonIntervals()

    /**
     * Gets the unconstrained intervals for the bins used in a dither pattern,
     * accounting only for intervals that last for longer than a given duration (minDur)
     *
     * @param revMap the map containing the bins of the dither pattern
     * @param minDur minimum duration of visibility intervals requested by user
     * @return a map of intervals for each bin
     */
    private SortedMap<String, List<BinInterval>> getFullyUnconstrainedIntervals(SortedMap<Integer, List<SkyBin>> revMap, int minDur) {

        TreeMap<String, List<BinInterval>> resultIntervals = new TreeMap<String, List<BinInterval>>();
        Set<Integer> revNoKeys = revMap.keySet();
        Iterator<Integer> revNoKeyIter = revNoKeys.iterator();
        BinInterval intervalThisRev;
        // Intervals are tested for overlap with [startDate, endDate] but are added whole, not
        // clipped. A window can therefore start before startDate or end after endDate.
        BinInterval userRequestedInterval = new BinInterval(-1, startDate, endDate, 1, 0, 0.0);
        // receives the overlap with the requested interval; only the
        // overlap check itself is used
        BinInterval tmpBinInterval = new BinInterval(-1, startDate, endDate, 1, 0, 0.0);

        LOG.debug("Processing " + revMap.size() + " revolutions");

        while (revNoKeyIter.hasNext()) {
            Integer revNo = revNoKeyIter.next();
            List<SkyBin> binList = revMap.get(revNo);
            Iterator<SkyBin> binIter = binList.iterator();
            boolean overlapsFound;

            LOG.debug("Processing " + binList.size() + " bins for revolution "
                    + revNo);

            while (binIter.hasNext()) {
                SkyBin skyBin = binIter.next();
                String skyBinKey = skyBin.getId();
                List<BinInterval> binIntervals = new ArrayList<BinInterval>();
                BinInterval[] visIntervals = skyBin.getVisibleIntervals();
                // add only fully unconstrained intervals for this Bin in this revolution
                // to the binIntervals list for this bin
                for (int i = 0; i < visIntervals.length; i++) {
                    // minDur is compared in the units of getDuration, and zero keeps every fully
                    // unconstrained interval.
                    if (visIntervals[i].isFullyUnconstrained()
                            && visIntervals[i].getDuration() >= minDur
                            && visIntervals[i].overlap(userRequestedInterval, tmpBinInterval)) {
                        LOG.debug("visIntervals[i].getRevolution(): " + visIntervals[i].getRevolution());
                        binIntervals.add(visIntervals[i]);
                    }
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Found " + binIntervals.size()
                            + " intervals in bin " + skyBin
                            + " in revolution " + revNo);
                }

                // if the result intervals map already contains this bin's intervals,
                // the intervals of the current (this) revolution are merged
                // with those registered so far
                List<BinInterval> existingIntervals = resultIntervals.get(skyBinKey);
                // A bin id recurs across revolutions, so after the first revolution its list
                // already exists. An interval of this revolution that overlaps any stored interval
                // is not appended.
                boolean haveOtherIntervals = resultIntervals.containsKey(skyBinKey);
                if (haveOtherIntervals) { // only the case after the first revolution
                    Iterator<BinInterval> intervalIterThisRev = binIntervals.iterator();
                    while (intervalIterThisRev.hasNext()) {
                        intervalThisRev = intervalIterThisRev.next();
                        ListIterator<BinInterval> existingIter = existingIntervals.listIterator();
                        overlapsFound = false;
                        while (existingIter.hasNext()) {
                            BinInterval existingInterval = existingIter.next();
                            BinInterval union = new BinInterval(existingInterval.getRevolution(), new Date(0), new Date(0), 1, 0, 0.0);
                            if (existingInterval.overlapInterval(intervalThisRev, union)) {
                                LOG.debug("Adding overlap for bin " + skyBinKey + ": " + union);
                                existingIter.set(union);
                                overlapsFound = true;
                            }
                        } // while there is another interval existing for this bin
                        if (!overlapsFound) { // no overlapping intervals for this bin
                            LOG.debug("Adding interval to bin " + skyBinKey + ": " + intervalThisRev);
                            // add the interval to the list already stored in resultIntervals
                            existingIntervals.add(intervalThisRev);
                        }
                    } // while intervalIter.hasNext()
                } else { // not found in map, add binIntervals as first entry of the map
                    LOG.debug("Bin " + skyBinKey + " not found in result map yet -- adding first "
                            + "entry with " + binIntervals.size() + " intervals");
                    // The stored list is this same object, so later revolutions append into it.
                    resultIntervals.put(skyBinKey, binIntervals);
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Bin " + skyBinKey + " has a total of "
                            + resultIntervals.get(skyBinKey).size() + " intervals");
                }
            }// while
        }// while

        return resultIntervals;

    }

    /**
     * Produces debug log output only, listing every visible interval of every bin.
     */
    private void printBinList(List<SkyBin> binList) {

        Iterator<SkyBin> iter = binList.iterator();
        while (iter.hasNext()) {
            SkyBin bin = iter.next();
            BinInterval[] intervals = bin.getVisibleIntervals();
            for (int i = 0; i < intervals.length; i++) {
                LOG.debug("Bin " + bin.getId()
                        + " has interval: " + intervals[i]);
            }
        }

    }

    /**
     * Returns the configuration singleton.
     *
     * @return the configuration properties
     */
    private Config getProps() {
        return Config.getInstance();
    }

  /**
   * Gets the minimum duration for visibility intervals
   * @return minDur minimum duration for visibility intervals
   */
  public int getMinDur() {

    return minDur;
  }

  /**
   * Sets the minimum duration for visibility intervals
   * @param minDur minimum duration for visibility intervals
   * @throws IllegalArgumentException if minDur is negative
   */
  public void setMinDur(int minDur) throws IllegalArgumentException {

    // Zero is accepted and means no duration filter.
    if (minDur >= 0) {
      this.minDur = minDur;
    } else
      throw new IllegalArgumentException("Duration is negative ("+minDur+")");
  }

    /**
     * Gets the RA to use to query for visibility
     *
     * @return RA in degrees
     */
    public double getRa() {
        return ra;
    }

    /**
     * Sets the RA to use to query for visibility
     *
     * @param ra the RA degrees (decimal)
     */
    public void setRa(double ra) {
        this.ra = ra;
    }

    /**
     * Gets the Dec in degrees
     *
     * @return the Dec in degrees
     */
    public double getDec() {
        return dec;
    }

    /**
     * Sets the Dec
     *
     * @param dec the Dec in degrees
     */
    public void setDec(double dec) {
        this.dec = dec;
    }

    /**
     * Gets the type of dither pattern being used
     *
     * @return the type of dither pattern
     */
    public String getDitherPattern() {
        return ditherPattern;
    }

    /**
     * Sets the type of dither pattern being used
     *
     * @param ditherPattern the type of dither pattern
     */
    public void setDitherPattern(String ditherPattern) {
        this.ditherPattern = ditherPattern;
    }

    /**
     * Gets the start date of the query, as a Date object
     *
     * @return start date of the query
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Sets the start date of the query
     *
     * @param startDate the start date of the query
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Gets the end date of the query
     *
     * @return the end date of the query
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Sets the end date of the query
     *
     * @param endDate the end date of the query
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Sample query for one target with the hexagon pattern and a 1800 minimum duration. The range
     * runs from 00:00:00 on the parsed date to 23:59:59 on day 20 of the same month.
     */
    public static void main(String[] args) throws Exception {
        TargetVisibilityPredictor tvp = new TargetVisibilityPredictor();

        tvp.setRa(266.4);
        tvp.setDec(-28.9333333);
        tvp.setDitherPattern(TVP.HEX);
        tvp.setMinDur(1800);

        Formatter formatter = new Formatter();
        ISOCCalendar cal = formatter.parseDateString("16/10/2009");
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        LOG.debug(cal.getTime().toString());
        tvp.setStartDate(cal.getTime());
        // The same calendar is mutated after its start time has been copied out by getTime.
        cal.set(Calendar.DAY_OF_MONTH, 20);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        LOG.debug(cal.getTime().toString());
        tvp.setEndDate(cal.getTime());

        tvp.getVisibility(null);
    }
}
