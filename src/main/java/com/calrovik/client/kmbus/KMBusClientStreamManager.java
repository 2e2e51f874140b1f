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
		String id = (String) value;
		if (!id.startsWith(STREAM_PREFIX)) {
			return false;
		}
		try {
			return UUID.fromString(id.substring(STREAM_PREFIX.length())).toString().equals(id.substring(STREAM_PREFIX.length()));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

}
