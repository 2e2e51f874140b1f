/*
 * Entry point of the KMBus client, with all state in static fields shared by every caller. init
 * keeps the Android context. createSession logs in over HTTP, takes the session and user ids from
 * the response headers and builds a new Volley request queue from that context. The invoke methods
 * wrap a model name, method name and arguments in a KMBusObjectRequest and add it to that queue.
 * closeSession sends the session id back as a JSESSIONID cookie.
 */
package com.calrovik.client.kmbus;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.calrovik.utils.KHttpTools;
import com.calrovik.utils.KLog;
import com.calrovik.utils.KStringTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
*  <p>
* 标题: KMBus Android Client 入口提供类
* 说明:
* </p>
*/
public class KMBus {

	private static Context m_context;
	private static RequestQueue mRequestQueue;
	private static String serveraddress = "";
	private static String m_CookieId = "";
	private static String m_UserId = "";

	/**
	 * Only the first non-null context is kept and later calls change nothing, so createSession
	 * always builds its queue from that first context.
	 */
	public static synchronized void init(Context context) {
		if (m_context == null)
			m_context = context;
	}

	public static String getServerName() {
		return serveraddress;
	}

	public static String getUserSessionId() {
		return m_CookieId;
	}

	/**
	 * Errors from the post are printed and logged but not rethrown, and the request and connection
	 * manager are released in the finally block whether or not the post succeeded.
	 */
	public static void closeSession() throws Exception {
		HttpPost u_httpPost = null;
		Exception err = null;
		String str_servlet = serveraddress
				+ "/kass/basic/main/kmbus/session/action_kmbus_session_destroy.jsp";
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			u_httpPost = new HttpPost(str_servlet);
			u_httpPost.addHeader("Cookie", "JSESSIONID=" + getUserSessionId()
					+ ";");
			httpClient.execute(u_httpPost);
		} catch (Exception e) {
			err = e;
			err.printStackTrace();
		} finally {
			if (u_httpPost != null)
				try {
					u_httpPost.abort();
				} catch (Exception e) {
				}
			try {
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
			}
		}
		if (err != null)
			KLog.error(err);
	}

	/**
	 * Returns true only when the server's reply parses as true and a KMBusSessionId header
	 * supplied a non-empty session id. An empty user name or server returns false before any
	 * request is sent, and an empty password is sent as "".
	 */
	public static boolean createSession(String kmbususername,String password,String kmbusserver) throws Exception{
		if(kmbususername == null ||kmbususername.length() ==0){
			return false;
		}
		if(kmbusserver == null || kmbusserver.length() ==0){
			return false;
		}
		if(password == null || password.length() ==0){
			password = "";
		}
		if(kmbusserver.toLowerCase().startsWith("http")){
			serveraddress = kmbusserver;
		}else{
			serveraddress = "http://" + kmbusserver;
		}
		String str_servlet = serveraddress + "/kass/basic/main/kmbus/session/action_kmbus_session_create.jsp";
		KLog.info(str_servlet);
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("Tx_KassUserName", kmbususername);
		parameters.put("Tx_KassPassword", password);
		KHttpTools.KHttpConn conn = null;
		try {
			conn = KHttpTools.doRequestPost(str_servlet, parameters);
		} catch (Exception e) {
			e.printStackTrace();
			KLog.error(e.toString());
			return false;
		}
		boolean bval = KStringTools.toBoolean(conn.getResponseString());
		if(bval) {
			m_UserId = kmbususername;
			Map<String, List<String>> header = conn.getResponseHeaders();
			if(header!=null) {
				// 只记录头名称，不记录会话标识
				KLog.info("header",header.keySet().toString());
				if(header.containsKey("KMBusSessionId")) {
					m_CookieId = header.get("KMBusSessionId").get(0);
					KLog.info("m_CookieId","received");
				}
				if(header.containsKey("KMBusUserId")) {
					// When present, KMBusUserId replaces the login name stored above as the user
					// id.
					m_UserId = header.get("KMBusUserId").get(0);
				}
			}
		}
		// 验证返回的Session有效性，如果打开会话成功，构造Volley的Http队列
		if(bval) {
			if(m_CookieId != null && m_CookieId.length() >0) {
					if(mRequestQueue!=null) {
						mRequestQueue.stop();
						mRequestQueue.cancelAll("");
					}
					if(m_context == null){
						KLog.info("m_context is null");
					}
					mRequestQueue = Volley.newRequestQueue(m_context);
					if(mRequestQueue == null){
						KLog.info("mRequestQueue is null");
					}
					mRequestQueue.start();
					return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
		
	}
	
	/**
	 * Blocks the calling thread and checks the request every 300 ms for at most 200 rounds, about
	 * 60 seconds, then throws. mRequestQueue is built only by a createSession that returned true,
	 * so that call must come first.
	 */
	public static Object invokeAsAsyn(String kmbusmodel, String methodname,Object[] parameter) throws Exception{
		
		KMBusObjectRequest invoke = new KMBusObjectRequest(kmbusmodel,methodname,parameter);
		//将请求加入队列
		mRequestQueue.add(invoke);
		int iRet = 0;
		while(iRet<200) {
			Thread.sleep(300);
			if(invoke.isReturn()) {
				return invoke.getResult();
			}
			iRet ++;
		}
		if(invoke.isReturn() == false) {
			throw new Exception("连接超时");
		}
		return null;
		
	}
	
	public static void invoke(String kmbusmodel, String methodname,Object[] parameter, Response.Listener<Object> listener) throws Exception{
		invoke(kmbusmodel,methodname,parameter,false,listener);
	}
	
	/**
	 * A null or empty model or method name returns without queuing anything or calling the
	 * listener. Otherwise the request goes onto the queue from createSession and this method
	 * returns before any reply arrives.
	 */
	public static void invoke(String kmbusmodel, String methodname,Object[] parameter,boolean issystem, Response.Listener<Object> listener) throws Exception{
		if(kmbusmodel==null||kmbusmodel.length()==0){
			return;
		}
		if(methodname==null||methodname.length()==0){
			return;
		}
		//参数设置
		KMBusObjectRequest invoke = new KMBusObjectRequest(kmbusmodel,methodname,parameter);
		if(listener != null) {
			invoke.addListener(listener);
		}
		if(issystem) {
			invoke.setSystemThread();
		}
		//将请求加入队列
		mRequestQueue.add(invoke);
		
	}
		
}
