package esa.isoc.tvp;

import esa.isoc.fd.FDException;
import esa.isoc.fd.FlightDynamics;
import esa.isoc.fd.sky.SkyBin;
import esa.isoc.fd.sky.SkyMap;
import esa.isoc.util.Formatter;
import esa.isoc.util.ISOCCalendar;
import esa.isoc.util.sky.BinInterval;
import esa.isoc.util.sky.Interval;
import esa.isoc.util.sky.Position;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class looks at the visibility of the sky map bins above a certain
 * specified elevation over the Earth's limb. This is averaged over a number of
 * revolutions starting at start date, ending at end date and looks at the 
 * visibility of the bins spread around a specified target position. Even if the
 * target is visible for a portion of the interested time period the returned
 * list of viewing intervals may be an empty list.
 * 
 * 
 * To run the utility as a stand alone tool you use the class TVPTool.
 * 
 */

public class TVP {

	// These strings are the strings that identify the pattern of observation
	public static final String HEX = "hex";
	public static final String RASTER = "ras";
	public static final String STARING = "str";


	private static final Log log = LogFactory.getLog(TVP.class.getName());


	// These are the input data to TVP.
	private int minDuration;
	private Position targetPosition;
	private Date startDate;
	protected int firstRevolution;
	private Date endDate;
	protected int lastRevolution;
	private String ditherPattern;
	private HashMap<Integer, SkyMap> m_skyMaps;
	private SortedMap<Integer, List<SkyBin>> m_selectedBinMap;
	private FlightDynamics fd;

	/*
	 * Default pattern distances; the constructor overrides them from its
	 * arguments.
	 */
	private double ptrnDistance = 2.17;
	/**
	 * Evaluated during field initialisation with the default 2.17, before any constructor assigns
	 * ptrnDistance, so with a null raster count these stay 4.34 whatever pattern distance is
	 * passed.
	 */
	private double MDistance = 2.0 * ptrnDistance;
	private double NDistance = 2.0 * ptrnDistance;

	/*
	 * These variables give the minimum and maximum date for which the FD giver
	 * accurate answers.
	 */
	private Date minDate;
	private Date maxDate;

	/**
	 * Set in the finally block of calculateVisibility, so a failed calculation is never retried
	 * and its error message stays.
	 */
	private boolean isCalculated = false;

	// The quantities output from the calculation performed in calculateVisibility

	private List<BinInterval> visibilty = null; 
	// List of intervals of visibility
	private String message = null; 
	// Message from calculation preferably an error message.
	private boolean hasErrors = false; 
	// Is true if an error occurred


	/**
	 * Constructor of the TVP tool. Private to keep the checks on minDate
	 * and maxDate to a minimum.
	 * 
	 * @param fd
	 *            - Flight dynamics.
	 * @param ptrnDistance
	 *            - Distance between observation points.
	 * @param rasterM
	 *            - Number of rows in raster pattern.
	 * @param rasterN
	 *            - Number of columns in raster pattern.
	 * @param minDate
	 *            - Date of the 1st revolution with stored visibility data
	 * @param maxDate
	 *            - Date of the last revolution with stored visibility data
	 */
	private TVP(FlightDynamics fd, double ptrnDistance, Integer rasterM, Integer rasterN, Date minDate, Date maxDate) {
		// No date checks here; both public constructors run them once the start and end dates are
		// set.
		m_skyMaps = new HashMap<Integer, SkyMap>();
		this.fd = fd;
		this.ptrnDistance = ptrnDistance;

		if (rasterM != null) {
			// Integer division on the unboxed count before scaling: rasterM 5 gives 5 / 2 = 2, so
			// 2 * 2.17 = 4.34; rasterM 1 gives 0.
			this.MDistance = (rasterM) / 2 * this.ptrnDistance;
		}
		if (rasterN != null) {
			this.NDistance = (rasterN) / 2 * this.ptrnDistance;
		}

		// Defensive copies; a null minDate or maxDate throws NullPointerException here.
		this.maxDate = new Date(maxDate.getTime());
		this.minDate = new Date(minDate.getTime());

	}

