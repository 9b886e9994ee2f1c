package app.trace;

/**
 * Shortens a stack trace (ColorDialogHelper in its filter form, StackTraceLimiter).
 */
public interface StackTraceFilter {
    StackTraceElement[] filter(StackTraceElement[] elements);
}
