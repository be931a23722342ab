package esa.isoc.fd;

/**
 * Thrown when Flight Dynamics can't answer a query.
 */
public class FDException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message
     *            what went wrong
     */
    public FDException(String message) {
        super(message);
    }

    /**
     * @param message
     *            what went wrong
     * @param cause
     *            the underlying failure
     */
    public FDException(String message, Throwable cause) {
        super(message, cause);
    }
}
