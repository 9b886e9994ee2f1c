package app.util;

import java.util.Arrays;

import app.trace.StackTraceFilter;

/**
 * Last filter of ColorDialogHelper's chain: a trace longer than maxSize keeps its first and its last
 * maxSize / 2 elements.
 */
public final class StackTraceLimiter implements StackTraceFilter {
    public final int maxSize;
    public final int kind;

    public StackTraceLimiter(int maxSize, int kind) {
        this.maxSize = maxSize;
        this.kind = kind;
    }

    @Override
    public StackTraceElement[] filter(StackTraceElement[] elements) {
        if (elements.length <= maxSize)
            return elements;
        final int head = maxSize / 2;
        final int tail = maxSize - head;
        StackTraceElement[] trimmed = Arrays.copyOf(elements, maxSize);
        System.arraycopy(elements, elements.length - tail, trimmed, head, tail);
        return trimmed;
    }
}
