/*
 * Checks Formatter's parsing of decimal and sexagesimal coordinates and of dd/MM/yyyy dates, and
 * its refusal of values it cannot read.
 */
package esa.isoc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class FormatterTest {

    private final Formatter formatter = new Formatter();

    @Test
    public void readsDecimalAndSexagesimalCoordinates() {
        assertEquals(266.4, formatter.parseRaString("266.4"), 1e-9);
        // RA in sexagesimal form is in hours: 17:45:36 is 17.76 h, and times 15 that is 266.4
        // degrees.
        assertEquals(266.4, formatter.parseRaString("17:45:36"), 1e-9);
        assertEquals(-28.93, formatter.parseDecString("-28.93"), 1e-9);
        assertEquals(-28.93, formatter.parseDecString("-28:55:48"), 1e-9);
        // The minus sign is kept even though the degree field is zero.
        assertEquals(-0.5, formatter.parseDecString("-00:30:00"), 1e-9);
    }

    @Test
    public void readsDateAsStartOfDayInGmt() {
        // This is midnight GMT at the start of 16 October 2009, in milliseconds.
        assertEquals(1255651200000L, formatter.parseDateString("16/10/2009").getTimeInMillis());
    }

    @Test
    public void rejectsUnreadableValues() {
        assertThrows(NumberFormatException.class, () -> formatter.parseRaString("17:xx:36"));
        assertThrows(NumberFormatException.class, () -> formatter.parseDecString("-28:55:48:1"));
        // Day 32 is refused, not rolled over into November.
        assertThrows(NumberFormatException.class, () -> formatter.parseDateString("32/10/2009"));
    }
}
