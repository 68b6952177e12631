/*
 * SAX handler that builds a DocumentData tree. startElement creates the object for each known
 * element, characters gathers text for the element on top of a name stack into one shared buffer,
 * and endElement attaches finished objects to their parent. Only the current prompt, explain and
 * situation are held, so elements must nest as document, prompt, introduction or explain,
 * situation; misnested elements dereference a null field.
 */
package com.talnoria.expertsystem.mobile.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LiftDataHandler extends DefaultHandler {

	private static final int[] INT_NODENAME_VALUE = { 1, 2, 3, 4, 5 };
	private static final String[] STRING_NODENAME_VALUE = { "document", "prompt", "introduction", "explain", "situation" };

	private static final int DOCUMENT = 1;
	private static final int PROMPT = 2;
	private static final int INTRODUCTION = 3;
	private static final int EXPLAIN = 4;
	private static final int SITUATION = 5;

	private Stack<String> mNodestack = new Stack<String>();

	private String mTextContents = "";

	// 文档对象
	private DocumentData mDocumentData;

	// 章节标题
	private PromptData mPromptData;

	private ExplainData mExplainData;

	private SituationData mSituationData;

	// 解析Node名称换成int类型常量
	private static int getIntValueOfNodeName(String name) {
		// Case-insensitive lookup returning -1 for any name not in the table, which every switch
		// handles as default.
		int value = -1;
		for (int i = 0; i < STRING_NODENAME_VALUE.length; i++) {
			if (STRING_NODENAME_VALUE[i].toLowerCase().equals(name.toLowerCase())) {
				value = INT_NODENAME_VALUE[i];
			}
		}
		return value;
	}

	// 节点开始
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Pushed before the switch so characters sees this element as the innermost one.
		mNodestack.push(qName);

		switch (getIntValueOfNodeName(qName)) {

			// Document节点开始解析
			case DOCUMENT:
				mDocumentData = new DocumentData();
				mDocumentData.mPromptData = new ArrayList<PromptData>();
				mDocumentData.mDocumentName = attributes.getValue("name");
				break;

			// Prompt节点
			case PROMPT:
				mPromptData = new PromptData();
				mPromptData.mPromptName = attributes.getValue("name");
				break;

			// Explain节点
			case EXPLAIN:
				mExplainData = new ExplainData();
				mExplainData.mSituationData = new ArrayList<SituationData>();
				mExplainData.mExplainDataName = attributes.getValue("name");
				break;

			// Situation节点
			case SITUATION:
				mSituationData = new SituationData();
				mSituationData.mSituationName = attributes.getValue("name");
				// pId is parsed only when present and non-empty, otherwise mParameterId keeps 0; a
				// non-numeric value makes parseInt throw NumberFormatException out of the parse.
				if (!TextUtils.isEmpty(attributes.getValue("pId"))) {
					mSituationData.mParameterId = Integer.parseInt(attributes.getValue("pId"));
				}
				break;

			// Introduction节点
			case INTRODUCTION:
				mPromptData.mIntroductionData = new IntroductionData();
				mPromptData.mIntroductionData.mInroductionName = attributes.getValue("name");
				break;

			default:
				break;
		}
	}

	// 节点中间
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text is routed by the innermost element, so text inside an unknown child of a situation
		// is not collected.
		String tagName = mNodestack.peek();

		switch (getIntValueOfNodeName(tagName)) {
			case INTRODUCTION:
				// SAX may deliver the text in several chunks; they are gathered as for situation.
				mTextContents += new String(ch, start, length);
				// Assigned after every chunk so the field always holds all text received so far.
				mPromptData.mIntroductionData.mInroductionText = mTextContents;
				break;

			case SITUATION:
				mTextContents += new String(ch, start, length);
				break;

			default:
				break;
		}
	}

	// 节点结束
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		mNodestack.pop();

		switch (getIntValueOfNodeName(qName)) {
			case PROMPT:
				mDocumentData.mPromptData.add(mPromptData);
				break;

			case SITUATION:
				// -LF- markers become line breaks, and the buffer is reset so the next situation
				// starts empty.
				mSituationData.mSituationText = mTextContents.replace("-LF-", "\n");
				mExplainData.mSituationData.add(mSituationData);
				mTextContents = "";
				break;

			case INTRODUCTION:
				mTextContents = "";
				break;

			case EXPLAIN:
				// A prompt keeps only its last explain; an earlier one is replaced.
				mPromptData.mExplainData = mExplainData;
				break;

			default:
				break;

		}
	}

	public DocumentData getmDocumentData() {
		return mDocumentData;
	}
}
