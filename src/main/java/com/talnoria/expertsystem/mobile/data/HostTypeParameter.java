/*
 * Plain mutable record of an int id and ten text fields, numeric ratings included, kept as
 * strings, with no behaviour.
 */
package com.talnoria.expertsystem.mobile.data;

public class HostTypeParameter {

	public int id;

	public String vin;

	public String lPhase;

	public String rPhase;

	public String name;

	public String ratedFla;

	public String ratedPower;

	public String syncFreq;

	public String poles;

	public String motorType;

	public String ratedSpeed;

}
