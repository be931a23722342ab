/*
 * Stand-in for the mission's Flight Dynamics (FD) server, which can't be had here. It builds
 * the project's in-process FD from sky-map data files and serves it through Java RMI: it
 * creates an RMI registry on the given port and binds the FD under the name that
 * FDFactory.initialize looks up. Clients are pointed at localhost only.
 *
 * Start from the repo root, after the build:
 *   java -cp target/tvp.jar stubs/FDServer.java <port> <file>[:<file>...]
 */

import esa.isoc.fd.FDFactory;
import esa.isoc.fd.FlightDynamics;
import esa.isoc.fd.InProcessFlightDynamics;

import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;

public class FDServer {

    /** Held so that neither the registry nor the FD is collected while the server runs. */
    private static Registry registry;
    private static FlightDynamics flightDynamics;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: java -cp target/tvp.jar stubs/FDServer.java <port> <file>[:<file>...]");
            System.exit(1);
        }
        System.setProperty("java.rmi.server.hostname", "localhost");
        int port = Integer.parseInt(args[0]);
        flightDynamics = new InProcessFlightDynamics(Arrays.asList(args[1].split(":")));
        registry = LocateRegistry.createRegistry(port);
        Remote stub = UnicastRemoteObject.exportObject(flightDynamics, 0);
        registry.rebind(FDFactory.BINDING_NAME, stub);
        System.out.println("FD stand-in serving " + args[1] + " on localhost:" + port);
    }
}
