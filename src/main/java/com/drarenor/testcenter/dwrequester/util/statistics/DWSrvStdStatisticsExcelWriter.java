/*
 * Turns a log analyzer's result map into a set of workbook sheets: server and file status with
 * per-service call statistics, per-call service details, grouped exceptions, calls with no
 * response, alerts, and hourly and five-minute timelines with line charts. writeContent reads the
 * result map once through a wrapper and then fills each sheet in turn. getSheet reuses a sheet by
 * name or creates it, so the call order in writeContent sets the tab order. Each timeline sheet is
 * filled through a chart context: row cursor, column ranges and peak indexes recorded while the
 * value rows are written are read back when the charts are placed and their peak labels added.
 */
package com.drarenor.testcenter.dwrequester.util.statistics;

import com.drarenor.testcenter.dwrequester.analyzer.DWServiceStdStatisticsAnalyzerContext;
import com.drarenor.testcenter.dwrequester.analyzer.processor.DWInvocationServiceInfo;
import com.drarenor.testcenter.dwrequester.analyzer.processor.DWThreadInfo;
import com.drarenor.testcenter.dwrequester.util.DWParamMapUtil;
import com.ibm.icu.text.SimpleDateFormat;

import java.awt.Color;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.charts.AxisCrosses;
import org.apache.poi.ss.usermodel.charts.AxisPosition;
import org.apache.poi.ss.usermodel.charts.ChartAxis;
import org.apache.poi.ss.usermodel.charts.ChartDataSource;
import org.apache.poi.ss.usermodel.charts.ChartLegend;
import org.apache.poi.ss.usermodel.charts.DataSources;
import org.apache.poi.ss.usermodel.charts.LegendPosition;
import org.apache.poi.ss.usermodel.charts.LineChartData;
import org.apache.poi.ss.usermodel.charts.ValueAxis;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.charts.XSSFChartLegend;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbl;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTLineSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTMarker;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTMarkerStyle;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextCharacterProperties;

/**
 * Builds on the base analyzer result writer and uses its shared streaming workbook wb for every
 * sheet, style, font and chart.
 */
public class DWSrvStdStatisticsExcelWriter extends DWBaseAnalyzerResultExcelWriter<DWServiceStdStatisticsAnalyzerContext> {

	/**
	 * Caps how many services from the service statistics map get their own timeline sheet; a value
	 * of 10 yields sheets "No.1Service" to "No.10Service" at most.
	 */
	public int writeTimeLineForTopNService = 10;
	/**
	 * Divisor of the peak mean on hourly data: counts of the 12 busiest hours are summed, the sum
	 * is divided by 12, and hours above that mean are marked.
	 */
	public static final int perHourInvCountMeanTopN = 12;
	/**
	 * Same role as the hourly divisor, applied to five-minute slots, using the 50 busiest slots.
	 */
	public static final int perFiveMinsInvCountMeanTopN = 50;
	private static final String SHEET_NAME_SERVER_STATUS = "ServerStatus";
	private static final String SHEET_NAME_EXCEPTION_LIST = "ExceptionList";
	private static final String SHEET_NAME_SERVICE_DETAILS = "ServiceDetails";

	/**
	 * Writes the base result sheet only when the context asks for it. Every other sheet needs an
	 * "analyzerResult" entry in params that is a Map; without one it returns after the base sheet.
	 */
	@Override
	protected void writeContent(DWServiceStdStatisticsAnalyzerContext context, Map<String, Object> params) {
		if (context.exportAnalyzerResultSheet()) {
			super.writeContent(context, params);
		}
		// Gets the raw result map. An absent key gives null, which fails the instanceof test, so a
		// missing result ends the export here.
		Object value = params.get("analyzerResult");
		if (value instanceof Map == false) {
			return;
		}
		DWAnalyzerResultWapper analyzerResult = new DWAnalyzerResultWapper((Map) value);
		System.out.println(">>>>Start to export data(Excel)...");
		// Server status comes first so its tab is created first. The overall timeline sheet comes
		// last because it starts with row 0 of its own sheet and does not depend on the other
		// sheets.
		writeServerStatusSheet(context, analyzerResult);
		writeServiceDetailsSheet(context, analyzerResult);
		writeExceptionList(context, analyzerResult);
		writeNoResponseList(context, analyzerResult);
		writeAlert(context, analyzerResult);
		writeOverallSheet(analyzerResult);
		System.out.println(">>>>Export data(Excel) is completed!");
	}

	private CellStyle getTitleStyle() {
		return getTitleStyle(null);
	}

	/**
	 * Returns a new bold style on every call. A non-null color index is set as the font color and
	 * as the fill foreground color, so red titles show red text.
	 */
	private CellStyle getTitleStyle(Short color) {
		CellStyle titleStyle = wb.createCellStyle();
		Font boldFont = wb.createFont();
		boldFont.setBold(true);
		titleStyle.setFont(boldFont);
		if (color != null) {
			titleStyle.setFillForegroundColor(color);
			boldFont.setColor(color);
		}
		return titleStyle;
	}

	private Cell createTitleCell(Row row, int cellIndex, String title) {
		return createTitleCell(row, cellIndex, title, null);
	}

	/**
	 * Replaces any existing cell at cellIndex, because Row.createCell overwrites, then applies a
	 * fresh title style and the text.
	 */
	private Cell createTitleCell(Row row, int cellIndex, String title, Short color) {
		Cell titleCell = row.createCell(cellIndex);
		titleCell.setCellStyle(getTitleStyle(color));
		titleCell.setCellValue(title);
		return titleCell;
	}

	/**
	 * Java picks this overload for a plain int argument before boxing it into the varargs form, so
	 * ints such as sequence numbers become numeric cells rather than text.
	 */
	private void createCellAndSetValue(Integer columnIndex, Row row, int value) {
		Cell cell = row.createCell(columnIndex++);
		cell.setCellValue(value);
	}

	/**
	 * Writes each value into consecutive columns from columnStartIndex, starting at 0 when it is
	 * null. Values are written as text through toString, null becomes an empty string, and each
	 * value is cut by trimCellMaxLength. For example, a start of 1 with values a and b fills
	 * columns 1 and 2.
	 */
	private void createCellAndSetValue(Integer columnStartIndex, Row row, Object... values) {
		int columnIndex = columnStartIndex == null ? 0 : columnStartIndex; // setting the cell start index:
																			// columnIndex
		for (Object value : values) {
			Cell cell = row.createCell(columnIndex++); // moving to next cell and insert value
			cell.setCellValue(value == null ? "" : trimCellMaxLength(value.toString()));
		}
	}

