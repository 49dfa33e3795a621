package net.jallelio.textone.platform;

/**
 * Logging as the core, storage and connection layers see it; the platform gives the implementation.
 */
public interface Log {

    /**
     * Lets callers skip building debug text that would not be written.
     */
    boolean isDebugEnabled();

    void debug(String message);

    void debug(String message, Throwable t);

    void info(String message);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);
}
