package esa.isoc.simbad;

/**
 * Thrown when the SIMBAD name service answers that a source name is unknown.
 */
public class UnknownSourceException extends SimbadException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            what went wrong
     */
    public UnknownSourceException(String message) {
        super(message);
    }
}
