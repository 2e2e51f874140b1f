/*
 * Empty stream whose read always reports end of stream (-1).
 */
package com.calrovik.utils;

import java.io.InputStream;

class KHttpClosedInputStream extends InputStream
{
	public static final KHttpClosedInputStream CLOSED_INPUT_STREAM = new KHttpClosedInputStream();

	public int read()
	{
		return -1;
	}
}
