/*
 * Keeps one phone number's chat messages as an XML file in the SDCARD chat folder, with the parsed
 * DOM held in mDocument and the whole document written back after each change. The constructor
 * creates the folders, then loads the file or, when it is absent or unparsable, writes a fresh
 * document whose msglist root carries the phone attribute. append, delete, update and empty edit
 * the DOM and save it, and list reads pages of MSG_PAGE_SIZE messages, newest first. list and
 * update find a message's fields by the same index in document-wide lists of each tag, which
 * relies on each msg holding one element per tag.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import com.talnoria.expertsystem.mobile.common.FilePath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MsgHandler {
	/**
	 * Base folder for all chat files; each phone number gets a file named after the number plus
	 * .xml and a subfolder named after the number.
	 */
	private static String MSG_LIST_BASE_PATH = FilePath.SDCARD + "/电梯专家/chat/";
	private Document mDocument = null;
	private String filePath;
	private String phonenumber;
	private Element msglist, msg, type, fileSize, receiver, sender, senderPhone, status, comMeg, updateTime, text,
			fileName, version, phoneType;
	/**
	 * Page size used by list; page 1 holds the newest 20 messages.
	 */
	public static final int MSG_PAGE_SIZE = 20;

	public MsgHandler(String phonenumber) {
		this.phonenumber = phonenumber;
		filePath = MSG_LIST_BASE_PATH + phonenumber + ".xml";
		// Must run before create(), which writes into this folder; the FileOutputStream there
		// fails if the chat folder is missing.
		getPath("chat");
		File file = new File(filePath);
		if (!file.exists()) {
			create();
		} else {
			// A file that exists but fails to parse makes loadInit return null, and create() then
			// overwrites it with an empty msglist, dropping its old content.
			mDocument = loadInit();
			if (mDocument == null) {
				create();
			}
		}
		file = new File(MSG_LIST_BASE_PATH + this.phonenumber);
		if (!file.exists()) {
			file.mkdir();
		}
	}

	/**
	 * Creates the base folder and then the named subfolder with mkdir, one level each, since mkdir
	 * does not create missing parents; returns the subfolder path ending in a slash.
	 */
	private String getPath(String path) {
		String sdcard_path = FilePath.SDCARD + "/电梯专家/";
		File file = new File(sdcard_path);
		if (!file.exists()) {
			file.mkdir();
		}
		sdcard_path += path + "/";
		file = new File(sdcard_path);
		if (!file.exists()) {
			file.mkdir();
		}
		return sdcard_path;
	}

	/**
	 * The old root is detached and create() replaces mDocument with a new document holding only an
	 * empty msglist, which is written to filePath. Any exception, such as a missing msglist root,
	 * returns false.
	 */
	public boolean empty() {
		try {
			Node root = mDocument.getElementsByTagName("msglist").item(0);
			root.getParentNode().removeChild(root);
			create();
			saveXML(mDocument, filePath);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private boolean create() {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			mDocument = builder.newDocument();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		msglist = mDocument.createElement("msglist");
		msglist.setAttribute("phone", phonenumber);
		mDocument.appendChild(msglist);
		TransformerFactory tFactory = TransformerFactory.newInstance();
		try {
			Transformer transformer = tFactory.newTransformer();
			DOMSource source = new DOMSource(mDocument);
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// FileOutputStream truncates an existing file, so this replaces whatever filePath
			// held; a missing folder only prints the FileNotFoundException and leaves the document
			// in memory.
			PrintWriter pw = new PrintWriter(new FileOutputStream(filePath));
			StreamResult result = new StreamResult(pw);
			transformer.transform(source, result);
			pw.close();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Parses filePath into a new DOM and normalizes it, merging adjacent text nodes; any failure
	 * prints the error and returns null.
	 */
	private Document loadInit() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document mDocument = builder.parse(new File(filePath));
			mDocument.normalize();
			return mDocument;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reports whether any msg element's id attribute equals the string form of id; a msg with no
	 * id attribute reads as an empty string, and any exception yields false.
	 */
	private boolean judge(Object id) {
		boolean flag = false;
		String para1 = String.valueOf(id);
		try {
			NodeList list;
			list = mDocument.getElementsByTagName("msg");
			for (int i = 0; i < list.getLength(); i++) {
				Element ele = (Element) list.item(i);
				String id1 = ele.getAttribute("id");
				if (id1.equals(para1)) {
					flag = true;
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return flag;
	}

	/**
	 * A duplicate id returns false and leaves the document unchanged. Otherwise a msg is added at
	 * the end of the root with one child per tag, status always "1", comMeg "1" or "0" and numbers
	 * as decimal text, and the file is rewritten.
	 */
	public boolean append(DataItem info) {
		boolean bool = judge(info.getId());
		if (bool) {
			return false;
		} else if (!bool) {
			try {
				msglist = this.mDocument.getDocumentElement();
				msg = mDocument.createElement("msg");
				msg.setAttribute("id", info.getId());
				msglist.appendChild(msg);
				comMeg = mDocument.createElement("comMeg");
				comMeg.appendChild(mDocument.createTextNode(info.isComMeg() ? "1" : "0"));
				msg.appendChild(comMeg);
				status = mDocument.createElement("status");
				status.appendChild(mDocument.createTextNode("1"));
				msg.appendChild(status);
				updateTime = mDocument.createElement("updateTime");
				updateTime.appendChild(mDocument.createTextNode(info.getUpdateTime()));
				msg.appendChild(updateTime);
				fileName = mDocument.createElement("fileName");
				fileName.appendChild(mDocument.createTextNode(info.getFileName()));
				msg.appendChild(fileName);
				type = mDocument.createElement("type");
				type.appendChild(mDocument.createTextNode(info.getType() + ""));
				msg.appendChild(type);
				fileSize = mDocument.createElement("fileSize");
				fileSize.appendChild(mDocument.createTextNode(info.getFileSize() + ""));
				msg.appendChild(fileSize);
				receiver = mDocument.createElement("receiver");
				receiver.appendChild(mDocument.createTextNode(info.getReceiver()));
				msg.appendChild(receiver);
				sender = mDocument.createElement("sender");
				sender.appendChild(mDocument.createTextNode(info.getSender()));
				msg.appendChild(sender);
				senderPhone = mDocument.createElement("senderPhone");
				senderPhone.appendChild(mDocument.createTextNode(info.getSenderPhone()));
				msg.appendChild(senderPhone);
				text = mDocument.createElement("text");
				text.appendChild(mDocument.createTextNode(info.getText()));
				msg.appendChild(text);
				version = mDocument.createElement("version");
				version.appendChild(mDocument.createTextNode(info.getVersion()));
				msg.appendChild(version);
				phoneType = mDocument.createElement("phoneType");
				phoneType.appendChild(mDocument.createTextNode(info.getPhoneType()));
				msg.appendChild(phoneType);
				saveXML(mDocument, filePath);
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false when no msg has this id. Each match is removed and the file rewritten at once;
	 * append keeps ids unique, so normally one node matches.
	 */
	public boolean delete(String id) {
		boolean bool = judge(id);
		String id1 = String.valueOf(id);
		if (bool) {
			try {
				NodeList list;
				list = mDocument.getElementsByTagName("msg");
				for (int i = 0; i < list.getLength(); i++) {
					Element ele = (Element) list.item(i);
					String id2 = ele.getAttribute("id");
					if (id2.equals(id1)) {
						Node root = list.item(i);
						root.getParentNode().removeChild(root);
						saveXML(mDocument, filePath);
					}
				}
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		} else if (!bool) {
			return false;
		}
		return true;
	}

	/**
	 * Writes the whole document with a default Transformer, so, unlike create, no indent is
	 * requested; returns false on any failure.
	 */
	private boolean saveXML(Document document, String xmlFile) {
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer serializer = factory.newTransformer();
			DOMSource domSource = new DOMSource(document);
			serializer.transform(domSource, new StreamResult(new File(xmlFile).toURI().getPath()));
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	public int getDataLength() {
		NodeList list;
		list = this.mDocument.getElementsByTagName("msg");
		return list.getLength();
	}

	/**
	 * With 45 messages, page 1 reads indices 44 down to 25 (dbIndex 44, dbEndIndex 45-20-1=24),
	 * and page 3 caps messageLength at 45 and reads 4 down to 0. Each item is inserted at position
	 * 0, so a page lands in ascending document order ahead of what itemList already held, and an
	 * older page loaded later ends up above newer ones.
	 */
	public List<DataItem> list(int pageIndex, List<DataItem> itemList) {
		if (pageIndex < 1) {
			return itemList;
		}
		NodeList list = this.mDocument.getElementsByTagName("msg");
		int dataLength = list.getLength();
		// Pages past dataLength / 20 + 1 are refused, which with 45 messages means page 4 onward.
		// With exactly 40, page 3 passes, but its loop runs from -1 to -1 and adds nothing.
		if (pageIndex > dataLength / MsgHandler.MSG_PAGE_SIZE + 1) {
			return itemList;
		}
		if (dataLength == 0) {
			return itemList;
		}
		int messageLength = pageIndex * MsgHandler.MSG_PAGE_SIZE;
		int dbIndex = dataLength - 1 - (pageIndex - 1) * MsgHandler.MSG_PAGE_SIZE;
		if (messageLength > dataLength) {
			messageLength = dataLength;
		}
		int dbEndIndex = dataLength - messageLength - 1;
		for (int i = dbIndex; i > dbEndIndex; i--) {
			Element ele = (Element) list.item(i);
			String msgId = ele.getAttribute("id");
			// fileSize, senderPhone, type, updateTime and comMeg are read without a null check, so
			// each needs text at index i; fields read through childText or the checks below fall
			// back to an empty string.
			String fileSize = this.mDocument.getElementsByTagName("fileSize").item(i).getFirstChild().getNodeValue();
			String receiver = childText("receiver", i);
			String sender = childText("sender", i);
			String senderPhone = this.mDocument.getElementsByTagName("senderPhone").item(i).getFirstChild()
					.getNodeValue();
			String type = this.mDocument.getElementsByTagName("type").item(i).getFirstChild().getNodeValue();
			String updateTime = this.mDocument.getElementsByTagName("updateTime").item(i).getFirstChild()
					.getNodeValue();
			String fileName = childText("fileName", i);
			Node node = this.mDocument.getElementsByTagName("text").item(i).getFirstChild();
			final String text;
			if (node == null) {
				text = "";
			} else {
				text = node.getNodeValue();
			}
			String comMeg = this.mDocument.getElementsByTagName("comMeg").item(i).getFirstChild().getNodeValue();
			final String version;
			// When no version or phoneType element (or an empty one: a push without APP_VERSION or
			// PHONE_TYPE) exists at this index, the value becomes "".
			if (this.mDocument.getElementsByTagName("version").item(i) != null
					&& this.mDocument.getElementsByTagName("version").item(i).getFirstChild() != null) {
				version = this.mDocument.getElementsByTagName("version").item(i).getFirstChild().getNodeValue();
			} else {
				version = "";
			}
			String phoneType;
			if (this.mDocument.getElementsByTagName("phoneType").item(i) != null
					&& this.mDocument.getElementsByTagName("phoneType").item(i).getFirstChild() != null) {
				phoneType = this.mDocument.getElementsByTagName("phoneType").item(i).getFirstChild().getNodeValue();
			} else {
				phoneType = "";
			}

			DataItem info = new DataItem();
			info.setId(msgId);
			// fileSize and type must be decimal integers, as append writes them; other text throws
			// NumberFormatException out of list.
			info.setFileSize(Integer.parseInt(fileSize));
			info.setReceiver(receiver);
			info.setSender(sender);
			info.setSenderPhone(senderPhone);
			info.setType(Integer.parseInt(type));
			info.setUpdateTime(updateTime);
			info.setFileName(fileName);
			info.setText(text);
			info.setVersion(version);
			info.setPhoneType(phoneType);
			// Only the exact text "0" means false; any other value, including "1" from append,
			// means true.
			if (comMeg.equals("0")) {
				info.setComMeg(false);
			} else {
				info.setComMeg(true);
			}
			itemList.add(0, info);
		}
		return itemList;
	}

	/**
	 * Returns the text of the i-th element with this tag, or an empty string when that element has
	 * no child; the element itself must exist at index i.
	 */
	private String childText(String tag, int i) {
		Node node = this.mDocument.getElementsByTagName(tag).item(i).getFirstChild();
		return node == null ? "" : node.getNodeValue();
	}

	/**
	 * Returns false when no msg has msgId. Otherwise it sets the text element found at the same
	 * index as the matching msg, replacing all its children, and rewrites the file for each match.
	 */
	public boolean update(String msgId, String text) {
		boolean bool = judge(msgId);
		if (bool) {
			try {
				NodeList list;
				list = mDocument.getElementsByTagName("msg");
				for (int i = 0; i < list.getLength(); i++) {
					Element ele = (Element) list.item(i);
					String id2 = ele.getAttribute("id");
					if (id2.equals(msgId)) {
						mDocument.getElementsByTagName("text").item(i).setTextContent(text);
						saveXML(mDocument, this.filePath);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		} else if (!bool) {
			return false;
		}
		return true;
	}

}
