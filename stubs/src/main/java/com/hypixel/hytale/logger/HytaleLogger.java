/*
 * Stand-in for the game server's logger: a fluent front over java.util.logging, named after the
 * class that creates it. Messages with arguments are formatted with String.format.
 */
package com.hypixel.hytale.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HytaleLogger {
    private final Logger logger;

    private HytaleLogger(Logger logger) {
        this.logger = logger;
    }

    public static HytaleLogger forEnclosingClass() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        return new HytaleLogger(Logger.getLogger(caller.getName()));
    }

    public Api at(Level level) {
        return new Api(level, null);
    }

    /** One log statement being built: its level and, optionally, the exception behind it. */
    public final class Api {
        private final Level level;
        private final Throwable cause;

        private Api(Level level, Throwable cause) {
            this.level = level;
            this.cause = cause;
        }

        public Api withCause(Throwable cause) {
            return new Api(level, cause);
        }

        public void log(String message) {
            logger.log(level, message, cause);
        }

        public void log(String format, Object... args) {
            log(String.format(format, args));
        }
    }
}
