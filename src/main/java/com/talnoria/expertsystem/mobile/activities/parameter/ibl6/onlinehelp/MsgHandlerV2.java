/*
 * Keeps one conversation's chat log as an XML file at
 * MSG_LIST_BASE_PATH/senderPhone/user_id/user_id.xml, with a msglist root holding one msg element
 * per message. The constructor makes the directories, then loads the file into mDocument or writes
 * a fresh one. append, delete, update and empty change mDocument in memory and then rewrite the
 * whole file through saveXML; append, delete and update first call judge to look for the message
 * id. list reads msg elements backwards from the newest and turns each into a DataItem, one page
 * of MSG_PAGE_SIZE at a time.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import android.util.Log;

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

/**
 * xml消息列表的数据结构
 */
public class MsgHandlerV2 {
    public static final String TAG = "MsgHandlerV2";
    /**
     * Not final, so a new value changes where instances built afterwards keep their files; it ends
     * with "/" so senderPhone is appended directly.
     */
    public static String MSG_LIST_BASE_PATH = FilePath.SDCARD + "/电梯专家/chatV2/";
    /**
     * Number of messages per page in list; page 1 is the newest 20.
     */
    public static final int MSG_PAGE_SIZE = 20;
    /**
     * Written as the user_id attribute of the root and used as both the last directory name and
     * the file name.
     */
    private String user_id;
    /**
     * These Element fields are scratch references: append overwrites them for each message, so
     * they only hold the elements of the last message added.
     */
    private Element msglist;
    private Element fileName;
    private Element status;
    private Element updateTime;
    private Element msg;
    private Element comMeg;
    private Element type;
    private Element fileSize;
    private Element fromUserId;
    private Element toUserId;
    private Element text;
    private Element version;
    private Element phoneType;
    private Element senderPhone;
    /**
     * Set once in the constructor; every save and create writes here.
     */
    private String filePath;
    /**
     * The in-memory DOM that every read and write goes through; create and loadInit replace it.
     */
    private Document mDocument = null;

    /**
     * Example: senderPhone "A" and user_id "B" give the file MSG_LIST_BASE_PATH + "A/B/B.xml".
     * mkdir creates one level only, so each directory is made in order from the outside in.
     */
    public MsgHandlerV2(String senderPhone, String user_id) {
        this.user_id = user_id;
        // Creates the 电梯专家 and chatV2 directories, which form the default MSG_LIST_BASE_PATH; the
        // returned path is not used here.
        getPath("chatV2");
        File sendFile = new File(MSG_LIST_BASE_PATH + senderPhone);
        if (!sendFile.exists()) {
            sendFile.mkdir();
        }
        File to_user_id_file = new File(MSG_LIST_BASE_PATH + senderPhone + "/" + this.user_id);
        if (!to_user_id_file.exists()) {
            to_user_id_file.mkdir();
        }
        filePath = MSG_LIST_BASE_PATH + senderPhone + "/" + this.user_id + "/" + this.user_id + ".xml";
        File file = new File(filePath);
        // If the file is missing, a new document with an empty msglist root is written. Otherwise
        // the file is parsed, and a file that cannot be parsed is replaced by a new empty document.
        if (!file.exists()) {
            this.create();
        } else {
            mDocument = this.loadInit();
            if (mDocument == null) {
                this.create();
            }
        }
    }

    /**
     * Makes the two directory levels one at a time, since mkdir does not create missing parents,
     * and returns the inner path with a trailing slash.
     */
    private String getPath(String filename) {
        String path = FilePath.SDCARD + "/电梯专家/";
        File dir = new File(path);
        // 创建文件夹
        if (!dir.exists()) {
            dir.mkdir();
        }
        path = FilePath.SDCARD + "/电梯专家/" + filename + "/";
        dir = new File(path);
        // 创建文件夹
        if (!dir.exists()) {
            dir.mkdir();
        }
        return path;
    }

