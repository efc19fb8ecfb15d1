/*
 * Reads the wrapped stream in 4096-byte chunks and serves reads from that buffer.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** A buffered stream over another; closing it closes the other. */
public final class BufferedInput extends InputStream {
    private final InputStream in;
    private final byte[] buf = new byte[4096];
    private int pos, count;

    public BufferedInput(InputStream in) {
        this.in = in;
    }

    /**
     * Refills only when the buffer is used up; a -1 from the stream becomes count 0, so fill
     * returns false at the end.
     */
    private boolean fill() throws IOException {
        if (this.pos >= this.count) {
            this.pos = 0;
            this.count = Math.max(0, this.in.read(this.buf, 0, this.buf.length));
        }
        return this.pos < this.count;
    }

    public final int read() throws IOException {
        // & 0xff gives 0 to 255, so -1 can only mean the end.
        return fill() ? this.buf[this.pos++] & 0xff : -1;
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // Returns at most what is buffered; e.g. 100 bytes left and len 500 gives 100, without a
        // second read.
        int n = Math.min(len, this.count - this.pos);
        System.arraycopy(this.buf, this.pos, b, off, n);
        this.pos += n;
        return n;
    }

    public final int available() throws IOException {
        // Adds the buffered bytes to what the wrapped stream reports.
        return this.count - this.pos + this.in.available();
    }

    public final void close() throws IOException {
        this.in.close();
    }
}
