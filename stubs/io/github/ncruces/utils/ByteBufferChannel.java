/*
 * Stand-in for io.github.ncruces.utils (not served), written from the app's callers: a byte
 * channel over a ByteBuffer, with a position that can be moved, as a file channel's.
 */
package io.github.ncruces.utils;

import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

public final class ByteBufferChannel implements ByteChannel {
    private final ByteBuffer buffer;
    private boolean open = true;

    public ByteBufferChannel(ByteBuffer buffer) {
        this.buffer = buffer.duplicate();
        this.buffer.rewind();
    }

    public long position() {
        return buffer.position();
    }

    public ByteBufferChannel position(long newPosition) {
        buffer.position((int) Math.min(newPosition, buffer.limit()));
        return this;
    }

    public long size() {
        return buffer.limit();
    }

    @Override
    public int read(ByteBuffer dst) {
        if (!buffer.hasRemaining()) return -1;
        int n = Math.min(dst.remaining(), buffer.remaining());
        ByteBuffer slice = buffer.slice();
        slice.limit(n);
        dst.put(slice);
        buffer.position(buffer.position() + n);
        return n;
    }

    @Override
    public int write(ByteBuffer src) {
        int n = src.remaining();
        buffer.put(src);
        return n;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        open = false;
    }
}
