/*
 * Turns an HTTP response into input for a processor chain. handleResponse sends a non-200 response
 * to the optional error callback and stops. Otherwise it wraps the response in a RawDataGenerator
 * and starts the Processable that ProcessorManager builds from the type, handler and what code.
 * When the chain asks the generator for its input type, the generator reads the body as a String
 * or InputStream and packs it with the headers into a RawData.
 */
package com.talnoria.expertsystem.mobile.common.util.net;

import android.os.Handler;

import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.closure.IClosure;
import com.talnoria.expertsystem.mobile.common.util.closure.IProcessor;
import com.talnoria.expertsystem.mobile.common.util.net.processor.Processable;
import com.talnoria.expertsystem.mobile.common.util.net.processor.ProcessorManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

/**
 * 响应的处理器预设，包括数据，元数据
 */
public enum Response {

	String { // 文本转换字符串

		@Override
		public Class<?> type() {
			return String.class;
		}

		@Override
		protected Object parseResponse(HttpResponse response) throws Exception {
			// UTF-8 is only the fallback; a charset declared in the entity's content type takes
			// precedence.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		}

	},

	InputStream { // 二进制转换InputStream

		@Override
		public Class<?> type() {
			return InputStream.class;
		}

		@Override
		protected Object parseResponse(HttpResponse response) throws Exception {
			// The content stream is returned unread, so the body stays on the connection until the
			// consumer reads it.
			return response.getEntity().getContent();
		}

	};

	/**
	 * 按返回类型找到对应的预设并转换响应，找不到或出错时返回null
	 * 
	 * @param responseReturnType
	 * @param response
	 * @return
	 */
	private static Object parseResponse(Class<?> responseReturnType, HttpResponse response) {
		Object ret = null;
		try {

			for (Response resp : values()) {
				// Matching uses ==, so only String.class or InputStream.class match exactly;
				// FileInputStream.class or Object.class matches nothing and leaves ret null.
				if (resp.type() == responseReturnType) {
					ret = resp.parseResponse(response);
					break;
				}
			}

		} catch (Exception e) {
			// A parse failure is printed and also yields null, so the caller sees it the same way
			// as an unmatched type.
			e.printStackTrace();
		}
		return ret;
	}

	public abstract Class<?> type();

	protected abstract Object parseResponse(HttpResponse response) throws Exception;

	/**
	 * HTTP请求所有的响应具体处理入口
	 * 
	 * @param response
	 * @param handler
	 * @param what
	 * @param processorType
	 * @param errorProcessor
	 */
	public static void handleResponse(HttpResponse response, Handler handler, int what, Class<? extends Processable> processorType,
			IClosure<HttpResponse> errorProcessor) {
		// Only status 200 proceeds; 204, redirects and errors all go to errorProcessor, or are
		// dropped when it is null.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			if (errorProcessor != null) {
				errorProcessor.doWith(response);
			}
			return;
		}

		final RawDataGenerator generator = new RawDataGenerator();
		generator.response = response;
		generator.processorType = processorType;
		final Processable pm = ProcessorManager.build(processorType, handler, what);
		pm.start(generator);

	}

	/**
	 * the generator of raw data
	 */
	private static class RawDataGenerator implements IProcessor<Class<?>, RawData> {

		public HttpResponse response;

		Class<? extends Processable> processorType;

		@Override
		public RawData process(Class<?> inputType) {
			Logger.d("Response.RawDataGenerator", "processor()");
			RawData raw = new RawData(); // 初始化处理完成的所有数据的容器
			Object data = Response.parseResponse(inputType, response); // 转换数据(字符串、流)获取

			if (data != null) {
				raw.setData(data); // 将响应的主数据放入数据容器
			} else {
				throw new IllegalArgumentException(processorType + "'s 1st DataProcessor's inputType() returns wrong type, " + "ONLY String or InputStream is allowed.");
			}

			Header[] allHeaders = response.getAllHeaders(); // 所有的数据头信息

			Map<String, Object> metaData = new HashMap<String, Object>(allHeaders.length); // MAP实例
			for (Header header : allHeaders) {
				// HashMap.put overwrites, so for repeated header names such as two Set-Cookie
				// headers only the last value is kept.
				metaData.put(header.getName(), header.getValue()); // 数据迭代填充
			}
			raw.setMetaData(metaData);

			return raw;
		}

	}
}
