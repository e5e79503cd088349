/*
 * Keeps two optional static ILogger sinks and sends each logged message to the primary first, then
 * to the secondary; a sink left unset or set to null is simply skipped.
 */
package pl.com.galmelix.crypto.common.utils;

import pl.com.galmelix.crypto.library.interfaces.ILogger;

public class CryptoLogger {

    private static ILogger primaryLogger = null;

    private static ILogger secondaryLogger = null;

    public static void setPrimaryLogger(ILogger logger) {
        primaryLogger = logger;
    }

    public static void setSecondaryLogger(ILogger logger) {
        secondaryLogger = logger;
    }

    /**
     * With neither logger set, the message is dropped without error.
     */
    public static void log(String message) {
        if (primaryLogger != null) {
            primaryLogger.write(message);
        }
        if (secondaryLogger != null) {
            secondaryLogger.write(message);
        }
    }
}
