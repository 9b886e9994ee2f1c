/*
 * Chainable writer for string and boolean values; each call returns a ValueWriter and may throw
 * IOException.
 */
package app.descriptor;

import java.io.IOException;

public interface ValueWriter {
    ValueWriter writeString(String str) throws IOException;

    ValueWriter writeBoolean(boolean z) throws IOException;
}
