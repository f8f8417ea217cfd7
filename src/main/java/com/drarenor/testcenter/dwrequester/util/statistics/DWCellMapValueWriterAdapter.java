package com.drarenor.testcenter.dwrequester.util.statistics;

/**
 * Custom layout for the value of one map key; implementations must move the row index forward
 * themselves.
 */
public abstract class DWCellMapValueWriterAdapter {
	/**
	 * 定義要做 Adapter 的 Map Key 對象.
	 * @return
	 */
	public abstract String getMapKey();
	/**
	 * 自定義轉換方式去寫入 DWExcelWriterContext.
	 * @param context
	 * @param content
	 */
	public abstract void writeObject(DWExcelWriterContext context, Object content);
}
