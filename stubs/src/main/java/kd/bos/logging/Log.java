/* Stand-in of the platform's Log (host platform, not rebuilt). */
package kd.bos.logging;

public interface Log {
    void info(String message);

    /** The message with each "{}" replaced by the next argument. */
    void info(String format, Object... args);

    void warn(String message);

    void error(String message);

    void error(Throwable error);

    void error(String message, Throwable error);
}
