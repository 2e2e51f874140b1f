package com.calrovik.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Holds the status code and response of one HttpURLConnection. close() releases both.
 */
class KDefaultHttpConn
  implements KHttpTools.KHttpConn
{
  private int m_code = -1;
  
  private KHttpResponseInputStream m_response_inputstream = null;
  
  private HttpURLConnection m_UrlConn = null;
  
  private String m_response_string = null;
  
  public int getResponseCode()
  {
    return this.m_code;
  }
  
  public Map<String, List<String>> getResponseHeaders()
  {
    return this.m_UrlConn.getHeaderFields();
  }
  
  /**
   * Reads the rest of the body once in 100-byte chunks, closes the stream and caches the UTF-8
   * text. Later calls return the cached text. Reading stops at the first read that returns 0 or
   * -1. A read that fails closes the stream, and this and later calls return null.
   */
  public String getResponseString()
  {
    if (this.m_response_inputstream != null) {
      if (!this.m_response_inputstream.isClosed()) {
        try
        {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          byte[] buf = new byte[100];
          for (int n = this.m_response_inputstream.read(buf, 0, buf.length); n > 0; n = this.m_response_inputstream.read(buf, 0, buf.length)) {
            bos.write(buf, 0, n);
          }
          this.m_response_inputstream.close();
          byte[] resultBytes = bos.toByteArray();
          this.m_response_string = new String(resultBytes, "UTF-8");
        }
        catch (Exception ex)
        {
          // A body cut off partway is not kept; closing the stream keeps later calls from
          // returning the rest of it as if it were whole.
          try
          {
            this.m_response_inputstream.close();
          }
          catch (Exception ex2) {}
        }
      }
    } else {
      return null;
    }
    return this.m_response_string;
  }
  
  public InputStream getResponseStream()
  {
    return this.m_response_inputstream;
  }
  
  public void close()
  {
    if ((this.m_response_inputstream != null) && (!this.m_response_inputstream.isClosed())) {
      // Drains any unread body into the cached string before closing, so getResponseString still
      // returns it after close().
      if ((this.m_response_string == null) || (this.m_response_string.length() == 0)) {
        getResponseString();
      }
    }
    try
    {
      if (this.m_response_inputstream != null) {
        this.m_response_inputstream.close();
      }
    }
    catch (Exception ex) {}
    try
    {
      if (this.m_UrlConn != null) {
        this.m_UrlConn.disconnect();
      }
    }
    catch (Exception ex) {}
  }
  
  public KDefaultHttpConn(int code, InputStream in, HttpURLConnection conn)
  {
    this.m_code = code;
    this.m_UrlConn = conn;
    // The body stream is wrapped together with the connection it came from.
    this.m_response_inputstream = new KHttpResponseInputStream(in, this.m_UrlConn);
  }
}
