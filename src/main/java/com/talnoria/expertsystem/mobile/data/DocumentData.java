/*
 * Root of the tree LiftDataHandler builds: the document name and its prompts in document order.
 */
package com.talnoria.expertsystem.mobile.data;

import java.util.ArrayList;

public class DocumentData {

	public String mDocumentName;

	public ArrayList<PromptData> mPromptData;
}
