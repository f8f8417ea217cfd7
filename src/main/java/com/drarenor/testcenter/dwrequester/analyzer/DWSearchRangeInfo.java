/*
 * Reads the nested searchRangeInfo map and keeps targetLine and rangeSize as integers. Either
 * value at zero or below throws IllegalArgumentException. For example, targetLine 120 with
 * rangeSize 50 is accepted, but rangeSize 0 throws.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import com.drarenor.testcenter.dwrequester.util.DWParamMapUtil;

import java.util.Map;

public class DWSearchRangeInfo {

	public static final String PARAM_KEY_SEARCH_RANGE_INFO = "searchRangeInfo";

	private int targetLine = 0;
	private int rangeSize = 0;

	protected DWSearchRangeInfo(Map<String, Object> parameters) {
		Map<String, Object> searchRangeInfo = DWParamMapUtil.get(parameters, PARAM_KEY_SEARCH_RANGE_INFO);

		this.targetLine = DWParamMapUtil.getIntValue(searchRangeInfo, "targetLine");
		this.rangeSize = DWParamMapUtil.getIntValue(searchRangeInfo, "rangeSize");

		if (targetLine <= 0) {
			throw new IllegalArgumentException("目標行號不可小於或等於 0");
		}
		if (rangeSize <= 0) {
			throw new IllegalArgumentException("獲取筆數不可小於或等於 0");
		}
	}

	public int getTargetLine() {
		return targetLine;
	}

	public int getRangeSize() {
		return rangeSize;
	}
}
