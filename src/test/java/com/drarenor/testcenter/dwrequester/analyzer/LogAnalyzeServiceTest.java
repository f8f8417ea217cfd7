/*
 * Posts analysis requests to the log analysis endpoint and checks the answer for each searchMode.
 * Mode 0 lists server starts, 1 counts calls and writes a workbook, 2 pages through the lines that
 * contain a key, 3 answers the lines around a target, and any other mode answers a message. All
 * tests share one static temporary directory and the gateway log written into it once. request
 * builds each body, analyze posts it and unwraps "response", and at walks the nested maps of the
 * reply. Gson reads every JSON number as a Double, so counts are compared as 4.0 and so on.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.testcenter.dwrequester.TestServer;
import com.google.gson.Gson;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@SuppressWarnings("unchecked")
class LogAnalyzeServiceTest {
	private static final String ANALYZE = "/testcenter/rs/dwlog/analyze";

	@TempDir
	static Path directory;
	static Path log;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		log = AnalyzerLogs.write(directory, "service.gw");
	}

	/**
	 * Extra arguments come in key, value pairs that are put over the defaults; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> request(int mode, Object... keyValues) {
		Map<String, Object> body = new HashMap<>();
		body.put("filePath", log.toString());
		body.put("searchMode", mode);
		body.put("logAnalyzer", Map.of());
		for (int i = 0; i < keyValues.length; i += 2) {
			body.put((String) keyValues[i], keyValues[i + 1]);
		}
		return body;
	}

	private static Map<String, Object> analyze(Map<String, Object> body) throws Exception {
		return (Map<String, Object>) TestServer.postJson(ANALYZE, body).get("response");
	}

	/**
	 * Each key steps one map deeper; a missing key gives null, and any further step then throws.
	 * The cast to T is unchecked, so a wrong type fails only where the value is used.
	 */
	private static <T> T at(Map<String, Object> map, String... keys) {
		Object value = map;
		for (String key : keys) {
			value = ((Map<String, Object>) value).get(key);
		}
		return (T) value;
	}

	@Test
	void mode0ListsTheServerStarts() throws Exception {
		List<Map<String, Object>> starts = at(analyze(request(0)), "result", "startList");
		assertEquals(2, starts.size());
		assertEquals("10:00:00.000", starts.get(1).get("time"));
		assertEquals(4.0, starts.get(1).get("lineNumber"));
	}

	@Test
	void mode1CountsPerServiceAndHourAndWritesTheWorkbook() throws Exception {
		Map<String, Object> result = at(analyze(request(1, "targetStartNumber", "*")), "result");
		Map<String, Object> overall = at(result, "statistics", "overallInvData");
		// Over all starts ('*') there are four calls: t0 and t1 succeeded, t2 threw, and t3 has no
		// result.
		assertEquals(List.of(4.0, 2.0, 1.0, 1.0), List.of(overall.get("total"), overall.get("exeSuccessCount"),
				overall.get("exeExceptionCount"), overall.get("exeNoResponseCount")));
		// getAll and save each have one call, so their totals add up to 2.
		assertEquals(2.0, (Double) at(result, "statistics", "serviceCountInfo", "erp.ProductService.getAll", "total")
				+ (Double) at(result, "statistics", "serviceCountInfo", "erp.ProductService.save", "total"));
		// Keys are the hour of each call: 09:59 gives 9, 10:01 and 10:02 give 10, and 11:03 gives
		// 11.
		assertEquals(List.of(1.0, 2.0, 1.0), List.of(at(result, "statistics", "timeLineCountInfo", "9", "total"),
				at(result, "statistics", "timeLineCountInfo", "10", "total"), at(result, "statistics", "timeLineCountInfo", "11", "total")));
		assertEquals("1 invocation(s) has no responding", at(result, "statistics", "noResponseList"));

		File workbook = new File((String) at(result, "output", "id"));
		// With no exportDirectory, the workbook is written next to the log.
		assertEquals(directory.toFile(), workbook.getParentFile());
		String exceptions = String.join("\n", AnalyzerLogs.sheetText(workbook, "ExceptionList"));
		// The exception line is split at its colon into the class and the message, and the message
		// keeps its leading space.
		assertTrue(exceptions.contains("|java.lang.IllegalStateException|") && exceptions.contains("| broken|"), exceptions);
	}

	@Test
	void mode1WithAStartNumberCountsThatStartOnlyAndExportsWhereAsked() throws Exception {
		Path export = directory.resolve("export");
		export.toFile().mkdirs();
		Map<String, Object> before = at(analyze(request(1, "targetStartNumber", 1)), "result", "statistics", "overallInvData");
		assertEquals(1.0, before.get("total"));
		Map<String, Object> result = at(analyze(request(1, "targetStartNumber", 2, "exportDirectory", export.toString())), "result");
		assertEquals(3.0, at(result, "statistics", "overallInvData", "total"));
		assertEquals(export.toFile(), new File((String) at(result, "output", "id")).getParentFile());
	}

	@Test
	void mode1WithOnlyAStartTimeCountsTheLaterCalls() throws Exception {
		// Only startTime is given, so only calls after 10:30 count, which leaves t3 at 11:03.
		Map<String, Object> condition = request(1, "targetStartNumber", "*", "hasTimeRangeCondition", true,
				"condition", Map.of("startTime", "10:30"));
		assertEquals(1.0, at(analyze(condition), "result", "statistics", "overallInvData", "total"));
	}

	@Test
	void mode1CountsADubboCallThatCallsAnotherServiceAfterItsOutput() throws Exception {
		Path dubbo = directory.resolve("provider.log");
		// A provider log: the filter's entry line, io>invoke and io>result make up one successful
		// call, and the >invoke that comes after the result is not counted as another.
		Files.write(dubbo, String.join("\n",
				"2024-05-18 10:00:00.000  INFO 1 --- [main] c.d.Boot : Server starting...",
				"2024-05-18 10:01:00.000  INFO 1 --- [d-1] c.d.Filter : >>>Inject Profile Filter>{d1}>erp.ProductService.getAll input:{}",
				"2024-05-18 10:01:00.100  INFO 1 --- [d-1] c.d.Filter : io>invoke{d1}>erp.ProductService.getAll",
				"2024-05-18 10:01:00.200  INFO 1 --- [d-1] c.d.Filter : io>result{d1}>[1]",
				"2024-05-18 10:01:00.300  INFO 1 --- [d-1] c.d.Filter : >invoke{d1}>erp.StockService.count", "").getBytes(StandardCharsets.UTF_8));
		Map<String, Object> body = request(1, "targetStartNumber", "*");
		body.put("filePath", dubbo.toString());
		Map<String, Object> overall = at(analyze(body), "result", "statistics", "overallInvData");
		assertEquals(List.of(1.0, 1.0), List.of(overall.get("total"), overall.get("exeSuccessCount")));
	}

	@Test
	void mode2AnswersThePageOfMatchingLines() throws Exception {
		Map<String, Object> page = at(analyze(request(2, "searchTextInfo", Map.of("key", ">invoke", "pageSize", 3, "pageNumber", 2))), "result");
		assertEquals(4.0, page.get("totalLines"));
		List<String> lines = (List<String>) page.get("datas");
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).startsWith("Line 12 - "), lines.get(0));

		// An empty key is refused: the endpoint answers 500 with the error text, which is why this
		// goes through send and not postJson.
		Map<String, Object> empty = request(2, "searchTextInfo", Map.of("key", "", "pageSize", 3, "pageNumber", 1));
		HttpResponse<String> error = TestServer.send("POST", ANALYZE, new Gson().toJson(empty));
		assertEquals(500, error.statusCode());
		assertTrue(error.body().contains("請輸入搜尋字符串!"), error.body());
	}

	@Test
	void mode3AnswersTheLinesAroundTheTarget() throws Exception {
		Map<String, Object> range = at(analyze(request(3, "searchRangeInfo", Map.of("targetLine", 5, "rangeSize", 1))), "result");
		List<String> lines = (List<String>) range.get("datas");
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("Line 4 - ") && lines.get(1).startsWith("Target Line 5 - ") && lines.get(2).startsWith("Line 6 - "));
	}

	@Test
	void otherModesAnswerUnknownMode() throws Exception {
		// An unknown mode answers a message in result, not an error status.
		assertEquals("unknow search mode = 7", at(analyze(request(7)), "result"));
	}

	@Test
	void mergedLogsGiveOneResultAndOneWorkbook() throws Exception {
		Path other = AnalyzerLogs.write(directory, "other.gw");
		// Merging the same log twice doubles every count, 4 + 4 = 8; mergedFileList holds filePath
		// first, then the logFilePaths.
		Map<String, Object> merged = analyze(request(1, "targetStartNumber", "*", "mergeLogsData", true,
				"logFilePaths", List.of(other.toString())));
		assertEquals(8.0, at(merged, "result", "statistics", "overallInvData", "total"));
		assertEquals(List.of(log.toString(), other.toString()), at(merged, "result", "mergedFileList"));
		assertTrue(((String) at(merged, "result", "output", "id")).contains("[2Logs_Merged]"));

		// Even without mergeLogsData, a missing file in logFilePaths fails the request with 500,
		// and the error names that file.
		Map<String, Object> missing = request(1, "targetStartNumber", "*", "logFilePaths", List.of(directory.resolve("none.gw").toString()));
		HttpResponse<String> error = TestServer.send("POST", ANALYZE, new Gson().toJson(missing));
		assertEquals(500, error.statusCode());
		assertTrue(error.body().contains("none.gw 不存在!"), error.body());
	}
}
