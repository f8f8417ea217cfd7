/*
 * Runs the command-line analyzer DWLogToExcel.execute with its arguments and checks what it prints
 * and the workbook it exports. Output is captured by swapping System.out, and each test works in
 * its own temporary directory.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@SuppressWarnings("unchecked")
class DWLogToExcelTest {

	@TempDir
	Path directory;

	/**
	 * Captures everything execute prints, as UTF-8; the original System.out comes back in finally,
	 * even when execute throws.
	 */
	private String execute(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			DWLogToExcel.execute(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	@Test
	void aLogFoundInTheSettingsDirectoriesGivesAWorkbook() throws Exception {
		AnalyzerLogs.write(directory, "service.gw");
		// Starts from the project's config/log-analyzer-setting.json and overrides only the log
		// and export directories.
		Map<String, Object> setting = new Gson().fromJson(
				new String(Files.readAllBytes(Paths.get("config/log-analyzer-setting.json")), StandardCharsets.UTF_8), Map.class);
		// The missing directory is listed first, so the log is found only by going on to the next
		// directory in the list.
		setting.put("logDirectories", List.of(directory.resolve("missing").toString(), directory.toString()));
		setting.put("exportDirectory", directory.resolve("export").toString());
		Path settingFile = directory.resolve("setting.json");
		Files.write(settingFile, new Gson().toJson(setting).getBytes(StandardCharsets.UTF_8));

		// Arguments in order: setting file, log file name, range start 10:00, range end 10:30,
		// service name, then y.
		String printed = execute(settingFile.toString(), "service.gw", "10:00", "10:30", "ProductService", "y");
		assertTrue(printed.contains("***DWLogAnalyzer exist..."), printed);

		File[] workbooks = directory.resolve("export").toFile().listFiles();
		assertEquals(1, workbooks.length, printed);
		// The log name, then analyzer_ and six digits, then .xlsx, for example
		// service.gw.analyzer_123456.xlsx.
		assertTrue(workbooks[0].getName().matches("service\\.gw\\.analyzer_\\d{6}\\.xlsx"), workbooks[0].getName());
		// the details of the named service's calls in the time range, exceptions left out
		List<String> details = AnalyzerLogs.sheetText(workbooks[0], "ServiceDetails");
		// Two rows, the second for getAll at 10:01: save at 10:02 ended in an exception, and the
		// calls at 09:59 and 11:03 fall outside the range.
		assertEquals(2, details.size(), details.toString());
		assertTrue(details.get(1).contains("erp.ProductService.getAll"), details.toString());
	}

	@Test
	void aMissingSettingFileEndsWithTheError() throws Exception {
		String printed = execute(directory.resolve("none.json").toString(), "service.gw");
		assertTrue(printed.contains("[ERROR]setting file = "), printed);
		assertTrue(printed.contains("none.json is not exist!"), printed);
		// Even after the error, the run ends with its exit line.
		assertTrue(printed.trim().endsWith("***DWLogAnalyzer exist..."), printed);
	}
}
