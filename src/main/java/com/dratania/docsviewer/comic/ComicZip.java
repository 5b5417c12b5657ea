/*
 * Finds the end record by scanning the file's tail backwards, then reads the central directory it
 * points to. Each picture entry that is stored or deflated becomes a Page, and the pages are
 * sorted by name. getPageStream reads a page's local header to find where its data starts. All
 * reads share one channel that is repositioned for each read, and closing this also closes the
 * descriptor it was given.
 */
package com.dratania.docsviewer.comic;

import android.content.res.AssetFileDescriptor;

import com.dratania.utils.Utils;

import io.github.ncruces.utils.ByteBufferChannel;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/**
 * Reads a comic book zip through its central directory. Its pages are the archive's pictures in
 * name order; folders and other files are skipped.
 */
final class ComicZip implements AutoCloseable {
  /**
   * Record signatures, compared with little-endian ints read from the file.
   */
  private static final int EOCD = 0x06054b50, CENTRAL = 0x02014b50, LOCAL = 0x04034b50;
  /**
   * Compression methods; entries using any other method are dropped.
   */
  private static final int STORED = 0, DEFLATED = 8;

  static final class Page {
    final String name;
    final int method;
    final long compressedSize, localOffset;

    Page(String name, int method, long compressedSize, long localOffset) {
      this.name = name;
      this.method = method;
      this.compressedSize = compressedSize;
      this.localOffset = localOffset;
    }
  }

  final Page[] pages;
  private final AssetFileDescriptor fd;
  private final SeekableByteChannel channel;

  ComicZip(AssetFileDescriptor fd) throws IOException {
    this.fd = fd;
    // A plain file is read where it lies; anything else is read into memory first.
    channel = Utils.isFile(fd)
      ? SeekableByteChannel.from(((FileInputStream) fd.createInputStream()).getChannel())
      : SeekableByteChannel.from(new ByteBufferChannel(Utils.toByteBuffer(fd)));
    // On a failed read the channel and descriptor are closed before the error propagates.
    try {
      pages = readPages();
    } catch (IOException | RuntimeException e) {
      close();
      throw e;
    }
  }

  private Page[] readPages() throws IOException {
    // The end record is in the last 22 bytes, or up to 64 KiB before them when it has a comment.
    long size = channel.size();
    // A 100-byte file is read whole; a larger one gives its last 65557 bytes.
    int tail = (int) Math.min(size, 22 + 65535);
    ByteBuffer end = read(size - tail, tail);
    int eocd = -1;
    // Starts at the last offset where a 22-byte record fits and moves backwards, so the record
    // nearest the end wins. With fewer than 22 bytes the loop never runs and the exception
    // follows.
    for (int i = tail - 22; i >= 0; i--) {
      if (end.getInt(i) == EOCD) {
        eocd = i;
        break;
      }
    }
    if (eocd < 0) throw new ZipException("no end of central directory");
    // The total entry count, directory size and directory offset are at 10, 12 and 16; the masks
    // read them unsigned.
    int count = end.getShort(eocd + 10) & 0xFFFF;
    long cdSize = end.getInt(eocd + 12) & 0xFFFFFFFFL;
    long cdOffset = end.getInt(eocd + 16) & 0xFFFFFFFFL;

    ByteBuffer cd = read(cdOffset, (int) cdSize);
    ArrayList<Page> pages = new ArrayList<>();
    for (int i = 0, pos = 0; i < count; i++) {
      if (cd.getInt(pos) != CENTRAL) throw new ZipException("bad central directory");
      int method = cd.getShort(pos + 10) & 0xFFFF;
      long compressedSize = cd.getInt(pos + 20) & 0xFFFFFFFFL;
      int nameLength = cd.getShort(pos + 28) & 0xFFFF;
      int extraLength = cd.getShort(pos + 30) & 0xFFFF;
      int commentLength = cd.getShort(pos + 32) & 0xFFFF;
      long localOffset = cd.getInt(pos + 42) & 0xFFFFFFFFL;
      byte[] name = new byte[nameLength];
      cd.position(pos + 46);
      cd.get(name);
      // Flag bit 0x800 marks a UTF-8 name. Otherwise each byte maps to one ISO-8859-1 character.
      String entry = new String(name, (cd.getShort(pos + 8) & 0x800) != 0
        ? java.nio.charset.StandardCharsets.UTF_8 : java.nio.charset.StandardCharsets.ISO_8859_1);
      if (isPicture(entry) && (method == STORED || method == DEFLATED)) {
        pages.add(new Page(entry, method, compressedSize, localOffset));
      }
      // The 46 fixed bytes plus the three variable fields; a 10-byte name with no extra or comment
      // moves pos by 56.
      pos += 46 + nameLength + extraLength + commentLength;
    }
    // Ordinal string order: "p10.jpg" sorts before "p2.jpg", and capitals before lower case.
    pages.sort((a, b) -> a.name.compareTo(b.name));
    return pages.toArray(new Page[0]);
  }

  private static boolean isPicture(String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    return !lower.endsWith("/") && (lower.endsWith(".jpg") || lower.endsWith(".jpeg")
      || lower.endsWith(".png") || lower.endsWith(".gif") || lower.endsWith(".bmp")
      || lower.endsWith(".webp"));
  }

  /**
   * Loops because a channel read may return fewer bytes than asked. The flip leaves the buffer
   * readable from 0, and its backing array is exactly length bytes long.
   */
  private ByteBuffer read(long position, int length) throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
    channel.position(position);
    while (buffer.hasRemaining()) {
      if (channel.read(buffer) < 0) throw new EOFException();
    }
    buffer.flip();
    return buffer;
  }

  /**
   * The page's picture, read whole from the archive.
   */
  InputStream getPageStream(int index) throws IOException {
    Page page = pages[index];
    ByteBuffer local = read(page.localOffset, 30);
    if (local.getInt(0) != LOCAL) throw new ZipException("bad local header");
    // The local name and extra lengths at 26 and 28 can differ from the central ones, so they are
    // read here. Offset 1000 with a 9-byte name and a 4-byte extra puts the data at 1043.
    long data = page.localOffset + 30 + (local.getShort(26) & 0xFFFF) + (local.getShort(28) & 0xFFFF);
    InputStream in = new ByteArrayInputStream(read(data, (int) page.compressedSize).array());
    // Zip stores raw deflate data without a zlib header, hence the nowrap Inflater.
    return page.method == DEFLATED ? new InflaterInputStream(in, new Inflater(true)) : in;
  }

  @Override
  public void close() throws IOException {
    // The descriptor closes after the channel, even when closing the channel throws.
    try (AssetFileDescriptor ignored = fd) {
      channel.close();
    }
  }
}
