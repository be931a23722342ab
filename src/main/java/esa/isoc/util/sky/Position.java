package esa.isoc.util.sky;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A position on the sky, in equatorial coordinates given in degrees.
 */
public class Position implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(Position.class.getName());

    private final double ra;
    private final double dec;

    /**
     * Creates a position.
     * 
     * @param ra
     *            the Right Ascension in degrees
     * @param dec
     *            the Declination in degrees
     */
    public Position(double ra, double dec) {
        this.ra = ra;
        this.dec = dec;
    }

    /**
     * Creates a copy of a position.
     * 
     * @param other
     *            the position to copy
     */
    public Position(Position other) {
        this(other.ra, other.dec);
    }

    /**
     * @return the Right Ascension in degrees
     */
    public double getRa() {
        return ra;
    }

    /**
     * @return the Declination in degrees
     */
    public double getDec() {
        return dec;
    }

    /**
     * @return the Declination in radians
     */
    public double getDecRad() {
        return Math.toRadians(dec);
    }

    /**
     * @return the Right Ascension as "hh:mm:ss.s"
     */
    public String getRaHMS() {
        return sexagesimal(ra / 15.0);
    }

    /**
     * @return the Declination as "+dd:mm:ss.s" or "-dd:mm:ss.s"
     */
    public String getDecDMS() {
        return (dec < 0 ? "-" : "+") + sexagesimal(dec);
    }

    /**
     * Returns the great-circle distance to another position.
     * 
     * @param other
     *            the other position
     * @return the angle between the two positions, in degrees
     */
    public double calcAngle(Position other) {
        double decSin = Math.sin((other.getDecRad() - getDecRad()) / 2.0);
        double raSin = Math.sin(Math.toRadians(other.ra - ra) / 2.0);
        double h = decSin * decSin + Math.cos(getDecRad()) * Math.cos(other.getDecRad()) * raSin * raSin;
        return Math.toDegrees(2.0 * Math.asin(Math.min(1.0, Math.sqrt(h))));
    }

    /**
     * Writes the absolute value as "units:mm:ss.s".
     */
    private static String sexagesimal(double value) {
        long tenths = Math.round(Math.abs(value) * 36000.0);
        return String.format(Locale.ROOT, "%02d:%02d:%04.1f", tenths / 36000, tenths / 600 % 60, tenths % 600 / 10.0);
    }
}
