/*
 * Common contract of decoded fault records: their code text and time text.
 */
package com.talnoria.expertsystem.mobile.error;

public interface TroubleRecord {

	String getTroubleCode();
	
	String getTroubleTime();
}
