/*
 * A Serializable holder for one remote call: the model id, method name and argument array given to
 * the constructor, which the getters return unchanged.
 */
package com.calrovik.client.kmbus;

import java.io.Serializable;

public class KMBusInvokeRequest implements Serializable {

	private static final long serialVersionUID = -1L;

	private String m_ModelId = "";
	private String m_MethodName = "";
	private Object[] m_args = null;

	public KMBusInvokeRequest(String modelid, String methodname,
			Object[] arguments) {
		m_ModelId = modelid;
		m_MethodName = methodname;
		m_args = arguments;
	}

	public String getModelId() {
		return m_ModelId;
	}

	public String getMethodName() {
		return m_MethodName;
	}

	public Object[] getParameter() {
		return m_args;
	}

}
