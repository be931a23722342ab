/*
 * Answers Flight Dynamics queries from memory. The constructor passes each listed file, in order,
 * to read, which fills a sorted map of revolution intervals and, per revolution, a map from bin
 * indices to BinInterval lists; later files replace a repeated REV and append to bin lists. The
 * query methods then only read these maps: getRevolutionNumber scans revolutions in ascending
 * order, and getSkyBins checks the revolution through getRevInterval before building SkyBins.
 */
package esa.isoc.fd;

import esa.isoc.fd.sky.SkyBin;
import esa.isoc.util.sky.BinInterval;
import esa.isoc.util.sky.Interval;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Flight Dynamics answered in-process from sky-map data files. Each file is
 * plain text in which '#' starts a comment and every other line is one of
 * (GMT times as yyyy-MM-dd'T'HH:mm:ss):
 * 
 * <pre>
 * REV &lt;revolution&gt; &lt;start&gt; &lt;end&gt;
 * BIN &lt;revolution&gt; &lt;decIndex&gt; &lt;raIndex&gt; &lt;start&gt; &lt;end&gt; &lt;visibility&gt; &lt;constraints&gt; &lt;constrainedFraction&gt;
 * </pre>
 * 
 * The lines of all files given are merged.
 */
public class InProcessFlightDynamics implements FlightDynamics {

    private static final Log log = LogFactory.getLog(InProcessFlightDynamics.class.getName());

    /**
     * A TreeMap keeps keys ascending, so when intervals overlap getRevolutionNumber returns the
     * lowest-numbered revolution holding the date.
     */
    private final SortedMap<Integer, Interval> revolutions = new TreeMap<Integer, Interval>();

    /** Per revolution, the intervals of each bin keyed by [decIndex, raIndex]. */
    private final Map<Integer, Map<List<Integer>, List<BinInterval>>> binIntervals =
                    new HashMap<Integer, Map<List<Integer>, List<BinInterval>>>();

    /**
     * Reads the sky-map data files.
     * 
     * @param skyMapDataFiles
     *            the files to read
     * @throws FDException
     *             if a file can't be read or holds a line it can't parse
     */
    public InProcessFlightDynamics(List<String> skyMapDataFiles) throws FDException {
        for (String file : skyMapDataFiles) {
            read(file);
        }
        log.info("Read " + revolutions.size() + " revolutions from " + skyMapDataFiles);
    }

    private void read(String file) throws FDException {
        // A new non-lenient GMT format is built for each file by dateFormat.
        SimpleDateFormat format = dateFormat();
        int lineNo = 0;
        // Declared outside the try so the catch below can quote the failing line; it is still null
        // if opening the file fails.
        String line = null;
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            while ((line = reader.readLine()) != null) {
                lineNo++;
                int comment = line.indexOf('#');
                // The comment is cut off before splitting, so "REV 12 2010-01-01T00:00:00
                // 2010-01-01T06:00:00 # x" gives 4 fields; a blank or comment-only line gives one
                // empty field.
                String[] f = (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+");
                if (f.length == 4 && f[0].equals("REV")) {
                    // A repeated revolution number replaces the earlier interval.
                    revolutions.put(Integer.valueOf(f[1]), new Interval(format.parse(f[2]), format.parse(f[3])));
                } else if (f.length == 9 && f[0].equals("BIN")) {
                    int revNo = Integer.parseInt(f[1]);
                    if (!binIntervals.containsKey(revNo)) {
                        binIntervals.put(revNo, new HashMap<List<Integer>, List<BinInterval>>());
                    }
                    // Arrays.asList compares by content, so lines with the same [decIndex,
                    // raIndex] share one list.
                    List<Integer> bin = Arrays.asList(Integer.valueOf(f[2]), Integer.valueOf(f[3]));
                    if (!binIntervals.get(revNo).containsKey(bin)) {
                        binIntervals.get(revNo).put(bin, new ArrayList<BinInterval>());
                    }
                    binIntervals.get(revNo).get(bin).add(new BinInterval(revNo, format.parse(f[4]), format.parse(f[5]),
                                    Integer.parseInt(f[6]), Integer.parseInt(f[7]), Double.parseDouble(f[8])));
                } else if (!f[0].isEmpty()) {
                    // Reached for a non-empty line with an unknown keyword or a wrong field count,
                    // such as a BIN line with 8 fields.
                    throw new FDException("Unreadable line " + lineNo + " of " + file + ": " + line);
                }
            }
        } catch (IOException e) {
            throw new FDException("Unable to read sky-map data file " + file, e);
        } catch (ParseException | NumberFormatException e) {
            // One bad number or date fails the whole constructor.
            throw new FDException("Unreadable line " + lineNo + " of " + file + ": " + line, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getRevolutionNumber(Date date) throws FDException {
        for (Map.Entry<Integer, Interval> rev : revolutions.entrySet()) {
            // Start is inclusive and end exclusive, so a date equal to one revolution's end and
            // the next one's start gives the next one.
            if (!date.before(rev.getValue().getStart()) && date.before(rev.getValue().getEnd())) {
                return rev.getKey();
            }
        }
        throw new FDException("No revolution holds " + dateFormat().format(date) + " GMT");
    }

    /**
     * {@inheritDoc}
     */
    public Interval getRevInterval(int revNo) throws FDException {
        Interval rev = revolutions.get(revNo);
        if (rev == null) {
            throw new FDException("Unknown revolution " + revNo);
        }
        return rev;
    }

    /**
     * {@inheritDoc}
     */
    public SkyBin[] getSkyBins(int revNo) throws FDException {
        // Throws for an unknown revolution, so BIN lines without a matching REV line are never
        // returned.
        getRevInterval(revNo);
        List<SkyBin> bins = new ArrayList<SkyBin>();
        if (binIntervals.containsKey(revNo)) {
            for (Map.Entry<List<Integer>, List<BinInterval>> bin : binIntervals.get(revNo).entrySet()) {
                // Keys are [decIndex, raIndex] but SkyBin takes (raIndex, decIndex), hence index 1
                // first; bin order follows HashMap iteration.
                bins.add(new SkyBin(bin.getKey().get(1), bin.getKey().get(0),
                                bin.getValue().toArray(new BinInterval[0])));
            }
        }
        return bins.toArray(new SkyBin[0]);
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Non-lenient parsing rejects values such as month 13 instead of rolling them over.
        format.setLenient(false);
        return format;
    }
}
