package esa.isoc.util.sky;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A span of time between a start and an end date.
 */
public class Interval implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(Interval.class.getName());

    /** The start of the interval. */
    protected Date start;

    /** The end of the interval. */
    protected Date end;

    /**
     * Creates an interval.
     * 
     * @param start
     *            the start date
     * @param end
     *            the end date
     */
    public Interval(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    /**
     * @return the start date
     */
    public Date getStart() {
        return start;
    }

    /**
     * @return the end date
     */
    public Date getEnd() {
        return end;
    }
}
