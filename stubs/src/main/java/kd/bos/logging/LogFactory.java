/* Stand-in of the platform's LogFactory (host platform, not rebuilt): logs through java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            public void info(String message) {
                // Info messages are logged at FINE, which java.util.logging hides under its
                // default INFO level, unlike the platform's log, which records them at info level.
                logger.fine(message);
            }

            public void info(String format, Object... args) {
                String message = format;
                for (Object arg : args) {
                    message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                logger.fine(message);
            }

            public void warn(String message) {
                logger.warning(message);
            }

            public void error(String message) {
                logger.severe(message);
            }

            public void error(Throwable error) {
                logger.log(Level.SEVERE, error.getMessage(), error);
            }

            public void error(String message, Throwable error) {
                logger.log(Level.SEVERE, message, error);
            }
        };
    }
}
