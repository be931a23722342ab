package esa.isoc.tvp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configuration class for EAIMS Utilities.
 * 
 */
public class Config {

    private static final Log log = LogFactory.getLog(Config.class.getName());

    /** Singleton instance of this class. */
    private static Config instance = null;

    /** Name of main properties file. */
    public static String PROP_FILE_NAME = "eaims.properties";

    /** Singleton instance of Java properties. */
    private Properties props;

    /**
     * Private constructor enforcing singleton pattern.
     */
    private Config() {
        initProps();
    }

    /**
     * Returns an instance of the configuration.
     * 
     * @return an instance of the configuration
     */
    public final synchronized static Config getInstance() {
        // Created lazily on first call; synchronisation ensures a single instance, so the file is
        // read once.
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /**
     * Loads the configuration properties.
     */
    private void initProps() {
        try {
            // The file is resolved against the working directory (user.dir), not the classpath. If
            // it cannot be read, the exception is logged below and rethrown, so no instance is made.
            InputStream inputStream = getPropertiesFile(PROP_FILE_NAME)
                            .openStream();
            if (inputStream == null) {
                log.debug("Could not find default file " + PROP_FILE_NAME
                                + " on classpath:\n"
                                + System.getProperty("java.class.path"));
                throw new RuntimeException("Could not find " + PROP_FILE_NAME
                                + " in classpath.");
            }
            // This URL is rebuilt only to log its path; the stream above was opened from an equal
            // URL.
            String propertiesFilename = getPropertiesFile(PROP_FILE_NAME)
                            .getFile();
            try {
                log.debug("Using properties file: " + propertiesFilename);
                props = new Properties();
                props.load(inputStream);

            } finally {
                // Closed in finally so the stream is released even when load fails.
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException("Could not read " + PROP_FILE_NAME + ": " + e.getMessage(), e);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException("Could not read " + PROP_FILE_NAME + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns a URL to the properties file.
     * 
     * @param name
     *            the name of the properties file
     * @return a URL to the properties file
     */
    private URL getPropertiesFile(String name) {
        URL url = null;
        // Look for the file in user.dir.
        try {
            // The name is appended after '/' without encoding, e.g. user.dir /opt/app gives
            // file:/opt/app/eaims.properties.
            url = new URL("file:" + System.getProperty("user.dir") + "/" + name);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Returns a property.
     * 
     * @param propertyName
     *            the property name
     * @return the property value
     */
    public String getProperty(String propertyName) {
        return props.getProperty(propertyName);
    }

    /**
     * Returns a property as a <code>double</code>.
     * 
     * @param propertyName
     *            the name of a property
     * @return property value as a double
     */
    public double getDouble(String propertyName) {
        try {
            // A missing property passes null to parseDouble, which throws NullPointerException and
            // so skips this log.
            return Double.parseDouble(props.getProperty(propertyName));
        } catch (NumberFormatException e) {
            log.error("NumberFormatException reading value of property "
                            + propertyName + " as double.", e);
            throw e;
        }
    }

    /**
     * Returns a property as an <code>int</code>.
     * 
     * @param propertyName
     *            the name of a property
     * @return property value as a int
     */
    public int getInt(String propertyName) {
        try {
            // A missing property makes parseInt throw NumberFormatException, so it is logged here
            // like a malformed value.
            return Integer.parseInt(props.getProperty(propertyName));
        } catch (NumberFormatException e) {
            log.error("NumberFormatException reading value of property "
                            + propertyName + " as int.", e);
            throw e;
        }
    }

}
