package esa.isoc.util.sky;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One visibility interval of one sky bin in one revolution.
 */
public class BinInterval extends Interval implements Cloneable {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(BinInterval.class.getName());

    private int revolution;
    private final int visibility;
    private final int constraints;
    private final double constrainedFraction;

    /**
     * Creates a bin interval.
     * 
     * @param revolution
     *            the revolution number
     * @param start
     *            the start date
     * @param end
     *            the end date
     * @param visibility
     *            1 when the bin is visible in this interval, 0 otherwise
     * @param constraints
     *            the constraints in force on the bin, 0 for none
     * @param constrainedFraction
     *            the fraction of the bin under a constraint
     */
    public BinInterval(int revolution, Date start, Date end, int visibility, int constraints,
                    double constrainedFraction) {
        super(start, end);
        this.revolution = revolution;
        this.visibility = visibility;
        this.constraints = constraints;
        this.constrainedFraction = constrainedFraction;
    }

    /**
     * @return the revolution number
     */
    public int getRevolution() {
        return revolution;
    }

    /**
     * @param revolution
     *            the revolution number
     */
    public void setRevolution(int revolution) {
        this.revolution = revolution;
    }

    /**
     * @return the duration in whole seconds
     */
    public int getDuration() {
        return (int) ((end.getTime() - start.getTime()) / 1000L);
    }

    /**
     * @return true for a visible interval with no constraint on any part of
     *         the bin
     */
    public boolean isFullyUnconstrained() {
        return visibility == 1 && constraints == 0 && constrainedFraction == 0.0;
    }

    /**
     * Intersects this interval with another.
     * 
     * @param other
     *            the other interval
     * @param result
     *            receives the intersection when the two share time
     * @return true when the two share time
     */
    public boolean overlap(BinInterval other, BinInterval result) {
        if (!sharesTime(other)) {
            return false;
        }
        result.start = start.after(other.start) ? start : other.start;
        result.end = end.before(other.end) ? end : other.end;
        return true;
    }

    /**
     * Joins this interval with another that it overlaps.
     * 
     * @param other
     *            the other interval
     * @param result
     *            receives the union, from the earliest start to the latest
     *            end, when the two share time
     * @return true when the two share time
     */
    public boolean overlapInterval(BinInterval other, BinInterval result) {
        if (!sharesTime(other)) {
            return false;
        }
        result.start = start.before(other.start) ? start : other.start;
        result.end = end.after(other.end) ? end : other.end;
        return true;
    }

    private boolean sharesTime(Interval other) {
        return start.before(other.end) && other.start.before(end);
    }

    /**
     * @return a copy of this interval
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * @return the revolution, start, end and duration of this interval
     */
    @Override
    public String toString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return "rev " + revolution + ": " + format.format(start) + " -> " + format.format(end) + " GMT ("
                        + getDuration() + " s)";
    }
}
