package com.dratania.utils;

/**
 * Ends a task whose reason is already recorded elsewhere (an adapter's or a file's error), so it
 * carries no message and no stack trace.
 */
public final class ExitException extends RuntimeException {
    public static final ExitException EXIT = new ExitException();

    private ExitException() {
        super(null, null, false, false);
    }
}
