/*
 * Holds the values for one detail row: a name and three flags that TroubleDetailAdapter draws as
 * valid or invalid icons, all set in the constructor with no setters.
 */
package com.talnoria.expertsystem.mobile.error;

public class TroubleDetailInfo {

	private String name;
	private boolean stateOne;
	private boolean stateTwo;
	private boolean stateThree;
	
	public TroubleDetailInfo(String name, boolean stateOne, boolean stateTwo,
			boolean stateThree) {
		super();
		this.name = name;
		this.stateOne = stateOne;
		this.stateTwo = stateTwo;
		this.stateThree = stateThree;
	}

	public String getName() {
		return name;
	}

	public boolean isStateOne() {
		return stateOne;
	}

	public boolean isStateTwo() {
		return stateTwo;
	}

	public boolean isStateThree() {
		return stateThree;
	}
}