	/**
	 * Constructor for stand alone tool.
	 * 
	 * @param fd
	 *            - Flight dynamics.
	 * @param ptrnDistance
	 *            - Distance between observation points.
	 * @param rasterM
	 *            - Number of rows in raster pattern.
	 * @param rasterN
	 *            - Number of columns in raster pattern.
	 * @param minDate
	 *            - Date of the 1st revolution with stored visibility data
	 * @param maxDate
	 *            - Date of the last revolution with stored visibility data
	 * @param args
	 *            - The input date specifying the range over which to find
	 *            visibility and the position in Ra and Dec.
	 * @throws IllegalArgumentException
	 *             - Thrown if the date arguments are out of range.
	 * @throws ParseException
	 *             - Thrown id the input dates could not be parsed.
	 */
	public TVP(FlightDynamics fd, double ptrnDistance, Integer rasterM, Integer rasterN, Date minDate, Date maxDate,
			String[] args) throws IllegalArgumentException, ParseException {

		this(fd, ptrnDistance, rasterM, rasterN, minDate, maxDate);
		// Must follow this(...) because processArgs ends with dateRangeCheck, which needs minDate
		// and maxDate.
		processArgs(args);
	}

	/**
	 * Constructor for used from other applications in ISOC.
	 * 
	 * @param fd
	 *            - Flight dynamics.
	 * @param ptrnDistance
	 *            - Distance between observation points.
	 * @param rasterM
	 *            - Number of rows in raster pattern.
	 * @param rasterN
	 *            - Number of columns in raster pattern.
	 * @param minDate
	 *            - Date of the 1st revolution with stored visibility data
	 * @param maxDate
	 *            - Date of the last revolution with stored visibility data
	 * @param target
	 *            - The target Ra and Dec.
	 * @param pattern
	 *            - The dither pattern
	 * @param startDate
	 *            - The start date.
	 * @param endDate
	 *            - The end date.
	 * @param duration
	 *            - The minimum duration required for visibility.
	 * @throws IllegalArgumentException
	 *             If any input values are out of range.
	 */
	public TVP(FlightDynamics fd, double ptrnDistance, Integer rasterM, Integer rasterN, Date minDate, Date maxDate,
			Position target, String pattern, Date startDate, Date endDate, int duration) throws IllegalArgumentException {
		this(fd, ptrnDistance, rasterM, rasterN, minDate, maxDate);
		// Copies the target and dates so later changes by the caller do not affect this instance;
		// null arguments throw NullPointerException.
		targetPosition = new Position(target);
		this.ditherPattern = pattern;
		this.startDate = new Date(startDate.getTime());
		this.endDate = new Date(endDate.getTime());
		this.minDuration = duration;
		// Both checks throw IllegalArgumentException, so an invalid request fails at construction
		// rather than in getVisibility.
		durationCheck();
		dateRangeCheck();
	}

	/**
	 * 
	 * Create a visibility list in accordance to the input parameters.
	 * 
	 * @return A list of intervals of visibility.
	 */
	public synchronized List<BinInterval> getVisibility() {
		// Computed at most once per instance. After an error, or when no common interval exists,
		// the result is null rather than an empty list, so callers check hasErrors and getMessage.
		if (!isCalculated) {
			calculateVisibility();
		}
		return visibilty;
	}

