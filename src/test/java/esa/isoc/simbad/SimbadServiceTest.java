/*
 * Checks SimbadService against a local HTTP server started before each test and stopped after it.
 * For the query "ident=M+31" the server answers "%J <ra> <dec>", and for any other query it
 * answers "#! Nothing found". A known name yields a Position. An unknown name yields
 * UnknownSourceException. A server that has stopped yields a plain SimbadException.
 */
package esa.isoc.simbad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import esa.isoc.tvp.Config;
import esa.isoc.util.sky.Position;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SimbadServiceTest {

    private HttpServer server;

    @BeforeClass
    public static void useTestSettings() {
        // This is set before any Config.getInstance call, so the service reads the test's
        // remote.properties.
        Config.PROP_FILE_NAME = "src/test/resources/remote.properties";
    }

    /** Answers as the name service does, on the port that simbad.url names. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18081), 0);
        server.createContext("/simbad", exchange -> {
            // The raw query is compared, so "M 31" matches only if the service sends it encoded as
            // "M+31".
            boolean known = "ident=M+31".equals(exchange.getRequestURI().getRawQuery());
            byte[] body = (known ? "%J 10.68471 41.26875\n" : "#! Nothing found\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void knownNameGivesItsPosition() throws Exception {
        Position m31 = SimbadService.getInstance().getPosition("M 31");
        assertEquals(10.68471, m31.getRa(), 1e-9);
        assertEquals(41.26875, m31.getDec(), 1e-9);
    }

    @Test
    public void unknownNameIsReported() {
        assertThrows(UnknownSourceException.class, () -> SimbadService.getInstance().getPosition("No such source"));
    }

    @Test
    public void silentServiceIsAFailure() {
        // With the server gone the request cannot connect, and the failure must stay apart from
        // the unknown-name case.
        server.stop(0);
        SimbadException e = assertThrows(SimbadException.class, () -> SimbadService.getInstance().getPosition("M 31"));
        assertFalse(e instanceof UnknownSourceException);
    }
}
