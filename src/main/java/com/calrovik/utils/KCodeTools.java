/*
 * Encodes a string's UTF-8 bytes as one unbroken Base64 line, since NO_WRAP leaves out line
 * breaks.
 */
package com.calrovik.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 功能：编码转换
 * */
public class KCodeTools {

	/**
	 * 将字符串的UTF-8字节编码为BASE64（不换行）
	 */
	public static String encodeBASE64(String value) {
		return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

}