	/**
	 * Calculate visibility.
	 */
	protected void calculateVisibility() {
		try {
			// Revolutions are inclusive at both ends. Every sky map is loaded before bins are
			// selected, because getBinsWithin reads them from m_skyMaps.
			firstRevolution = fd.getRevolutionNumber(startDate);
			lastRevolution = fd.getRevolutionNumber(endDate);
			// Get sky maps
			for (int revNo = firstRevolution; revNo <= lastRevolution; revNo++) {

				try 
				{
					SkyMap skyMap = new SkyMap(revNo);
					m_skyMaps.put(revNo, skyMap);
				} 
				catch (FDException e) 
				{
					// Used only to build the error message; if this call also fails, its exception
					// replaces the SkyMap one and reaches the outer catch.
					Interval rev = fd.getRevInterval(revNo);
					log.error("FDException thrown getting SkyMap for revolution "+revNo);
					log.error("Original exception: "+e.getMessage(), e);
					throw new RuntimeException("Error querying for visibility data from revolution " + revNo + ". This revolution runs from " + rev.getStart() + " to " + rev.getEnd() + ".");				
				}
			}

			// Codes are matched case-sensitively. A null pattern throws NullPointerException,
			// which the outer catch records as an error.
			if (ditherPattern.equals(STARING)) 
			{
				m_selectedBinMap = getBinsWithin(this.targetPosition, 0.0);
				// The field is replaced with a display name, so after calculation getDitherPattern
				// returns e.g. "Staring" rather than "str".
				this.ditherPattern = "Staring";
			} 
			else if (ditherPattern.equals(RASTER)) 
			{

				// The search radius is the half-diagonal of the raster; with both defaults
				// sqrt(4.34² + 4.34²) ≈ 6.14.
				double dist = Math.sqrt(MDistance * MDistance + NDistance * NDistance);
				m_selectedBinMap = getBinsWithin(this.targetPosition, dist);
				this.ditherPattern = "Raster";
			} 
			else if (ditherPattern.equals(HEX)) 
			{
				// Hexagon uses a fixed radius of 2.0 whatever ptrnDistance is.
				m_selectedBinMap = getBinsWithin(this.targetPosition, 2.0);
				this.ditherPattern = "Hexagon";
			} 
			else 
			{
				log.error("Invalid dither pattern type: [" + ditherPattern + "]");
				throw new IllegalArgumentException("Invalid dither pattern type [" + ditherPattern + "]");
			}
			
			// Per-bin interval lists are intersected across all selected bins, so an interval
			// survives only where every bin is visible.
			SortedMap<String, List<BinInterval>> visInt = getFullyUnconstrainedIntervals(m_selectedBinMap, minDuration);
			List<List<BinInterval>> common = findCommonIntervals(visInt);
			
			log.debug("List of common intervals has "+common.size()+" entries");			
			
			// Otherwise visibilty stays null; with no selected bins, common is empty and the same
			// message is set.
			if (common.size() == 1 && common.get(0).size() > 0) 
			{
				visibilty = common.get(0);
				this.message = "visibility OK";
			}
			else
			{	
				this.message = "There are 0 visible sky bins for the specified parameters";
			}
		} 
		catch (Exception e)
		{
			// All exceptions, including IllegalArgumentException for a bad pattern, become a
			// message and the hasErrors flag instead of being thrown.
			log.error("Caught exception:", e);
			message = "TVP Error: " + e.getMessage();
			hasErrors = true;
		}
		finally {
			isCalculated = true;
		}

	}

