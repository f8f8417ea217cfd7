/*
 * Lays out a map value as a small table, with keys across one row and their values on the row
 * below, starting at the current layer column.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;

/**
 * 當 Java Map 資料型態，屬於水平放置的資料的時候，使用此 Adapter 轉換.
 */
public class DWCellMapValueHorzintalWriterAdapter
	extends DWCellMapValueWriterAdapter {
	private String mapKey;

	public DWCellMapValueHorzintalWriterAdapter(String mapKey) {
		this.mapKey = mapKey;
	}

	@Override
	public String getMapKey() {
		return mapKey;
	}

	@Override
	public void writeObject(DWExcelWriterContext context, Object content) {
		// Called from writeMap after the layer has moved past the parent key. E.g. key stat at row
		// 5, column 0 with {min=1, max=9} puts min|max in columns 1-2 of row 5 and 1|9 on row 6,
		// leaving the row index at 7.
		int keyLayer = context.getLayer();

		Row keyRow = context.getSheet().getRow(context.getRowIndex());
		if (keyRow == null) {
			keyRow = context.getSheet().createRow(context.getRowIndex());
		}
		// Content must be a map; keys are rendered with toString and null values leave the value
		// cell empty.
		Map<String, Object> mapContent = (Map<String, Object>) content;

		context.increaceRowIndex();
		Row valueRow = context.getSheet().getRow(context.getRowIndex());
		if (valueRow == null) {
			valueRow = context.getSheet().createRow(context.getRowIndex());
		}

		for (Map.Entry<String, Object> item : mapContent.entrySet()) {
			Cell keyCell = keyRow.createCell(keyLayer);
			keyCell.setCellValue(item.getKey().toString());

			Cell valueCell = valueRow.createCell(keyLayer);
			Object cellValue = item.getValue();
			if (cellValue instanceof Number) {
				valueCell.setCellType(CellType.NUMERIC);
				valueCell.setCellValue(Double.parseDouble(cellValue.toString()));
			} else if (cellValue != null) {
				valueCell.setCellValue(cellValue.toString());
			}

			keyLayer ++;
		}

		// Avoid the next data writing in the previous same row.
		context.increaceRowIndex();
	}
}
