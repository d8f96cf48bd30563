/*
 * A RandomAccessFile whose write and setLength overrides each throw IOException, so calls to them
 * fail even if the file was opened in "rw" mode. The mode passed in still reaches RandomAccessFile
 * unchanged, and reading works as usual.
 */
package com.elnenia.mcs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ReadOnlyRandomAccessFile extends RandomAccessFile {

  public ReadOnlyRandomAccessFile(String name, String mode) throws FileNotFoundException {
    super(name, mode);
  }

  public ReadOnlyRandomAccessFile(File file, String mode) throws FileNotFoundException {
    super(file, mode);
  }

  @Override
  public void write(int b) throws IOException {
    throw new IOException("Unsupported operation");
  }

  @Override
  public void write(byte[] b) throws IOException {
    throw new IOException("Unsupported operation");
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    throw new IOException("Unsupported operation");
  }

  /**
   * Blocks both truncating and extending the file.
   */
  @Override
  public void setLength(long newLength) throws IOException {
    throw new IOException("Unsupported operation");
  }
}
