/*
 * Wraps an input stream so that reads can report transfer progress and so that reaching the end
 * releases the source. Each read passes its byte count to afterRead, which closes the stream on
 * -1. When a TransObject was given, afterRead also adds the count to a running total. close puts a
 * ClosedInputStream in place of the source and aborts the HttpPost if one was given.
 */
package com.calrovik.client.kmbus;

import com.calrovik.utils.TransObject;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpPost;

/**
*  <p>
* 标题: KMBus Android Client - 关闭流处理
* 说明:
* </p>
*/
public class KMBusClientInputStream extends FilterInputStream {

	private HttpPost m_HttpPost = null;
	private long m_TotalReaded = 0L;

	private TransObject m_Trans = null;

	public KMBusClientInputStream(InputStream wrapped, TransObject trans)
			throws IOException {
		super(wrapped);
		m_TotalReaded = 0L;
		m_Trans = trans;
	}

	/**
	 * Only the HttpPost is kept here, so m_Trans stays null and this stream reports no progress.
	 */
	public KMBusClientInputStream(InputStream wrapped, HttpPost post)
			throws IOException {
		super(wrapped);
		m_HttpPost = post;
	}

	protected void beforeRead(int n) throws IOException {
	}

	protected void afterRead(int n) throws IOException {
		if (n == -1) {
			close();
		} else if (n >= 0) {
			if (m_Trans != null) {
				m_TotalReaded += n;
				m_Trans.setTransReadSize(m_TotalReaded);
				m_Trans.setTransStatus("trans");
			}
		}
	}

	/**
	 * afterRead gets 1 for a byte read or -1 at the end, not the byte value, so each byte read
	 * adds one to the total.
	 */
	public int read() throws IOException {
		beforeRead(1);
		int b = in.read();
		afterRead(b != -1 ? 1 : -1);
		return b;
	}

	public int read(byte b[]) throws IOException {
		beforeRead(b != null ? b.length : 0);
		int byteread = in.read(b);
		afterRead(byteread);
		return byteread;
	}

	public int read(byte b[], int off, int len) throws IOException {
		beforeRead(len);
		int byteread = in.read(b, off, len);
		afterRead(byteread);
		return byteread;
	}

	public long skip(long n) throws IOException {
		return in.skip(n);
	}

	public int available() throws IOException {
		return super.available();
	}

	/**
	 * After close, in is a ClosedInputStream, so later reads return -1 and a second close, such as
	 * the one from finalize, does no harm.
	 */
	public void close() throws IOException {
		in.close();
		in = new ClosedInputStream();
		if (m_HttpPost != null) {
			m_HttpPost.abort();
		}
	}

	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
	}

	public synchronized void reset() throws IOException {
		in.reset();
	}

	public boolean markSupported() {
		return in.markSupported();
	}

	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
}
