/*
 * Makes and recognizes the string ids that a remote call sends in place of an input stream: a
 * fixed prefix followed by a random UUID.
 */
package com.calrovik.client.kmbus;

import java.util.UUID;

/**
*  <p>
* 标题: KMBus Android Client - 流标识
* 说明: 远程调用中代替输入流传递的标识
* </p>
*/
public class KMBusClientStreamManager {

	private static final String STREAM_PREFIX = "KMBusStream:";

	/**
	 * 产生新的流标识
	 */
	public static String createStreamId() {
		return STREAM_PREFIX + UUID.randomUUID();
	}

	/**
	 * 是否为createStreamId产生的流标识
	 */
	public static boolean isStreamId(Object value) {
		if (!(value instanceof String)) {
			return false;
		}
		// UUID.toString gives lowercase 8-4-4-4-12 hex, so every createStreamId result matches,
		// and matches() tests the whole string rather than a part of it.
		return ((String) value).matches(STREAM_PREFIX + "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
	}

}
