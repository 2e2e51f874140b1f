/*
 * Sends HTTP POST requests through HttpURLConnection. doRequestPost writes url-encoded form fields
 * and returns the response code, body stream and connection wrapped in a KHttpConn. doUploadStream
 * sends one input stream as a multipart body and throws on any reply other than 200. Both first
 * pass the URL through getUrlIfRedirect, which swaps the host for one registered with
 * setDefaultRedirectIp in a static map shared by all calls. An IOException during the exchange
 * disconnects the connection before it is rethrown.
 */
package com.calrovik.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KHttpTools
{
	public static interface KHttpConn
	{
		public abstract void close();

		public abstract InputStream getResponseStream();

		public abstract String getResponseString();

		public abstract int getResponseCode();

		public abstract Map<String, List<String>> getResponseHeaders();
	}

	public static KHttpConn doRequestPost(String url, Map params) throws Exception
	{
		return doRequestPost(url, params, null);
	}

	public static KHttpConn doRequestPost(String url, Map params, Map headers) throws Exception
	{
		return doRequestPost(url, params, headers, 15000, 15000);
	}

	public static KHttpConn doRequestPost(String url, Map params, Map headers, int connnect_timeout, int read_timeout) throws Exception
	{
		URL myurl = new URL(getUrlIfRedirect(url));

		HttpURLConnection httpConnection = (HttpURLConnection) myurl.openConnection();
		httpConnection.setRequestMethod("POST");
		httpConnection.setDoOutput(true);
		httpConnection.setDoInput(true);
		httpConnection.setUseCaches(false);
		httpConnection.setConnectTimeout(connnect_timeout);
		httpConnection.setReadTimeout(read_timeout);

		// Headers must be set before connect, because HttpURLConnection rejects request properties
		// once connected; keys and values must be Strings or the cast throws.
		if (headers != null)
		{
			Iterator it = headers.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry) it.next();

				String key = (String) entry.getKey();
				String value = (String) entry.getValue();

				httpConnection.setRequestProperty(key, value);
			}
		}

		try
		{
			httpConnection.connect();

			StringBuffer requestbuf = new StringBuffer();
			if (params != null)
			{
				Iterator it = params.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry entry = (Map.Entry) it.next();

					String key = (String) entry.getKey();
					String value = (String) entry.getValue();

					key = URLEncoder.encode(key, "utf-8");
					value = URLEncoder.encode(value, "utf-8");

					// A pair whose encoded key or value is empty is dropped, so {a:"1", b:""}
					// gives the body a=1. A null value throws inside URLEncoder.encode.
					if (key != null && key.length() != 0 && value != null && value.length() != 0)
					{
						if (requestbuf.length() > 0)
							requestbuf.append("&");

						requestbuf.append(key);
						requestbuf.append("=");
						requestbuf.append(value);
					}
				}
			}

			if (requestbuf.length() > 0)
			{
				OutputStream ouputstream = httpConnection.getOutputStream();
				ouputstream.write(requestbuf.toString().getBytes());
				ouputstream.flush();
				ouputstream.close();
			}

			int responseCode = httpConnection.getResponseCode();

			InputStream inputstream = null;
			// 200 and 206 read the normal body; every other code reads the error stream, which can
			// be null when the server sent no body.
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL)
			{
				inputstream = httpConnection.getInputStream();
			}
			else
			{
				inputstream = httpConnection.getErrorStream();
			}

			// On this path the connection is left open and handed over together with the stream.
			return new KDefaultHttpConn(responseCode, inputstream, httpConnection);
		}
		catch (IOException e)
		{
			httpConnection.disconnect();
			throw e;
		}
	}

	public static void doUploadStream(String url, InputStream stream) throws IOException
	{
		doUploadStream(url, stream, null);
	}

	public static void doUploadStream(String url, InputStream stream, Map headers) throws IOException
	{
		int connnect_timeout = 30000;
		int read_timeout = connnect_timeout;

		doUploadStream(url, stream, headers, connnect_timeout, read_timeout);
	}

	public static void doUploadStream(String url, InputStream stream, Map headers, int connnect_timeout, int read_timeout) throws IOException
	{
		URL myurl = new URL(getUrlIfRedirect(url));

		HttpURLConnection httpConnection = (HttpURLConnection) myurl.openConnection();
		httpConnection.setRequestMethod("POST");
		httpConnection.setDoOutput(true);
		httpConnection.setDoInput(true);
		httpConnection.setUseCaches(false);
		httpConnection.setConnectTimeout(connnect_timeout);
		httpConnection.setReadTimeout(read_timeout);

		if (headers != null)
		{
			Iterator it = headers.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry) it.next();

				String key = (String) entry.getKey();
				String value = (String) entry.getValue();

				httpConnection.setRequestProperty(key, value);
			}
		}

		// The boundary is 16 random lowercase letters; it appears in the Content-Type header and
		// frames the single part.
		String BOUNDARY = getRandomString(16);// 定义数据分隔线

		httpConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

		// Chunked mode sends the body in 128 KB chunks without a known length, so
		// HttpURLConnection does not buffer the whole upload first.
		httpConnection.setChunkedStreamingMode(1024 * 128);

		httpConnection.connect();

		try
		{
			OutputStream ouputstream = httpConnection.getOutputStream();

			// The part opens with a delimiter line, field name bin, filename myfile and a blank
			// line before the raw bytes; the closing delimiter after them ends with --.
			ouputstream.write(("\r\n--" + BOUNDARY + "\r\n").getBytes());
			ouputstream.write("Content-Disposition:form-data;name=\"bin\";filename=\"myfile\"\r\n".getBytes());
			ouputstream.write("Content-Type:application/octet-stream\r\n".getBytes());
			ouputstream.write("Content-Transfer-Encoding: binary\r\n".getBytes());
			ouputstream.write("\r\n".getBytes());

			int len = 0;
			byte[] data = new byte[1024];
			while ((len = stream.read(data)) != -1)
			{
				ouputstream.write(data, 0, len);
			}

			ouputstream.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes());

			ouputstream.flush();
			ouputstream.close();

			int httpcode = httpConnection.getResponseCode();
			// Only 200 counts as success, so 206 fails here too. The error body becomes part of
			// the exception message, and that text stays empty if reading it fails.
			if (httpcode == HttpURLConnection.HTTP_OK)
			{
				httpConnection.disconnect();
			}
			else
			{
				String error = "";
				try
				{
					InputStream inputstream = httpConnection.getErrorStream();
					ByteArrayOutputStream buffOutputStream = new ByteArrayOutputStream();

					byte[] buffer = new byte[100];
					while ((len = inputstream.read(buffer, 0, 100)) > 0)
					{
						buffOutputStream.write(buffer, 0, len);
					}

					buffer = buffOutputStream.toByteArray();
					error = new String(buffer, "UTF-8");
				}
				catch (Exception e)
				{
					error = "";
				}

				// This IOException is caught just below as well, so the connection is disconnected
				// before the exception leaves the method.
				throw new IOException("Http response code=" + httpcode + ", Error=" + error);
			}
		}
		catch (IOException e)
		{
			httpConnection.disconnect();
			throw e;
		}
	}

	private static char[] takeArr =
	{ 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };

	/**
	 * Each letter is picked by scaling Math.random to the table size: 0.5 gives index
	 * (int)(0.5*26) = 13, which is 'n'.
	 */
	private static String getRandomString(int length)
	{
		char[] sArr = new char[length];

		int maxsize = takeArr.length;
		for (int i = 0; i < length; i++)
		{
			sArr[i] = takeArr[(int) (Math.random() * maxsize)];
		}

		return new String(sArr);
	}

	/**
	 * Maps a lowercased host to its lowercased replacement; every request looks it up.
	 */
	private final static HashMap<String, String> m_ServerIp_Redirectip = new HashMap<String, String>();

	public static void setDefaultRedirectIp(String serverip, String redirectip)
	{
		m_ServerIp_Redirectip.put(serverip.toLowerCase(), redirectip.toLowerCase());
	}

	private static String getUrlIfRedirect(String url)
	{
		String ip = getIpOfUrl(url);
		if (ip != null && ip.length() != 0 && m_ServerIp_Redirectip.containsKey(ip.toLowerCase()))
		{
			int pos = url.toLowerCase().indexOf(ip.toLowerCase());
			if (pos < 0)
				return url;

			String destip = m_ServerIp_Redirectip.get(ip.toLowerCase());

			url = url.substring(0, pos) + destip + url.substring(pos + ip.length());
		}

		return url;
	}

	private static String getIpOfUrl(String url)
	{
		String strIp = "";

		String urlx = url.toLowerCase();

		int pos = urlx.indexOf("//");
		if (pos > 0)
		{
			String strx = urlx.substring(pos + 2);
			int posx = strx.indexOf("/");
			if (posx < 0)
				posx = strx.length(); // no path after the host or port
			if (posx > 0)
			{
				strIp = strx.substring(0, posx);

				int posxx = strIp.indexOf(":");
				if (posxx > 0)
					strIp = strIp.substring(0, strIp.indexOf(":"));
			}
		}

		return strIp;
	}

}
