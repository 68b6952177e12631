/*
 * One explain section: its name attribute and the situations parsed inside it, in order.
 */
package com.talnoria.expertsystem.mobile.data;

import java.util.ArrayList;

public class ExplainData {

	public String mExplainDataName;

	public ArrayList<SituationData> mSituationData;
}
