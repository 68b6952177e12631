package com.talnoria.expertsystem.mobile.common.util.net;

import java.util.Map;

/**
 * One server response as the processors see it: the body, already converted to the type the
 * first processor asked for (String or InputStream), and the response headers by name.
 */
public class RawData {

	private Object data;

	private Map<String, Object> metaData;

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void setMetaData(Map<String, Object> metaData) {
		this.metaData = metaData;
	}
}
