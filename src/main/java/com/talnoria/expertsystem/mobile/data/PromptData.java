/*
 * One prompt section: name plus at most one introduction and one explain, filled in by
 * LiftDataHandler.
 */
package com.talnoria.expertsystem.mobile.data;

public class PromptData {

	public String mPromptName;

	public IntroductionData mIntroductionData;

	public ExplainData mExplainData;
}