    /**
     * Detaches the msglist root, then create builds and writes a new document with an empty root,
     * and saveXML writes it a second time. If there is no msglist element, item(0) is null, the
     * call throws, and empty returns false.
     */
    public boolean empty() {
        try {
            NodeList datalist = mDocument.getElementsByTagName("msglist");
            Node remove = datalist.item(0);
            remove.getParentNode().removeChild(remove);
            this.create();
            this.saveXML(mDocument, filePath);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 创建聊天记录文件
     */
    private boolean create() {
        DocumentBuilderFactory mDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder mDocumentBuilder;
        try {
            mDocumentBuilder = mDocumentBuilderFactory.newDocumentBuilder();
            mDocument = mDocumentBuilder.newDocument();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        msglist = mDocument.createElement("msglist");
        msglist.setAttribute("user_id", user_id);
        mDocument.appendChild(msglist);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t;
        try {
            t = tf.newTransformer();
            DOMSource source = new DOMSource(mDocument);
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            PrintWriter pw = new PrintWriter(new FileOutputStream(filePath));
            StreamResult result = new StreamResult(pw);
            t.transform(source, result);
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
     * Parses filePath and normalizes it, which merges adjacent text nodes. Any exception,
     * including malformed XML, gives null, which the constructor answers by calling create.
     */
    private Document loadInit() {
        Document document = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            document = db.parse(new File(filePath));
            document.normalize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return document;
    }

    /**
     * 判断ID是不是已经存在
     */
    private boolean judge(Object obj) {
        String id = String.valueOf(obj);
        boolean judge = false;
        try {
            NodeList msglist = mDocument.getElementsByTagName("msg");
            for (int i = 0; i < msglist.getLength(); i++) {
                Element elem = (Element) msglist.item(i);
                String ss = elem.getAttribute("id");
                if (ss.equals(id)) {

                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return judge;
    }

    /**
     * 向xml文件中插入一个数据<br>
     * <em> 如果数据的记号在xml中已经存在，则不增加数据记录 </em> <br/>
     *
     * @param dataitem 数据项
     * @return 如果增加数据成功，则返回true；数据记录在xml中已经存在或出错时返回false
     */
    public boolean append(DataItem dataitem) {
        // A duplicate id returns false and leaves the document unchanged. Otherwise one msg with
        // the children comMeg, status, updateTime, fileName, type, fileSize, fromUserId, toUserId,
        // text, version and phoneType is added at the end. list reads these by their document-wide
        // tag index, so each msg needs each tag exactly once.
        boolean judge = this.judge(dataitem.getId());
        Log.w(TAG, "judge--" + judge + " id--" + dataitem.getId());
        if (judge == true) {
            return false;
        }
        try {
            if (judge == false) {
                // Reads the root from the document rather than the msglist field, because the
                // field is only set by create and stays unset after loadInit.
                msglist = mDocument.getDocumentElement();
                msg = mDocument.createElement("msg");
                msg.setAttribute("id", dataitem.getId());
                msglist.appendChild(msg);

                comMeg = mDocument.createElement("comMeg");
                comMeg.appendChild(mDocument
                        .createTextNode(dataitem.isComMeg() ? "1" : "0"));
                msg.appendChild(comMeg);

                status = mDocument.createElement("status");
                // Every new message starts with status "1"; only update changes it later.
                status.appendChild(mDocument.createTextNode("1"));
                msg.appendChild(status);

                updateTime = mDocument.createElement("updateTime");
                updateTime.appendChild(mDocument.createTextNode(dataitem
                        .getUpdateTime()));
                msg.appendChild(updateTime);

                fileName = mDocument.createElement("fileName");
                fileName.appendChild(mDocument.createTextNode(dataitem
                        .getFileName()));
                msg.appendChild(fileName);

                type = mDocument.createElement("type");
                // Numbers are stored as text; list turns type and fileSize back with
                // Integer.parseInt, so those texts must stay numeric.
                type.appendChild(mDocument.createTextNode(dataitem.getType() + ""));
                msg.appendChild(type);

                fileSize = mDocument.createElement("fileSize");
                fileSize.appendChild(mDocument.createTextNode(dataitem
                        .getFileSize() + ""));
                msg.appendChild(fileSize);

                fromUserId = mDocument.createElement("fromUserId");
                fromUserId.appendChild(mDocument.createTextNode(dataitem
                        .getFromUserId() + ""));
                msg.appendChild(fromUserId);

                toUserId = mDocument.createElement("toUserId");
                toUserId.appendChild(mDocument.createTextNode(dataitem
                        .getToUserId() + ""));
                msg.appendChild(toUserId);

                text = mDocument.createElement("text");
                // An empty text is saved as an empty element, which has no child node once the
                // file is parsed again; list and nodeText check for this and read it as "".
                text.appendChild(mDocument.createTextNode(dataitem.getText()));
                msg.appendChild(text);

                version = mDocument.createElement("version");
                version.appendChild(mDocument.createTextNode(dataitem.getVersion()));
                msg.appendChild(version);

                phoneType = mDocument.createElement("phoneType");
                phoneType.appendChild(mDocument.createTextNode(dataitem
                        .getPhoneType()));
                msg.appendChild(phoneType);

                // The save result is only logged, and append returns true even when the file write
                // fails.
                boolean savaSuccess = saveXML(mDocument, filePath);
                Log.w(TAG, "saveSuccess--" + savaSuccess);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns false when judge finds no msg with this id. Otherwise it removes matching msg
     * elements from their parent and writes the file after each removal.
     */
    public boolean delete(String id) {
        boolean judge = this.judge(id);
        String deleteid = String.valueOf(id);
        try {
            if (judge == true) {
                NodeList msglist = mDocument.getElementsByTagName("msg");
                for (int i = 0; i < msglist.getLength(); i++) {
                    Element elem = (Element) msglist.item(i);
                    String ss = elem.getAttribute("id");
                    if (ss.equals(deleteid)) {
                        Node elem2 = msglist.item(i);
                        Node parent = elem2.getParentNode();
                        parent.removeChild(elem2);
                        saveXML(mDocument, filePath);
                    }
                }
                return true;
            } else if (judge == false) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes the whole document to outputPath without the indent and encoding properties that
     * create sets. Any exception gives false.
     */
    private boolean saveXML(Document doc, String outputPath) {
        // 保存修改
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer former = tf.newTransformer();
            DOMSource dtsrc = new DOMSource(doc);
            StreamResult result = new StreamResult(
                    new File(outputPath).toURI().getPath());
            former.transform(dtsrc, result);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Counts all msg elements in the current document.
     */
    public int getDataLength() {
        return mDocument.getElementsByTagName("msg").getLength();
    }

    /**
     * @param page      要跳转到的页码，页码最小值为1
     * @param pageList  存放每页消息列表
     * @return pageList
     */

    public List<DataItem> list(int page, List<DataItem> pageList) {
        Log.w(TAG, "page--" + page + " pageList--" + pageList.size()
                + "  " + pageList.toString());
        for (int k = 0; k < pageList.size(); k++) {
            Log.w(TAG, "pageList " + pageList.get(k).toString());
        }
        // A page below 1 returns pageList unchanged.
        if (page < 1) {
            return pageList;
        }
        NodeList msglist = mDocument.getElementsByTagName("msg");
        final int dataLength = msglist.getLength();  // 消息总长度
        Log.w(TAG, "dataLength--" + dataLength);
        // Integer division: 45 messages give maxPage 2, so page 4 and higher are rejected. With 40
        // messages, page 3 passes this check, but last becomes -1 and start 0, so the loop does
        // not run.
        int maxPage = (dataLength / MSG_PAGE_SIZE);  // 最大页码
        Log.w(TAG, "dataLength--" + maxPage);
        if (page > maxPage + 1) {
            return pageList;
        }
        if (dataLength == 0) {
            return pageList;
        }
        // Caps the count at the total. For page 3 of 45 messages, min(60, 45) gives 45 and start
        // 0.
        int readLength = Math.min(page * MSG_PAGE_SIZE, dataLength); //总共需要加载的消息数目
        Log.w(TAG, "readLength--" + readLength);
        /* 从后往前读取消息 */
        int last = dataLength - 1; // 最后一条消息的索引
        int start = dataLength - readLength;
        last = last - (page - 1) * MSG_PAGE_SIZE;
        // Goes from the newest index of the page down to start inclusive.
        for (int i = last; i > start - 1; i--) {
            Element elem = (Element) msglist.item(i);
            String id = elem.getAttribute("id");
            // Values are fetched by tag index i across the whole document. That equals the msg
            // index only while each msg holds exactly one such element. An empty text, fileName,
            // version or phoneType element reads as ""; other empty elements throw here.
            String fileSize = mDocument.getElementsByTagName("fileSize").item(i).getFirstChild().getNodeValue();
            String fromUserId = mDocument.getElementsByTagName("fromUserId").item(i).getFirstChild().getNodeValue();
            String toUserId = mDocument.getElementsByTagName("toUserId").item(i).getFirstChild().getNodeValue();
            String type = mDocument.getElementsByTagName("type").item(i).getFirstChild().getNodeValue();
            String updateTime = mDocument.getElementsByTagName("updateTime").item(i).getFirstChild().getNodeValue();
            String fileName = nodeText("fileName", i);
            Node textNode = mDocument.getElementsByTagName("text").item(i).getFirstChild();
            String text = textNode == null?"":
                    mDocument.getElementsByTagName("text").item(i).getFirstChild().getNodeValue();
            String is_com_meg_str = mDocument.getElementsByTagName("comMeg").item(i).getFirstChild().getNodeValue();
            String version = "";
            String phoneType = "";
            if (mDocument.getElementsByTagName("version").item(i) != null)
                version = nodeText("version", i);
            if (mDocument.getElementsByTagName("phoneType").item(i) != null)
                phoneType = nodeText("phoneType", i);
            // 根据xml数据生成消息对象
            DataItem dataItem = new DataItem();
            dataItem.setId(id);
            dataItem.setFromUserId(fromUserId);
            dataItem.setToUserId(toUserId);
            dataItem.setFileSize(Integer.parseInt(fileSize));
            dataItem.setType(Integer.parseInt(type));
            dataItem.setUpdateTime(updateTime);
            dataItem.setFileName(fileName);
            dataItem.setText(text);
            dataItem.setVersion(version);
            dataItem.setPhoneType(phoneType);
            if (is_com_meg_str.equals("0"))
                dataItem.setComMeg(false);
            else
                dataItem.setComMeg(true);
            // Inserting at index 0 reverses the backward scan, so the items come out in document
            // order.
            pageList.add(0, dataItem);
        }
        return pageList;
    }

    /**
     * Returns the text of the i-th element with this tag, or "" when that element is empty.
     */
    private String nodeText(String tag, int i) {
        Node child = mDocument.getElementsByTagName(tag).item(i).getFirstChild();
        return child == null ? "" : child.getNodeValue();
    }

    /**
     * Returns false when no msg has this id or when an exception is thrown. Otherwise it sets the
     * status text of matching messages, saves after each one, and returns true.
     */
    public boolean update(String id, String newstatus)// id为消息ID，newstatus为写入"status"节点的新值
    {
        boolean judge = this.judge(id);
        try {
            if (judge == true) {
                NodeList msglist = mDocument.getElementsByTagName("msg");
                for (int i = 0; i < msglist.getLength(); i++) {
                    Element msg = (Element) msglist.item(i);
                    String ss = msg.getAttribute("id");
                    if (ss.equals(id)) {
                        // Looks up the i-th "status" element document-wide, so this relies on each
                        // msg holding exactly one. Any exception here makes update return false.
                        mDocument.getElementsByTagName("status").item(i)
                                .getFirstChild().setNodeValue(newstatus);
                        saveXML(mDocument, filePath);
                    }
                }
            } else if (judge == false) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
