package esa.isoc.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the sky coordinates and dates that users give as text.
 */
public class Formatter {

    private static final Log log = LogFactory.getLog(Formatter.class.getName());

    /**
     * Parses a Right Ascension given in decimal degrees ("266.4") or in
     * sexagesimal hours ("17:45:36").
     * 
     * @param ra
     *            the Right Ascension as text
     * @return the Right Ascension in degrees
     * @throws NumberFormatException
     *             if the text can't be read
     */
    public double parseRaString(String ra) {
        if (ra.indexOf(':') < 0) {
            return Double.parseDouble(ra);
        }
        return parseSexagesimal(ra) / 240.0;
    }

    /**
     * Parses a Declination given in decimal degrees ("-28.93") or in
     * sexagesimal degrees ("-28:55:48").
     * 
     * @param dec
     *            the Declination as text
     * @return the Declination in degrees
     * @throws NumberFormatException
     *             if the text can't be read
     */
    public double parseDecString(String dec) {
        if (dec.indexOf(':') < 0) {
            return Double.parseDouble(dec);
        }
        return parseSexagesimal(dec) / 3600.0;
    }

    /**
     * Parses a date given as "dd/MM/yyyy".
     * 
     * @param date
     *            the date as text
     * @return a calendar set to 00:00:00 GMT of that day
     * @throws NumberFormatException
     *             if the text can't be read as a date
     */
    public ISOCCalendar parseDateString(String date) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        format.setLenient(false);
        ISOCCalendar cal = new ISOCCalendar();
        try {
            cal.setTime(format.parse(date));
        } catch (ParseException e) {
            log.debug("Unreadable date: " + date, e);
            throw new NumberFormatException("Unable to read date '" + date + "' as dd/MM/yyyy");
        }
        return cal;
    }

    /**
     * Reads "u:m:s", "u:m" or "u" as a number of seconds of the unit u; the
     * sign is taken from the text, so "-00:30" is -1800.
     */
    private double parseSexagesimal(String value) {
        String[] parts = value.trim().split(":", -1);
        if (parts.length > 3) {
            throw new NumberFormatException("Too many fields in '" + value + "'");
        }
        double seconds = 0.0;
        for (int i = 0; i < parts.length; i++) {
            seconds += Math.abs(Double.parseDouble(parts[i])) * Math.pow(60.0, 2 - i);
        }
        return value.trim().startsWith("-") ? -seconds : seconds;
    }
}
