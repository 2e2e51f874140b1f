/*
 * Wraps an HTTP response body so that reaching end of stream, or an explicit close, closes the
 * inner stream, swaps in an empty one and disconnects the HttpURLConnection. Each read passes its
 * count to afterRead, which closes on -1; beforeRead is an empty hook.
 */
package com.calrovik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

class KHttpResponseInputStream extends FilterInputStream
{
	private HttpURLConnection m_UrlConn = null;
	private boolean m_isClosed = false;

	/**
	 * Creates a new KHttpResponseInputStream object
	 */
	public KHttpResponseInputStream(InputStream inStream, HttpURLConnection conn)
	{
		super(inStream);
		m_UrlConn = conn;
	}

	public boolean isClosed()
	{
		return m_isClosed;
	}

	public int read() throws IOException
	{
		beforeRead(1);
		int b = in.read();
		// Any byte value, 0 included, maps to 1, so only a real end of stream reaches afterRead as
		// -1.
		afterRead((b != -1) ? 1 : -1);
		return b;
	}

	public int read(byte[] b) throws IOException
	{
		beforeRead((b != null) ? b.length : 0);
		int n = in.read(b);
		afterRead(n);
		return n;
	}

	public int read(byte[] b, int offset, int len) throws IOException
	{
		beforeRead(len);
		int n = in.read(b, offset, len);
		afterRead(n);
		return n;
	}

	public long skip(long n) throws IOException
	{
		return in.skip(n);
	}

	public int available() throws IOException
	{
		return super.available();
	}

	public void close() throws IOException
	{
		// The flag lets end of stream, an explicit close and finalize all call close while the
		// disconnect happens once; later reads hit the empty stream and return -1.
		if (!m_isClosed)
		{
			m_isClosed = true;

			in.close();
			in = new KHttpClosedInputStream();

			if (m_UrlConn != null)
				m_UrlConn.disconnect();
		}
	}

	public synchronized void mark(int readlimit)
	{
		in.mark(readlimit);
	}

	public synchronized void reset() throws IOException
	{
		in.reset();
	}

	public boolean markSupported()
	{
		return in.markSupported();
	}

	/**
	 * Closes the stream once the end has been reached.
	 */
	protected void afterRead(int n) throws IOException
	{
		if (n == -1)
		{
			close();
		}
	}

	protected void finalize() throws Throwable
	{
		close();
		super.finalize();
	}

	protected void beforeRead(int n) throws IOException
	{
	}
}
