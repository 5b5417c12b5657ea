/*
 * Gives a FileChannel and a ByteBufferChannel one seekable channel interface, so archive code can
 * read from either one the same way. The static from() overloads choose the wrapper by argument
 * type. Each wrapper forwards every call unchanged to the channel it holds, and closing a wrapper
 * closes that channel. position(long) returns the underlying channel, not the wrapper.
 */
package com.dratania.docsviewer.comic;

import io.github.ncruces.utils.ByteBufferChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.FileChannel;

interface SeekableByteChannel extends ByteChannel {

  long position() throws IOException;
  /**
   * Returns the delegate itself, so any calls chained on the result reach the wrapped channel
   * directly.
   */
  ByteChannel position(long newPosition) throws IOException;
  long size() throws IOException;

  static SeekableByteChannel from(FileChannel imp) {
    return new SeekableFileChannel(imp);
  }

  static SeekableByteChannel from(ByteBufferChannel imp) {
    return new SeekableByteBufferChannel(imp);
  }

  /**
   * Forwards to a FileChannel, passing its IOExceptions through unchanged.
   */
  final class SeekableFileChannel implements SeekableByteChannel {
    private final FileChannel delegate;

    public SeekableFileChannel(FileChannel delegate) {
      this.delegate = delegate;
    }

    @Override
    public void close() throws IOException {
      delegate.close();
    }

    @Override
    public boolean isOpen() {
      return delegate.isOpen();
    }

    @Override
    public long position() throws IOException {
      return delegate.position();
    }

    private FileChannel seekTo(long newPosition) throws IOException {
      return delegate.position(newPosition);
    }

    @Override
    public ByteChannel position(long newPosition) throws IOException {
      return seekTo(newPosition);
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
      return delegate.read(dst);
    }

    @Override
    public long size() throws IOException {
      return delegate.size();
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
      return delegate.write(src);
    }
  }

  /**
   * Forwards to a ByteBufferChannel; its methods declare no IOException here, except
   * position(long), which keeps the interface's throws clause.
   */
  final class SeekableByteBufferChannel implements SeekableByteChannel {
    private final ByteBufferChannel delegate;

    public SeekableByteBufferChannel(ByteBufferChannel delegate) {
      this.delegate = delegate;
    }

    @Override
    public void close() {
      delegate.close();
    }

    @Override
    public boolean isOpen() {
      return delegate.isOpen();
    }

    @Override
    public long position() {
      return delegate.position();
    }

    private ByteBufferChannel seekTo(long newPosition) {
      return delegate.position(newPosition);
    }

    @Override
    public ByteChannel position(long newPosition) throws IOException {
      return seekTo(newPosition);
    }

    @Override
    public int read(ByteBuffer dst) {
      return delegate.read(dst);
    }

    @Override
    public long size() {
      return delegate.size();
    }

    @Override
    public int write(ByteBuffer src) {
      return delegate.write(src);
    }
  }
}
