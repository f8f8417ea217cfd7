/*
 * Builds the contexts for one analysis. The first is built from the parameters as given. Then one
 * more is built for each entry in "logFilePaths", each with a copy of the parameters whose
 * "filePath" is replaced. Ids count up from 1 in that order, and the search mode chooses the
 * concrete context class.
 */
package com.drarenor.testcenter.dwrequester.analyzer;

import com.drarenor.testcenter.dwrequester.util.DWParamMapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DWAnalyzerContextFactory {
	
	public static final String PARAM_SEARCH_MODE = "searchMode";

	public static List<DWAbstractAnalyzerContext<?>> create(Map<String, Object> params) {
		// Writing the int back makes every context's getSearchMode cast succeed, including the
		// cloned maps made below.
		int mode = DWParamMapUtil.getIntValue(params, PARAM_SEARCH_MODE);
		params.put(PARAM_SEARCH_MODE, mode);
		
		List<DWAbstractAnalyzerContext<?>> contexts = new ArrayList<>();
		int id = 1;
		// Id 1 always goes to the original parameters, whatever "filePath" they hold.
		DWAbstractAnalyzerContext<?> context = create(mode,id++, params);
		contexts.add(context);
		if(params.get(DWAbstractAnalyzerContext.PARAM_KEY_LOG_FILE_PATHS) instanceof List) {
			List<String> logFiles = (List<String>) params.get(DWAbstractAnalyzerContext.PARAM_KEY_LOG_FILE_PATHS);
			for(String logFile : logFiles) {
				// This is a shallow copy. Each context gets its own "filePath", while nested
				// values such as the "logAnalyzer" map stay shared.
				Map<String, Object> cloneMap = new HashMap<String, Object>(params);
				cloneMap.put(DWAbstractAnalyzerContext.PARAM_KEY_FILE_PATH, logFile);
				File file = new File(logFile);
				// One missing file throws and discards the whole list, including contexts already
				// built.
				if(!file.exists()) {
					throw new RuntimeException("文件 -> " + logFile + " 不存在!");
				}
				context = create(mode,id++, cloneMap);
				contexts.add(context);
			}
		}
		return contexts;
	}
	
	private static DWAbstractAnalyzerContext<?> create(int mode, int contextId, Map<String, Object> params) {
		DWAbstractAnalyzerContext<?> context;
		// Modes 0 and 1 use the standard statistics context, and every other mode uses the simple
		// one.
		if(mode == 0 || mode == 1 ){
			context = new DWServiceStdStatisticsAnalyzerContext(contextId, params);
		} else {
			// 其他模式使用簡單分析器
			context = new DWSimpleAnalyzerContext(contextId,params);
		}
		
		return context;
	}
}
