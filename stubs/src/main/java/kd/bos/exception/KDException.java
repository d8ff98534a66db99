/* Stand-in of the platform's KDException (host platform, not rebuilt). */
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause) {
        super(cause);
    }
}
