/*
 * Converts between JSON text and Java arrays or maps with org.json, catching every exception. The
 * parse methods return null for bad or empty input, and the build methods return "[]" or "{}"
 * instead.
 */
package com.calrovik.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Json处理类
 */
public class KWJsonTools {

	/**
	 * 将JSONArray转为String数组
	 */
	public static String[] Json2Array(String strJson) {
		String rc[] = null;
		try {
			JSONArray array = new JSONArray(strJson);
			// An empty array is reported as null, the same as unparsable text.
			if (array.length() <= 0) {
				return null;
			}
			rc = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				// optString turns each element, including nested arrays or objects, into its
				// string form.
				rc[i] = array.optString(i);
			}
			return rc;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 将String数组转为JSONArray串
	 */
	public static String Array2Json(String[] value) {
		try {
			Collection<Object> arrayList = new ArrayList<Object>();
			if (value != null) {
				for (int i = 0; i < value.length; i++) {
					arrayList.add(value[i]);
				}
			}
			// A null array leaves the list empty, so the result is "[]".
			return new JSONArray(arrayList).toString();
		} catch (Exception ex) {
			return "[]";
		}
	}

	/**
	 * 将Json串变为map结构
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map Json2Map(String strJson) {
		try {
			Map map = null;
			JSONObject jsonObject = new JSONObject(strJson);
			Iterator<String> ks = jsonObject.keys();
			map = new HashMap();
			while (ks.hasNext()) {
				String propertyName = ks.next();
				// Only top-level keys are copied; nested values stay as JSONObject or JSONArray.
				map.put(propertyName, jsonObject.get(propertyName));
			}
			if (map.size() == 0) {
				return null;
			}
			return map;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * 将map结构变为Json串
	 */
	@SuppressWarnings({ "rawtypes" })
	public static String Map2Json(Map map) {
		try {
			JSONObject json = new JSONObject(map);
			return json.toString();
		} catch (Exception ex) {
			return "{}";
		}
	}

}
