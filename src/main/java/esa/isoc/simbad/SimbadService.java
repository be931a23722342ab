package esa.isoc.simbad;

import esa.isoc.tvp.Config;
import esa.isoc.util.sky.Position;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves source names to sky positions through the SIMBAD name service at
 * the URL in the setting simbad.url. The service is asked
 * <code>&lt;simbad.url&gt;?ident=&lt;name&gt;</code> and answers one line:
 * <code>%J &lt;ra&gt; &lt;dec&gt;</code> in degrees for a known name, or a line
 * starting with <code>#!</code> for an unknown one.
 */
public final class SimbadService {

    private static final Log log = LogFactory.getLog(SimbadService.class.getName());

    /** How long to wait for the service to connect and to answer. */
    private static final int TIMEOUT_MILLIS = 10000;

    private static SimbadService instance = null;

    private SimbadService() {
    }

    /**
     * @return the service
     */
    public static synchronized SimbadService getInstance() {
        if (instance == null) {
            instance = new SimbadService();
        }
        return instance;
    }

    /**
     * Resolves a source name.
     * 
     * @param id
     *            the source name, such as "M 31"
     * @return the source's position in degrees
     * @throws UnknownSourceException
     *             if the service answers that the name is unknown
     * @throws SimbadException
     *             if the service gives no answer or one that can't be read
     */
    public Position getPosition(String id) throws SimbadException {
        String reply;
        try {
            URL url = new URL(Config.getInstance().getProperty("simbad.url") + "?ident="
                            + URLEncoder.encode(id, "UTF-8"));
            log.debug("Asking SIMBAD: " + url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new SimbadException("SIMBAD answered HTTP " + connection.getResponseCode() + " for " + id);
            }
            try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                reply = String.valueOf(reader.readLine()).trim();
            }
        } catch (IOException e) {
            throw new SimbadException("Unable to ask SIMBAD for " + id, e);
        }
        if (reply.startsWith("#!")) {
            throw new UnknownSourceException("Unknown source " + id + ": " + reply);
        }
        String[] fields = reply.split("\\s+");
        if (fields.length == 3 && fields[0].equals("%J")) {
            try {
                return new Position(Double.parseDouble(fields[1]), Double.parseDouble(fields[2]));
            } catch (NumberFormatException e) {
                log.debug("Unreadable coordinates", e);
            }
        }
        throw new SimbadException("Unreadable SIMBAD answer for " + id + ": " + reply);
    }
}
