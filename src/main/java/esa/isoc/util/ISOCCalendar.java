package esa.isoc.util;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The calendar of the ISOC tools: a Gregorian calendar in GMT.
 */
public class ISOCCalendar extends GregorianCalendar {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(ISOCCalendar.class.getName());

    /**
     * Creates a calendar in GMT, set to the current time.
     */
    public ISOCCalendar() {
        super(TimeZone.getTimeZone("GMT"));
    }
}
