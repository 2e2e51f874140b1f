/*
 * An InputStream that is always at end of stream: every single-byte read returns -1 and reads
 * nothing.
 */
package com.calrovik.client.kmbus;

import java.io.InputStream;

/**
*  <p>
* 标题: KMBus Android Client - 关闭流
* 说明:
* </p>
*/
class ClosedInputStream extends InputStream {
	/**
	 * 关闭流
	 */
	public static final ClosedInputStream CLOSED_INPUT_STREAM = new ClosedInputStream();

	/**
	 * Closed的读取
	 */
	public int read() {
		return -1;
	}

}
