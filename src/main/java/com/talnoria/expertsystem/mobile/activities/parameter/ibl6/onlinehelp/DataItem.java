/*
 * Holds one chat message as a plain bean with getters and setters that store what they are given,
 * and with no checks between fields. Fields start at Java defaults, so the strings are null, type
 * and fileSize are 0 and both flags are false; status is the only exception and starts as
 * delivered. toString writes out all sixteen fields for logging.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

/**
 * One chat message: a text or a file exchanged with the help desk, as shown in the chat list and
 * kept in the per-phone history file of {@link MsgHandler} / {@link MsgHandlerV2}.
 */
public class DataItem {

    private String id;
    /** Message type; 9 is plain text, other values are file kinds. */
    private int type;
    /** File size in bytes (0 for text). */
    private int fileSize;
    private String fileName;
    private String text;
    private String updateTime;
    private String receiver;
    private String sender;
    private String senderPhone;
    private String fromUserId;
    private String toUserId;
    private String version;
    private String phoneType;
    /** true for a message that came in, false for one this device sent. */
    private boolean comMeg;
    private boolean readed;
    /** 1 delivered, 0 sending, -1 failed. Stored and received messages are delivered. */
    private int status = 1;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFileSize() {
        return fileSize;
    }

    /**
     * The size is held as an int, so sizes above 2,147,483,647 bytes do not fit.
     */
    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderPhone() {
        return senderPhone;
    }

    public void setSenderPhone(String senderPhone) {
        this.senderPhone = senderPhone;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public boolean isComMeg() {
        return comMeg;
    }

    /**
     * The default is false, so an item built without this call counts as sent from this device.
     */
    public void setComMeg(boolean comMeg) {
        this.comMeg = comMeg;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Any int is accepted here; nothing enforces the three values listed on the field.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Each field appears as name=value in a fixed order, with null strings shown as null; a
        // fresh item gives DataItem{id=null, type=0, fileSize=0, ... status=1, version=null,
        // phoneType=null}. Text and file names are written as they are, so commas or braces inside
        // them are not escaped.
        return "DataItem{id=" + id + ", type=" + type + ", fileSize=" + fileSize
                + ", fileName=" + fileName + ", text=" + text + ", updateTime=" + updateTime
                + ", sender=" + sender + ", senderPhone=" + senderPhone + ", receiver=" + receiver
                + ", fromUserId=" + fromUserId + ", toUserId=" + toUserId + ", comMeg=" + comMeg
                + ", readed=" + readed + ", status=" + status + ", version=" + version
                + ", phoneType=" + phoneType + "}";
    }
}
