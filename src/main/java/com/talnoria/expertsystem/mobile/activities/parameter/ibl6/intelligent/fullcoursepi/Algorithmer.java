/*
 * Collects speed reference, speed feedback and current reference samples, which callers append to
 * the three public lists one entry each per sample. It reduces them to two averages that choose
 * the next tuning step. Callers call init before a run and isGoOn after it. Both averages are also
 * left in the static fields x and y.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.fullcoursepi;

import java.util.ArrayList;
import java.util.List;

public class Algorithmer {
	public List<Integer> spdRefList;
	public List<Integer> spdFbList;
	public List<Integer> iqRefList;
	public static float x;
	public static float y;
	private PIActivity mActivity;

	public Algorithmer(PIActivity activity) {
		this.mActivity = activity;
		this.spdRefList = new ArrayList<Integer>();
		this.spdFbList = new ArrayList<Integer>();
		this.iqRefList = new ArrayList<Integer>();
	}

	public void init() {
		this.spdRefList.clear();
		this.spdFbList.clear();
		this.iqRefList.clear();
	}

	/**
	 * x is the truncated average of |spdRef - spdFb| over samples whose |spdRef| lies strictly
	 * between 50% and 99% of the largest |spdRef|. y is the truncated average change in iqRef
	 * between consecutive samples with nonzero spdRef. If either count is zero, both stay 0 and
	 * the result is 0. When y >= 71 and P >= 3500 the result is 2 or 3 (curveValue 30 gives 25 <
	 * 30, so 2; curveValue 35 gives 3). Otherwise it is 0 when x < 9000, else 1.
	 */
	public int isGoOn(int parameterP, int curveValue) {
		int isFirstIqRef = 1, preIqRef = 0;
		int movingSegmentCount = 0, movingSpdErrorSum = 0;
		int spdErrorSum = 0, iqRefCount = 0;

		for (int i = 0; i < this.spdRefList.size(); i++) {
			float maxMovingSpd = maxList(this.spdRefList);
			if (Math.abs(this.spdRefList.get(i)) > maxMovingSpd * 0.5
					&& Math.abs(this.spdRefList.get(i)) < maxMovingSpd * 0.99) {
				movingSpdErrorSum = movingSpdErrorSum
						+ Math.abs(this.spdRefList.get(i) - this.spdFbList.get(i));
				movingSegmentCount++;
			}
			if (this.spdRefList.get(i) != 0) {
				if (isFirstIqRef == 1) {
					preIqRef = this.iqRefList.get(i);
					isFirstIqRef = 0;
				} else {
					spdErrorSum = spdErrorSum
							+ Math.abs(this.iqRefList.get(i) - preIqRef);
					preIqRef = this.iqRefList.get(i);
					iqRefCount++;
				}
			}
		}
		x = 0;
		y = 0;
		if (movingSegmentCount != 0 && iqRefCount != 0) {
			x = movingSpdErrorSum / movingSegmentCount;
			y = spdErrorSum / iqRefCount;
		}
		if (y >= 71 && parameterP >= 3500) {
			if ((curveValue - 5) < 30)
				return 2;
			else
				return 3;
		} else {
			if (x < 9000)
				return 0;
			else
				return 1;
		}
	}

	private float maxList(List<Integer> list) {
		float max = Math.abs(list.get(0));
		for (int i = 1; i < list.size(); i++) {
			if (Math.abs(list.get(i)) > max)
				max = Math.abs(list.get(i));
		}
		return max;
	}

	/**
	 * Reads the low 16 bits as signed: 65535 becomes -1, while 32767 stays 32767.
	 */
	public int transData(int data) {
		if (data > Math.pow(2, 16 - 1) - 1)
			data = (int) (data - Math.pow(2, 16));
		return data;
	}

	public int transData4Byte(int data) {
		if (data > Math.pow(2, 32 - 1) - 1)
			data = (int) (data - Math.pow(2, 32));
		return data;
	}

}
