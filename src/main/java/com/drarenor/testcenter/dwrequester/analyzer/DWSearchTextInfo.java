/*
 * Reads the nested searchTextInfo map and keeps a search key, a page size and a page number. It
 * throws IllegalArgumentException for a null or empty key, or for a size or number at zero or
 * below. All values are read before any check runs, so a key that is not a string fails with
 * ClassCastException. The checks then run key first, then page size, then page number, so the
 * first bad value decides the message.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import com.drarenor.testcenter.dwrequester.util.DWParamMapUtil;

import java.util.Map;

public class DWSearchTextInfo {

	public static final String PARAM_KEY_SEARCH_TEXT_INFO = "searchTextInfo";

	private String key;
	private int pageSize = 0;
	private int pageNumber = 0;

	protected DWSearchTextInfo(Map<String, Object> parameters) {
		Map<String, Object> searchTextInfo = DWParamMapUtil.get(parameters,
				PARAM_KEY_SEARCH_TEXT_INFO);

		this.key = (String) searchTextInfo.get("key");
		this.pageSize = DWParamMapUtil.getIntValue(searchTextInfo, "pageSize");
		this.pageNumber = DWParamMapUtil.getIntValue(searchTextInfo, "pageNumber");

		if (key == null || key.isEmpty() == true) {
			throw new IllegalArgumentException("請輸入搜尋字符串!");
		}

		if (pageSize <= 0) {
			throw new IllegalArgumentException("分頁筆數不可小於或等於 0");
		}
		if (pageNumber <= 0) {
			throw new IllegalArgumentException("返回頁次不可小於或等於 0");
		}
	}

	public String getKey() {
		return key;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getPageNumber() {
		return pageNumber;
	}
}
