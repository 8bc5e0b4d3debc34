/*
 * Abstract input stream over a byte buffer: subclasses take data in through write and give it out
 * through read and readRange, with the shared fields holding the buffer, positions and
 * ended/closed flags for them to manage.
 */
package com.cyveria.videoapplet;

import java.io.InputStream;

/**
 * Base class for buffered input streams.
 */
abstract class DataSource extends InputStream
{
  byte[] buffer;
  int bufferLength;
  int position = 0;
  int markPos = 0;

  int start = 0;
  int end = 0;
  int count;
  boolean ended = false;
  boolean closed;
  static final int DEFAULT_LIMIT = 50;

  public abstract int write(byte[] bytes, int size);

  @Override
  public abstract int read();

  /**
   * InputStream's reset is not abstract; redeclaring it here forces every subclass to supply its
   * own.
   */
  @Override
  public abstract void reset();

  public abstract void prepareRead();
  public abstract void flush();

  public abstract byte[] readRange(int offset, int len);

  public abstract int getSize();
}
