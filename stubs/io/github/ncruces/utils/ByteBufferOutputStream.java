/*
 * Stand-in for io.github.ncruces.utils (not served), written from the app's callers: an output
 * stream that grows a ByteBuffer, handed out without a copy.
 */
package io.github.ncruces.utils;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public final class ByteBufferOutputStream extends OutputStream {
    private ByteBuffer buffer;

    public ByteBufferOutputStream() {
        this(8192);
    }

    public ByteBufferOutputStream(int size) {
        buffer = ByteBuffer.allocate(Math.max(size, 16));
    }

    private void ensure(int more) {
        if (buffer.remaining() < more) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + more));
            buffer.flip();
            grown.put(buffer);
            buffer = grown;
        }
    }

    @Override
    public void write(int b) {
        ensure(1);
        buffer.put((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensure(len);
        buffer.put(b, off, len);
    }

    /**
     * The bytes written so far, from position 0 to the limit.
     */
    public ByteBuffer toByteBuffer() {
        ByteBuffer result = buffer.duplicate();
        result.flip();
        return result;
    }
}
