/*
 * Builds the contexts, reads each one's file through the processor for its search mode, and times
 * each run into a result map. In merge mode, all files are fed into the first context, and a
 * single result is produced after the last file. The return value is null, one map, or a list of
 * maps, depending on how many results were collected.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import com.drarenor.testcenter.dwrequester.analyzer.processor.DWLogProcessorFactory;

import java.io.BufferedReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DWLogAnalyzer {

	public static final String RESULT_KEY_DURATION = "duration";
	public static final String RESULT_KEY_FORMAT_DURATION = "f-duration";

	@SuppressWarnings("unchecked")
	public static Object analyze(Map<String,Object> parameters) throws Exception {
		Date startTime = null;
		List<DWAbstractAnalyzerContext<?>> contexts = DWAnalyzerContextFactory.create(parameters);
		List<Map<String,Object>> standardResultList = new ArrayList<Map<String,Object>>();
		int seq = 0;
		boolean mergeLogsData = false;
		// Parsing through toString accepts either a Boolean or the string "true".
		if( parameters.get("mergeLogsData") != null ) {
			mergeLogsData = Boolean.parseBoolean(parameters.get("mergeLogsData").toString());
		}
		// Merging happens only when there is more than one context and the flag is set.
		boolean isMergeMode = contexts.size() > 1 && mergeLogsData;
		DWAbstractAnalyzerContext<?> primaryContext = null;
		DWAbstractAnalyzerContext<?> processContext = null;		
		for(DWAbstractAnalyzerContext<?> analyzeContext : contexts) {
			seq ++;
			if(isMergeMode) {
				// The first context becomes the primary context, and the clock starts only once,
				// so the merged duration covers every file.
				if(primaryContext == null) {
					primaryContext = analyzeContext;
					startTime = Calendar.getInstance().getTime();
				}
				// The merged info is replaced on each pass, with the first pass pointing the
				// primary at itself. With three contexts, the last-context flag is false for seq 1
				// and 2 and true for seq 3.
				primaryContext.setMergedContext(new DWMergedAnalyzerContextInfo(seq == contexts.size(), analyzeContext));
			} else {
				startTime = Calendar.getInstance().getTime();
			}
			String filePath = analyzeContext.getFilePath();
			int searchMode = analyzeContext.getSearchMode();
			
			Object result = null;
			// Files ending in ".sql" are read as ISO-8859-1, and all others as UTF-8. filePath
			// must be non-null, or Paths.get below throws.
			String charset = StandardCharsets.UTF_8.name();
			if(filePath != null && filePath.endsWith(".sql")) {
	        	charset = StandardCharsets.ISO_8859_1.name();
	        }
			final Charset readingCharset = Charset.forName(charset);
			Map<String, Object> standardResult = new HashMap<>();
	        try(BufferedReader br = Files.newBufferedReader(Paths.get(filePath), readingCharset);) {
	        	// In merge mode the processor always receives the primary context, which reaches
	        	// the current file's context through its merged info.
	        	processContext = isMergeMode ? primaryContext : analyzeContext;
	        	System.out.println("++++++ start to process log [" + seq + "]." + filePath);
				result = DWLogProcessorFactory.process(searchMode, processContext, br);
				System.out.println("++++++ process log [" + seq + "] is completed.");
			}
	        // In merge mode, the files before the last one produce no result entry.
	        if(isMergeMode && !primaryContext.getMergedContextInfo().isLastMergedContext()) {
	        	continue;
	        }
	        Date endTime = Calendar.getInstance().getTime();
	
			// For example, 3723456 ms gives millis 456, second 3723 % 60 = 3, minute 62 % 60 = 2
			// and hour 1, which is "1 時 2 分 3.456秒". Whole days are dropped by the % 24.
			long diffs = endTime.getTime() - startTime.getTime();
			long millis = diffs % 1000;
	        long second = (diffs / 1000) % 60;
	        long minute = (diffs / (60 * 1000)) % 60;
	        long hour = (diffs / (60 * 60 * 1000)) % 24;
	        String format = hour + " 時 " + minute + " 分 " + second + "." + String.format("%03d", millis) + "秒" ;			
			standardResult.put(RESULT_KEY_DURATION, diffs);
			standardResult.put(RESULT_KEY_FORMAT_DURATION,format);
			standardResult.put(DWAbstractAnalyzerContext.PARAM_KEY_FILE_PATH, filePath);
			// The same parameters map is stored in every result, so all entries point to one
			// shared map without "filePath".
			parameters.remove(DWAbstractAnalyzerContext.PARAM_KEY_FILE_PATH);
			standardResult.put("parameters", parameters);
			standardResult.put("result", result);
			standardResultList.add(standardResult);
		}
		
		// A single result is returned as a bare map rather than a one-element list.
		if(standardResultList.size() == 0) {
			return null;
		} else if(standardResultList.size() == 1) {
			return standardResultList.get(0);
		} else {
			return standardResultList;
		}
	}
}
