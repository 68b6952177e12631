/*
 * Holds one fault record as public mutable fields: numeric id and code, plus name, meaning and
 * solution text.
 */
package com.talnoria.expertsystem.mobile.activities.selfstudy.selfstudyitems;

/**
 * 井道故障
 * <br> WellTrouble
 */
public class WellTrouble {

    public int mTroubleId;
    public int mTroubleCode;
    public String mTroubleMeaning;
    public String mTroubleName;
    public String mTroubleSolution;

}
