/*
 * Serializable record of one parameter: identity, address, limits, plain and _en variants of name
 * and note, a current value and an unsureValue starting at -101, plus flag codes and string key
 * names. toString prints name, code and address followed by a newline.
 */
package com.talnoria.expertsystem.mobile.data;

import java.io.Serializable;

public class Parameter implements Serializable{

    /**
     * Fixed at 1 so serialized instances stay readable across compatible class changes; changing
     * it makes older serialized data fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    public static final int BITVARIABLE_NO = 0;
    public static final int BITVARIABLE_YES = 1;
    public static final int RUNCHANGE_NO = 0;
    public static final int RUNCHANGE_YES = 1;
    public static final String ISLED = "isled";
    public static final String NAME = "name";
    public static final String NAME_EN = "name_en";
    public static final String CODE = "code";
    public static final String NOTE = "note";
    public static final String NOTE_EN = "note_en";
    public static final String CURRENTVALUE = "currentvalue";
    public static final String DEFAULTVALUE = "defaultValue";
    public static final String ORDER = "order";
    public static final String AUTHORITY = "authority";
    public static final String RUNCHANGE = "runchange";
    public static final String RANGE = "range";
    public static final String UNIT = "unit";
    public static final int IS_LED = 1;
    public static final int EXPAND_PARAMETER = 1;
    public static final int NON_EXPAND_PARAMETER = 0;
    public static final int ADDRESS_LENGTH = 2;
    /**
     * Start value of unsureValue, set apart from currentValue, which starts at 0.
     */
    public static final long INITIAL_UNSUREVALUE = -101;
    public static final int ZERO = 0;
    public int id;
    public String name;
    public String code;
    public String address;
    public String authority;
    public String defaultValue;
    public String min;
    public String note;
    public String note_en;
    public String max;
    public int length;
    public int order;
    public String range;
    public String unit;
    public long unsureValue = INITIAL_UNSUREVALUE;
    public long currentValue;
    public int bitVariable;
    public int isLed;
    public int type;
    // 是否为常用 0,非常用，1，常用，2，补充,3.合并多个,4.修改range
    public int commonlyUsed;
    // 整型位数
    public int intDegit;
    // 小数位数
    public int decDegit;
    public String name_en;
    public String namePinyin;
    public int runChange;
    public int several;
    // 分类id,对应系统分类
    public int groupId;




    @Override
    public String toString() {
        // Each result ends in a newline, so concatenated results give one parameter per line.
        return name + " " + code + " " + address + "\n";
    }

}
