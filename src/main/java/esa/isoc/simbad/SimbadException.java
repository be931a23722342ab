package esa.isoc.simbad;

/**
 * Thrown when the SIMBAD name service can't resolve a source name.
 */
public class SimbadException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            what went wrong
     */
    public SimbadException(String message) {
        super(message);
    }

    /**
     * @param message
     *            what went wrong
     * @param cause
     *            the underlying failure
     */
    public SimbadException(String message, Throwable cause) {
        super(message, cause);
    }
}
