/* Stand-in of the platform's KDBizException (host platform, not rebuilt): a business error whose message is shown to the user. */
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
