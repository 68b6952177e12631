/*
 * Mutable bean for one terminal: number and name strings, null until set, and a boolean state that
 * starts false.
 */
package com.talnoria.expertsystem.mobile.data;

public class TerminalInfo {
    /*
    * 终端编号
    * */
    private String mTerminalNum;

    private String mTerminalName;

    public String getmTerminalNum() {
        return mTerminalNum;
    }

    public String getmTerminalName() {
        return mTerminalName;
    }

    /**
     * Returns mState, declared at the bottom of the class and false until setmState is called.
     */
    public boolean ismState() {
        return mState;
    }

    public void setmTerminalNum(String mTerminalNum) {
        this.mTerminalNum = mTerminalNum;
    }

    public void setmTerminalName(String mTerminalName) {
        this.mTerminalName = mTerminalName;
    }

    public void setmState(boolean mState) {
        this.mState = mState;
    }

    /*
    * 终端状态
    * */
    private boolean mState;
    }
