/*
 * Single-method transform from an IN value to an OUT result.
 */
package com.talnoria.expertsystem.mobile.common.util.closure;

public interface IProcessor<IN, OUT> {

	public OUT process(IN in);
	
}
