package com.drarenor.testcenter.dwrequester.util.statistics;

import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * Used to assemble excel file basic informations, including:
 * - row
 * - cell
 * - excel sheet object
 * Those informations will help writer build the path of current cell to current cell in excel file.
 */
public class DWExcelWriterContext {
	/**
	 * Cursor for the writers: rowIndex is the next row to fill, layer is the column, and both are
	 * zero-based.
	 */
	private SXSSFSheet sheet;
	private int rowIndex = 0;
	private int layer = 0;

	public SXSSFSheet getSheet() {
		return sheet;
	}
	public void setSheet(SXSSFSheet sheet) {
		this.sheet = sheet;
	}
	public int getRowIndex() {
		return rowIndex;
	}
	/**
	 * Returns the new index.
	 */
	public int increaceRowIndex() {
		rowIndex ++;
		return rowIndex;
	}
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
	public int getLayer() {
		return layer;
	}
	public void setLayer(int layer) {
		this.layer = layer;
	}
	public int increaceLayer() {
		layer ++;
		return layer;
	}
}
