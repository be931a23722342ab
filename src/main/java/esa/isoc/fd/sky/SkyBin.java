package esa.isoc.fd.sky;

import esa.isoc.util.sky.BinInterval;
import esa.isoc.util.sky.Position;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One bin of a sky map with its visibility intervals in that revolution.
 * Corners are named as on a sky chart: top at the higher Dec edge, left (East)
 * at the higher RA edge.
 */
public class SkyBin implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(SkyBin.class.getName());

    private final int raIndex;
    private final int decIndex;
    private final BinInterval[] visibleIntervals;

    /**
     * Creates a sky bin.
     * 
     * @param raIndex
     *            the RA index, from 1
     * @param decIndex
     *            the Dec index, from -9 to 9
     * @param visibleIntervals
     *            the bin's visibility intervals
     */
    public SkyBin(int raIndex, int decIndex, BinInterval[] visibleIntervals) {
        this.raIndex = raIndex;
        this.decIndex = decIndex;
        this.visibleIntervals = visibleIntervals;
    }

    /**
     * @return an id that is the same for the same indices in every revolution
     */
    public String getId() {
        return "dec" + decIndex + "ra" + raIndex;
    }

    /**
     * @return the RA index
     */
    public int getRaIndex() {
        return raIndex;
    }

    /**
     * @return the Dec index
     */
    public int getDecIndex() {
        return decIndex;
    }

    /**
     * @return the visibility intervals, empty when there are none
     */
    public BinInterval[] getVisibleIntervals() {
        return visibleIntervals;
    }

    /**
     * @return the corner at the higher Dec and higher RA
     */
    public Position getTopLeftCorner() {
        return new Position(raIndex * raWidth(), decHigh());
    }

    /**
     * @return the corner at the higher Dec and lower RA
     */
    public Position getTopRightCorner() {
        return new Position((raIndex - 1) * raWidth(), decHigh());
    }

    /**
     * @return the corner at the lower Dec and higher RA
     */
    public Position getBottomLeftCorner() {
        return new Position(raIndex * raWidth(), decLow());
    }

    /**
     * @return the corner at the lower Dec and lower RA
     */
    public Position getBottomRightCorner() {
        return new Position((raIndex - 1) * raWidth(), decLow());
    }

    private double raWidth() {
        return 360.0 / SkyMap.RA_BINS_PER_DEC_ROW[decIndex + 9];
    }

    private double decHigh() {
        return Math.min(90.0, decIndex * 10.0 + 5.0);
    }

    private double decLow() {
        return Math.max(-90.0, decIndex * 10.0 - 5.0);
    }

    /**
     * @return true for a bin with the same indices
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof SkyBin && ((SkyBin) other).raIndex == raIndex
                        && ((SkyBin) other).decIndex == decIndex;
    }

    /**
     * @return a hash of the indices
     */
    @Override
    public int hashCode() {
        return decIndex * 100 + raIndex;
    }

    /**
     * @return the bin's id and number of intervals
     */
    @Override
    public String toString() {
        return "SkyBin " + getId() + " (" + visibleIntervals.length + " intervals)";
    }
}
