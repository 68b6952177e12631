/*
 * Pattern name constants plus SP_PATTERN_ARRAY, which lists all eleven of them.
 */
package com.talnoria.expertsystem.mobile.data;

public interface  Pattern {

    String MU_V5 = "MU_V5";

    String BMU_V5 = "BMU_V5";

    String MU_V6 = "MU_V6";

    String BMU_V6 = "BMU_V6";

    String HL = "HL";

    String KLB_2ND = "KLB_2ND";

    String KLB_JY = "KLB_JY";

    String KLB_YY = "KLB_YY";

    String KLB_LY = "KLB_LY";

    // NS01
    String NS01 = "NS01";

    // NS05
    String NS05 = "NS05";

    /**
     * Order differs from declaration: BMU_V5 and BMU_V6 sit at indexes 7 and 8, after the KLB
     * entries.
     */
    String[] SP_PATTERN_ARRAY = new String[]{MU_V5,MU_V6,HL,KLB_2ND,KLB_JY,KLB_YY,KLB_LY,BMU_V5,BMU_V6,NS01,NS05};

}
