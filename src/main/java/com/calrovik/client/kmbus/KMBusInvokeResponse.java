/*
 * A Serializable wrapper for one response object, set by the constructor and returned by
 * getResponse.
 */
package com.calrovik.client.kmbus;

import java.io.Serializable;

public class KMBusInvokeResponse implements Serializable {
	
	private static final long serialVersionUID = -1L;
	
	private Object m_response = null;
	
	public KMBusInvokeResponse(Object responseobj) {
		m_response = responseobj;
	}
	
	public Object getResponse() {
		return m_response;
	}

}
