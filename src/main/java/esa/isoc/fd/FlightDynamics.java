package esa.isoc.fd;

import esa.isoc.fd.sky.SkyBin;
import esa.isoc.util.sky.Interval;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

/**
 * The Flight Dynamics (FD) system: the satellite's revolutions and, for each,
 * the sky map of visibility intervals. It may be served remotely through Java
 * RMI.
 */
public interface FlightDynamics extends Remote {

    /**
     * Returns the revolution whose interval holds a date.
     * 
     * @param date
     *            the date
     * @return the revolution number
     * @throws FDException
     *             if no revolution holds the date
     * @throws RemoteException
     *             if a remote FD can't be reached
     */
    int getRevolutionNumber(Date date) throws FDException, RemoteException;

    /**
     * Returns the interval of a revolution.
     * 
     * @param revNo
     *            the revolution number
     * @return the start and end of the revolution
     * @throws FDException
     *             if the revolution is unknown
     * @throws RemoteException
     *             if a remote FD can't be reached
     */
    Interval getRevInterval(int revNo) throws FDException, RemoteException;

    /**
     * Returns the sky bins of a revolution's sky map that hold visibility
     * intervals.
     * 
     * @param revNo
     *            the revolution number
     * @return the bins with their intervals; bins without intervals may be left
     *         out
     * @throws FDException
     *             if the revolution is unknown
     * @throws RemoteException
     *             if a remote FD can't be reached
     */
    SkyBin[] getSkyBins(int revNo) throws FDException, RemoteException;
}
