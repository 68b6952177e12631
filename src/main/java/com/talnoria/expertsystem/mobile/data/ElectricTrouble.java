/*
 * Plain mutable record of one fault entry, two int identifiers plus four text fields, with no
 * behaviour.
 */
package com.talnoria.expertsystem.mobile.data;

public class ElectricTrouble {
	
	public int mTroubleId;

	public int mTroubleCode;
	
	public String mTroubleName;
	
	public String mTroubleMeaning;
	
	public String mTroubleReason;
	
	public String mTroubleSolution;

}
