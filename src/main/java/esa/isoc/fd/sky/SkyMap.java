package esa.isoc.fd.sky;

import esa.isoc.fd.FDException;
import esa.isoc.fd.FDFactory;
import esa.isoc.util.sky.BinInterval;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The sky map of one revolution. The sky is split into 19 Dec rows, decIndex
 * -9 to 9, each 10 degrees high and centred on decIndex * 10 (rows -9 and 9
 * are the 5-degree polar caps). Each row is split into bins of equal RA width,
 * raIndex 1 starting at RA 0.
 */
public class SkyMap {

    private static final Log log = LogFactory.getLog(SkyMap.class.getName());

    /** The number of RA bins in each Dec row, indexed by decIndex + 9. */
    public static final int[] RA_BINS_PER_DEC_ROW = {1, 6, 12, 18, 23, 28, 31, 34, 35, 36, 35, 34, 31, 28, 23, 18,
        12, 6, 1};

    /** The bins, indexed by [decIndex + 9][raIndex - 1]. */
    private final SkyBin[][] bins = new SkyBin[RA_BINS_PER_DEC_ROW.length][];

    /**
     * Fetches the sky map of a revolution from Flight Dynamics.
     * 
     * @param revNo
     *            the revolution number
     * @throws FDException
     *             if Flight Dynamics can't give the sky map
     */
    public SkyMap(int revNo) throws FDException {
        SkyBin[] fetched;
        try {
            fetched = FDFactory.getFlightDynamics().getSkyBins(revNo);
        } catch (RemoteException e) {
            throw new FDException("Unable to fetch the sky map of revolution " + revNo, e);
        }
        for (int row = 0; row < bins.length; row++) {
            bins[row] = new SkyBin[RA_BINS_PER_DEC_ROW[row]];
        }
        for (SkyBin bin : fetched) {
            bins[bin.getDecIndex() + 9][bin.getRaIndex() - 1] = bin;
        }
        for (int row = 0; row < bins.length; row++) {
            for (int i = 0; i < bins[row].length; i++) {
                if (bins[row][i] == null) {
                    bins[row][i] = new SkyBin(i + 1, row - 9, new BinInterval[0]);
                }
            }
        }
        log.debug("Sky map of revolution " + revNo + " has " + fetched.length + " bins with intervals");
    }

    /**
     * Returns the bin that holds a position.
     * 
     * @param ra
     *            the Right Ascension in degrees
     * @param dec
     *            the Declination in degrees, from -90 to 90
     * @return the bin holding the position
     */
    public SkyBin getBin(double ra, double dec) {
        if (dec < -90.0 || dec > 90.0) {
            throw new IllegalArgumentException("Declination out of range [-90, 90]: " + dec);
        }
        int decIndex = (int) Math.floor((dec + 5.0) / 10.0);
        int binsInRow = RA_BINS_PER_DEC_ROW[decIndex + 9];
        double raInRange = (ra % 360.0 + 360.0) % 360.0;
        int raIndex = Math.min(binsInRow, (int) (raInRange * binsInRow / 360.0) + 1);
        return getBin(raIndex, decIndex);
    }

    /**
     * Returns a bin by its indices.
     * 
     * @param raIndex
     *            the RA index, from 1 to RA_BINS_PER_DEC_ROW[decIndex + 9]
     * @param decIndex
     *            the Dec index, from -9 to 9
     * @return the bin
     */
    public SkyBin getBin(int raIndex, int decIndex) {
        return bins[decIndex + 9][raIndex - 1];
    }
}
