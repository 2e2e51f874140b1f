/*
 * Static string helpers: a boolean parser, a generator of random lowercase strings and
 * 16-character ids, path normalisation to "/" separators, and two splitters that return a path's
 * last segment or everything before it. getName and getParentPath pass input through parsePath
 * when it has a backslash, a "//" or a trailing separator; otherwise they split the raw string on
 * its last "/".
 */
package com.calrovik.utils;

/**
 * 功能：一些有关String的常用操作类
 * */
public class KStringTools {
	/** 数组，用于存储自动产生的字符串中存储的字符 */
	private static char[] takeArr = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',
			'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };

	/**
	 * 将字符串转换为boolean类型
	 */
	public static boolean toBoolean(String value) {
		return toBoolean(value, false);
	}

	/**
	 * 将字符串转换为boolean类型
	 */
	public static boolean toBoolean(String value, boolean defaultValue) {
		// Only null or empty input returns defaultValue; after trimming, Boolean.parseBoolean
		// gives true just for "true" in any case, so "yes" or "  " give false even when
		// defaultValue is true.
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		try {
			value = value.trim();
			return Boolean.parseBoolean(value);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * 获取文件的名字,只获得文件的名字，不含路径
	 */
	public static String getName(String strFile) {
		String strRc = "";
		String strTemp = null;
		int nPos = -1;
		if (strFile == null) {
			return "";
		}
		if (strFile.length() == 0) {
			return strFile;
		}
		if (strFile.equals("/")) {
			return "";
		}
		// Normalise only when the separators need fixing: "C:\dir\a.txt" becomes "C:/dir/a.txt"
		// and yields "a.txt", while "a/b/" becomes "a/b" and yields "b".
		if (strFile.indexOf("\\") >= 0 || strFile.indexOf("//") >= 0 || strFile.endsWith("/") || strFile.endsWith("\\")) {
			strTemp = parsePath(strFile);
			if (strTemp.endsWith("/")) {
				strTemp = strTemp.substring(0, strTemp.length() - 1);
			}
		}
		if (strTemp == null) {
			nPos = strFile.lastIndexOf("/");
			if (nPos >= 0) {
				strRc = strFile.substring(nPos + 1);
			} else {
				strRc = strFile;
			}
		} else {
			nPos = strTemp.lastIndexOf("/");
			if (nPos >= 0) {
				strRc = strTemp.substring(nPos + 1);
			} else {
				strRc = strTemp;
			}
		}

		return strRc;
	}

	/**
	 * 产生指定长度的随机字符串
	 */
	public static String getRandomString(int len) {
		int i, cnt, num;
		num = takeArr.length;
		char[] rc = new char[len];
		for (cnt = 0, i = 0; i < len; i++) {
			// Math.random() lies in [0,1), so the floor of 26 times it is always an index from 0
			// to 25; a negative len fails when the array is created.
			int p = (int) (num * Math.random()); // 取得随机数组的下标
			rc[cnt++] = takeArr[p];
		}
		return new String(rc);
	}

	/**
	 * 产生Id：16位长度的随机字符串
	 */
	public static String getRandomId() {
		return getRandomString(16);
	}

	/**
	 * 变为标准的路径,将所有的分隔符修改为"/"
	 * 
	 * @param strPath 路径字符串
	 */
	public static String parsePath(String strPath) {
		if (strPath == null || strPath.length() == 0) {
			return "";
		}

		String strRc = "";
		if (strPath.indexOf("\\") >= 0) {
			// replaceAll takes a regex, and this pattern matches one literal backslash.
			strRc = strPath.replaceAll("\\\\", "/");
			// A single replaceAll pass turns "////" into "//", so it repeats until no doubled
			// slash is left.
			while (strRc.indexOf("//") >= 0) {
				strRc = strRc.replaceAll("//", "/");
			}
			if (strRc.endsWith("/") && !strRc.equals("/")) {
				strRc = strRc.substring(0, strRc.length() - 1);
			}
		} else if (strPath.indexOf("//") >= 0) {
			strRc = strPath.replaceAll("//", "/");
			while (strRc.indexOf("//") >= 0) {
				strRc = strRc.replaceAll("//", "/");
			}
			if (strRc.endsWith("/") && !strRc.equals("/")) {
				strRc = strRc.substring(0, strRc.length() - 1);
			}
		} else {
			strRc = strPath;
			if (strRc.endsWith("/") && !strRc.equals("/")) {
				strRc = strRc.substring(0, strRc.length() - 1);
			}
		}
		return strRc;
	}

	/**
	 * 获取路径某个文件的父路径
	 */
	public static String getParentPath(String strFile) {
		String strRc = null;
		String strTemp = null;
		int nPos = -1;
		if (strFile == null) {
			return strFile;
		}
		if (strFile.length() == 0) {
			return strFile;
		}
		if (strFile.indexOf("\\") >= 0 || strFile.indexOf("//") >= 0 || strFile.endsWith("/") || strFile.endsWith("\\")) {
			strTemp = KStringTools.parsePath(strFile);
			if (strTemp.endsWith("/")) {
				strTemp = strTemp.substring(0, strTemp.length() - 1);
			}
		}
		if (strTemp == null) {
			if (strFile.equals("/")) {
				return "";
			}
			nPos = strFile.lastIndexOf("/");
			// No slash means an empty parent, and a slash at index 0 means the parent is the root:
			// "/file" gives "/".
			if (nPos < 0) {
				strRc = "";
			} else if (nPos == 0) {
				strRc = "/";
			} else {
				strRc = strFile.substring(0, nPos);
			}
		} else {
			if (strTemp.equals("/")) {
				return "";
			}
			nPos = strTemp.lastIndexOf("/");
			if (nPos < 0) {
				strRc = "";
			} else if (nPos == 0) {
				strRc = "/";
			} else {
				strRc = strTemp.substring(0, nPos);
			}
		}

		return strRc;
	}

	/**
	 * 获取二维数组的第一列
	 */
	public static String[] getFirstCol(String[][] ret) {
		String[] strRc = null;
		if (ret == null) {
			return null;
		}
		try {
			strRc = new String[ret.length];
			for (int i = 0; i < ret.length; i++) {
				strRc[i] = ret[i][0];
			}
		} catch (Exception e) {
			KLog.error(e);
		}
		return strRc;
	}

}