	/**
	 * Writes one row for a log file: size in column 1, last modified time in column 3, path in
	 * column 5, and the sequence number in column 0 only when seq is non-null. It returns the next
	 * free row index. File.length returns 0 for a missing path, giving "0bytes".
	 */
	private int writeLogFileInfo(SXSSFSheet sheet, int rowIndex, String fileName, Integer seq) {
		try {
			File logFile = new File(fileName);
			long size = logFile.length();
			String displayValue;
			DecimalFormat formater = new DecimalFormat("####.00");
			// Picks the largest unit the size stays below. For example, 2048 bytes is 2048/1024f =
			// 2.0, shown by "####.00" as "2.00KB", while 512 stays "512bytes". Sizes of 1024 GB or
			// more are printed as the plain byte count.
			if (size < 1024) { // bytes
				displayValue = size + "bytes";
			}
			else if (size < 1048576) { // KB
				float kbsize = size / 1024f;
				displayValue = formater.format(kbsize) + "KB";
			}
			else if (size < 1073741824) { // MB
				float mbsize = size / 1024f / 1024f;
				displayValue = formater.format(mbsize) + "MB";
			}
			else if (size < (long) 1024 * 1024 * 1024 * 1024) { // GB
				float gbsize = size / 1024f / 1024f / 1024f;
				displayValue = formater.format(gbsize) + "GB";
			}
			else {
				displayValue = String.valueOf(size);
			}
			// The row is created only after the size text is ready. If an exception is thrown
			// before this point, no row is written and rowIndex comes back unchanged.
			Row row = sheet.createRow(rowIndex++);
			if (seq != null) {
				createCellAndSetValue(0, row, seq.intValue());
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			createCellAndSetValue(1, row, displayValue);
			createCellAndSetValue(3, row, sdf.format(logFile.lastModified()));
			createCellAndSetValue(5, row, fileName);
		}
		catch (Exception e) {
			System.out.println("parse file size failed! -> " + fileName);
		}
		return rowIndex;
	}

	/**
	 * Lists each recorded service call as one row, numbered from 1 in collection order. The sheet
	 * is not created at all when there are no details.
	 */
	private void writeServiceDetailsSheet(DWServiceStdStatisticsAnalyzerContext context,
		DWAnalyzerResultWapper analyzerResult) {
		if (context.getStatistics().getServiceDetails().size() == 0) {
			return;
		}
		System.out.println(">>>>>>>Write Service details sheet...");
		int rowIndex = 0;
		SXSSFSheet sheet = getSheet(SHEET_NAME_SERVICE_DETAILS);
		Row row = sheet.createRow(rowIndex++);
		if (context.isMergeMode()) {
			createTitleCell(row, 0, "日誌號");
		}
		createTitleCell(row, 1, "序號");
		createTitleCell(row, 2, "日誌列");
		createTitleCell(row, 3, "開始");
		createTitleCell(row, 4, "結束");
		createTitleCell(row, 5, "耗時");
		createTitleCell(row, 6, "服務名");
		createTitleCell(row, 7, "入參");
		// POI widths are in 1/256 of a character, so 2304 is about 9 characters and 12800 about
		// 50.
		sheet.setColumnWidth(0, 2304);
		sheet.setColumnWidth(1, 2304);
		sheet.setColumnWidth(2, 2304);
		sheet.setColumnWidth(3, 2304);
		sheet.setColumnWidth(4, 2304);
		sheet.setColumnWidth(5, 2304);
		sheet.setColumnWidth(6, 12800);
		sheet.setColumnWidth(7, 12800);
		CellStyle redColorStyle = wb.createCellStyle();
		redColorStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
		Font font = wb.createFont();
		font.setColor(IndexedColors.RED.getIndex());
		redColorStyle.setFont(font);
		int seq = 1;
		DWServiceStandardStatistics statistics = context.getStatistics();
		for (DWInvocationServiceInfo serviceInfo : statistics.getServiceDetails()) {
			row = sheet.createRow(rowIndex++);
			if (context.isMergeMode()) {
				createCellAndSetValue(0, row, serviceInfo.getLogId().intValue());
			}
			createCellAndSetValue(1, row, seq++);
			createCellAndSetValue(2, row, serviceInfo.getStartLineNumber());
			createCellAndSetValue(3, row, serviceInfo.getStartTime());
			createCellAndSetValue(4, row, serviceInfo.getLastLogTime());
			createCellAndSetValue(5, row, DWTimeUtil.formatMillsecondsStyleChinese(serviceInfo.getSpendingTime()));
			createCellAndSetValue(6, row, serviceInfo.getServiceFullName());
			createCellAndSetValue(7, row, serviceInfo.getParameters());
			// Calls over 10000 ms, that is over 10 seconds, get the red style on their duration
			// cell in column 5.
			if (serviceInfo.getSpendingTime() > 10000) {
				row.getCell(5).setCellStyle(redColorStyle);
			}
		}
	}

	/**
	 * Lays out the status sheet top to bottom, with blank rows between blocks: file info, optional
	 * filter conditions, server start times, overall totals, and one statistics row per service.
	 */
	private void writeServerStatusSheet(DWServiceStdStatisticsAnalyzerContext context,
		DWAnalyzerResultWapper analyzerResult) {
		System.out.println(">>>>>>>Write Server status sheet...");
		SXSSFSheet sheet = getSheet(SHEET_NAME_SERVER_STATUS);
		Row fileInfoTitleRow;
		int rowIndex = 0;
		// In merge mode every merged file gets a numbered row. fileInfoTitleRow ends up as the
		// numbering header row, and the size, date and path titles are added to it after the loop.
		if (context.isMergeMode()) {
			List<String> fileList = context.getData("mergedFileList");
			fileInfoTitleRow = sheet.createRow(rowIndex++);
			createTitleCell(fileInfoTitleRow, 0, "Merged File List: ");
			fileInfoTitleRow = sheet.createRow(rowIndex++);
			createTitleCell(fileInfoTitleRow, 0, "編號");
			int seq = 1;
			for (String fileName : fileList) {
				rowIndex = writeLogFileInfo(sheet, rowIndex, fileName, seq++);
			}
		}
		else {
			// In single mode the second row is left as a header row for the titles below. The file
			// row goes under it with column 0 empty, because seq is null.
			fileInfoTitleRow = sheet.createRow(rowIndex++);
			createTitleCell(fileInfoTitleRow, 0, "File Info: ");
			fileInfoTitleRow = sheet.createRow(rowIndex++);
			String fileName = context.getFilePath();
			rowIndex = writeLogFileInfo(sheet, rowIndex, fileName, null);
		}
		// Runs for both modes, and adds these titles to whichever header row fileInfoTitleRow
		// holds at this point.
		createTitleCell(fileInfoTitleRow, 1, "大小");
		createTitleCell(fileInfoTitleRow, 3, "最後修改日");
		createTitleCell(fileInfoTitleRow, 5, "路徑");
		rowIndex++;

		DWServiceStdStatisticsAnalyzerContext.DWAnalyzerCondition condition = context.getCondition();
		// The block is a title row, a header row and one value row. Time range and service keyword
		// cells are filled only for the conditions that are set; the others stay empty.
		if (condition.hasCondition()) {
			Row row = sheet.createRow(rowIndex++);
			createTitleCell(row, 0, "統計條件");
			row = sheet.createRow(rowIndex++);
			createTitleCell(row, 1, "時間區間 開始");
			createTitleCell(row, 3, "結束");
			createTitleCell(row, 5, "服務關鍵字");
			row = sheet.createRow(rowIndex++);
			if (condition.hasTimeRangeCondition()) {
				String startTime = condition.getStartTime();
				String endTime = condition.getEndTime();
				createCellAndSetValue(1, row, startTime == null ? "" : startTime);
				createCellAndSetValue(3, row, endTime == null ? "" : endTime);
			}
			if (condition.hasServiceCondition()) {
				String serviceName = condition.getServiceName();
				createCellAndSetValue(5, row, serviceName == null ? "" : serviceName);
			}
			rowIndex++;
		}
		Row row = sheet.createRow(rowIndex++);
		createTitleCell(row, 0, "Started Time List: " + analyzerResult.getServerStartupList().size());
		row = sheet.createRow(rowIndex++);
		if (context.isMergeMode()) {
			createTitleCell(row, 0, "日誌號");
		}
		createTitleCell(row, 1, "時間");
		createTitleCell(row, 2, "日誌列");
		createTitleCell(row, 3, "內容");
		List<DWServerStartupInfo> list = analyzerResult.getServerStartupList();
		for (DWServerStartupInfo startedInfo : list) {
			row = sheet.createRow(rowIndex++);
			if (context.isMergeMode()) {
				createCellAndSetValue(0, row, startedInfo.getLogId().intValue());
			}
			createCellAndSetValue(1, row, startedInfo.getTime());
			createCellAndSetValue(2, row, startedInfo.getLineNumber());
			createCellAndSetValue(3, row, startedInfo.getContent());
		}

		// The overall record is read as the base invocation type for the totals block. The
		// no-response count is taken from the size of the no-response list, so that list must be
		// present in the result map.
		DWInvocationData overAllInvocationData = analyzerResult.getOverallInvocationStatics();
		rowIndex++;
		row = sheet.createRow(rowIndex++);
		createTitleCell(row, 0, "總次數: " + overAllInvocationData.total);
		int noResponseSize = analyzerResult.getNoResponseList().size();
		createTitleCell(row, 2, "無回應數: " + noResponseSize, IndexedColors.RED.getIndex());
		rowIndex++;

		row = sheet.createRow(rowIndex++);
		createTitleCell(row, 0, "成功數 ");
		createTitleCell(row, 1, "最快 ");
		createTitleCell(row, 2, "最慢 ");
		createTitleCell(row, 3, "平均 ");
		createTitleCell(row, 4, "錯誤率 ");
		createTitleCell(row, 5, "錯誤數 ");
		createTitleCell(row, 6, "最快 ");
		createTitleCell(row, 7, "最慢 ");
		createTitleCell(row, 8, "平均 ");

		row = sheet.createRow(rowIndex++);

		// Average success time is the total success time divided by the success count. It is 0
		// when the total is 0, which also covers the case of no successful calls.
		double avgTime = overAllInvocationData.exeTimeTotalSucess == 0 ? 0
			: overAllInvocationData.exeTimeTotalSucess / overAllInvocationData.exeSuccessCount;
		createCellAndSetValue(0, row, overAllInvocationData.exeSuccessCount);
		createCellAndSetValue(1, row, DWTimeUtil.formatMillsecondsStyleChinese(overAllInvocationData.exeTimeFastestSuccess),
			DWTimeUtil.formatMillsecondsStyleChinese(overAllInvocationData.exeTimeSlowestSuccess),
			DWTimeUtil.formatMillsecondsStyleChinese((int) avgTime));
		Cell cell = row.createCell(4);
		// The percentage helper's result is stored, then the cell type is switched to STRING so
		// the rate shows as text.
		cell.setCellValue(DWMathUtil.caculatePercentage(overAllInvocationData.exeExceptionCount, overAllInvocationData.total));
		cell.setCellType(CellType.STRING);
		int exceptionCount = overAllInvocationData.exeExceptionCount;
		int exceptionTotalTime = overAllInvocationData.exeTimeTotalException;
		double exceptionAvgTime = exceptionTotalTime == 0 ? 0d : exceptionTotalTime / exceptionCount;
		createCellAndSetValue(5, row, exceptionCount);
		createCellAndSetValue(6, row, DWTimeUtil.formatMillsecondsStyleChinese(overAllInvocationData.exeTimeFastestException),
			DWTimeUtil.formatMillsecondsStyleChinese(overAllInvocationData.exeTimeSlowestException),
			DWTimeUtil.formatMillsecondsStyleChinese((int) exceptionAvgTime));

		rowIndex++;
		row = sheet.createRow(rowIndex++);
		createTitleCell(row, 0, "服務調用列表");
		row = sheet.createRow(rowIndex++);
		createTitleCell(row, 0, "序號");
		createTitleCell(row, 1, "服務");
		createTitleCell(row, 8, "總次數");
		createTitleCell(row, 9, "成功數");
		createTitleCell(row, 10, "最快");
		createTitleCell(row, 11, "最慢");
		createTitleCell(row, 12, "平均");
		createTitleCell(row, 13, "錯誤率");
		createTitleCell(row, 14, "錯誤數");
		createTitleCell(row, 15, "最快");
		createTitleCell(row, 16, "最慢");
		createTitleCell(row, 17, "平均");
		createTitleCell(row, 19, "成功最慢於");
		CellStyle redColorStyle = wb.createCellStyle();
		redColorStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
		Font font = wb.createFont();
		font.setColor(IndexedColors.RED.getIndex());
		redColorStyle.setFont(font);
		Map<String, DWServiceInvocationData> serviceList = analyzerResult.getServiceInvocationStatics();
		int seq = 1;
		// Rows follow the map's own iteration order. The sequence number only counts rows and does
		// not rank services.
		for (Map.Entry<String, DWServiceInvocationData> service : serviceList.entrySet()) {
			String serviceKey = service.getKey();
			DWServiceInvocationData invocationData = service.getValue();
			int total = invocationData.total;

			row = sheet.createRow(rowIndex++);
			cell = row.createCell(0);
			cell.setCellValue(seq++);

			cell = row.createCell(1);
			cell.setCellValue(serviceKey);

			cell = row.createCell(8);
			cell.setCellValue(total);

			int successCount = invocationData.exeSuccessCount;
			int sussessTotalTime = invocationData.exeTimeTotalSucess;

			cell = row.createCell(9); // 成功數
			cell.setCellValue(successCount);

			cell = row.createCell(10); // 最快
			cell.setCellValue(
				successCount == 0 ? " - " : DWTimeUtil.formatMillsecondsStyleChinese(invocationData.exeTimeFastestSuccess));
			if (invocationData.exeTimeFastestSuccess > 10000) { // 超過 10sec
				cell.setCellStyle(redColorStyle);
			}

			cell = row.createCell(11); // 最慢
			cell.setCellValue(
				successCount == 0 ? " - " : DWTimeUtil.formatMillsecondsStyleChinese(invocationData.exeTimeSlowestSuccess));
			if (invocationData.exeTimeSlowestSuccess > 10000) { // 超過 10sec
				cell.setCellStyle(redColorStyle);
			}

			cell = row.createCell(12); // 平均
			// Integer division: for example, 2500 ms over 3 successes gives 833 ms. Cells with no
			// successes show " - " instead of a time.
			int avgtime = sussessTotalTime == 0 ? 0 : sussessTotalTime / successCount;
			cell.setCellValue(successCount == 0 ? " - " : DWTimeUtil.formatMillsecondsStyleChinese(avgtime));
			if (avgtime > 10000) { // 超過 10sec
				cell.setCellStyle(redColorStyle);
			}

			exceptionCount = invocationData.exeExceptionCount;
			cell = row.createCell(13); // 錯誤率
			cell.setCellValue(DWMathUtil.caculatePercentage(exceptionCount, total));
			cell.setCellType(CellType.STRING);

			exceptionTotalTime = invocationData.exeTimeTotalException;

			cell = row.createCell(14);
			cell.setCellValue(exceptionCount);
			if (exceptionCount > 0) {
				cell.setCellStyle(redColorStyle);
			}

			cell = row.createCell(15);
			cell.setCellValue(
				exceptionCount == 0 ? " - " : DWTimeUtil.formatMillsecondsStyleChinese(invocationData.exeTimeFastestException));
			if (invocationData.exeTimeFastestException > 10000) { // 超過 10sec
				cell.setCellStyle(redColorStyle);
			}

			cell = row.createCell(16);
			cell.setCellValue(
				exceptionCount == 0 ? " - " : DWTimeUtil.formatMillsecondsStyleChinese(invocationData.exeTimeSlowestException));
			if (invocationData.exeTimeSlowestException > 10000) { // 超過 10sec
				cell.setCellStyle(redColorStyle);
			}

			cell = row.createCell(17);
			// The exception average is worked out the same way as the success average: total
			// exception time divided by the exception count.
			avgtime = exceptionTotalTime == 0 ? 0 : exceptionTotalTime / exceptionCount;
			cell.setCellValue(exceptionCount == 0 ? " - " : DWTimeUtil.formatMillsecondsStyleChinese(avgtime));
			if (avgtime > 10000) { // 超過 10sec
				cell.setCellStyle(redColorStyle);
			}

			// Column 19 is written only when the service data has slowest-time info; otherwise the
			// cell is left absent.
			if (invocationData.getSlowestTimeInfo() != null) {
				cell = row.createCell(19);
				cell.setCellValue(invocationData.getSlowestTimeInfo());
			}
		}
	}

	/**
	 * For each exception type it writes a summary row (sequence, type, count), a header row, one
	 * row per occurrence, and a blank separator row. Row 0 carries the overall exception count in
	 * column 5.
	 */
	private void writeExceptionList(DWServiceStdStatisticsAnalyzerContext context,
		DWAnalyzerResultWapper analyzerResult) {
		System.out.println(">>>>>>>Write Exception List sheet...");
		SXSSFSheet sheet = getSheet(SHEET_NAME_EXCEPTION_LIST);
		DWOverallInvocationData overallStatics = analyzerResult.getOverallInvocationStatics();
		int rowIndex = 0;
		Row row = sheet.createRow(rowIndex++);
		Cell cell;
		createTitleCell(row, 0, "異常列表");
		createCellAndSetValue(5, row, overallStatics.exeExceptionCount);
		row = sheet.createRow(rowIndex++);
		createTitleCell(row, 0, "序號");
		createTitleCell(row, 1, "異常類型");
		createTitleCell(row, 5, "總數");
		sheet.setColumnWidth(0, 2048);
		sheet.setColumnWidth(1, 1536);
		sheet.setColumnWidth(2, 2048);
		sheet.setColumnWidth(3, 2304);
		sheet.setColumnWidth(4, 10240);
		sheet.setColumnWidth(5, 8960);
		sheet.setColumnWidth(6, 2304);
		sheet.setColumnWidth(7, 3840);
		sheet.setColumnWidth(8, 2304);
		sheet.setColumnWidth(9, 12800);
		sheet.setColumnWidth(10, 6400);
		int seq = 1;
		int subSeq = 1;
		// Groups come from the overall data's exception details map, keyed by exception type.
		// subSeq is reset per group, so occurrences are numbered from 1 within each type.
		for (Map.Entry<String, List<DWOverallInvocationData.DWExceptionInfo>> item : overallStatics.getExceptionDetails().entrySet()) {
			List<DWOverallInvocationData.DWExceptionInfo> list = item.getValue();
			row = sheet.createRow(rowIndex++);
			cell = row.createCell(0);
			cell.setCellValue(seq++);
			cell = row.createCell(1);
			cell.setCellValue(item.getKey());
			cell = row.createCell(5);
			cell.setCellValue(list.size());
			row = sheet.createRow(rowIndex++);
			if (context.isMergeMode()) {
				createTitleCell(row, 0, "日誌號");
			}
			createTitleCell(row, 1, "序號");
			createTitleCell(row, 2, "日誌列");
			createTitleCell(row, 3, "時間(異)");
			createTitleCell(row, 4, "拋出在");
			createTitleCell(row, 5, "錯誤信息");
			createTitleCell(row, 6, "時間(入)");
			createTitleCell(row, 7, "總耗時");
			createTitleCell(row, 8, "日誌列(入)");
			createTitleCell(row, 9, "入口在");
			createTitleCell(row, 10, "參數");
			subSeq = 1;
			for (DWOverallInvocationData.DWExceptionInfo ex : list) {
				row = sheet.createRow(rowIndex++);

				if (context.isMergeMode()) {
					cell = row.createCell(0);
					cell.setCellValue(ex.sourceLogId);
				}
				cell = row.createCell(1);
				cell.setCellValue(subSeq++);
				cell = row.createCell(2);
				cell.setCellValue(ex.lineNumber);
				cell = row.createCell(3);
				cell.setCellValue(ex.exceptionTime);
				cell = row.createCell(4);
				// Moves the parenthesised source part to the front, so that "a.B.c(B.java:10)"
				// becomes "(B.java:10)a.B.c". Locations without "(" are written unchanged.
				String tempString = ex.exceptionLocation;
				if (ex.exceptionLocation.contains("(")) {
					int tempIndex = ex.exceptionLocation.indexOf("(");
					tempString = ex.exceptionLocation.substring(tempIndex);
					tempString += ex.exceptionLocation.substring(0, tempIndex);
				}
				cell.setCellValue(tempString);
				cell = row.createCell(5);
				cell.setCellValue(trimCellMaxLength(ex.errorMessage));

				cell = row.createCell(6);
				cell.setCellValue(ex.startTime);
				// Duration from entry to exception is derived from the two timestamp strings, then
				// formatted for column 7.
				int spendingTime = DWTimeUtil.caculateSpendingTime(ex.startTime, ex.exceptionTime);
				createCellAndSetValue(7, row, DWTimeUtil.formatMillsecondsStyleChinese(spendingTime));
				cell = row.createCell(8);
				cell.setCellValue(ex.startLineNumber);
				cell = row.createCell(9);
				cell.setCellValue(ex.souceService);
				cell = row.createCell(10);
				cell.setCellValue(trimCellMaxLength(ex.sourceParameters));
			}
			// Leaves one empty row between exception type groups.
			rowIndex++;
		}
	}

	/**
	 * Limit on the characters kept from any cell value. Excel itself rejects cell text longer than
	 * 32767 characters.
	 */
	private static int CELL_MAX_LENGTH = 5000;

	/**
	 * Returns null unchanged and returns text of up to 5000 characters as is. Longer text keeps
	 * its first 5000 characters, gets a notice in front that names the limit, and gets "..."
	 * appended, so a result can run a little over 5000 characters.
	 */
	private String trimCellMaxLength(String cellData) {
		if (cellData == null) {
			return cellData;
		}
		boolean isDataTooLong = CELL_MAX_LENGTH < cellData.length();
		int endIndex = isDataTooLong ? CELL_MAX_LENGTH : cellData.length();
		String trimedString = cellData.substring(0, endIndex);
		if (isDataTooLong) {
			trimedString = "[超過 " + CELL_MAX_LENGTH + "長度的內容已被截斷, 請至日誌中獲取完整的值!]" + trimedString + "...";
		}
		return trimedString;
	}

	/**
	 * Writes one row per thread that never responded. The entry service name and parameters come
	 * from the thread's entry service info resolved against the context.
	 */
	private void writeNoResponseList(DWServiceStdStatisticsAnalyzerContext context,
		DWAnalyzerResultWapper analyzerResult) {
		System.out.println(">>>>>>>Write no response list sheet...");
		List<DWThreadInfo> noResponseList = analyzerResult.getNoResponseList();
		SXSSFSheet sheet = getSheet(DWServiceStandardStatistics.KEY_NO_RESPONSE_LIST);
		sheet.setColumnWidth(0, 2304); // 日誌號
		sheet.setColumnWidth(1, 2304); // 序號
		sheet.setColumnWidth(2, 2304); // 日誌(入)
		sheet.setColumnWidth(3, 2304); // 時間(入)
		sheet.setColumnWidth(4, 2304); // 時間(尾)
		sheet.setColumnWidth(5, 2304); // 日誌(尾)
		sheet.setColumnWidth(6, 3840); // 總耗時
		sheet.setColumnWidth(7, 12800); // 服務(入)
		sheet.setColumnWidth(8, 6400);
		sheet.setColumnWidth(9, 6400);
		int rowIndex = 0;
		Row row = sheet.createRow(rowIndex++);
		Cell cell = row.createCell(0);
		cell.setCellValue("count:");
		createTitleCell(row, 0, "無響應的服務數：");
		createCellAndSetValue(2, row, noResponseList.size());
		row = sheet.createRow(rowIndex++);
		if (context.isMergeMode()) {
			createTitleCell(row, 0, "日誌號");
		}
		createTitleCell(row, 1, "序號");
		createTitleCell(row, 2, "日誌(入)");
		createTitleCell(row, 3, "時間(入)");
		createTitleCell(row, 4, "時間(尾)");
		createTitleCell(row, 5, "日誌(尾)");
		createTitleCell(row, 6, "總耗時");
		createTitleCell(row, 7, "服務(入)");
		createTitleCell(row, 8, "參數(入)");
		createTitleCell(row, 9, "最後日誌內容");

		// seq is incremented before it is written, so the first data row is numbered 1.
		int seq = 0;
		for (DWThreadInfo threadInfo : noResponseList) {
			seq++;
			row = sheet.createRow(rowIndex++);
			if (context.isMergeMode()) {
				createCellAndSetValue(0, row, threadInfo.getLogId().intValue());
			}
			// The entry service info is dereferenced below, so every listed thread must resolve to
			// one.
			DWInvocationServiceInfo entryServiceInfo = threadInfo.getEntryServiceInfo(context);
			createCellAndSetValue(1, row, seq);
			createCellAndSetValue(2, row, threadInfo.getStartLineNumber());
			createCellAndSetValue(3, row, threadInfo.getTime());
			createCellAndSetValue(4, row, threadInfo.getLastLogTime());
			createCellAndSetValue(5, row, threadInfo.getLastLineNumber());
			createCellAndSetValue(6, row, DWTimeUtil.formatMillsecondsStyleChinese(threadInfo.getSpendingTime()));
			createCellAndSetValue(7, row, entryServiceInfo.getServiceFullName());
			createCellAndSetValue(8, row, entryServiceInfo.getParameters());
			createCellAndSetValue(9, row, threadInfo.getLastLogContent());
		}
	}

	/**
	 * Writes one header row, then for each alert a summary row, its nested call rows and one blank
	 * row. It returns early without creating the sheet when there are no alerts.
	 */
	private void writeAlert(DWServiceStdStatisticsAnalyzerContext context,
		DWAnalyzerResultWapper analyzerResult) {
		List<DWServiceStandardStatistics.DWAlertInfo> alertInfoList = analyzerResult.getAlertList();
		if (alertInfoList.size() == 0) {
			return;
		}
		System.out.println(">>>>>>>Write alert list sheet...");
		int rowIndex = 0;
		SXSSFSheet sheet = getSheet(DWServiceStandardStatistics.KEY_ALERT_INV_COUNT_INFO);
		sheet.setColumnWidth(0, 6400); // 時間
		sheet.setColumnWidth(1, 19200); // 服務名
		sheet.setColumnWidth(2, 2560); // 調用次數 / base
		// rowIndex is advanced by hand here, because writeAlertDetail increments it before each
		// row it writes.
		Row row = sheet.createRow(rowIndex);
		createTitleCell(row, 1, "Alert Base Count = " + context.getAlertInvBaseCount()); // Service Name
		createTitleCell(row, 2, "Inv. Count"); // Inv. Count
		createTitleCell(row, 3, "RPC Count");
		if (context.isMergeMode()) {
			createTitleCell(row, 4, "日誌號"); // Log Id
		}
		rowIndex++;
		for (DWServiceStandardStatistics.DWAlertInfo alert : alertInfoList) {
			row = sheet.createRow(rowIndex);
			Cell cell = row.createCell(0);
			cell.setCellValue(alert.getRequestTimeStr());
			cell = row.createCell(1);
			cell.setCellValue(alert.getServiceFullName());
			cell = row.createCell(2);
			cell.setCellType(CellType.NUMERIC);
			cell.setCellValue(alert.getInvCount());
			cell = row.createCell(3);
			cell.setCellType(CellType.NUMERIC);
			cell.setCellValue(alert.getRpcCount());
			if (context.isMergeMode()) {
				cell = row.createCell(4);
				cell.setCellType(CellType.NUMERIC);
				cell.setCellValue(alert.getLogId().intValue());
			}
			// writeAlertDetail returns the last row it used. The two increments then move past
			// that row and leave one blank line before the next alert.
			rowIndex = writeAlertDetail(sheet, context, alert, rowIndex);
			rowIndex++;
			rowIndex++;
		}
	}

	/**
	 * Each inner call gets a row marked ">" with its name, call count and RPC count, followed by
	 * one row per RPC target with that target's count in column 4. It returns the index of the
	 * last row written, or the unchanged index when there are no inner calls.
	 */
	private int writeAlertDetail(SXSSFSheet alertSheet, DWServiceStdStatisticsAnalyzerContext context,
		DWServiceStandardStatistics.DWAlertInfo alert, int rowIndex) {
		List<DWServiceStandardStatistics.DWAlertInnerInvInfo> innerInvList = alert.getInnerInvList();
		String serviceFullName;
		String ignoredPrefix = "com.robam.distribution.";
		for (DWServiceStandardStatistics.DWAlertInnerInvInfo innerInv : innerInvList) {
			rowIndex++;
			Row row = alertSheet.createRow(rowIndex);
			Cell cell = row.createCell(0);
			CellUtil.setAlignment(cell, HorizontalAlignment.RIGHT);
			cell.setCellValue(">");
			cell = row.createCell(1);
			serviceFullName = innerInv.getInvSrvName();
			// A fixed package prefix is stripped from inner service names to shorten them; names
			// without it are shown in full.
			if (serviceFullName.startsWith(ignoredPrefix)) {
				serviceFullName = serviceFullName.substring(ignoredPrefix.length());
			}
			cell.setCellValue(serviceFullName);
			cell = row.createCell(2);
			cell.setCellType(CellType.NUMERIC);
			cell.setCellValue(innerInv.getInnerInvCount());
			cell = row.createCell(3);
			cell.setCellType(CellType.NUMERIC);
			cell.setCellValue(innerInv.getRpcCount());
			for (Map.Entry<String, Integer> rpcCountItem : innerInv.getRpcCountDetails().entrySet()) {
				rowIndex++;
				row = alertSheet.createRow(rowIndex);
				cell = row.createCell(1);
				cell.setCellValue("     >>rpc>" + rpcCountItem.getKey());
				cell = row.createCell(3);
				CellUtil.setAlignment(cell, HorizontalAlignment.RIGHT);
				cell.setCellValue("--");
				cell = row.createCell(4);
				cell.setCellType(CellType.NUMERIC);
				cell.setCellValue(rpcCountItem.getValue().intValue());
			}
		}
		return rowIndex;
	}

	/**
	 * First writes the overall timeline to the "Overall" sheet, then one timeline sheet for each
	 * of the first writeTimeLineForTopNService services in the map's iteration order.
	 */
	private void writeOverallSheet(DWAnalyzerResultWapper analyzerResult) {
		System.out.println(">>>>>>>Write overall info sheet...");
		DWChartInfoContext chartContext = new DWChartInfoContext("Overall", "Inv. count per hour", "Inv. count per 5 mins");
		writeHourlyInvocationDataIfPossible(chartContext, analyzerResult.getHourlyInvocationStatics());
		Map<String, DWServiceInvocationData> srvCountInfoMap = analyzerResult.getServiceInvocationStatics();
		int count = 0;
		// count is incremented before the check, so with a limit of 10 the eleventh entry breaks
		// out and exactly ten service sheets are attempted.
		for (Map.Entry<String, DWServiceInvocationData> srv : srvCountInfoMap.entrySet()) {
			count++;
			if (count > this.writeTimeLineForTopNService) {
				break;
			}
			String serviceKey = srv.getKey();
			String sheetName = "No." + count + "Service";
			Map<Integer, DWHourInvocationData> hourlyInvocationData = analyzerResult
				.getSerivceHourlyInvocationStatics(srv.getKey());
			// Each service gets a new chart context, so row cursors, column indexes and peak lists
			// start fresh on its own sheet.
			chartContext = new DWChartInfoContext(sheetName,
				serviceKey + " Inv. count per hour", "Inv. count per 5 mins");
			writeHourlyInvocationDataIfPossible(chartContext, hourlyInvocationData);
		}
	}

	/**
	 * Skips a timeline with no hours, so no sheet or chart is created for it. The hour map must
	 * not be null.
	 */
	private void writeHourlyInvocationDataIfPossible(DWChartInfoContext chartContext,
		Map<Integer, DWHourInvocationData>hourlyInvocationData) {
		if (hourlyInvocationData.size() == 0) {
			return;
		}
		chartContext.timeLineInfo = hourlyInvocationData;
		writeHourlyInvocationData(chartContext);
	}

	/**
	 * Returns the existing sheet with this name, or creates it. If creation throws, the trace is
	 * printed and null is returned.
	 */
	private SXSSFSheet getSheet(String sheetName) {
		SXSSFSheet sheet = wb.getSheet(sheetName);
		if (sheet == null) {
			try {
				sheet = wb.createSheet(sheetName);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sheet;
	}

	/**
	 * Writes three rows (hour labels, totals, errors) with labels in column 0 and one column per
	 * hour from column 1. It then writes the sorted peak block, the five-minute data and both
	 * charts, all advancing the same row cursor.
	 */
	private void writeHourlyInvocationData(DWChartInfoContext chartContext) {
		SXSSFSheet sheet = getSheet(chartContext.sheetName);
		Row titleRow = sheet.createRow(chartContext.currentRowIndex++);
		Row valueRow = sheet.createRow(chartContext.currentRowIndex++);
		Row errorValueRow = sheet.createRow(chartContext.currentRowIndex++);
		// Remembered so the hourly chart can read totals from this row and category labels from
		// the row above it.
		chartContext.perHourValuesRowIndex = valueRow.getRowNum();
		int cellIndex = 0;
		Map<String, Integer> countMap = new HashMap<>();
		Map<String, Integer> indexMap = new HashMap<>();
		Cell cell = titleRow.createCell(cellIndex);
		cell.setCellValue("小時");
		cell = valueRow.createCell(cellIndex);
		cell.setCellValue("總數");
		cell = errorValueRow.createCell(cellIndex);
		cell.setCellValue("錯誤");
		cellIndex++;
		for (Map.Entry<Integer, DWHourInvocationData> item : chartContext.timeLineInfo.entrySet()) {
			String timeLabel = item.getKey().toString() + "hr";
			cell = titleRow.createCell(cellIndex);
			cell.setCellValue(timeLabel);
			Integer count = item.getValue().total;
			cell = valueRow.createCell(cellIndex);
			cell.setCellType(CellType.NUMERIC);
			cell.setCellValue(count.intValue());
			Integer error = item.getValue().exeExceptionCount;
			cell = errorValueRow.createCell(cellIndex);
			cell.setCellType(CellType.NUMERIC);
			cell.setCellValue(error.intValue());
			cellIndex++;
			// hourMaxIndex starts at -1, so the first hour is index 0. That matches the 0-based
			// point indexes used later by attachPeakLabel; with 24 hours it ends at 23.
			chartContext.hourMaxIndex++;
			countMap.put(timeLabel, count);
			indexMap.put(timeLabel, chartContext.hourMaxIndex);
		}
		// Labels here end in "hr", which is how writeInvocationExData routes peaks to the hourly
		// list.
		writeInvocationExData(chartContext, countMap, indexMap,
			"per hour invocation detail information", perHourInvCountMeanTopN);
		writeEvery5MinsInvocationData(chartContext);
	}

	/**
	 * Sorts the time labels by count, highest first, and writes them as a label row and a value
	 * row. The mean line divides the sum of the first invCountAvgTopN counts by invCountAvgTopN,
	 * whatever the number of entries, and each top entry above that mean is colored red and
	 * recorded as a peak index.
	 */
	private void writeInvocationExData(DWChartInfoContext chartContext, Map<String, Integer> countMap,
		Map<String, Integer> indexMap, String label, int invCountAvgTopN) {
		SXSSFSheet sheet = getSheet(chartContext.sheetName);
		Comparator<Map.Entry<String, Integer>> valueComparator = new Comparator<Map.Entry<String, Integer>>() {
			@Override
			public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
				Integer o1Count = o1.getValue();
				Integer o2Count = o2.getValue();
				return o2Count.compareTo(o1Count);
			}
		};
		List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(countMap.entrySet());
		// Entries come from a HashMap, so labels with equal counts appear in no fixed order.
		Collections.sort(list, valueComparator);
		int cellIndex = 0;
		Row descCountTitleRow = sheet.createRow(chartContext.currentRowIndex++);
		Cell cell = descCountTitleRow.createCell(0);
		cell.setCellValue(label);
		descCountTitleRow = sheet.createRow(chartContext.currentRowIndex++);
		Row valueRow = sheet.createRow(chartContext.currentRowIndex++);
		int totalCount = 0;
		for (int i = 0; i < list.size(); i++) {
			String timeLabel = list.get(i).getKey();
			cell = descCountTitleRow.createCell(cellIndex);
			cell.setCellValue(timeLabel);
			int count = list.get(i).getValue().intValue();
			cell = valueRow.createCell(cellIndex);
			cell.setCellType(CellType.NUMERIC);
			cell.setCellValue(count);
			if (i < invCountAvgTopN) {
				totalCount += count;
			}
			cellIndex++;
		}
		// Example with the hourly divisor 12 and five hours counting 100, 80, 60, 40 and 20: the
		// sum is 300 and 300/12 gives 25, so the four hours with counts of 25 or more are marked.
		int avgCount = totalCount / invCountAvgTopN;
		Row titleRow = sheet.createRow(chartContext.currentRowIndex++);
		cell = titleRow.createCell(0);
		cell.setCellValue("Mean on Top " + invCountAvgTopN + " : " + avgCount);
		CellStyle boldFontStyle = wb.createCellStyle();
		Font boldFont = wb.createFont();
		boldFont.setBold(true);
		boldFontStyle.setFont(boldFont);
		CellStyle redColorStyle = wb.createCellStyle();
		redColorStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
		Font font = wb.createFont();
		font.setColor(IndexedColors.RED.getIndex());
		redColorStyle.setFont(font);
		// Peaks are added in descending count order, so attachPeakLabel can keep the busiest ones
		// by taking the head of the list.
		for (int i = 0; i < invCountAvgTopN && i < list.size(); i++) {
			if (list.get(i).getValue().intValue() > avgCount) {
				valueRow.getCell(i).setCellStyle(redColorStyle);
				String key = list.get(i).getKey();
				// Hour labels contain "hr" and five-minute labels like "09:05" do not, so the key
				// decides which peak list the stored point index goes to.
				if (key.indexOf("hr") != -1) {
					chartContext.addPeakHourIndex(indexMap.get(key).intValue());
				}
				else {
					chartContext.addPeakFiveMinIndex(indexMap.get(key).intValue());
				}
			}
			descCountTitleRow.getCell(i).setCellStyle(boldFontStyle);
		}
	}

	/**
	 * Writes the five-minute label, total and error rows after one blank row, one column per slot
	 * from column 1. It then writes the sorted peak block and places the hourly chart followed by
	 * the five-minute chart.
	 */
	private void writeEvery5MinsInvocationData(DWChartInfoContext chartContext) {
		SXSSFSheet sheet = getSheet(chartContext.sheetName);
		// Leaves a blank row between the hourly peak block and the five-minute rows.
		chartContext.currentRowIndex++;
		Row titleRow = sheet.createRow(chartContext.currentRowIndex++);
		Row valueRow = sheet.createRow(chartContext.currentRowIndex++);
		Row errorValueRow = sheet.createRow(chartContext.currentRowIndex++);
		chartContext.perFiveMinsRowIndex = valueRow.getRowNum();
		int cellIndex = 0;
		Map<String, Integer> countMap = new HashMap<>();
		Map<String, Integer> indexMap = new HashMap<>();
		Cell cell = titleRow.createCell(cellIndex);
		cell.setCellValue("五分");
		cell = valueRow.createCell(cellIndex);
		cell.setCellValue("總數");
		cell = errorValueRow.createCell(cellIndex);
		cell.setCellValue("錯誤");
		cellIndex++;
		for (Map.Entry<Integer, DWHourInvocationData> item : chartContext.timeLineInfo.entrySet()) {
			// The hour key is padded to two digits, so hour 9 becomes "09".
			String hourLabel = String.format("%02d", item.getKey());
			Map<String, DWInvocationData> newFiveMinsInfo = item.getValue().fiveMinsInfo;
			int minIndex = 1;
			String timeLabel;
			for (Map.Entry<String, DWInvocationData> detail : newFiveMinsInfo.entrySet()) {
				DWInvocationData invocationInfo = detail.getValue();
				Integer count = invocationInfo.total;
				Integer error = invocationInfo.exeExceptionCount;
				// Minutes come from the slot's position in its hour, not from the map key. Three
				// slots under hour 9 become "09:05", "09:10" and "09:15".
				timeLabel = hourLabel + ":" + String.format("%02d", 5 * minIndex);
				cell = titleRow.createCell(cellIndex);
				cell.setCellValue(timeLabel);
				cell = valueRow.createCell(cellIndex);
				cell.setCellType(CellType.NUMERIC);
				cell.setCellValue(count.intValue());
				cell = errorValueRow.createCell(cellIndex);
				cell.setCellType(CellType.NUMERIC);
				cell.setCellValue(error.intValue());
				minIndex++;
				cellIndex++;
				chartContext.fiveMinsMaxIndex++;
				countMap.put(timeLabel, count);
				indexMap.put(timeLabel, chartContext.fiveMinsMaxIndex);
			}
		}
		writeInvocationExData(chartContext, countMap, indexMap,
			"per 5 mins invocation detail information", perFiveMinsInvCountMeanTopN);
		writeCountPerHoursChart(chartContext);
		writeCountPerFiveMinsChart(chartContext);
	}

	/**
	 * Anchors a 15-row by 15-column line chart of five-minute totals below the current row. Its
	 * categories are read from the label row above perFiveMinsRowIndex, and the bold red peak
	 * labels are then added.
	 */
	private void writeCountPerFiveMinsChart(DWChartInfoContext chartContext) {
		int chartRowHeight = 15;
		int chartColumnWidth = 15;
		int chartLeftColumn = 0;
		int chartRightColumn = chartLeftColumn + chartColumnWidth;

		// The pre-increment leaves one blank row above the chart. After the chart, the cursor
		// moves to the row past its bottom edge.
		int chartTopRow = ++chartContext.currentRowIndex;
		int chartBottomRow = chartTopRow + chartRowHeight;
		SXSSFSheet sheet = getSheet(chartContext.sheetName);
		SXSSFDrawing drawing = sheet.createDrawingPatriarch();
		XSSFClientAnchor anchor = (XSSFClientAnchor) drawing.createAnchor(0, 0, 0, 0, chartLeftColumn, chartTopRow,
			chartRightColumn, chartBottomRow);
		XSSFChart lineChart = (XSSFChart) drawing.createChart(anchor);
		XSSFChartLegend legend = lineChart.getOrCreateLegend();
		legend.setPosition(LegendPosition.BOTTOM);
		LineChartData data = lineChart.getChartDataFactory().createLineChartData();
		ChartAxis bottomAxis = lineChart.getChartAxisFactory().createCategoryAxis(AxisPosition.BOTTOM);
		ValueAxis leftAxis = lineChart.getChartAxisFactory().createValueAxis(AxisPosition.LEFT);
		leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);

		// -1 means no five-minute slot was written, for example when every hour has an empty slot
		// map. Resetting it to 0 makes the range a single column, column 1.
		if (chartContext.fiveMinsMaxIndex == -1) {
			chartContext.fiveMinsMaxIndex = 0;
		}
		int chartValueRowIndex = chartContext.perFiveMinsRowIndex;
		int chartTitleRowIndex = chartValueRowIndex - 1;

		// Labels and values span columns fiveMinsStartIndex to fiveMinsStartIndex +
		// fiveMinsMaxIndex; with 12 slots this is columns 1 to 12.
		ChartDataSource<String> xs = DataSources.fromStringCellRange(sheet,
			new CellRangeAddress(chartTitleRowIndex, chartTitleRowIndex, chartContext.fiveMinsStartIndex,
				chartContext.fiveMinsStartIndex + chartContext.fiveMinsMaxIndex));
		ChartDataSource<Number> ys1 = DataSources.fromNumericCellRange(sheet,
			new CellRangeAddress(chartValueRowIndex, chartValueRowIndex, chartContext.fiveMinsStartIndex,
				chartContext.fiveMinsStartIndex + chartContext.fiveMinsMaxIndex));

		data.addSeries(xs, ys1);
		lineChart.plot(data, bottomAxis, leftAxis);
		lineChart.setTitleText(chartContext.fiveMinsChartTitle);
		chartContext.currentRowIndex = chartBottomRow + 1;
		CTPlotArea plotArea = lineChart.getCTChart().getPlotArea();
		// The chart has a single series, so the first series of the first line chart is the one
		// whose point labels get changed.
		CTLineSer lineSeries = plotArea.getLineChartArray()[0].getSerArray()[0];
		attachPeakLabel(lineSeries, chartContext.peakFiveMinIndexList);
	}

	/**
	 * Anchors a 12-row by 15-column line chart of hourly totals. It works like the five-minute
	 * chart but reads perHourValuesRowIndex and the hour index range, and marks the hourly peaks.
	 */
	private void writeCountPerHoursChart(DWChartInfoContext chartContext) {
		int chartRowHeight = 12;
		int chartColumnWidth = 15;
		int chartLeftColumn = 0;
		int chartRightColumn = chartLeftColumn + chartColumnWidth;
		// Runs before the five-minute chart, so this chart sits directly under the five-minute
		// peak block.
		int chartTopRow = ++chartContext.currentRowIndex;
		int chartBottomRow = chartTopRow + chartRowHeight;
		SXSSFSheet sheet = getSheet(chartContext.sheetName);
		SXSSFDrawing drawing = sheet.createDrawingPatriarch();
		XSSFClientAnchor anchor = (XSSFClientAnchor) drawing.createAnchor(0, 0, 0, 0, chartLeftColumn, chartTopRow,
			chartRightColumn, chartBottomRow);
		XSSFChart lineChart = (XSSFChart) drawing.createChart(anchor);
		ChartLegend legend = lineChart.getOrCreateLegend();
		legend.setPosition(LegendPosition.BOTTOM);
		LineChartData data = lineChart.getChartDataFactory().createLineChartData();
		ChartAxis bottomAxis = lineChart.getChartAxisFactory().createCategoryAxis(AxisPosition.BOTTOM);
		ValueAxis leftAxis = lineChart.getChartAxisFactory().createValueAxis(AxisPosition.LEFT);
		leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
		if (chartContext.hourMaxIndex == -1) {
			chartContext.hourMaxIndex = 0;
		}
		// Categories come from the hour label row, which writeHourlyInvocationData creates just
		// before the totals row.
		int chartValueRowIndex = chartContext.perHourValuesRowIndex;
		int chartTitleRowIndex = chartValueRowIndex - 1;
		ChartDataSource<String> xs = DataSources.fromStringCellRange(sheet,
			new CellRangeAddress(chartTitleRowIndex, chartTitleRowIndex, chartContext.hourStartIndex,
				chartContext.hourStartIndex + chartContext.hourMaxIndex));
		ChartDataSource<Number> ys1 = DataSources.fromNumericCellRange(sheet,
			new CellRangeAddress(chartValueRowIndex, chartValueRowIndex, chartContext.hourStartIndex,
				chartContext.hourStartIndex + chartContext.hourMaxIndex));
		data.addSeries(xs, ys1);
		lineChart.plot(data, bottomAxis, leftAxis);
		lineChart.setTitleText(chartContext.hourChartTitle);
		chartContext.currentRowIndex = chartBottomRow + 1;
		CTPlotArea plotArea = lineChart.getCTChart().getPlotArea();
		CTMarker ctMarker = CTMarker.Factory.newInstance();
		ctMarker.setSymbol(CTMarkerStyle.Factory.newInstance());
		CTLineSer lineSeries = plotArea.getLineChartArray()[0].getSerArray()[0];
		attachPeakLabel(lineSeries, chartContext.peakHourIndexList);
	}

	/**
	 * Adds nothing when there are no peaks. Otherwise it creates one data label per cached point:
	 * at most the first four peak indexes show value and category in bold red, and every other
	 * point's label is deleted.
	 */
	private void attachPeakLabel(CTLineSer series, List<Integer> peakIndexList) {
		int dataSize = series.getVal().getNumRef().getNumCache().getPtArray().length;
		if (peakIndexList.size() > 0) {
			List<Integer> limitPeakIndexList;
			// The list is in descending count order, so keeping the first four labels the four
			// busiest slots.
			if (peakIndexList.size() > 4) {
				limitPeakIndexList = peakIndexList.subList(0, 4);
			}
			else {
				limitPeakIndexList = peakIndexList;
			}
			CTDLbl lbl;
			series.addNewDLbls();
			// The point count is read from the series' numeric cache, so labels line up with the
			// plotted points one to one.
			for (int i = 0; i < dataSize; i++) {
				lbl = series.getDLbls().addNewDLbl();
				lbl.setShowSerName(DWPoiChartUtil.CT_BOOLEAN_FALSE);
				lbl.setShowBubbleSize(DWPoiChartUtil.CT_BOOLEAN_FALSE);
				lbl.setShowLegendKey(DWPoiChartUtil.CT_BOOLEAN_FALSE);
				lbl.setShowPercent(DWPoiChartUtil.CT_BOOLEAN_FALSE);
				lbl.addNewIdx().setVal(i);
				// Indexes match because peak indexes were stored as 0-based column offsets from
				// the first data column.
				if (limitPeakIndexList.contains(i)) {
					lbl.setShowVal(DWPoiChartUtil.CT_BOOLEAN_TRUE);
					lbl.setShowCatName(DWPoiChartUtil.CT_BOOLEAN_TRUE);
					CTTextCharacterProperties textProps = lbl.addNewTxPr().addNewP().addNewPPr().addNewDefRPr();
					textProps.setB(true);
					textProps.addNewSolidFill().addNewSrgbClr().setVal(DWPoiChartUtil.getColorByte(Color.RED));
				}
				else {
					lbl.setShowVal(DWPoiChartUtil.CT_BOOLEAN_FALSE);
					lbl.setShowCatName(DWPoiChartUtil.CT_BOOLEAN_FALSE);
					lbl.addNewDelete().setVal(true);
				}
			}
		}
	}

	/**
	 * Per-sheet layout state shared by the timeline writers. The row cursor moves forward through
	 * the data rows, peak blocks and charts, and the recorded rows and index ranges let each chart
	 * find its source cells.
	 */
	private class DWChartInfoContext {
		public DWChartInfoContext(String sheetName, String hourChartTitle,
			String fiveMinsChartTitle) {
			this.sheetName = sheetName;
			this.hourChartTitle = hourChartTitle;
			this.fiveMinsChartTitle = fiveMinsChartTitle;
		}

		/**
		 * Rows holding the totals; the matching label row is always the row just above each one.
		 */
		private int perHourValuesRowIndex = 0;
		private int perFiveMinsRowIndex = 0;
		private int currentRowIndex = 0;
		/**
		 * Data starts at column 1 because column 0 holds the row captions.
		 */
		private int hourStartIndex = 1;
		/**
		 * -1 until the first value is written. Each value adds one, so the field ends as the last
		 * 0-based point index.
		 */
		private int hourMaxIndex = -1;
		private int fiveMinsStartIndex = 1;
		private int fiveMinsMaxIndex = -1;
		private String sheetName;
		private String hourChartTitle;
		private String fiveMinsChartTitle;
		/**
		 * Hour key to that hour's data. It also supplies the five-minute slots, so both series
		 * come from the same map.
		 */
		private Map<Integer, DWHourInvocationData> timeLineInfo;
		/**
		 * Filled in descending count order by writeInvocationExData.
		 */
		private List<Integer> peakHourIndexList = new ArrayList<Integer>();
		private List<Integer> peakFiveMinIndexList = new ArrayList<Integer>();

		private void addPeakHourIndex(int hrIndex) {
			this.peakHourIndexList.add(Integer.valueOf(hrIndex));
		}

		private void addPeakFiveMinIndex(int fiveMinIndex) {
			this.peakFiveMinIndexList.add(Integer.valueOf(fiveMinIndex));
		}
	}

	/**
	 * Typed view over the raw analyzer result map. Only the service statistics and alert getters
	 * fall back to empty collections when a key is missing or has another type; the others cast
	 * directly and return null for an absent key.
	 */
	private class DWAnalyzerResultWapper {
		private Map<String, Object> result;

		public DWAnalyzerResultWapper(Map<String, Object> analyzerResult) {
			this.result = analyzerResult;
		}

		public Map<String, Object> getResult() {
			return this.result;
		}

		public List<DWServerStartupInfo> getServerStartupList() {
			return (List<DWServerStartupInfo>) this.result.get(DWServiceStandardStatistics.KEY_SERVER_STARTUP_LIST);
		}

		/**
		 * A missing or non-map entry gives an empty map, so the service loops write nothing
		 * instead of failing.
		 */
		@SuppressWarnings("unchecked")
		public Map<String, DWServiceInvocationData> getServiceInvocationStatics() {
			Object data = result.get("serviceCountInfo");
			if (data instanceof Map<?, ?>) {
				return (Map<String, DWServiceInvocationData>) data;
			}
			return Collections.emptyMap();
		}

		public List<DWThreadInfo> getNoResponseList() {
			return DWParamMapUtil.get(this.result, DWServiceStandardStatistics.KEY_NO_RESPONSE_LIST);
		}

		public List<DWServiceStandardStatistics.DWAlertInfo> getAlertList() {
			Object alertInfos = this.result.get(DWServiceStandardStatistics.KEY_ALERT_INV_COUNT_INFO);
			if (alertInfos instanceof List<?>) {
				return (List<DWServiceStandardStatistics.DWAlertInfo>) alertInfos;
			}
			return Collections.emptyList();
		}

		public DWServiceInvocationData getServiceInvocationData(String serviceKey) {
			return getServiceInvocationStatics().get(serviceKey);
		}

		/**
		 * The key must come from the service statistics map; an unknown key makes the lookup
		 * return null before timeLine is read.
		 */
		public Map<Integer, DWHourInvocationData> getSerivceHourlyInvocationStatics(String serviceKey) {
			return getServiceInvocationData(serviceKey).timeLine;
		}

		public Map<Integer, DWHourInvocationData> getHourlyInvocationStatics() {
			return (Map<Integer, DWHourInvocationData>) this.result.get("timeLineCountInfo");
		}

		public DWOverallInvocationData getOverallInvocationStatics() {
			return (DWOverallInvocationData) this.result.get(DWServiceStandardStatistics.KEY_OVERALL_INVOCATION_DATA);
		}
	}
}
