/*
 * Callback that receives one value of type T and returns nothing.
 */
package com.talnoria.expertsystem.mobile.common.util.closure;

public interface IClosure<T> {

	public void doWith(T t);
	
}
