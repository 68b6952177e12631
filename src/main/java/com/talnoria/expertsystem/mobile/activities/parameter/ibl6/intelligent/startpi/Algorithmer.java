/*
 * Scores three recorded runs by how far their count samples drift and how sharply their current
 * samples surge, then returns a code that picks which value to set. Callers fill the six public
 * lists, with one count list and one current list per run, and then call analysis. The init method
 * clears all six lists so the object can be reused for a new recording.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.startpi;

import java.util.ArrayList;
import java.util.List;

public class Algorithmer {
    private UnPIActivity mActivity;

    public static final int TO_SET_DEFAULT_VALUE = 3;  //改设默认值
    public static final int TO_SET_CURRENT_VALUE = 2;  //改设当前值

    /**
     * Count samples for runs 1 to 3; analysis reads the first entry of each, so each must hold at
     * least one value.
     */
    public List<Integer> encCntRList1;
    public List<Integer> encCntRList2;
    public List<Integer> encCntRList3;

    /**
     * Current reference samples for runs 1 to 3; they must be non-empty, because maxList reads the
     * first entry.
     */
    public List<Integer> iqRefList1;
    public List<Integer> iqRefList2;
    public List<Integer> iqRefList3;

    public Algorithmer(UnPIActivity activity) {
        mActivity = activity;
        encCntRList1 = new ArrayList<>();
        encCntRList2 = new ArrayList<>();
        encCntRList3 = new ArrayList<>();
        iqRefList1 = new ArrayList<>();
        iqRefList2 = new ArrayList<>();
        iqRefList3 = new ArrayList<>();
    }

    /**
     * Empties the lists in place, so callers holding references to them see the change.
     */
    public void init() {
        encCntRList1.clear();
        encCntRList2.clear();
        encCntRList3.clear();
        iqRefList1.clear();
        iqRefList2.clear();
        iqRefList3.clear();
    }

    /**
     * Jitter for a run is the largest absolute gap from its first count; for example, counts 10,
     * 12 and 7 give a jitter of 3. The three jitters are averaged, and this average is compared
     * with 2.
     */
    public int analysis() {
        int maxInerc1 = 0;
        int maxInerc2 = 0;
        int maxInerc3 = 0;
        int encCntRStart = encCntRList1.get(0);
        for (int i = 1; i < encCntRList1.size(); i++) {
            if (Math.abs(encCntRList1.get(i) - encCntRStart) > maxInerc1) {
                maxInerc1 = Math.abs(encCntRList1.get(i) - encCntRStart);
            }
        }
        encCntRStart = encCntRList2.get(0);
        for (int i = 1; i < encCntRList2.size(); i++) {
            if (Math.abs(encCntRList2.get(i) - encCntRStart) > maxInerc2) {
                maxInerc2 = Math.abs(encCntRList2.get(i) - encCntRStart);
            }
        }
        encCntRStart = encCntRList3.get(0);
        for (int i = 1; i < encCntRList3.size(); i++) {
            if (Math.abs(encCntRList3.get(i) - encCntRStart) > maxInerc3) {
                maxInerc3 = Math.abs(encCntRList3.get(i) - encCntRStart);
            }
        }
        float avgInerc = (maxInerc1 + maxInerc2 + maxInerc3) / (float) 3;//取旋变抖动的平均值

        // The window starts 30 entries from the end (or at the first entry for shorter lists) and
        // stops before the last entry, so it holds at most 29 values.
        int i = 30;
        // Lists shorter than 5 entries are averaged whole. For a size of 40, subList(10, 39)
        // covers indices 10 through 38.
        List<Integer> iqRefListOne = iqRefList1.size() >= 5 ? iqRefList1.subList(Math.max(0, iqRefList1.size() - i), iqRefList1.size() - 1) : iqRefList1;
        List<Integer> iqRefListTwo = iqRefList2.size() >= 5 ? iqRefList2.subList(Math.max(0, iqRefList2.size() - i), iqRefList2.size() - 1) : iqRefList2;
        List<Integer> iqRefListThree = iqRefList3.size() >= 5 ? iqRefList3.subList(Math.max(0, iqRefList3.size() - i), iqRefList3.size() - 1) : iqRefList3;
        float avgCurOne = avgList(iqRefListOne);
        float avgCurTwo = avgList(iqRefListTwo);
        float avgCurThree = avgList(iqRefListThree);  //取各负载电流初始均值
        // Each ratio is the peak absolute current over the window mean. A zero mean makes the
        // ratio infinite, or NaN if the peak is also zero. NaN fails both 1.8 tests, so it ends in
        // the default branch.
        float avgCur = (maxList(iqRefList1) / avgCurOne + maxList(iqRefList2) / avgCurTwo + maxList(iqRefList3) / avgCurThree) / 3;//取各负载电流各自冲击系数的平均值

        // Returns 2 when both scores are low, -1 when only the current ratio is high, 1 when only
        // the jitter is high, and 3 when both are high.
        if (avgInerc < 2 && avgCur < 1.8) {
            return TO_SET_CURRENT_VALUE;
        } else if (avgInerc < 2 && avgCur >= 1.8) {
            return -1;
        } else if (avgInerc >= 2 && avgCur < 1.8) {
            return 1;
        }

        else {
            return TO_SET_DEFAULT_VALUE;
        }
    }

    /**
     * Division by zero on an empty list returns NaN rather than throwing.
     */
    private float avgList(List<Integer> list) {
        float sum = 0;
        for (int i = 0; i < list.size(); i++) {
            sum += list.get(i);
        }
        return sum / list.size();
    }

    /**
     * Compares magnitudes, so the result is never negative.
     */
    private float maxList(List<Integer> list) {
        float max = Math.abs(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            if (Math.abs(list.get(i)) > max) {
                max = Math.abs(list.get(i));
            }
        }
        return max;
    }

}
