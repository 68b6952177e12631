/*
 * Plain mutable record of five string fields for one code entry, with no behaviour.
 */
package com.talnoria.expertsystem.mobile.data;

public class CheckCodeData {
	
	public String id;

	public String type;

	public String meaning;
	
	public String reason;
	
	public String solution;

}
