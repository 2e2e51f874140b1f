/*
 * Wraps an input stream so that each read adds the bytes it actually returned to a running total
 * held in a TransObject, and marks the transfer "trans". Every read overload sends its real count
 * to afterRead, and end-of-stream results add nothing.
 */
package com.calrovik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class InputStreamWithMultipartProgress
  extends FilterInputStream
{
  private TransObject m_Trans = null;
  
  private long m_TotalReaded = 0L;
  
  public InputStreamWithMultipartProgress(InputStream in, TransObject trans)
    throws IOException
  {
    super(in);
    this.m_TotalReaded = 0L;
    this.m_Trans = trans;
  }
  
  public int read()
    throws IOException
  {
    beforeRead(1);
    int readed = this.in.read();
    // A single-byte read counts as 1 unless it returned -1, which afterRead then ignores.
    afterRead(readed == -1 ? -1 : 1);
    return readed;
  }
  
  public int read(byte[] b)
    throws IOException
  {
    beforeRead(b != null ? b.length : 0);
    int readed = this.in.read(b);
    afterRead(readed);
    return readed;
  }
  
  public int read(byte[] b, int off, int len)
    throws IOException
  {
    beforeRead(len);
    int readed = this.in.read(b, off, len);
    afterRead(readed);
    return readed;
  }
  
  protected void beforeRead(int size)
    throws IOException
  {}
  
  /**
   * Counts of -1 are skipped, so the stored read size stays at the bytes actually delivered. A
   * count of 0 still sets the status to "trans".
   */
  protected void afterRead(int n)
    throws IOException
  {
    if (n >= 0)
    {
      this.m_TotalReaded += n;
      this.m_Trans.setTransReadSize(this.m_TotalReaded);
      this.m_Trans.setTransStatus("trans");
    }
  }
}
