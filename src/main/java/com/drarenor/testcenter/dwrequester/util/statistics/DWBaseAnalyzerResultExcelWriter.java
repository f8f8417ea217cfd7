/*
 * Turns an analyzer parameter map into a streaming Excel workbook and saves it next to the
 * analyzed log or under the working directory. write runs createExcel, writeContent and save in
 * that order, so wb must exist before content is written, and fileName is only known after save.
 * writeContent opens one sheet per params entry. writeObject, writeList and writeMap then recurse
 * through nested lists and maps, sharing one DWExcelWriterContext whose row index and layer
 * (column) advance as cells are placed. A registered adapter takes over the layout of the value
 * under a matching map key at any depth.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import com.drarenor.testcenter.dwrequester.analyzer.DWAbstractAnalyzerContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public abstract class DWBaseAnalyzerResultExcelWriter<
	T extends DWAbstractAnalyzerContext<?>>
	implements DWAnalyzerResultWriter<T> {
	private static final String GROUP_NAME = "analyzer";
	/**
	 * Application 內部的 User id.
	 */
	private String userName = "user";
	/**
	 * Excel 檔名
	 * Excel ID ，對外部使用
	 */
	private String fileName;
	protected SXSSFWorkbook wb;

	@Override
	public Map<String, Object> write(T context, Map<String, Object> params) throws Exception {
		// Holds either id with the saved path or an error entry, because exceptions from the
		// export steps are caught and reported here instead of being thrown.
		Map<String, Object> result = new HashMap<>();

		try {
			Object inputResult = params.get(PARAM_KEY_ANALYZER_RESULT);
			if (inputResult == null) {
				throw new IllegalArgumentException("No result in params!");
			}
			if (! (inputResult instanceof Map)) {
				Map<String, Object> content = new HashMap<>();
				content.put("result", inputResult);
			}
			createExcel(params);
			writeContent(context, params);
			save(context);
			result.put(RESULT_KEY_RECORD_ID, fileName);
		} catch (Exception e) {
			e.printStackTrace();
			result.put("error", "export excel failed, the reason is ouput to the console!");
		} finally {
			// remove the streaming workbook's temporary files
			if (wb != null) {
				wb.dispose();
			}
		}

		return result;
	}

	/**
	 * Takes the directory from the log file, or from the context's custom export directory, when
	 * output goes next to the log, and otherwise uses user.dir/data/<userName>/analyzer; the
	 * custom directory only affects the first branch. E.g. log /logs/app.log merged from 3 files
	 * at 14:30:05 gives /logs/app.log.[3Logs_Merged].analyzer_143005.xlsx.
	 */
	private void initOutputFileName(T context) {
		String orgLogFileFullPath = context.getFilePath();
		File logFile = new File(orgLogFileFullPath);
		String exportLocation = logFile.getParentFile().getAbsolutePath();
		String timeMark = new SimpleDateFormat("HHmmss").format(new Date());

		// produce new Excel file and path
		if (context.hasCustomExportDirectory()) {
			exportLocation = context.getCustomExportDirectory();
		}
		if (context.isOutputInTheSamePath()) {
			StringBuilder fileNameBuilder = new StringBuilder();
			fileNameBuilder.append(logFile.getName());
			if (context.isMergeMode()) {
				List<String> fileList = context.getData("mergedFileList");
				fileNameBuilder.append(".")
				.append("[").append(fileList.size()).append("Logs_Merged]");
			}
			fileNameBuilder.append(".").append(GROUP_NAME).append("_")
			.append(timeMark).append(".xlsx");

			fileName = Paths.get(exportLocation,  fileNameBuilder.toString()).toString();
		} else {
			String orgName = logFile.getName();

			StringBuilder relativePath = new StringBuilder();
			relativePath.append(System.getProperty("user.dir")).append("/")
			.append("data").append("/")
			.append(userName).append(File.separator)
			.append(GROUP_NAME).append(File.separator)
			.append(orgName).append(".").append(GROUP_NAME).append("_").append(timeMark).append(".xlsx");
			File file = new File(relativePath.toString());

			fileName = file.getAbsolutePath();
		}
	}

	/**
	 * Assemble excel content, parse the collection data type of Java, and write
	 * in different format.
	 * @param context
	 * @param params
	 */
	protected void writeContent(T context, Map<String, Object> params) {
		// Every params entry, including the analyzerResult one, becomes a sheet named by its key;
		// one context object is reused, with row and layer reset to 0 for each sheet.
		DWExcelWriterContext excelContext = new DWExcelWriterContext();
		for (Map.Entry<String, Object> item : params.entrySet()) {
			String 	sheetName = item.getKey();
			SXSSFSheet sheet = wb.createSheet(sheetName);
			excelContext.setSheet(sheet);
			excelContext.setRowIndex(0);
			excelContext.setLayer(0);
			writeObject(excelContext, item.getValue());
		}
	}

	/**
	 * Lists write each element in turn and maps go to writeMap. Any other value fills one cell at
	 * the current row and layer column, and the row index advances even for null, which leaves a
	 * blank row.
	 */
	private void writeObject(DWExcelWriterContext context, Object content) {
		if (content instanceof List<?>) {
			writeList(context, (List<?>) content);
		} else if (content instanceof Map<?, ?>) {
			writeMap(context, (Map<?, Object>) content);
		} else {
			Row row = context.getSheet().getRow(context.getRowIndex());
			if (row == null) {
				row = context.getSheet().createRow(context.getRowIndex());
			}
			context.increaceRowIndex();
			if (content != null) {
				Cell cell = row.createCell(context.getLayer());
				if (content instanceof Number) {
					cell.setCellType(CellType.NUMERIC);
					cell.setCellValue(Double.parseDouble(content.toString()));
				} else {
					String value = content.toString();
					if (value.length() > 32767) {
						// 特大字串的部分（超過 32767 字的部分）會被捨去.
						value = value.substring(0, 32767);
					}
					cell.setCellValue(value);
				}
			}
		}
	}

	private void writeList(DWExcelWriterContext context, List<?> content) {
		for (Object item : content) {
			writeObject(context, item);
		}
	}

	/**
	 * Each key goes in the layer column of the current row, and its value starts one column to the
	 * right on that same row. The layer is reset before each key and after the loop so siblings
	 * line up. E.g. {a=1, b=[2,3]} at row 0, layer 0 gives a|1 on row 0, b|2 on row 1, and 3 in
	 * column 1 on row 2, ending at row 3.
	 */
	private void writeMap(DWExcelWriterContext context, Map<?, Object> content) {
		int keyLayer = context.getLayer();
		for (Map.Entry<?, Object> item : content.entrySet()) {
			String mapKey = item.getKey().toString();
			Row row = context.getSheet().getRow(context.getRowIndex());
			if (row == null) {
				row = context.getSheet().createRow(context.getRowIndex());
			}
			context.setLayer(keyLayer);
			Cell cell = row.createCell(keyLayer);
			context.increaceLayer();
			cell.setCellValue(mapKey);
			// An adapter registered for this key replaces the default recursion for the value.
			DWCellMapValueWriterAdapter adapter = getAdapter(mapKey);
			if (adapter != null) {
				adapter.writeObject(context, item.getValue());
			} else {
				writeObject(context, item.getValue());
			}
		}
		context.setLayer(keyLayer);
	}

	/**
	 * Rows older than the window are flushed to temporary files and getRow no longer returns them;
	 * dispose in write deletes those files.
	 */
	private SXSSFWorkbook createExcel(Map<String, Object> dataMap) throws Exception {
		// 將 Row 暫存量設定為 100,
		// 超過 100 筆記錄會被 Swap out...
		wb = new SXSSFWorkbook(100);

		return wb;
	}

	/**
	 * 存檔
	 * @param context
	 * @throws Exception
	 */
	private void save(T context) throws Exception {
		// The name is derived only after the content is written, missing parent directories are
		// created, and the workbook is streamed out in one pass.
		initOutputFileName(context);

		File file = new File(fileName);
		file.getParentFile().mkdirs();
		file.createNewFile();

		System.out.println(">>>>>>>write to file: -> " + file.getAbsolutePath());
		try (FileOutputStream ouputStream = new FileOutputStream(file)) {
			wb.write(ouputStream);
		}
		System.out.println(">>>>>>>write file is completed!");
	}

	private Map<String, DWCellMapValueWriterAdapter> adapters = new HashMap<>();
	@Override
	public void addAdapter(DWCellMapValueWriterAdapter adapter) {
		// One adapter per key: registering another for the same key replaces the earlier one.
		adapters.put(adapter.getMapKey(), adapter);
	}

	private DWCellMapValueWriterAdapter getAdapter(String mapKey) {
		if (adapters.containsKey(mapKey)) {
			return adapters.get(mapKey);
		}
		return null;
	}
}
