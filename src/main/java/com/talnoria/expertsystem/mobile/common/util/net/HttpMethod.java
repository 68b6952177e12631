package com.talnoria.expertsystem.mobile.common.util.net;

/**
 * Request methods HttpConnector sends. POST carries the parameters as a URL-encoded form.
 */
public enum HttpMethod {
	POST
}
