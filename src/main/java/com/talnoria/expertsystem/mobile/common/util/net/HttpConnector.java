package com.talnoria.expertsystem.mobile.common.util.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.closure.IClosure;
import com.talnoria.expertsystem.mobile.common.util.net.processor.Processable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Sends form requests to the web server off the main thread and hands each response to
 * Response.handleResponse on the main thread, so the processors' handler messages and the error
 * closures may touch views.
 */
public class HttpConnector {

	private static final String TAG = "HttpConnector";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	private static Handler sMainHandler;

	/**
	 * Binds the connector to the application's main thread, where responses are delivered. A
	 * request sent before any init() is delivered on the process's main looper.
	 */
	public static void init(Context context) {
		sMainHandler = new Handler(context.getApplicationContext().getMainLooper());
	}

	/**
	 * Sends params to url as a UTF-8 form body. A 200 response goes through a new processor of
	 * processorType, which sends handler the message what with the body; any other status goes to
	 * errorProcessor. When no response arrives at all (no route, refused, timed out), errorProcessor
	 * gets a 503 response whose reason phrase is the failure's message.
	 */
	public static void asyncConnect(final HttpMethod method, final String url, final Map<String, ?> params,
			final Handler handler, final int what, final Class<? extends Processable> processorType,
			final IClosure<HttpResponse> errorProcessor) {
		final Handler mainHandler = sMainHandler != null ? sMainHandler : new Handler(Looper.getMainLooper());
		new Thread(TAG) {
			@Override
			public void run() {
				final HttpResponse response = execute(method, url, params);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Response.handleResponse(response, handler, what, processorType, errorProcessor);
					}
				});
			}
		}.start();
	}

	/**
	 * Runs the request on the calling thread; the whole body is read before returning, so the
	 * response can be used on any thread afterwards.
	 */
	private static HttpResponse execute(HttpMethod method, String url, Map<String, ?> params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setUseCaches(false);
			connection.setRequestMethod(method.name());
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			byte[] body = encodeForm(params).getBytes("UTF-8");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();

			int code = connection.getResponseCode();
			String reason = connection.getResponseMessage();
			BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, code,
					reason == null ? "" : reason));
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if (header.getKey() == null) {
					continue; // the status line
				}
				for (String value : header.getValue()) {
					response.addHeader(header.getKey(), value);
				}
			}
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayEntity entity = new ByteArrayEntity(in == null ? new byte[0] : readAll(in));
			entity.setContentType(connection.getContentType());
			response.setEntity(entity);
			return response;
		} catch (IOException e) {
			Logger.d(TAG, url + " failed: " + e);
			String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
			BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1,
					HttpStatus.SC_SERVICE_UNAVAILABLE, reason));
			response.setEntity(new ByteArrayEntity(new byte[0]));
			return response;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * "a=1&b=x+y" form of the parameters; a null value is sent empty.
	 */
	private static String encodeForm(Map<String, ?> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ?> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			Object value = entry.getValue();
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toByteArray();
	}
}
