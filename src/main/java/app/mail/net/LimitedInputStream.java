/*
 * Caps how many bytes can be taken from a wrapped stream. Every read and skip draws down one
 * shared remaining count, and once that count reaches zero the reads report end of stream. Mark
 * and reset save and restore the count along with the wrapped stream's position, so replayed bytes
 * are not charged twice.
 */
package app.mail.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stream that hands out at most a fixed number of bytes of the wrapped stream. */
public final class LimitedInputStream extends FilterInputStream {
    /**
     * remaining is the byte budget left; markPosition holds the value remaining had at the last
     * mark, or -1 when no mark was set.
     */
    public long markPosition, remaining;

    public LimitedInputStream(InputStream in) {
        super(in);
        markPosition = -1;
        // 1 MiB plus one byte
        remaining = 1048577L;
    }

    @Override
    public final int available() throws IOException {
        return (int) Math.min(in.available(), remaining);
    }

    @Override
    public final synchronized void mark(int readlimit) {
        in.mark(readlimit);
        markPosition = remaining;
    }

    @Override
    public final synchronized void reset() throws IOException {
        if (!in.markSupported()) {
            throw new IOException("Mark not supported");
        }
        if (markPosition == -1) {
            throw new IOException("Mark not set");
        }
        in.reset();
        remaining = markPosition;
    }

    @Override
    public final long skip(long n) throws IOException {
        long skipped = in.skip(Math.min(n, remaining));
        remaining -= skipped;
        return skipped;
    }

    @Override
    public final int read() throws IOException {
        if (remaining == 0) {
            return -1;
        }
        int r = in.read();
        if (r != -1) {
            remaining -= 1;
        }
        return r;
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        if (remaining == 0) {
            return -1;
        }
        // The request is clipped to the budget, so with 10 bytes left a 4096-byte read asks the
        // wrapped stream for at most 10; the min fits an int because len does.
        int r = in.read(b, off, (int) Math.min(len, remaining));
        if (r != -1) {
            remaining -= r;
        }
        return r;
    }
}
