package com.drarenor.testcenter.dwrequester.analyzer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * A small gateway log: one call before the server start, then a success, an exception and a call with no response.
 */
final class AnalyzerLogs {

	static final String GATEWAY_LOG = String.join("\n",
			"2024-05-18 09:59:00.000  INFO 2002 --- [main] o.s.Boot : Starting gateway",
			"2024-05-18 09:59:30.000  INFO 2002 --- [t-0] c.d.Gateway : >invoke{t0}>erp.BootService.warm input:{}",
			"2024-05-18 09:59:30.100  INFO 2002 --- [t-0] c.d.Gateway : >result{t0}>ok",
			"2024-05-18 10:00:00.000  INFO 2002 --- [main] o.s.w.c.ContextLoader : Root WebApplicationContext: initialization started",
			"2024-05-18 10:01:00.000  INFO 2002 --- [t-1] c.d.Gateway : >invoke{t1}>erp.ProductService.getAll input:{\"id\":1}",
			"2024-05-18 10:01:00.500  INFO 2002 --- [t-1] c.d.Gateway : >result{t1}>[1,2]",
			"2024-05-18 10:02:00.000  INFO 2002 --- [t-2] c.d.Gateway : >invoke{t2}>erp.ProductService.save input:{\"id\":2}",
			"2024-05-18 10:02:01.000 ERROR 2002 --- [t-2] c.d.Gateway : >Exception{t2}>erp.ProductService.save",
			"java.lang.IllegalStateException: broken",
			"\tat com.drarenor.erp.ProductService.save(ProductService.java:10)",
			"\tat com.drarenor.erp.Caller.call(Caller.java:20)",
			"2024-05-18 11:03:00.000  INFO 2002 --- [t-3] c.d.Gateway : >invoke{t3}>erp.OrderService.list input:{}",
			"");

	static Path write(Path directory, String name) throws Exception {
		Path log = directory.resolve(name);
		// Written as UTF-8 and replaces any file of the same name.
		Files.write(log, GATEWAY_LOG.getBytes(StandardCharsets.UTF_8));
		return log;
	}

	/** every cell text of the sheet, row by row */
	static List<String> sheetText(File workbook, String sheetName) throws Exception {
		List<String> rows = new ArrayList<>();
		// Opens the workbook file and closes it through try-with-resources. The cells of each row
		// are read with toString and joined with '|', so a test can match one column as '|value|'.
		try (XSSFWorkbook wb = new XSSFWorkbook(workbook)) {
			Sheet sheet = wb.getSheet(sheetName);
			for (Row row : sheet) {
				List<String> cells = new ArrayList<>();
				for (Cell cell : row) {
					cells.add(cell.toString());
				}
				rows.add(String.join("|", cells));
			}
		}
		return rows;
	}
}
