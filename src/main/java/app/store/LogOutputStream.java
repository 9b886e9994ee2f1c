/*
 * Wraps a FileOutputStream and forwards every write and flush to it but ignores close, so the
 * underlying file stays open. Closing the wrapped stream is left to whoever created it.
 */
package app.store;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;

public final class LogOutputStream extends OutputStream {
    public final FileOutputStream stream;

    public LogOutputStream(FileOutputStream stream) {
        this.stream = stream;
    }

    @Override
    public final void close() {
        // Does not close the wrapped stream
    }

    @Override
    public final void flush() throws IOException {
        stream.flush();
    }

    @Override
    public final void write(int oneByte) throws IOException {
        stream.write(oneByte);
    }

    @Override
    public final void write(byte[] b) throws IOException {
        Intrinsics.checkNotNullParameter(b, "b");
        stream.write(b);
    }

    @Override
    public final void write (byte[] bytes, int off, int len) throws IOException {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        stream.write(bytes, off, len);
    }
}