	/**
	 * Process the command line arguments.
	 * 
	 * @param args
	 *            - The command line arguments.
	 * @throws ParseException
	 *             - Thrown if the input dates were not parsable
	 * @throws IllegalArgumentException
	 *             - Thrown if the input parameters were out of range.
	 */
	protected void processArgs(String[] args) throws ParseException, IllegalArgumentException {

		Formatter formatter = new Formatter();
		double ra = 0;
		double dec = 0;

		// Exactly six key=value pairs, in any order. Keys are not checked for duplicates: a
		// repeated key overwrites the earlier value and leaves another unset, so ra or dec default
		// to 0 and an unset date or dither stays null.
		if (args.length == 6) { // There must be six arguments
			for (int i = 0; i < args.length; i++) {
				String paramID;
				String paramValue;
				try {
					// Only the first two '='-separated tokens are used: "ra=1=2" gives value "1",
					// while "ra=" has one token and raises ParseException.
					StringTokenizer tokenizer = new StringTokenizer(args[i], "=");
					paramID = tokenizer.nextToken();
					paramValue = tokenizer.nextToken();
				} catch (NoSuchElementException e) {
					throw new ParseException("Unable to parse '" + args[i] + "'", 0);
				}
				if (paramID.equals("ra")) {
					try {
						ra = formatter.parseRaString(paramValue);
					} catch (NumberFormatException e) {
						throw new ParseException("Can't convert RA value '" + paramValue + "' to a double", 0);
					}
				} else if (paramID.equals("dec")) {
					try {

						dec = formatter.parseDecString(paramValue);
					} catch (NumberFormatException e) {
						throw new ParseException("Can't convert Dec. value '" + paramValue + "' to a double.", 0);
					}
				} else if (paramID.equals("dither")) {
					this.ditherPattern = paramValue;
				} else if (paramID.equals("startDate")) {
					try {
						// Formatter.parseDateString returns date at beginning of day
						ISOCCalendar cal = formatter.parseDateString(paramValue);
						startDate = cal.getTime();
					} catch (NumberFormatException e) {
						throw new ParseException("Can't convert start date '" + paramValue + "' to an integer.", 0);
					}
				} else if (paramID.equals("endDate")) {
					try {
						// Formatter.parseDateString returns date at beginning of day
						// So we need to shift it to the end of the day
						ISOCCalendar cal = formatter.parseDateString(paramValue);
						// Moves the end to 23:59:59 of the given day so that the day itself is
						// included in the range.
						cal.set(ISOCCalendar.HOUR_OF_DAY, 23);
						cal.set(ISOCCalendar.MINUTE, 59);
						cal.set(ISOCCalendar.SECOND, 59);
						endDate = cal.getTime();
					} catch (NumberFormatException e) {
						throw new ParseException("Can't convert end date '" + paramValue + "' to an integer.", 0);
					}
				} else if (paramID.equals("duration")) {
					try {
						minDuration = Integer.parseInt(paramValue);
						// Checked as soon as it is parsed, so a negative value fails on this
						// argument.
						durationCheck();
					} catch (NumberFormatException e) {
						throw new ParseException("Can't convert minimum duration '" + paramValue + "' to an integer.", 0);
					}
				} else {
					throw new IllegalArgumentException("Unknown parameter '" + paramID + "'");
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("Parameters passed to TVP:");
				log.debug("ra       = " + ra);
				log.debug("dec      = " + dec);
				log.debug("Start    = " + startDate);
				log.debug("End      = " + endDate);
				log.debug("Duration = " + minDuration);
			}

			// Built after the loop so ra and dec may appear in any order.
			targetPosition = new Position(ra, dec);
		} else {
			throw new IllegalArgumentException("Invalid number of arguments [" + args.length + "]. Expecting 6.");
		}
		// Runs after all six arguments are read because it needs both dates.
		dateRangeCheck();
	}

	/**
	 * Check that the minimum duration is not negative.
	 * 
	 * @throws IllegalArgumentException
	 *             - Thrown if the duration is negative.
	 */
	private void durationCheck() {
		if (minDuration < 0) {
			throw new IllegalArgumentException("Duration is negative (" + minDuration + ")");
		}
	}

	/**
	 * Check the start and end date ranges.
	 * 
	 * @throws IllegalArgumentException
	 *             - Thrown if the dates fall outwith the range of minDate and
	 *             maxDate.
	 */
	private void dateRangeCheck() throws IllegalArgumentException {
		// Equal start and end dates are allowed.
		if (endDate.before(startDate)) {
			if (log.isDebugEnabled()) {
				log.debug("End date before start date = " + endDate.before(startDate));
			}
			throw new IllegalArgumentException("End date is before start date");
		}

		// FD will throw FDException if we go outside range of our data.

		// Allow user dates to be printed in short form:
		SimpleDateFormat gdf = new SimpleDateFormat("dd/MM/yyyy");
		// Range bounds are shown as GMT dates in the message.
		gdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		if (log.isDebugEnabled()) {
			log.debug("minDate = " + minDate);
			log.debug("maxDate = " + maxDate);
		}

		String dateRange = "\tDates must be between " + gdf.format(minDate) + " and " + gdf.format(maxDate) + "\n";

		// Start date out of range?
		if (startDate.before(minDate) || startDate.after(maxDate)) {
			String msg = "Start date out of range: " + startDate + dateRange;
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}
		// End date out of range?
		if (endDate.after(maxDate)) {
			// The end is checked only against maxDate: once it is not before startDate, and
			// startDate is not before minDate, it cannot precede minDate.
			String msg = "End date out of range: " + endDate + dateRange;
			log.error(msg);
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * Gets only those intervals which are fully unconstrained, are at least
	 * the minimum duration long and overlap the requested time period.
	 * 
	 * @param revMap
	 *            A Map of List of BinIntervals, one per revolution
	 * @param minDur
	 *            Minimum duration
	 * @return A Map of List of intervals, one list per bin
	 */
	private SortedMap<String, List<BinInterval>> getFullyUnconstrainedIntervals(SortedMap<Integer, List<SkyBin>> revMap,
			int minDur) {

		// Create TreeMap to hold bins and intervals
		TreeMap<String, List<BinInterval>> resultIntervals = new TreeMap<String, List<BinInterval>>();

		// Get list of revolutions
		Set<Integer> revNoKeys = revMap.keySet();

		// Create interval for the whole requested time period
		BinInterval userRequestedInterval = new BinInterval(-1, this.startDate, this.endDate, 1, 0, 0.0);

		// Create temp interval to store overlaps, for use in call to overlap()
		BinInterval tmpBinInterval = new BinInterval(-1, this.startDate, this.endDate, 1, 0, 0.0);

		log.debug("Processing " + revMap.size() + " revolutions");

		// Loop over revolutions.
		for (Integer revNo : revNoKeys) {
			// Get list of bins for this rev
			List<SkyBin> binList = revMap.get(revNo);

			// Loop over list of bins.
			log.debug("Processing " + binList.size() + " bins for revolution " + revNo);
			for (SkyBin skyBin : binList) {
				// Bins are grouped by id across revolutions; getBinsWithin picks the same indices
				// in every revolution, so each id gets one list.
				String skyBinKey = skyBin.getId();

				// Create new list of intervals for this bin in this rev
				List<BinInterval> binIntervals = new ArrayList<BinInterval>();

				// An interval is kept only if it is fully unconstrained, lasts at least minDur and
				// overlaps the requested period at all.
				BinInterval[] visIntervals = skyBin.getVisibleIntervals();
				for (int i=0; i < visIntervals.length; i++) {
					// Add those that are long enough and within requested time period
					// AND are fully unconstrainted
					if (visIntervals[i].isFullyUnconstrained() && visIntervals[i].getDuration() >= minDur && visIntervals[i].overlap(userRequestedInterval, tmpBinInterval)) {							
						// The whole interval is kept, not just the part inside the requested
						// period; tmpBinInterval only receives the overlap result.
						binIntervals.add(visIntervals[i]);					
					}
				}

				if (log.isDebugEnabled()) {
					log.debug("Found " + binIntervals.size() + " intervals in bin " + skyBin + " in revolution " + revNo);
				}

				// Have we found some other intervals for this bin before??
				boolean haveOtherIntervals = resultIntervals.containsKey(skyBinKey);

				if (haveOtherIntervals) {
					// The bin already exists with some other intervals in it
					List<BinInterval> existingIntervals = resultIntervals.get(skyBinKey);

					// Loop over the intervals found in this revolution
					Iterator<BinInterval> intervalIterThisRev = binIntervals.iterator();
					while (intervalIterThisRev.hasNext()) {
						BinInterval intervalThisRev = intervalIterThisRev.next();
						ListIterator<BinInterval> existingIter = existingIntervals.listIterator();
						boolean overlapsFound = false;
						while (existingIter.hasNext()) {
							BinInterval existingInterval = existingIter.next();
							BinInterval union = new BinInterval(existingInterval.getRevolution(), new Date(0), new Date(0), 1, 0, 0.0);
							if (existingInterval.overlapInterval(intervalThisRev, union)) {
								// They overlap: the union replaces the stored interval
								log.debug("Adding overlap for bin " + skyBinKey + ": " + union);
								existingIter.set(union);
								overlapsFound = true;
							}
						}

						// An interval is appended only when it overlaps none of those already
						// stored for the bin.
						if (!overlapsFound) {
							// This interval did not overlap with any of the ones in the existing collection
							// so we add it to the list too
							log.debug("Adding interval to bin " + skyBinKey + ": " + intervalThisRev);
							existingIntervals.add(intervalThisRev);
						}
					}
				} else {
					// The bin does not already exist with some intervals in it
					log.debug("Bin " + skyBinKey + " not found in result map yet -- adding first " + "entry with " + binIntervals.size() + " intervals");					
					// The list itself is stored, so intervals from later revolutions are appended
					// to it.
					resultIntervals.put(skyBinKey, binIntervals);
				}

				if (log.isDebugEnabled()) {
					log.debug("Bin " + skyBinKey + " has a total of " + resultIntervals.get(skyBinKey).size() + " intervals");
				}
			}
		}

		return resultIntervals;
	}

	/**
	 * Finds the intervals common to all sky bins by intersecting the bins'
	 * interval lists pairwise.
	 * 
	 * @param skyBinMap
	 *            - A map of the visibility intervals of the sky map bins.
	 * @return A list holding at most one list of the common visibility
	 *         intervals.
	 */
	private List<List<BinInterval>> findCommonIntervals(SortedMap<String, List<BinInterval>> skyBinMap) {

		List<List<BinInterval>> intervals = new ArrayList<List<BinInterval>>();

		Set<String> skyBinKeys = skyBinMap.keySet();
		// Lists are taken in bin-id order from the TreeMap.
		for (String anElement: skyBinKeys) {
			List<BinInterval> binIntervals = skyBinMap.get(anElement);
			intervals.add(binIntervals);
			if (log.isDebugEnabled()) {
				for(BinInterval bi : binIntervals) {
					log.debug("Bin " + anElement + " has interval " + bi);
				}
			}
		}

		// Do pairwise checks on lists until only one is left.
		while (intervals.size() > 1) {
			// Each pass intersects the first two lists and replaces them with the result: [A, B,
			// C] becomes [A∩B, C], then [(A∩B)∩C]. An empty map gives an empty result, and a
			// single bin's list is returned as is. Once a result is empty, every later one is
			// empty.
			BinInterval tmpInterval = new BinInterval(-1, new Date(0), new Date(1), 1, 0, 0.0);
			// Extract first two elements.
			List<BinInterval> listA = intervals.get(0);
			List<BinInterval> listB = intervals.get(1);
			List<BinInterval> resAB = new ArrayList<BinInterval>();
			// For every interval in set A: if it overlaps an interval in set B:
			// keep the overlap only.
			for (int i = 0; i < listA.size(); i++) {
				for (int j = 0; j < listB.size(); j++) {
					boolean overlap = listA.get(i).overlap(listB.get(j), tmpInterval);
					if (overlap) {
						// Check rev No in interval A is the same as rev No in
						// interval B
						if (listA.get(i).getRevolution() == listB.get(j).getRevolution()) {
							// The revolution is copied only when both sides agree.
							tmpInterval.setRevolution(listA.get(i).getRevolution());
						} else {
							log.debug("Different revno overlapping intervals!");
						}
						// overlap writes into the reused tmpInterval, so each kept result must be
						// cloned or all entries would share one object.
						resAB.add((BinInterval) tmpInterval.clone());
					}
				}
			}
			// Replace list of set A by list of A&B and delete list of set B
			intervals.set(0, resAB);
			intervals.remove(1);
		}
		return intervals;
	}

	/**
	 * This returns a list of sky bins within a given angular distance of RA and
	 * Dec specified bye the targetPosition. The determination of the bins
	 * included in the list is based on the targetPosition's angular distance
	 * from the corner of each bin. The exception is the centre bin where the
	 * centre its self is checked.
	 * 
	 * @param tgt
	 *            - The target position to consider.
	 * @param distance
	 *            - The maximum angular distance from the corner of a sky bin
	 *            from the targetPosition.
	 * @return A map containing a list of sky bins keyed by revolution
	 *         number.
	 */
	protected SortedMap<Integer, List<SkyBin>> getBinsWithin(Position tgt, double distance) {

		SortedMap<Integer, List<SkyBin>> selectedBinMap = new TreeMap<Integer, List<SkyBin>>();
		List<SkyBin> binList = new ArrayList<SkyBin>();

		// Bins are chosen from the first revolution's sky map only; later revolutions take the
		// bins with the same indices.
		Integer revNo = firstRevolution;
		SkyMap skyMap = m_skyMaps.get(revNo);

		// Get sky bin for target position
		SkyBin centreBin = skyMap.getBin(tgt.getRa(), tgt.getDec());
		// The centre bin is always included, so the list is never empty.
		binList.add(centreBin);
		if (log.isDebugEnabled()) {
			log.debug("Adding centre bin " + centreBin + " (distance = " + distance + ")");
		}

		// North or "up" bin
		if ((this.targetPosition.getDec() + distance) <= 90) {
			SkyBin north = skyMap.getBin(tgt.getRa(), tgt.getDec() + distance);
			// Row scans run only when the north bin differs from the centre.
			if (!north.equals(centreBin)) {
				binList.add(north);
				if (log.isDebugEnabled()) {
					log.debug("Adding North Bin: " + north);
				}

				// Scan to the "left" (East) of the North Bin looking for bins within the distance
				int nRaIdx = north.getRaIndex();
				int nDecIdx = north.getDecIndex();
				boolean inRange = true;
				while (inRange && nRaIdx > 0) {
					SkyBin candidate;
					// Handle wrap-around (360 degrees)
					if (--nRaIdx == 0) {
						candidate = skyMap.getBin(SkyMap.RA_BINS_PER_DEC_ROW[nDecIdx + 9], nDecIdx);
					} else {
						candidate = skyMap.getBin(nRaIdx, nDecIdx);
					}
					// The north row lies above the target, so its bottom corners are tested; each
					// scan stops at the first bin beyond the distance.
					if (tgt.calcAngle(candidate.getBottomLeftCorner()) <= distance) {
						binList.add(candidate);
						if (log.isDebugEnabled()) {
							log.debug("Added NorthEast Bin = " + candidate);
						}
					} else {
						inRange = false;
					}
				}

				// Scan to the "right" (West) of the North Bin looking for bins within the distance
				int maxBins = SkyMap.RA_BINS_PER_DEC_ROW[nDecIdx + 9];
				nRaIdx = north.getRaIndex();
				inRange = true;
				// Scans up to the last index in the row.
				while (inRange && nRaIdx < maxBins) {
					nRaIdx++;
					SkyBin candidate = skyMap.getBin(nRaIdx, nDecIdx);
					if (tgt.calcAngle(candidate.getBottomRightCorner()) <= distance) {
						binList.add(candidate);
						if (log.isDebugEnabled()) {
							log.debug("Added NorthWest Bin = " + candidate);
						}
					} else {
						inRange = false;
					}
				}
			}
		}

		// South or "down" bin
		if ((this.targetPosition.getDec() - distance) >= -90) {
			SkyBin south = skyMap.getBin(tgt.getRa(), tgt.getDec() - distance);
			if (!south.equals(centreBin)) {
				binList.add(south);
				if (log.isDebugEnabled()) {
					log.debug("Added South Bin " + south);
				}

				// Scan to the "left" (East) of the South Bin looking for bins within the distance
				int nRaIdx = south.getRaIndex();
				int nDecIdx = south.getDecIndex();
				boolean inRange = true;
				while (inRange && nRaIdx > 0) {
					SkyBin candidate;
					// Handle wrap-around (360 degrees)
					if (--nRaIdx == 0) {
						candidate = skyMap.getBin(SkyMap.RA_BINS_PER_DEC_ROW[nDecIdx + 9], nDecIdx);
					} else {
						candidate = skyMap.getBin(nRaIdx, nDecIdx);
					}
					// The south row lies below the target, so its top corners are tested.
					if (tgt.calcAngle(candidate.getTopLeftCorner()) <= distance) {
						binList.add(candidate);
						if (log.isDebugEnabled()) {
							log.debug("Added SouthWest Bin = " + candidate);
						}
					} else {
						inRange = false;
					}
				}

				// Scan to the "right" (West) of the South Bin looking for bins within the distance
				int maxBins = SkyMap.RA_BINS_PER_DEC_ROW[nDecIdx + 9];
				nRaIdx = south.getRaIndex();
				inRange = true;
				while (inRange && nRaIdx < maxBins) {
					nRaIdx++;
					SkyBin candidate = skyMap.getBin(nRaIdx, nDecIdx);
					if (tgt.calcAngle(candidate.getTopRightCorner()) <= distance) {
						binList.add(candidate);
						if (log.isDebugEnabled()) {
							log.debug("Added South-West bin = " + candidate);
						}
					} else {
						inRange = false;
					}
				}
			}
		}

		// Adjust angle distance increase at the ends as going up the bin
		// boundary gets increase in RA approaches the poles.
		double adjDistance = distance / Math.cos(tgt.getDecRad());

		// Any bins off the East and West borders? Bins at the top or bottom
		// of the sky map have no East and West bins.
		if (Math.abs(centreBin.getDecIndex()) != 9) {
			// Wraps both ways into [0, 360): RA 359 + 4 gives 3, and RA 1 - 4 gives (-3 + 360) %
			// 360 = 357.
			double raEast = (tgt.getRa() + adjDistance) % 360.0;
			// Needed since % is not a positive mod operation
			double raWest = ((tgt.getRa() - adjDistance) + 360.0) % 360.0;

			// East or "right" bin
			SkyBin east = skyMap.getBin(raEast, tgt.getDec());
			// Skipped when the offset stays within the centre bin.
			if (!east.equals(centreBin)) {
				binList.add(east);
				if (log.isDebugEnabled()) {
					log.debug("Added East Bin " + east);
				}
			}
			// West or "left" bin
			SkyBin west = skyMap.getBin(raWest, tgt.getDec());
			if (!west.equals(centreBin)) {
				binList.add(west);
				if (log.isDebugEnabled()) {
					log.debug("Added West Bin " + west);
				}
			}

		}

		// Now loop over other revolutions, fetching the same bins from each
		// revolution's sky map.

		selectedBinMap.put(revNo, binList);
		log.debug("List of intervals for rev " + revNo);
		printBinList(binList);

		// Every revolution must already have a sky map in m_skyMaps, loaded in
		// calculateVisibility.
		for (int iRevNo = firstRevolution + 1; iRevNo <= lastRevolution; iRevNo++) {
			List<SkyBin> binListThisRev = new ArrayList<SkyBin>();

			skyMap = m_skyMaps.get(iRevNo);

			for (SkyBin binForID : binList) {
				int raIndex = binForID.getRaIndex();
				int decIndex = binForID.getDecIndex();

				// Looked up by indices, so the list order matches binList in every revolution.
				SkyBin binThisRev = skyMap.getBin(raIndex, decIndex);
				binListThisRev.add(binThisRev);
			}

			selectedBinMap.put(iRevNo, binListThisRev);

			log.debug("List of intervals for rev " + iRevNo);
			printBinList(binListThisRev);

			if (log.isDebugEnabled()) {
				log.debug("Added bins for revolution " + iRevNo);
			}
		}

		return selectedBinMap;
	}
	
	/**
	 * Iterate over the bins in the list printing the intervals to the log.
	 * 
	 * @param binList The bins with the intervals.
	 */
	private void printBinList(List<SkyBin> binList) {		
		for (SkyBin bin : binList) {
			BinInterval[] intervals = bin.getVisibleIntervals();

			for (int i=0; i < intervals.length; i++) {
				log.debug("Bin " + bin.getId() + " has interval: " + intervals[i]);
			}
		}		
	}	

	/**
	 * @return Returns the targetPosition.
	 */
	public Position getTargetPosition() {
		// Returns the internal object, not a copy.
		return targetPosition;
	}

	/**
	 * @return Returns the startDate.
	 */
	public Date getStartDate() {

		// Returns a copy, so callers cannot change the stored date; throws NullPointerException if
		// no start date was set.
		return new Date(startDate.getTime());
	}

	/**
	 * @return Returns the firstRevolution.
	 */
	public int getFirstRevolution() {
		return firstRevolution;
	}

	/**
	 * @return Returns the endDate.
	 */
	public Date getEndDate() {
		return new Date(endDate.getTime());
	}

	/**
	 * @return Returns the lastRevolution.
	 */
	public int getLastRevolution() {
		return lastRevolution;
	}

	/**
	 * @return Returns the minDuration.
	 */
	public int getMinDuration() {
		return minDuration;
	}

	/**
	 * @return Returns the ditherPattern.
	 */
	public String getDitherPattern() {
		return ditherPattern;
	}

	/**
	 * Returns a status message or error message if an error occurred.
	 * 
	 * @return a status message or error message if an error occurred.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the status of TVP.
	 * 
	 * @return true if an error occurred, false otherwise.
	 */
	public boolean hasErrors() {
		return hasErrors;
	}

	/**
	 * Worker method.
	 * 
	 * @param args
	 *            - The input arguments for stand alone tool.
	 */
	public static void main(String[] args) {
		// Delegate to the stand-alone tool
		TVPTool.main(args);
	} // end main

} // end TVP Class
