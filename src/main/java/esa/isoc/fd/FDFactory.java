package esa.isoc.fd;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets up and hands out the Flight Dynamics (FD) that the tools use: either a
 * remote one, looked up in an RMI registry, or an in-process one read from
 * sky-map data files.
 */
public final class FDFactory {

    private static final Log log = LogFactory.getLog(FDFactory.class.getName());

    /** The name under which the FD is bound in the RMI registry. */
    public static final String BINDING_NAME = "FlightDynamics";

    /** The pause between two tries to reach a remote FD. */
    private static final long RETRY_PAUSE_MILLIS = 1000L;

    private static int maxTries = 1;

    private static FlightDynamics flightDynamics = null;

    private FDFactory() {
    }

    /**
     * Sets how many times {@link #initialize(String, int)} tries to reach the
     * remote FD.
     * 
     * @param tries
     *            the number of tries
     */
    public static synchronized void setMaxTries(int tries) {
        maxTries = tries;
    }

    /**
     * Looks up the remote FD in the RMI registry at host:port.
     * 
     * @param host
     *            the registry's host
     * @param port
     *            the registry's port
     * @throws FDException
     *             if the FD can't be reached in the number of tries set
     */
    public static synchronized void initialize(String host, int port) throws FDException {
        for (int attempt = 1;; attempt++) {
            try {
                flightDynamics = (FlightDynamics) LocateRegistry.getRegistry(host, port).lookup(BINDING_NAME);
                log.info("Connected to Flight Dynamics on " + host + ":" + port);
                return;
            } catch (RemoteException | NotBoundException e) {
                log.warn("Try " + attempt + " of " + maxTries + " to reach Flight Dynamics on " + host + ":" + port
                                + " failed: " + e);
                if (attempt >= maxTries) {
                    throw new FDException("Unable to reach Flight Dynamics on " + host + ":" + port, e);
                }
            }
            try {
                Thread.sleep(RETRY_PAUSE_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new FDException("Interrupted while connecting to Flight Dynamics", e);
            }
        }
    }

    /**
     * Sets up an in-process FD from sky-map data files.
     * 
     * @param skyMapDataFiles
     *            the files to read
     * @throws IllegalArgumentException
     *             if a file can't be read
     */
    public static synchronized void initializeInProcessSkyMapsOnly(List<String> skyMapDataFiles) {
        try {
            flightDynamics = new InProcessFlightDynamics(skyMapDataFiles);
        } catch (FDException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * @return the FD set up by {@link #initialize(String, int)} or
     *         {@link #initializeInProcessSkyMapsOnly(List)}
     * @throws FDException
     *             if neither has set one up
     */
    public static synchronized FlightDynamics getFlightDynamics() throws FDException {
        if (flightDynamics == null) {
            throw new FDException("Flight Dynamics is not initialised");
        }
        return flightDynamics;
    }
}
