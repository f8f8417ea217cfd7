/*
 * Integer statistics over lists of counts: mean, median, mode, and a formatted percentage.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class DWMathUtil {
	/**
	 * 平均算法
	 * 
	 * @param countList
	 * @return
	 */
	public static int caculateMeanValue(List<Integer> countList) {
		// Truncating division: [1,2,4] gives 7/3 = 2, and an empty list throws
		// ArithmeticException.
		int sum = countList.stream().mapToInt(i -> i).sum();
		return sum / countList.size();
	}

	/**
	 * 中位數算法
	 * 
	 * @param countList
	 * @return
	 */
	public static int caculateMedianValue(List<Integer> countList) {
		int median = 0;
		int length = countList.size();
		// Sorts a copy so the caller's list keeps its order. Even sizes average the middle pair
		// with truncation, so [1,2,3,4] gives 2, and an empty list fails on get(-1).
		List<Integer> ascCountList = new ArrayList<Integer>(countList);
		Collections.sort(ascCountList);
		// If the number number of sampling is even
		if (length % 2 == 0) {
			median = (ascCountList.get(length / 2 - 1) + ascCountList.get(length / 2)) / 2;
		} else {
			median = ascCountList.get(length / 2);
		}
		return median;
	}


	/**
	 * 眾數算法
	 * 
	 * @param countList
	 * @return
	 */
	public static int caculateModeValue(List<Integer> countList) {
		int max = 0;
		int maxCount = 0;
		int length = countList.size();
		for (int i = 0; i < length; i++) {
			int count = 0;
			for (int j = 0; j < length; j++) {
				if (Objects.equals(countList.get(j), countList.get(i)))
					count++;
			}
			// The strict comparison keeps the first value in list order among ties: [3,1,1,3]
			// gives 3, and an empty list gives 0.
			if (count > maxCount) {
				maxCount = count;
				max = countList.get(i);
			}
		}
		return max;
	}

	/**
	 * calculate percentage result e.g. number1: 900 number2: 3000 → 30.00%
	 * 
	 * @param number1
	 * @param number2
	 * @return
	 */
	public static String caculatePercentage(int number1, int number2) {
		if (number1 == 0) {
			return "-";
		}

		float percentage = 0;
		// A zero denominator reports 100.00%; otherwise e.g. 1 and 3 format as 33.33%.
		if (number2 == 0) {
			percentage = 1;
		} else {
			percentage = (float) number1 / number2;
		}
		DecimalFormat df = new DecimalFormat("##0.00%");
		return df.format(percentage);
	}
	
	
}
