/*
 * Decides after each run whether another run is needed, and moves SlipActivity.s up or down by
 * 200. Samples are gathered into iqRefList and voltageList, and isGoOn reduces each list to its
 * largest absolute value, kept in the static X and Y. On the first run (SlipActivity.runTime == 1)
 * it sorts those peaks into runMode 1 to 6. On later runs the stored runMode selects which test
 * applies. init clears both lists so that each run's peaks come only from its own samples, and
 * transData turns raw 16-bit register words into signed values.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.driverparams;

import java.util.ArrayList;
import java.util.List;

public class Algorithmer {

    private SlipActivity mActivity;

    public List<Integer> iqRefList;
    public List<Integer> voltageList;

    public static int X;    // IqRef最大值
    public static int Y;    // voltage最大值

    public Algorithmer(SlipActivity activity) {
        mActivity = activity;

        iqRefList = new ArrayList<>();
        voltageList = new ArrayList<>();
    }

    /**
     * Call this before collecting a new run's samples, since isGoOn reads the whole of both lists.
     */
    public void init() {
        iqRefList.clear();
        voltageList.clear();
    }

    /**
     * Both lists must hold at least one sample, because maxList reads index 0 first. Returns true
     * when another run should follow, and every branch returning true first shifts s by 200.
     */
    public boolean isGoOn() {
        X = maxList(iqRefList);
        Y = maxList(voltageList);

        // Example: a first run with Y=9000 and X=16000 fails Y>9500, then passes Y>8500 and
        // X>15000, so runMode becomes 4, s drops by 200 and the method returns true.
        if(SlipActivity.runTime == 1) {
            if(Y > 9500) {
                if(X > 15000) {
                    // 情况1 加频
                    SlipActivity.runMode = 1;
                    SlipActivity.s += 200;
                    return true;
                }
                else {
                    // 情况2 加频
                    SlipActivity.runMode = 2;
                    SlipActivity.s += 200;
                    return true;
                }
            }
            else if(Y > 8500) {
                if(X > 15000) {
                    // 情况4 减频
                    SlipActivity.runMode = 4;
                    SlipActivity.s -= 200;
                    return true;
                }
                else {
                    // 情况3 加频
                    SlipActivity.runMode = 3;
                    SlipActivity.s += 200;
                    return true;
                }
            }
            else {
                if(X > 15000) {
                    // 情况5 减频
                    SlipActivity.runMode = 5;
                    SlipActivity.s -= 200;
                    return true;
                }
                else {
                    // 情况6 停止
                    SlipActivity.runMode = 6;
                    return false;
                }
            }
        }
        else {
            // runMode is not reassigned on later runs, so the case chosen on the first run governs
            // every later decision.
            if(SlipActivity.runMode == 1) {     // 上一次为情况1
                if(Y > 9500) {
                    SlipActivity.s += 200;
                    return true;
                }
                else {
                    return false;
                }
            }
            else if(SlipActivity.runMode == 2) { // 上一次为情况2
                if(Y > 9500) {
                    SlipActivity.s += 200;
                    return true;
                }
                else if(X > 15000) {
                    return false;
                }
                else {
                    if(Y > 8500) {
                        SlipActivity.s += 200;
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            }
            else if(SlipActivity.runMode == 3) { // 上一次为情况3
                // Mode 3 otherwise only adds 200, so an IqRef peak above 15000 takes back the last
                // step and stops.
                if(X > 15000) {
                    SlipActivity.s -= 200;
                    return false;
                }
                else {
                    if(Y > 8500) {
                        SlipActivity.s += 200;
                        return true;
                    }
                    else {
                        return false;
                    }
                }
            }
            else if(SlipActivity.runMode == 4) { // 上一次为情况4
                // Mode 4 keeps stepping s down until the voltage peak exceeds 9500, then reverses
                // that step with +200 and stops.
                if(Y > 9500) {
                    SlipActivity.s += 200;
                    return false;
                }
                else {
                    SlipActivity.s -= 200;
                    return true;
                }
            }
            else if(SlipActivity.runMode == 5) { // 上一次为情况5
                if(Y > 9500) {
                    SlipActivity.s += 200;
                    return false;
                }
                else if(X > 15000) {
                    SlipActivity.s -= 200;
                    return true;
                }
                else {
                    // Mode 5 stops without changing s once neither peak passes its threshold.
                    return false;
                }
            }
            else { // 上一次为情况6
                return false;
            }
        }
    }

    /**
     * 寻找列表中绝对值的最大值
     */
    private int maxList(List<Integer> data) {
        // The loop is seeded with element 0, so an empty list throws IndexOutOfBoundsException;
        // for [-300, 200] the result is 300.
        int max = Math.abs(data.get(0));
        for (int i = 1; i < data.size(); i++) {
            if (Math.abs(data.get(i)) > max) {
                max = Math.abs(data.get(i));
            }
        }
        return max;
    }

    /**
     * 将寄存器中大于0x7fff的数转换为负数
     */
    public int transData(int data) {
        // Reads data as an unsigned 16-bit two's-complement word: 0xFFFF (65535) becomes -1,
        // 0x8000 becomes -32768, and 0x7FFF stays 32767.
        if (data > 0x7fff) {
            data = data - 0x10000;
        }
        return data;
    }

}
